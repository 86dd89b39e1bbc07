/*
 * Tests when the entry executor runs entries. A started service runs a server entry exactly once
 * at its time. processEntries runs the entries that are due, drops outdated and unusable ones,
 * keeps future and "always" entries, and picks the next entry to wait for. The static entry helper
 * is shared with UpdateTest and WebSocketListenerTest.
 */
package app.sync;

import de.ixvirex.rpdb.shared.models.Attribute;
import de.ixvirex.rpdb.shared.models.Entry;
import de.ixvirex.rpdb.shared.models.EntryParameter;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExecutionTest extends WithServer {

    /**
     * id 0 is passed for entries sent to the server, which assigns its own ids. Each string
     * becomes one EntryParameter, in order.
     */
    static Entry entry(Attribute attribute, long id, LocalDateTime time, String... parameters) {
        Entry entry = new Entry();
        entry.id = id;
        entry.attribute = attribute;
        entry.setDateTime(time);
        entry.parameters = List.of(parameters).stream().map(EntryParameter::new).toList();
        return entry;
    }

    @Test
    void serviceRunsAnEntryOnceAtItsTime() throws Exception {
        // The entry is added before the client starts, two seconds ahead, so it arrives with the
        // first sync and is due soon after.
        server.server.add(entry(new Attribute(1L, "echo"), 0, LocalDateTime.now().plusSeconds(2), "hello", "world"));
        server.start("service", "PULL", 0);

        assertTrue(TestServer.waitFor(() -> !server.output("echo").isEmpty(), 6000));
        // After the first output, the test waits another 1.5 seconds, then expects a single line,
        // which proves the entry did not run twice.
        Thread.sleep(1500);
        assertEquals("hello world\n", server.output("echo"));
    }

    @Test
    void processEntriesRunsWhatIsDueAndDropsWhatIsNot() throws Exception {
        AppContext app = server.start("rules", "PULL", 0);
        AbstractEntryExecutor executor = app.getInjector().create(AbstractEntryExecutor.class, null, false);
        AttributeProvider attributes = app.getAttributeManager().provider;
        Attribute echo = attributes.getById(1L);
        Attribute always = attributes.getById(2L);
        // A copy is used so that the provider's attribute 1 stays unchanged. Entry 106 is then
        // expected to be dropped without running.
        Attribute excluded = echo.copy();
        excluded.excludeToExecute = true;
        LocalDateTime now = LocalDateTime.now();

        // Expected results: 101 (0.1 s past) and 102 (1 s past) run. 103 is 5 s past but was
        // created only 6 s ago, so it still runs. 104 has the same time but was created 5 minutes
        // ago and does not run. 105 is 10 s past and does not run. 111 runs because its
        // dateTimeExecution is 10 s past, although its dateTime is 2 minutes ahead.
        Entry createdClose = entry(echo, 103, now.minusSeconds(5));
        createdClose.creationTime = now.minusSeconds(6);
        Entry createdEarly = entry(echo, 104, now.minusSeconds(5));
        createdEarly.creationTime = now.minusMinutes(5);
        Entry tooLate = entry(echo, 105, now.minusSeconds(10));
        tooLate.creationTime = now.minusSeconds(10);
        Entry tooLateButListed = entry(echo, 111, now.plusMinutes(2));
        tooLateButListed.dateTimeExecution = now.minusSeconds(10);
        app.getEntryManager().provider.setEntries(List.of(
                entry(echo, 101, now.minusNanos(100_000_000)),
                entry(echo, 102, now.minusSeconds(1)),
                createdClose, createdEarly, tooLate,
                entry(excluded, 106, now.minusSeconds(1)),
                entry(attributes.getById(5L), 107, now.minusSeconds(1)),
                entry(always, 108, now.minusMinutes(1)),
                entry(echo, 109, now.plusMinutes(5)), tooLateButListed));
        // A hanging execution fails the test after 5 seconds instead of blocking the run.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> executor.processEntries(true));

        assertEquals(List.of(101L, 102L, 103L, 108L, 111L), executor.executedIds.stream().sorted().toList());
        // What stays: 108 (attribute 2, one minute past, run but kept), 109 (five minutes ahead),
        // and 111. Entry 107 with attribute 5 is expected neither to run nor to stay.
        assertEquals(List.of(108L, 109L, 111L),
                app.getEntryManager().provider.getEntries().stream().map(e -> e.id).sorted().toList());
        // 109 is the only entry still ahead, so it becomes the next one to wait for.
        assertEquals(109L, executor.executionEntry.id);

        // With no executable path, entry 110 is not run but is still removed locally. Its id is
        // expected in getExecuteAlwaysIds.
        always.executablePath = null;
        app.getEntryManager().provider.setEntries(List.of(entry(always, 110, now.minusMinutes(1))));
        executor.processEntries(true);
        assertFalse(executor.executedIds.contains(110L));
        assertTrue(app.getEntryManager().provider.getEntries().isEmpty());
        assertEquals(List.of(110L), executor.getExecuteAlwaysIds());
    }
}
