/*
 * Runs timed entries from an EntryProvider on two schedulers: one fires each entry's execution at
 * dateTimeExecution, the other handles the entry's list update at dateTime, and a third scheduler
 * pushes ids of 'execute always' entries in batches. init takes the provider and loads the
 * persisted id lists, so it must run before processEntries or update. processEntries runs or drops
 * overdue entries and plans the next timers; the scheduled tasks call back into execute and
 * update, which run processEntries again when the next entry changed. Subclasses supply isDue,
 * shouldLogExecution, describeEntry and runEntry.
 */
package app.sync;

import de.ixvirex.rpdb.shared.api.response.BulkResponse;
import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.Attribute;
import de.ixvirex.rpdb.shared.models.Entry;
import de.ixvirex.rpdb.shared.models.SocketExecutionResponse;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public abstract class AbstractEntryExecutor implements Updatable, Initializable {

    /**
     * The injector passes these args to the logger's constructor.
     */
    @Inject(args = "ExecutionManager")
    protected AbstractLogger logger;

    @Inject
    protected Scheduler schedulerEA;
    @Inject
    protected Application app;

    @Inject
    protected OfflineEntryStorage entryOffline;
    @Inject
    protected Config globalConfig;

    /**
     * processEntries and update both take this object's monitor, then this lock, then the
     * provider's entry list, always in that order.
     */
    protected Object lock = new Object();

    /**
     * Entry whose list update is planned on schedulerNormal; set by scheduleSync and compared by
     * update with the first entry not marked normalExecutionDone.
     */
    protected volatile Entry normalEntry;
    @Inject
    protected Scheduler schedulerNormal;
    /**
     * Entry whose execution is planned on schedulerExecution; set by scheduleExecution.
     * processEntries can make both fields point to one shared copy.
     */
    protected volatile Entry executionEntry;
    @Inject
    protected Scheduler schedulerExecution;

    /**
     * Null until init runs.
     */
    protected EntryProvider provider;

    /**
     * executeAlwaysIds is replaced by a new synchronized list in removeExecuteAlwaysIds, so the
     * fields are volatile; code that synchronizes on a list must read the field again.
     */
    protected volatile List<Long>
            executeAlwaysIds = Collections.synchronizedList(new ArrayList<>());
    /**
     * Ids already executed; findNextEntry skips them, and execute persists the whole list after
     * each addition.
     */
    protected volatile List<Long> executedIds = Collections.synchronizedList(new ArrayList<>());

    /**
     * Shouldn't be overwritten anymore
     */
    @Override
    public final void init() {
        this.provider = app.getEntryManager().provider;
        // Loaded ids are appended, so ids added before init are kept; a null or empty load is
        // ignored.
        List<Long> offlineExecutedIds = this.entryOffline.loadExecutedIds();
        if (offlineExecutedIds != null && !offlineExecutedIds.isEmpty())
            this.executedIds.addAll(offlineExecutedIds);
        List<Long> offlineExecuteAlwaysIds = this.entryOffline.loadExecuteAlwaysIds();
        if (offlineExecuteAlwaysIds != null && !offlineExecuteAlwaysIds.isEmpty())
            this.executeAlwaysIds.addAll(offlineExecuteAlwaysIds);

    }

    /**
     * Cancels planned list updates (and, with synchronize, planned executions), then makes two
     * passes: the first runs or drops each due entry whose execution time is under 200 ms away or
     * past, the second removes listed entries whose list date has passed and that are not to be
     * executed. It ends by planning the first entry left by each pass and, if anything changed,
     * syncing the provider.
     */
    public final synchronized void processEntries(boolean synchronize) {
        synchronized (this.lock) {
            this.schedulerNormal.cancelAll();
            if (synchronize)
                this.schedulerExecution.cancelAll();

            // Holding the entry list's monitor keeps other code that synchronizes on it out while
            // the passes read and remove entries.
            synchronized (this.provider.getEntries()) {
                // Cleanup list
                int sizeBeforeCleanup = this.executedIds.size();
                // Drops executed ids whose entry is no longer in the provider, in place, so an id
                // added meanwhile by a scheduled execution is kept; the list is saved only if its
                // size changed.
                this.executedIds.removeIf(id -> this.provider.findEntry(id) == null);
                if (sizeBeforeCleanup != this.executedIds.size()) {
                    this.logger.log("d", "Cleaned up executed entries list");
                    this.entryOffline.saveExecutedIds(this.executedIds);
                }

                boolean hasUpdated = false;

                Entry entryToExecute;
                Entry entryToExecuteScheduled = null;
                // Each branch below either removes the entry from the provider or records its id
                // in executedIds (directly or through execute as written here), so findNextEntry
                // yields another entry next round.
                while ((entryToExecute = findNextEntry()) != null) {
                    long millisUntil = ChronoUnit.MILLIS.between(LocalDateTime.now(),
                            entryToExecute.dateTimeExecution);

                    // Under 200 ms counts as now: an entry at +150 ms runs at once, one at +250 ms
                    // is kept for scheduling and ends this pass.
                    if (millisUntil >= 200) {
                        entryToExecuteScheduled = entryToExecute;
                        break;
                    } else {
                        hasUpdated = true;
                        Attribute attribute = entryToExecute.attribute;

                        // Execute-always entries run at any lateness.
                        if (attribute.executeAlways) {
                            this.execute(entryToExecute.copy(), false, true);
                        } else if ((attribute.excludeToExecute
                                || !isDue(entryToExecute))
                                        && entryToExecute.dateTime.compareTo(
                                                entryToExecute.dateTimeExecution) <= 0) {
                            // Reached for excluded or not-due entries whose list date is not after
                            // their execution date; other such entries fall through to the
                            // lateness checks.
                            this.provider.removeEntry(entryToExecute.id);
                        } else if (millisUntil >= -1500) {
                            // Up to 1500 ms late counts as on time; an entry at -900 ms runs here.
                            this.execute(entryToExecute.copy(), false, false);

                            // The entry stays listed only if its list date lies later; executedIds
                            // then keeps it from running twice.
                            if (entryToExecute.dateTime
                                    .compareTo(entryToExecute.dateTimeExecution) <= 0)
                                this.provider.removeEntry(entryToExecute.id);
                        } else if (millisUntil >= -8000 && entryToExecute.creationTime != null
                                && ChronoUnit.MILLIS.between(entryToExecute.creationTime,
                                        entryToExecute.dateTimeExecution) <= 2000
                                && ChronoUnit.MILLIS.between(entryToExecute.creationTime,
                                        entryToExecute.dateTimeExecution) >= -2000) {
                            // The entry was created close to its execution time, so it is executed late
                            this.logger.log("d",
                                    "Received an entry that was supposed to be executed {0} millis ago. Executing it now without a scheduler",
                                    millisUntil);
                            // Worked case: 5000 ms late with creationTime 1000 ms before
                            // dateTimeExecution runs here; with creationTime 3000 ms before, the
                            // ±2000 ms window fails and the entry goes to the branch below.
                            this.execute(entryToExecute.copy(), false, false);
                            if (entryToExecute.dateTime
                                    .compareTo(entryToExecute.dateTimeExecution) <= 0)
                                this.provider.removeEntry(entryToExecute.id);
                        } else {
                            // Entries later than that are skipped without running; one that stays
                            // listed until its later list date is recorded as executed instead.
                            if (entryToExecute.dateTime.compareTo(entryToExecute.dateTimeExecution) <= 0)
                                this.provider.removeEntry(entryToExecute.id);
                            else
                                this.executedIds.add(entryToExecute.id);
                        }
                    }
                }

                // Second pass, in stored list order: stops at the first entry not marked
                // normalExecutionDone whose list date is at least 200 ms away; that entry is the
                // next list update.
                Entry entryToUpdate = null;
                for (int i = 0; i < this.provider.getEntries().size() && !this.provider
                        .getEntries().isEmpty(); ) {
                    Entry entry = this.provider.getEntries().get(i);
                    if (entry.normalExecutionDone) {
                        i++;
                        continue;
                    }

                    if (ChronoUnit.MILLIS.between(LocalDateTime.now(), entry.dateTime) >= 200) {
                        entryToUpdate = entry;
                        break;
                    }

                    Attribute attribute = entry.attribute;
                    // i is not advanced after a removal; this relies on removeEntry taking the
                    // entry out of getEntries(), so the following entry moves into slot i.
                    if (this.executeAlwaysIds.contains(entry.id) || !this.isDue(entry)
                            || attribute.excludeToExecute) {
                        this.provider.removeEntry(entry.id);
                        hasUpdated = true;

                        // An execute-always entry removed for being not due or excluded is
                        // recorded for the push; one already recorded is not added again.
                        if (entry.attribute.executeAlways
                                && !this.executeAlwaysIds.contains(entry.id))
                            this.addExecuteAlwaysEntry(entry);
                    } else
                        i++;
                }

                // Reference comparison: true when the next list update is the very entry chosen
                // for execution (with synchronize) or the one already planned for execution
                // (without).
                if ((synchronize && entryToUpdate == entryToExecuteScheduled)
                        || (!synchronize && entryToUpdate == this.executionEntry)) {
                    // Only with synchronize and a non-null entry: one copy serves both fields, and
                    // a separate list update is planned only when the two dates differ. Every
                    // other case falls through.
                    if (entryToUpdate != null && synchronize) {
                        this.schedulerExecution.cancelAll();
                        this.normalEntry = entryToUpdate.copy();
                        this.scheduleExecution(this.normalEntry);
                        if (!this.normalEntry.dateTime.equals(this.normalEntry.dateTimeExecution))
                            this.scheduleSync(this.normalEntry);
                        if (hasUpdated)
                            new Thread(() -> this.provider.syncEntries()).start();
                        return;
                    }
                }

                // With synchronize the execution timer was cancelled above, so the next due entry
                // is planned again.
                if (synchronize && entryToExecuteScheduled != null) {
                    this.scheduleExecution(entryToExecuteScheduled.copy());
                    if (entryToUpdate != null)
                        this.scheduleSync(entryToUpdate.copy());
                }
                // Without synchronize only the list update is planned again; the running execution
                // timer is kept.
                if (entryToUpdate != null)
                    this.scheduleSync(entryToUpdate.copy());

                // The sync runs on a new thread, which does not hold the locks taken here.
                if (hasUpdated)
                    new Thread(() -> this.provider.syncEntries()).start();
            }
        }
    }

    /**
     * Returns the first due, not yet executed entry by Entry's natural order, or null; both
     * callers hold the entry list's monitor while it streams the list.
     */
    private Entry findNextEntry() {
        return this.provider.getEntries().stream()
                .filter(e -> isDue(e) && !this.executedIds.contains(e.id)).sorted().findFirst()
                .orElse(null);
    }

    /**
     * Executes the given {@link Entry}. Implemented by the concrete executor.
     *
     * @param entry the entry that should be executed
     *
     */
    public abstract void runEntry(Entry entry);

    /**
     * Plans execute(entry, true, true) at dateTimeExecution and logs the wait; seconds use integer
     * division, so 59999 ms shows as 59. An entry isDue rejects is still planned, only logged
     * differently.
     */
    private synchronized void scheduleExecution(Entry entry) {
        this.executionEntry = entry;
        this.schedulerExecution.schedule(() -> this.execute(entry, true, true),
                entry.dateTimeExecution);

        long millisecondsUntilExecution =
                ChronoUnit.MILLIS.between(LocalDateTime.now(), entry.dateTimeExecution);
        if (isDue(entry)) {
            this.logger.log("d",
                    "[EXEC] Next execution in {0} seconds ({1}): '{2}'{3} [#{4,number,#}]",
                    millisecondsUntilExecution / 1000, entry.dateTime.format(Entry.FORMATTER_PRETTY),
                    entry.attribute.name,
                    entry.parameters != null && this.globalConfig.logParameters
                            ? " with the prameters [" + entry.parameters.stream()
                                    .map(p -> p
                                            .format(this.globalConfig.logParameters, "")
                                            .trim())
                                    .collect(Collectors.joining(",")) + "]"
                            : "",
                    entry.id);
        } else {
            this.logger.log("d",
                    "[EXEC] No execution for '{0}' (#{1,number,#}) with attribute '{2}'{3}",
                    entry.dateTime.format(Entry.FORMATTER_PRETTY), entry.id, entry.attribute.name,
                    entry.parameters != null && this.globalConfig.logParameters
                            ? " and parameters [" + entry.parameters.stream()
                                    .map(p -> p
                                            .format(this.globalConfig.logParameters, "")
                                            .trim())
                                    .collect(Collectors.joining(",")) + "]"
                            : "");
        }
    }

    /**
     * Plans the list update at the entry's list date. When it fires, an entry already executed, or
     * whose list date is not before its execution date, is only checked for presence in the
     * provider; otherwise the provider's own entry, not this copy, is marked normalExecutionDone,
     * which makes processEntries and update skip it, and the provider is synced.
     */
    private synchronized void scheduleSync(Entry entry) {
        this.normalEntry = entry;
        this.schedulerNormal.schedule(() -> {
            this.logger.log("d", "[Exec] Triggering upate for list");
            if (this.executedIds.contains(entry.id)
                    || entry.dateTime.compareTo(entry.dateTimeExecution) >= 0) {
                if (!this.provider.hasEntry(entry.id)) {
                    this.logger.log("w",
                            "Removing entry from list but the entry was not found in the povider (#{0,number,#})",
                            entry.id);
                    return;
                }
            } else {
                Entry e = this.provider.findEntry(entry.id);
                if (e != null)
                    e.normalExecutionDone = true;

                new Thread(() -> this.provider.syncEntries()).start();
            }
        }, entry.dateTime);

        long millisecondsUntilUpdate = ChronoUnit.MILLIS.between(LocalDateTime.now(), entry.dateTime);
        this.logger.log("d", "[EXEC] Triggering update for list in {0} seconds [#{1,number,#}]",
                millisecondsUntilUpdate / 1000, entry.id);
    }

    /**
     * The default execution only logs the entry and adds it to the executedIds list.<br>
     * When called from the scheduler, the entry is expected in the provider's entries list, or the
     * update method is called if its date lies after the execution date.
     */
    public void execute(Entry entry, boolean fromScheduler, boolean isExecuteAlways) {
        // The describeEntry text is appended to the MessageFormat pattern, not passed as an
        // argument; {2,number,#} prints the id without grouping, 1234567 rather than 1,234,567.
        if (this.shouldLogExecution(entry))
            this.logger.log("i",
                    "[EXEC] Execute '{0}'{1} [#{2,number,#}]" + this.describeEntry(entry),
                    entry.attribute.name,
                    entry.parameters != null && this.globalConfig.logParameters
                            ? " with the parameter [" + entry.parameters.stream()
                                    .map(p -> p
                                            .format(this.globalConfig.logParameters, "")
                                            .trim())
                                    .collect(Collectors.joining(",")) + "]"
                            : "",
                    entry.id);
        // The full list is persisted on every execution.
        this.executedIds.add(entry.id);
        this.entryOffline.saveExecutedIds(this.executedIds);

        // A scheduled run whose list date is after its execution date calls update to plan what
        // follows; a scheduled run with the list date at or before the execution date only warns
        // when the provider no longer holds the entry; calls with fromScheduler false do nothing
        // more.
        if (entry.dateTime.compareTo(entry.dateTimeExecution) > 0 || !fromScheduler) {
            if (fromScheduler)
                this.update();
        } else if (!this.provider.hasEntry(entry.id))
            this.logger.log("w",
                    "Executed entry but found no entry in the providers list (#{0,number,#})",
                    entry.id);
    }

    /**
     * Logs the execution of the given entry and returns a response.<br>
     * The default implementation returns null. The entry will not be added to the executed list.
     *
     * @param entry the entry to be executed
     * @return responses of requested socket
     */
    public SocketExecutionResponse executeWithResponse(Entry entry) {
        if (this.shouldLogExecution(entry))
            this.logger.log("i",
                    "[EXEC] Execute '{0}'{1} [#{2,number,#}] and returning response"
                            + this.describeEntry(entry),
                    entry.attribute.name,
                    entry.parameters != null && this.globalConfig.logParameters
                            ? " with the paramters [" + entry.parameters.stream()
                                    .map(p -> p
                                            .format(this.globalConfig.logParameters, "")
                                            .trim())
                                    .collect(Collectors.joining(",")) + "]"
                            : "",
                    entry.id);
        return null;
    }

    /**
     * This method creates a text for the execution. It is appended to the execution log entry.
     *
     * @param entry the entry that should be describe
     * @return a text to describe what will happen or happened for this entry execution
     */
    protected abstract String describeEntry(Entry entry);

    /**
     * Returns if the given entry should be logged or not.
     *
     * @return if the execution of the given entry should be logged or not
     */
    protected abstract boolean shouldLogExecution(Entry entry);

    /**
     * Checks if the given entry is due to the current time
     *
     * @param entry the entry
     * @return if the entry is supposed to be done in this time
     */
    public abstract boolean isDue(Entry entry);

    /**
     * Checks whether the next entry to execute or the next entry to update changed and processes the
     * entries again if needed.<br>
     * If nothing is scheduled yet, the entries are processed with synchronization.
     */
    @Override
    public final synchronized void update() {
        // processEntries is entered while these monitors are held; Java monitors are reentrant, so
        // this does not block.
        synchronized (this.lock) {
            if (this.normalEntry != null || this.executionEntry != null) {
                synchronized (this.provider.getEntries()) {
                    boolean synchronize = false;

                    // The first entry in list order not marked normalExecutionDone is what a
                    // planned list update should point at.
                    Entry firstUnExecutedEntry = this.provider.getEntries().isEmpty() ? null
                            : this.provider.getEntries().stream()
                            .filter(e -> !e.normalExecutionDone).findFirst().orElse(null);
                    Entry firstEntryToExecute = this.findNextEntry();
                    // A changed next execution (per differsFrom), none left, or a first one while
                    // none is planned forces a full replan with the execution timer cancelled.
                    if (this.executionEntry != null && (firstEntryToExecute == null
                            || this.executionEntry.differsFrom(firstEntryToExecute))) {
                        synchronize = true;
                        this.logger.log("d",
                                "[EXEC] The next entry to execute changed (#{0,number,#} -> #{1,number,#})",
                                this.executionEntry.id,
                                firstEntryToExecute == null ? null : firstEntryToExecute.id);
                    } else if (this.executionEntry == null && firstEntryToExecute != null)
                        synchronize = true;

                    // Otherwise processEntries runs without synchronize only if the list-update
                    // target changed or is missing; if nothing changed, nothing is done.
                    if (synchronize || firstUnExecutedEntry == null
                            || this.normalEntry == null
                            || firstUnExecutedEntry.differsFrom(this.normalEntry))
                        this.processEntries(synchronize);
                }
                return;
            }

            // With neither timer planned, as on the first call, everything is processed and both
            // timers are set.
            this.processEntries(true);
        }
    }

    /**
     * Adds the entry to the list of entries with the flag 'execute always' and plans a push of this
     * list if none is planned yet.<br>
     * An already planned push will not be overwritten.
     */
    public final synchronized void addExecuteAlwaysEntry(Entry entry) {
        // Check if the entry is at all a EA entry
        if (!entry.attribute.executeAlways)
            return;

        this.executeAlwaysIds.add(entry.id);
        // Ids collect until the one planned push runs.
        this.scheduleEaPush();
        this.entryOffline.saveExecuteAlwaysIds(this.executeAlwaysIds);
    }

    private synchronized void scheduleEaPush() {
        synchronized (this.executeAlwaysIds) {
            if (this.executeAlwaysIds.isEmpty())
                return;
        }

        // The check reads schedulerEA's state only, so a planned push keeps its time.
        if (this.schedulerEA.getState() != SchedulerState.PLANNED) {
            this.schedulerEA.schedule(this::pushExecuteAlwaysEntries,
                    LocalDateTime.now().plusMinutes(60));
            this.logger.log("d",
                    "[EXEC-EA] Planned the next push of executed entries in ~60 minutes");
        }
    }

    /**
     * Sends all waiting ids; each response item with a data string removes that id, so ids the
     * response does not name stay for the next push.
     */
    private synchronized void pushExecuteAlwaysEntries() {
        if (this.executeAlwaysIds.isEmpty())
            return;

        this.logger.log("d",
                "Pushing executed entries with the flag 'execute always' (count: {0})",
                this.executeAlwaysIds.size());
        try {
            BulkResponse response =
                    this.app.getEntryManager().provider.pushEntries(this.executeAlwaysIds);

            synchronized (this.executeAlwaysIds) {
                response.getResponse().forEach(r -> {
                    if (r.getDataString() == null)
                        return;
                    try {
                        // Math.round gives a long boxed as Long, so remove(Object) drops the
                        // matching id value instead of removing by index; "42.0" removes id 42. A
                        // bad string is logged and the other items are still handled.
                        Long id = Math.round(Double.parseDouble(r.getDataString()));
                        this.executeAlwaysIds.remove(id);
                    } catch (Exception e) {
                        this.logger.log("e", "Failed to parse '{0}' to an Integer",
                                r.getDataString());
                    }
                });

                this.entryOffline.saveExecuteAlwaysIds(this.executeAlwaysIds);
            }
        } catch (Exception e) {
            this.logger.log("e", "Couldn't push the entries for EA: " + e.getMessage());

            // Any failure other than RegisterException discards every waiting id and stops
            // replanning; after a RegisterException the ids are kept and the push is planned again
            // below.
            if (!(e instanceof RegisterException)) {
                this.logger.log("w", "Clearing EA because of failed register attempt");
                this.clearExecuteAlways();
                return;
            }
        }

        // Plans again only if ids remain, since scheduleEaPush returns on an empty list.
        this.scheduleEaPush();
    }

    /**
     * Writes the empty list to offline storage, which saveExecuteAlways never does.
     */
    public final void clearExecuteAlways() {
        if (this.executeAlwaysIds.isEmpty())
            return;

        synchronized (this.executeAlwaysIds) {
            this.executeAlwaysIds.clear();
            this.entryOffline.saveExecuteAlwaysIds(this.executeAlwaysIds);
        }
    }

    public final void saveExecuteAlways() {
        synchronized (this.executeAlwaysIds) {
            if (!this.executeAlwaysIds.isEmpty())
                this.entryOffline.saveExecuteAlwaysIds(this.executeAlwaysIds);
        }
    }

    /**
     * The copy is taken under the list's lock, so callers can iterate it without locking.
     */
    public final ArrayList<Long> getExecuteAlwaysIds() {
        synchronized (this.executeAlwaysIds) {
            return new ArrayList<>(this.executeAlwaysIds);
        }
    }

    /**
     * Builds a new list without the given ids ([3, 5, 7] minus [5] gives [3, 7]), swaps it into
     * the field, persists it and plans a push if ids remain.
     */
    public final void removeExecuteAlwaysIds(List<Long> idsToRemove) {
        if (idsToRemove == null || idsToRemove.isEmpty())
            return;

        synchronized (this.executeAlwaysIds) {
            this.executeAlwaysIds = this.executeAlwaysIds.stream().filter(id -> !idsToRemove.contains(id))
                    .collect(Collectors.toCollection(() -> Collections.synchronizedList(new ArrayList<>())));
        }
        this.entryOffline.saveExecuteAlwaysIds(this.executeAlwaysIds);
        this.scheduleEaPush();
    }

}
