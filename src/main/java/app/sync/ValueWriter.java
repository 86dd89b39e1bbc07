/*
 * Thin wrapper over Gson's JsonWriter for the models' writeTo methods. Each call goes straight to
 * one writer, so callers must pair beginObject with endObject and write a name before each value.
 */
package app.sync;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Writes the values of a JSON document for the models' writeTo methods.
 */
public final class ValueWriter {

    final JsonWriter writer;

    public ValueWriter(JsonWriter writer) {
        this.writer = writer;
    }

    public void beginObject() throws IOException {
        writer.beginObject();
    }

    public void endObject() throws IOException {
        writer.endObject();
    }

    void name(String name) throws IOException {
        writer.name(name);
    }

    public void writeString(String value) throws IOException {
        writer.value(value);
    }

    public void writeBoolean(boolean value) throws IOException {
        writer.value(value);
    }

    /**
     * The int widens to JsonWriter's long overload.
     */
    public void writeInt(int value) throws IOException {
        writer.value(value);
    }
}
