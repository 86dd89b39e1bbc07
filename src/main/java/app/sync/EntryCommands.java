/*
 * Turns console commands into entry operations: list, create, delete and update each take parsed
 * options, validate them, resolve attribute references by name or numeric id, and hand the work to
 * the app's entry manager. list and delete share buildFilter, which logs every bad attribute or id
 * and then returns null, so callers only need to return false. list filters the in-memory cache
 * locally unless a date option is given, in which case the filter is sent to the provider. create
 * switches to an ExecResponseHandler when responses must be awaited over the websocket; it
 * registers the handler before the request is sent and releases it on both the failure and the
 * success path.
 */
package app.sync;

import de.ixvirex.rpdb.headless.console.ConsoleParsable;
import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.Attribute;
import de.ixvirex.rpdb.shared.models.Entry;
import de.ixvirex.rpdb.shared.models.EntryFilter;
import de.ixvirex.rpdb.shared.models.EntryParameter;
import de.ixvirex.rpdb.shared.models.SocketExecutionResponse;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class EntryCommands implements CommandHandler, Initializable {

    @Inject(name = "EntryArgs")
    AbstractLogger logger;
    @Inject
    AppContext app;

    /**
     * Created in init from this handler and the injected logger, so logger must already be
     * injected when init runs.
     */
    ScopedStore<EntryCommands> holder;

    @Override
    public final void init() {
        holder = new ScopedStore<EntryCommands>(this, logger);
    }

    /**
     * Returns false when the filter can't be built, the cache can't be initialized or the fetch
     * throws. With --count, stdout gets only a number, and failures print -1 to stderr instead of
     * a message.
     */
    @ConsoleParsable(shortName = "l", longName = "list")
    public boolean list(
            @ConsoleParsable(shortName = "-i", longName = "--ids") String ids,
            @ConsoleParsable(shortName = "-a", longName = "--attribute") String attribute,
            @ConsoleParsable(shortName = "-p", longName = "--parameter") String[] parameter,
            @ConsoleParsable(shortName = "-dp", longName = "--datePattern") String datePattern,
            @ConsoleParsable(shortName = "-od", longName = "--oldDates") Boolean onlyOldDates,
            @ConsoleParsable(shortName = "-ea", longName = "--earlierThan") String earlierThan,
            @ConsoleParsable(shortName = "-lt", longName = "--laterThan") String laterThan,
            @ConsoleParsable(shortName = "-m", longName = "--max") Integer max,
            @ConsoleParsable(shortName = "-c", longName = "--count") Boolean count,
            @ConsoleParsable(shortName = "-pr", longName = "--pretty") Boolean pretty,
            @ConsoleParsable(shortName = "-all", longName = "--all") Boolean all,
            @ConsoleParsable(shortName = "-nl", longName = "--noLines") Boolean noLines) {
        EntryFilter filter = buildFilter(ids, attribute, parameter, datePattern, onlyOldDates, earlierThan, laterThan, max);
        if (filter == null)
            return false;
        // Without any of the four date-based options the match is done locally on cached entries;
        // any date option sends the filter to the provider instead.
        if (datePattern == null && !onlyOldDates && earlierThan == null && laterThan == null) {
            // If the cache can't be initialized there is nothing to filter, so the command fails
            // here.
            if (!app.initializeCache(false)) {
                if (count)
                    System.err.println("-1");
                return false;
            }
            // The stream is consumed inside this block, so filtering and printing both happen
            // while the list's monitor is held.
            synchronized (app.getEntryManager().provider.getEntries()) {
                // An entry passes when its id is among the requested ids, its attribute is among
                // the resolved attributes, and its parameters match positionally; a null criterion
                // or an empty parameter array lets every entry through. limit runs after filter,
                // so --max caps the matches rather than the entries scanned.
                Stream<Entry> selected = app.getEntryManager().provider.getEntries().stream()
                        .filter(entry -> (filter.entryIds == null || filter.entryIds.contains(entry.id)) &&
                                (filter.filterAttributes == null || filter.filterAttributes.contains(entry.attribute))
                                && (parameter == null || parameter.length == 0 ?
                                true :
                                matchesParameters(entry, parameter)))
                        .limit(filter.maxToReturn);
                // count() and forEach both consume the stream, so only one of them may run;
                // --pretty or --all selects the long form with a leading blank line.
                if (count)
                    System.out.println(selected.count());
                else
                    selected.forEach(entry ->
                            System.out.println(
                                    pretty || all ?
                                            "\n" + entry.toPrettyString(noLines) :
                                            entry.toShortString(noLines)));
            }
        } else {
            // For a count, the provider is asked only for the id field through fields[0]=id, and
            // the size of the returned list is the count.
            if (count) {
                HashMap<String, String> fields = new HashMap<>();
                fields.put("fields[0]", "id");
                filter.fields = fields;
            }
            try {
                // The printing path applies maxToReturn again on the result, while the count path
                // prints the full size without that limit.
                List<Entry> entries = app.getEntryManager().provider.fetchEntries(filter);
                if (count)
                    System.out.println(entries.size());
                else
                    entries.stream()
                            .limit(filter.maxToReturn)
                            .forEach(entry ->
                                    System.out.println(
                                            pretty || all ?
                                                    "\n" + entry.toPrettyString(noLines) :
                                                    entry.toShortString(noLines)));
            } catch (Exception e) {
                if (count)
                    System.err.println("-1");
                else {
                    logger.log("d", e);
                    logger.log("ee", e.getMessage());
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the entry's parameters with the requested ones position by position and stops at
     * the shorter of the two lists, so extra values on either side are ignored. A position given
     * as EntryFilter.PARAMETER_ANY is skipped. Returns false at the first position where no
     * matching rule holds, and true otherwise, including when either list is empty.
     */
    private boolean matchesParameters(Entry entry, String[] parameter) {
        boolean isParameterValid = true;
        for (int i = 0; i < entry.parameters.size() && i < parameter.length; i++) {
            if (!parameter[i]
                    .equals(EntryFilter.PARAMETER_ANY)) {
                // A copy of i is needed because the preset lambda below can only capture
                // effectively final locals.
                final int index = i;
                EntryParameter param = entry.parameters.get(i);
                // A position matches if any of these holds: the stored value equals the argument;
                // the preset name equals it ignoring case; the entry has neither value nor preset
                // and the argument is null or blank; or the attribute's parameter at this index
                // has a preset with the same name, ignoring case, whose value equals the argument.
                // Example: preset high, with attribute preset high valued 3, matches both 3 and
                // HIGH. The attribute lookup is only tried when the attribute and preset are set
                // and the attribute has a parameter at index i.
                if ((param.getValue() == null ||
                        !param.getValue()
                                .equals(parameter[i])) &&
                        (param.preset == null ||
                                !param.preset
                                        .equalsIgnoreCase(parameter[i])) &&
                        (param.getValue() != null ||
                                param.preset != null ||
                                (parameter[i] != null &&
                                        !parameter[i].isBlank()))
                        && (entry.attribute == null
                        || param.preset == null
                        || entry.attribute.getParameters().size() <= i ? true :
                        entry.attribute.getParameters().get(i).presets.stream().filter(preset -> {
                            if (param.preset.equalsIgnoreCase(preset.name)
                                    && preset.value != null
                                    && preset.value.equals(parameter[index]))
                                return true;
                            return false;
                        }).findFirst().orElse(null) == null)) {
                    isParameterValid = false;
                    break;
                }
            }
        }
        return isParameterValid;
    }

    /**
     * Returns false after logging when options conflict, the attribute can't be resolved or
     * loaded, the date doesn't parse, or the entry manager returns null.
     */
    @ConsoleParsable(shortName = "c", longName = "create")
    private boolean create(
            @ConsoleParsable(shortName = "-d", longName = "--date") String date,
            @ConsoleParsable(shortName = "-o", longName = "--offset") String offset,
            @ConsoleParsable(shortName = "-fl", longName = "--fullMinutes") Boolean fullMinutes,
            @ConsoleParsable(shortName = "-dp", longName = "--datePattern") String pattern,
            @ConsoleParsable(shortName = "-kd", longName = "--keepDate") Boolean keepDatePattern,
            @ConsoleParsable(shortName = "-a", longName = "--attribute", required = true) String reference,
            @ConsoleParsable(shortName = "-p", longName = "--parameter") String[] parameterReferences,
            @ConsoleParsable(shortName = "-t", longName = "--timeout") Integer socketTimeoutSec,
            @ConsoleParsable(shortName = "-ar", longName = "--await-res") Integer expectedResponseCount
    ) {
        // Validation
        if (date != null && (pattern != null || offset != null) ||
                pattern != null && offset != null) {
            // Reached when two or more of --date, --datePattern and --offset are set, for example
            // --date together with --offset.
            logger.log("ee", Messages.get("args_entry_oneMethod"));
            return false;
        }
        // --fullMinutes only qualifies an offset and --keepDate only a date pattern, so each is
        // rejected without its base option.
        if (offset == null) {
            if (fullMinutes) {
                logger.log("ee", Messages.get("args_onlyWith", "--fullMinutes", "--offset"));
                return false;
            }
        }
        if (pattern == null) {
            if (keepDatePattern) {
                logger.log("ee", Messages.get("args_onlyWith", "--keepDate", "--datePattern"));
                return false;
            }
        }

        Attribute attribute = null;
        // Outside the API- and offline-cared modes, a numeric reference becomes an Attribute
        // carrying only its id, with nothing loaded. A name, or a numeric reference combined with
        // a timeout, falls into the catch and loads the attribute list.
        if (app.getAttributeManager().mode != AttributeCareMode.API_CARED &&
                app.getAttributeManager().mode != AttributeCareMode.OFFLINE_CARED) {
            try {
                Long number = Long.parseLong(reference);
                attribute = new Attribute();
                attribute.id = number;

                // A timeout means responses will be awaited, which needs the attribute's
                // exec-response settings; the id-only stub lacks them, so this exception forces a
                // full load.
                if (socketTimeoutSec != null)
                    throw new Exception("Need to load attribute for type 'exec_response'");
            } catch (Exception e) {
                // If loading fails the command ends; refresh then updates the provider before the
                // lookups below.
                if (!app.getAttributeManager().load(false))
                    return false;
                app.getAttributeManager().provider.refresh();

                // A numeric reference that reached this point is looked up by its id.
                Long number = attribute == null ? null : attribute.id;
                // The name is tried first, so for reference 42 an attribute named 42 wins over the
                // attribute with id 42.
                attribute = app.getAttributeManager().provider.findByName(reference);
                if (attribute == null && number != null)
                    attribute = app.getAttributeManager().provider.getById(number);
                if (attribute == null) {
                    logger.log("d", "Couldn't parse {0} to a long", reference);
                    logger.log("ee", Messages.get("attribute_notFound", reference));
                    return false;
                }
            }
        } else {
            // In the cared modes the provider is used directly, without load or refresh: first by
            // name, then by numeric id. An unknown non-numeric reference is logged at debug level
            // and ends as not found.
            attribute = app.getAttributeManager().provider.findByName(reference);
            if (attribute == null) {
                try {
                    Long number = Long.parseLong(reference);
                    attribute = app.getAttributeManager().provider.getById(number);
                } catch (Exception e) {
                    logger.log("d", "Couldn't parse {0} to a long", reference);
                }
            }
            if (attribute == null) {
                logger.log("ee", Messages.get("attribute_notFound", reference));
                return false;
            }
        }

        LocalDateTime dateTime = null;
        if (date != null) {
            try {
                // The date must match Entry.FORMATTER; any parse failure is reported with the raw
                // text.
                dateTime = LocalDateTime.parse(date, Entry.FORMATTER);
            } catch (Exception e) {
                logger.log("ee", Messages.get("entry_invalidDateTime", date));
                return false;
            }
        }

        // Creation
        Entry entry = new Entry();
        entry.attribute = attribute;
        // Each -p value becomes an EntryParameter in argument order; without -p, parameters stays
        // null rather than an empty list.
        entry.parameters = parameterReferences == null ? null :
                Arrays.stream(parameterReferences).map(p -> new EntryParameter(p)).collect(Collectors.toList());
        entry.setDateTime(dateTime);
        entry.offset = offset;
        entry.fullMinutes = fullMinutes;
        entry.datePattern = pattern;
        entry.keepDate = keepDatePattern;

        Entry updatedEntry;
        // The plain create runs only when no timeout is given, no expected count is given and the
        // attribute doesn't have exec responses enabled. Any one of these routes the call to
        // createWithResponse.
        if (socketTimeoutSec == null && expectedResponseCount == null && !entry.attribute.execResponse.enabled) {
            if ((updatedEntry = app.getEntryManager().create(entry)) == null)
                return false;

            // Even the plain create can carry a socket execution response, which is printed when
            // present.
            if (updatedEntry.socketExecutionResponse != null)
                System.out.println(updatedEntry.socketExecutionResponse.describe(!app.getSettings().plainOutput));
            return true;
        }

        // Each call builds a new handler through the injector and fills in the attribute, the
        // expected count and the output style before registering it.
        ExecResponseHandler responseHandler = app.getInjector().create(ExecResponseHandler.class, null, false);
        responseHandler.attribute = attribute;
        responseHandler.responseCount = expectedResponseCount;
        responseHandler.pretty = !app.getSettings().plainOutput;
        // Registering before the request is sent means websocket responses that arrive before
        // createWithResponse returns are buffered by the handler rather than missed. The contains
        // check avoids adding it twice, and the listener list itself is the lock.
        synchronized (responseHandler.responseManager.listeners) {
            if (!responseHandler.responseManager.listeners.contains(responseHandler))
                responseHandler.responseManager.listeners.add(responseHandler);
        }
        // A websocket is forced open only when more than one response is awaited and it is neither
        // connected nor connecting. needsUpdate tells release to disconnect it and restart updates
        // afterwards.
        if (responseHandler.isWaitEnabled()) {
            if (responseHandler.websocketConnection.state != ConnectionState.Connected &&
                    responseHandler.websocketConnection.state != ConnectionState.Connecting) {
                // Establish the websocket connection to receive the responses
                responseHandler.needsUpdate = true;
                responseHandler.websocketConnection.forceConnect();
            }
        }

        SocketExecutionResponse response;

        // On failure the handler is still released, so it doesn't stay registered as a listener.
        if ((response = app.getEntryManager().createWithResponse(entry, socketTimeoutSec)) == null) {
            responseHandler.release();
            return false;
        }

        // The direct response is printed first and then passed to onResponse, which prints and
        // counts buffered websocket responses for the same entry before the wait for the rest
        // begins.
        System.out.println(response.describe(!app.getSettings().plainOutput));
        responseHandler.onResponse(response);
        responseHandler.awaitResponse(socketTimeoutSec);
        responseHandler.release();

        return true;
    }

    /**
     * Refuses to run when the filter reports no criterion, so a bare delete never reaches the
     * entry manager. Success means a non-null result.
     */
    @ConsoleParsable(shortName = "d", longName = "delete")
    public boolean delete(
            @ConsoleParsable(shortName = "-ids", longName = "--ids") String ids,
            @ConsoleParsable(shortName = "-a", longName = "--attribute") String attribute,
            @ConsoleParsable(shortName = "-p", longName = "--parameter") String[] parameter,
            @ConsoleParsable(shortName = "-dp", longName = "--datePattern") String datePattern,
            @ConsoleParsable(shortName = "-od", longName = "--oldDates") Boolean onlyOldDates,
            @ConsoleParsable(shortName = "-ea", longName = "--earlierThan") String earlierThan,
            @ConsoleParsable(shortName = "-lt", longName = "--laterThan") String laterThan,
            @ConsoleParsable(shortName = "-m", longName = "--max") Integer max) {
        EntryFilter filter = buildFilter(ids, attribute, parameter, datePattern, onlyOldDates, earlierThan, laterThan, max);
        if (filter == null)
            return false;
        if (!filter.hasFilter()) {
            logger.log("ee", Messages.get("entry_delete_noFilter"));
            return false;
        }

        return app.getEntryManager().delete(filter) != null;
    }

    /**
     * id may hold several comma-separated ids. Every bad part is logged before the command fails,
     * so 4,x,7 reports x; 4, 7 also fails, because parseLong doesn't trim the space.
     */
    @ConsoleParsable(shortName = "u", longName = "update")
    public boolean update(String id,
                          @ConsoleParsable(shortName = "-d", longName = "--date") String date,
                          @ConsoleParsable(shortName = "-o", longName = "--offset") String offset,
                          @ConsoleParsable(shortName = "-fl", longName = "--fullMinutes") Boolean fullMinutes,
                          @ConsoleParsable(shortName = "-dp", longName = "--datePattern") String pattern,
                          @ConsoleParsable(shortName = "-kd", longName = "--keepDate") Boolean keepDatePattern,
                          @ConsoleParsable(shortName = "-a", longName = "--attribute") String attribute,
                          @ConsoleParsable(shortName = "-p", longName = "--parameter") String[] parameter) {
        // A one-element array lets the lambda set the flag, since captured locals must be
        // effectively final.
        boolean[] detectedError = new boolean[]{false};
        List<Long> ids = new ArrayList<>();
        if (id != null && !id.isBlank()) {
            List<String> idsStrings = Arrays.asList(id.split(","));
            idsStrings.forEach(idString -> {
                try {
                    ids.add(Long.parseLong(idString));
                } catch (Exception e) {
                    detectedError[0] = true;
                    logger.log("ee", Messages.get("type_notNumber", idString));
                }
            });
        }
        if (detectedError[0])
            return false;

        // Validation
        if (date != null && (pattern != null || offset != null) ||
                pattern != null && offset != null) {
            logger.log("ee", Messages.get("args_entry_oneMethod"));
            return false;
        }
        if (offset == null) {
            if (fullMinutes) {
                logger.log("ee", Messages.get("args_onlyWith", "--fullMinutes", "--offset"));
                return false;
            }
        }
        if (pattern == null) {
            if (keepDatePattern) {
                logger.log("ee", Messages.get("args_onlyWith", "--keepDate", "--datePattern"));
                return false;
            }
        }

        Attribute duplicateAttribute = null;
        // Same resolution as in create, except that the catch here looks up by name only. A
        // numeric value always becomes an id-only stub, and an unknown name fails.
        if (attribute != null && app.getAttributeManager().mode != AttributeCareMode.API_CARED &&
                app.getAttributeManager().mode != AttributeCareMode.OFFLINE_CARED) {
            try {
                Long number = Long.parseLong(attribute);
                duplicateAttribute = new Attribute();
                duplicateAttribute.id = number;
            } catch (Exception e) {
                if (!app.getAttributeManager().load(false))
                    return false;
                app.getAttributeManager().provider.refresh();

                duplicateAttribute = app.getAttributeManager().provider.findByName(attribute);
                if (duplicateAttribute == null) {
                    logger.log("d", "Couldn't parse {0} to a long", attribute);
                    logger.log("ee", Messages.get("attribute_notFound", attribute));
                    return false;
                }
            }
        } else if (attribute != null) {
            duplicateAttribute = app.getAttributeManager().provider.findByName(attribute);
            if (duplicateAttribute == null) {
                try {
                    Long number = Long.parseLong(attribute);
                    duplicateAttribute = app.getAttributeManager().provider.getById(number);
                } catch (Exception e) {
                    logger.log("d", "Couldn't parse {0} to a long", attribute);
                }
            }
            if (duplicateAttribute == null) {
                logger.log("ee", Messages.get("attribute_notFound", attribute));
                return false;
            }
        }

        LocalDateTime dateTime = null;
        if (date != null) {
            try {
                dateTime = LocalDateTime.parse(date, Entry.FORMATTER);
            } catch (Exception e) {
                logger.log("ee", Messages.get("entry_invalidDateTime", date));
                return false;
            }
        }

        // At least one field to change is required; --fullMinutes and --keepDate alone don't
        // count, since they only qualify offset and pattern.
        if (duplicateAttribute == null && parameter == null && dateTime == null &&
                pattern == null && offset == null) {
            logger.log("ee", Messages.get("args_entry_noUpdateParameterGiven"));
            return false;
        }

        // One Entry per id carries the same changes; each gets its own parameter list from a fresh
        // stream.
        ArrayList<Entry> updates = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            Entry entry = new Entry();
            entry.id = ids.get(i);
            entry.attribute = duplicateAttribute;
            entry.parameters = parameter == null ? null : Arrays.stream(parameter).map(p -> new EntryParameter(p)).collect(Collectors.toList());
            entry.setDateTime(dateTime);
            entry.offset = offset;
            entry.fullMinutes = fullMinutes;
            entry.datePattern = pattern;
            entry.keepDate = keepDatePattern;
            updates.add(entry);
        }

        // A single update uses update. Any other count, including none when no id was given, goes
        // through updateAll.
        if (updates.size() == 1) {
            if (app.getEntryManager().update(updates.get(0)) == null)
                return false;
            return true;
        } else {
            if (app.getEntryManager().updateAll(updates) == null)
                return false;
            return true;
        }
    }

    /**
     * Attributes are separated by semicolons and ids by commas. Returns null after logging when
     * any attribute or id is invalid; otherwise returns a filter whose fields are left unset.
     */
    private EntryFilter buildFilter(
            String ids,
            String attributes,
            String[] parameters,
            String datePattern,
            Boolean onlyOldDates,
            String earlierThan,
            String laterThan,
            Integer maxEntries
    ) {
        boolean[] detectedError = new boolean[]{false};

        // Resolve the attributes
        ArrayList<Attribute> validatedAttributes = new ArrayList<>();
        if (attributes != null) {
            // The cache is initialized before the provider lookups below.
            app.initializeCache(false);
            List<String> attributeIdList = Arrays.asList(attributes.split(";"));
            // Each part is looked up by name, then as a numeric id, and every unknown part is
            // logged before null is returned. Example: Work;12 resolves Work by name and, if no
            // attribute is named 12, the attribute with id 12.
            attributeIdList.forEach(attribId -> {
                Attribute attribute = app.getAttributeManager().provider.findByName(attribId);
                if (attribute == null) {
                    try {
                        Long number = Long.parseLong(attribId);
                        attribute = app.getAttributeManager().provider.getById(number);
                    } catch (Exception e) {
                        logger.log("d", "Couldn't parse {0} to a long", attribId);
                    }
                }
                if (attribute == null) {
                    logger.log("ee", Messages.get("attribute_notFound", attribId));
                    detectedError[0] = true;
                } else
                    validatedAttributes.add(attribute);
            });
        }
        if (detectedError[0])
            return null;

        ArrayList<Long> idList = new ArrayList<>();
        if (ids != null && !ids.isBlank()) {
            List<String> idsStrings = Arrays.asList(ids.split(","));
            idsStrings.forEach(idString -> {
                try {
                    idList.add(Long.parseLong(idString));
                } catch (Exception e) {
                    detectedError[0] = true;
                    logger.log("ee", Messages.get("type_notNumber", idString));
                }
            });
        }
        if (detectedError[0])
            return null;

        // Without --max there is no limit: Integer.MAX_VALUE makes the later stream limit have no
        // effect.
        if (maxEntries == null)
            maxEntries = Integer.MAX_VALUE;

        // fields is passed as null here; list sets it only for count queries.
        return new EntryFilter(
                idList,
                validatedAttributes,
                parameters == null ? null : Arrays.asList(parameters),
                datePattern,
                onlyOldDates,
                earlierThan,
                laterThan,
                maxEntries,
                null);
    }

    @Override
    public final void printHelp() {
        System.out.println(Messages.get("args_help_entry"));
    }

    @Override
    public final void onError(String error) {
        ErrorReporter.report(error);
    }
}
