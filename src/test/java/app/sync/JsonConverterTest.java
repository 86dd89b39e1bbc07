/*
 * Tests JsonConverter both ways. It reads an update message with an unknown field, parses its
 * version date, entry and preset, and formats a preset line. It then writes a SocketResponse and
 * reads it back.
 */
package app.sync;

import de.ixvirex.rpdb.shared.models.Entry;
import de.ixvirex.rpdb.shared.models.SocketExecutionResponse;
import de.ixvirex.rpdb.shared.models.SocketMessage;
import de.ixvirex.rpdb.shared.models.SocketResponse;
import de.ixvirex.rpdb.shared.models.Update;
import org.junit.jupiter.api.Test;

import java.time.LocalDateTime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JsonConverterTest {

    @Test
    void readsAnUpdateMessageAndWritesAResponse() {
        // The "unknown" key with a nested object is there to check that fields the models lack are
        // skipped without failing the read.
        String text = "{\"type\":\"update\",\"unknown\":{\"a\":[1]},\"update\":{\"version\":3,\"versionDate\":\"2026-12-15 10:00:00\","
                + "\"entry\":{\"created\":[{\"id\":7,\"attribute\":{\"id\":1,\"name\":\"echo\"},\"parameters\":[{\"value\":\"hi\"}],"
                + "\"dateTime\":\"2026-12-15 10:05:00\",\"dateTimeExecution\":\"2026-12-15 10:05:00\"}]},"
                + "\"attribute\":{\"created\":[{\"id\":1,\"name\":\"echo\",\"parameters\":[{\"name\":\"text\","
                + "\"presets\":[{\"name\":\"world\",\"nameShort\":\"w\",\"value\":\"World\"}]}]}]}}}";

        SocketMessage message = new JsonConverter().fromJson(text, SocketMessage.class);
        assertEquals(SocketMessage.Type.update, message.resolveType());
        Update update = message.update;
        // versionDate is read only after parseVersionDate has run.
        update.parseVersionDate();
        assertEquals(3L, update.version);
        assertEquals(LocalDateTime.of(2026, 12, 15, 10, 0), update.versionDate);
        Entry entry = update.entry.created.get(0);
        assertEquals(7L, entry.id);
        assertEquals(LocalDateTime.of(2026, 12, 15, 10, 5), entry.dateTimeExecution);
        assertEquals("hi", entry.parameters.get(0).getValue());
        // An empty prefix gives the preset's name, its short name in parentheses, a colon, ten
        // spaces, a tab, a space and the value.
        assertEquals("world (w):" + " ".repeat(10) + "\t World",
                update.attribute.created.get(0).parameters.get(0).presets.get(0).formatLine(""));

        SocketResponse response = new SocketResponse();
        response.executionResponse = new SocketExecutionResponse(7, "out", 0);
        String json = new JsonConverter().toJson(response);
        // The execution response is written under the key exec_response, the same key the
        // answering sockets in ExecResponseTest send.
        assertTrue(json.contains("\"exec_response\":{"), json);
        SocketExecutionResponse read = new JsonConverter().fromJson(json, SocketResponse.class).executionResponse;
        assertEquals(7L, read.entryId);
        // Without a trailing newline in the text, describe(false) ends right after it: newline,
        // code 0, newline, "out".
        assertEquals("\n0\nout", read.describe(false));
    }
}
