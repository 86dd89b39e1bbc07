/*
 * End-to-end tests of the entry commands against a TestServer that is started fresh for each test
 * and closed after it. Entries are seeded on the server with add, commands run through
 * Console.entry, and results are checked from printed lines, captured stderr and a fresh fetch
 * from the server. The last test puts local entries into the provider to check how list matches
 * parameters.
 */
package app.sync;

import de.ixvirex.rpdb.shared.models.Attribute;
import de.ixvirex.rpdb.shared.models.Entry;
import de.ixvirex.rpdb.shared.models.EntryFilter;
import de.ixvirex.rpdb.shared.models.EntryParameter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EntryCommandsTest {

    TestServer server;

    @BeforeEach
    void startServer() throws Exception {
        // A new server for each test keeps entries and ids from leaking between tests.
        server = new TestServer();
    }

    @AfterEach
    void stopServer() {
        server.close();
    }

    private long add(long attributeId, int minutes, String... parameters) {
        // Returns the id of the entry that add gives back, for use in the expected id lists.
        return server.server.add(ExecutionTest.entry(new Attribute(attributeId, null), 0,
                LocalDateTime.now().plusMinutes(minutes), parameters)).id;
    }

    private static List<Long> ids(String out) {
        List<Long> ids = new ArrayList<>();
        // Only lines that start with # count, which is the toShortString form; the pretty form
        // starts with dashes or Id: and is not matched.
        Matcher matcher = Pattern.compile("^#(\\d+)", Pattern.MULTILINE).matcher(out);
        while (matcher.find())
            ids.add(Long.parseLong(matcher.group(1)));
        return ids;
    }

    private static List<Entry> onServer(AppContext app) throws Exception {
        // With every field null, nothing restricts and max means no limit, so every entry on the
        // server comes back.
        return app.getEntryManager().provider.fetchEntries(new EntryFilter(null, null, null, null, false, null, null, null, null));
    }

    @Test
    void createAddsAnEntryToTheServer() throws Exception {
        AppContext app = server.start("create", "PULL", 0);
        assertTrue(Console.entry(app, "create", "-a", "echo", "-o", "120", "-p", "first", "-p", "second").result);

        Entry created = onServer(app).get(0);
        assertEquals("echo", created.attribute.name);
        assertEquals("first", created.parameters.get(0).getValue());
        // The entry must sit 120 seconds ahead, with 3 seconds allowed for the run itself.
        assertEquals(120, ChronoUnit.SECONDS.between(LocalDateTime.now(), created.dateTime), 3);
    }

    @Test
    void listShowsTheCachedEntriesOrAsksTheServer() throws Exception {
        long first = add(1, 10, "a");
        long second = add(5, 20, "world");
        long third = add(1, 120, "b");
        AppContext app = server.start("list", "PULL", 0);

        // Attribute 1 is the one named echo here, so only first and third match; -m 1 keeps just
        // first.
        assertEquals(List.of(first, third), ids(Console.entry(app, "list", "-a", "echo").out));
        assertEquals(List.of(first), ids(Console.entry(app, "list", "-m", "1").out));
        assertEquals("3\n", Console.entry(app, "list", "--count").out);
        assertEquals("2\n", Console.entry(app, "list", "-a", "echo", "--count").out);
        // earlierThan one hour ahead keeps first at 10 minutes and second at 20 minutes, but not
        // third at 120 minutes.
        String hour = LocalDateTime.now().plusHours(1).format(Entry.FORMATTER);
        assertEquals(List.of(first, second), ids(Console.entry(app, "list", "-ea", hour).out));
        assertEquals("2\n", Console.entry(app, "list", "-ea", hour, "-c").out);
        // In pretty form, second's parameter world shows as its preset, with the value in
        // brackets.
        assertTrue(Console.entry(app, "list", "-i", String.valueOf(second), "--pretty").out.contains("Parameters:  world (World)"));

        // With the server gone, the -lt count fails and prints -1 on stderr instead of a count.
        server.close();
        Console<Boolean> failed = Console.entry(app, "list", "-lt", hour, "-c");
        assertFalse(failed.result);
        assertEquals("-1\n", failed.err);
    }

    @Test
    void theSavedEntriesServeWhileTheServerCannotBeReached() throws Exception {
        long id = add(1, 10, "far");
        // The first start runs while the server is up. The second start, after close, must still
        // list the entry and pick it for execution from what the first start saved.
        Path config = server.writeConfig("offline", "PULL", 0, TestServer.KEY);
        TestServer.start(config);
        server.close();

        AppContext app = TestServer.start(config);
        assertEquals(List.of(id), ids(Console.entry(app, "list").out));
        AbstractEntryExecutor executor = app.getInjector().create(AbstractEntryExecutor.class, null, false);
        assertEquals(id, executor.executionEntry.id);
    }

    @Test
    void updateChangesOneOrSeveralEntries() throws Exception {
        long first = add(1, 10, "a");
        long second = add(1, 20, "b");
        AppContext app = server.start("update", "PULL", 0);

        assertTrue(Console.entry(app, "update", String.valueOf(first), "-o", "1800").result);
        // get(1) is used because the moved entry, now 30 minutes out, sorts after second at 20
        // minutes.
        assertEquals(1800, ChronoUnit.SECONDS.between(LocalDateTime.now(), onServer(app).get(1).dateTime), 3);
        // Ids joined by a comma update both entries in one command.
        assertTrue(Console.entry(app, "update", first + "," + second, "-p", "c").result);
        assertEquals(List.of("c", "c"), onServer(app).stream().map(e -> e.parameters.get(0).getValue()).toList());
    }

    @Test
    void deleteRemovesWhatTheFilterSelects() throws Exception {
        add(1, 10);
        long kept = add(5, 10);
        AppContext app = server.start("delete", "PULL", 0);

        // Only the attribute-5 entry survives deleting by echo.
        assertTrue(Console.entry(app, "delete", "-a", "echo").result);
        assertEquals(List.of(kept), onServer(app).stream().map(e -> e.id).toList());
        // Without any filter, delete refuses instead of removing everything.
        Console<Boolean> refused = Console.entry(app, "delete");
        assertFalse(refused.result);
        assertEquals(Messages.get("entry_delete_noFilter") + "\n", refused.err);
    }

    @Test
    void helpAndEveryArgumentErrorReachTheUserOnce() throws Exception {
        AppContext app = server.start("errors", "PULL", 0);
        Console<Boolean> help = Console.entry(app, "help");
        assertTrue(help.result);
        // Help is printed exactly once on stdout and counts as success.
        assertEquals(Messages.get("args_help_entry") + "\n", help.out);

        // Each row holds the expected stderr text followed by the command tokens. update 3,x
        // reports only x, so the number check for update applies to each comma-separated id rather
        // than to the whole token.
        String[][] cases = {
                {Messages.get("args_entry_oneMethod"), "create", "-a", "echo", "-d", "2030-01-01 10:00:00", "-o", "5"},
                {Messages.get("args_onlyWith", "--fullMinutes", "--offset"), "create", "-a", "echo", "-fl"},
                {Messages.get("args_onlyWith", "--keepDate", "--datePattern"), "update", "1", "-o", "5", "-kd"},
                {Messages.get("entry_invalidDateTime", "tomorrow"), "create", "-a", "echo", "-d", "tomorrow"},
                {Messages.get("entry_invalidDateTime", "tomorrow"), "update", "3", "-p", "x", "-d", "tomorrow"},
                {Messages.get("attribute_notFound", "nothing"), "create", "-a", "nothing", "-o", "5"},
                {Messages.get("attribute_notFound", "nothing"), "list", "-a", "echo;nothing"},
                {Messages.get("args_required", "--attribute"), "create", "-o", "5"},
                {Messages.get("args_unknownOption", "-x"), "create", "-a", "echo", "-x"},
                {Messages.get("type_notNumber", "soon"), "create", "-a", "echo", "-t", "soon"},
                {Messages.get("type_notNumber", "x"), "update", "3,x", "-o", "5"},
                {Messages.get("args_entry_noUpdateParameterGiven"), "update", "3"},
                {Messages.get("args_unknownCommand", "frobnicate"), "frobnicate"},
        };
        for (String[] test : cases) {
            // Drops the message column, so only the command tokens reach entry.
            Console<Boolean> run = Console.entry(app, List.of(test).subList(1, test.length).toArray(new String[0]));
            assertFalse(run.result, test[1]);
            // Equality with a single message line shows that each error is reported exactly once.
            assertEquals(test[0] + "\n", run.err, String.join(" ", test));
        }
        // None of the rejected commands may leave an entry behind.
        assertTrue(onServer(app).isEmpty());
    }

    private static Entry entry(Attribute attribute, long id, EntryParameter... parameters) {
        // Builds an entry one hour ahead with a fixed id; this helper does not send it to the
        // server.
        Entry entry = ExecutionTest.entry(attribute, id, LocalDateTime.now().plusHours(1));
        entry.parameters = List.of(parameters);
        return entry;
    }

    private static EntryParameter preset(String name, String value) {
        EntryParameter parameter = new EntryParameter(value);
        parameter.preset = name;
        return parameter;
    }

    @Test
    void listMatchesParametersByPositionValueAndPreset() throws Exception {
        AppContext app = server.start("parameters", "PULL", 0);
        // The entry created here appears as id 1 in every expected list below.
        assertTrue(Console.entry(app, "create", "-a", "always", "-o", "300").result);
        assertTrue(app.initializeCache(false));
        AttributeProvider attributes = app.getAttributeManager().provider;
        Attribute echo = attributes.getById(1L);
        Attribute greet = attributes.getById(5L);
        List<Entry> list = new ArrayList<>(app.getEntryManager().provider.getEntries());
        list.addAll(List.of(
                entry(echo, 2, new EntryParameter("x")),
                entry(greet, 3, preset("world", "World")),
                entry(echo, 4, new EntryParameter("x"), new EntryParameter("y")),
                entry(echo, 5, new EntryParameter(null)),
                entry(echo, 6),
                entry(echo, 7, new EntryParameter("x"), new EntryParameter("z"))));
        // The extra entries exist only in the provider's list, so the list results below come from
        // that list.
        app.getEntryManager().provider.setEntries(list);

        // Patterns apply by position: x matches 2, 4 and 7 by their first value, and 6 has no
        // parameters and matches anything; 5, whose value is null, does not match.
        assertEquals(List.of(1L, 2L, 4L, 6L, 7L), ids(Console.entry(app, "list", "-p", "x").out));
        // WORLD picks 3, whose preset is world and whose value is World, so case is ignored.
        assertEquals(List.of(1L, 3L, 6L), ids(Console.entry(app, "list", "-p", "WORLD").out));
        // A second pattern, y, drops 7, whose second value is z, but keeps 2, which has no second
        // value.
        assertEquals(List.of(1L, 2L, 4L, 6L), ids(Console.entry(app, "list", "-p", "x", "-p", "y").out));
        // * matches any first value, even 5's null, so only 7 fails, on its second value.
        assertEquals(List.of(1L, 2L, 3L, 4L, 5L, 6L), ids(Console.entry(app, "list", "-p", EntryFilter.PARAMETER_ANY, "-p", "y").out));
        // A blank pattern matches 5's null value but no real value such as x.
        assertEquals(List.of(1L, 5L, 6L), ids(Console.entry(app, "list", "-p", " ").out));
    }
}
