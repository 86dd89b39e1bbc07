/*
 * Thin wrapper over Gson's JsonReader that lets models read a JSON object token by token. Every
 * call goes to the same reader, so callers must keep JsonReader's order: beginObject, then a
 * nextName and a value for each field while hasNext is true, then endObject. Any field a model
 * does not know can be passed over with skipValue.
 */
package app.sync;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

/**
 * Reads the values of a JSON document for the models' readFrom methods.
 */
public final class ValueReader {

    final JsonReader reader;

    public ValueReader(JsonReader reader) {
        this.reader = reader;
    }

    public void beginObject() throws IOException {
        reader.beginObject();
    }

    public void endObject() throws IOException {
        reader.endObject();
    }

    public boolean hasNext() throws IOException {
        return reader.hasNext();
    }

    public ValueType peek() throws IOException {
        // Gson's token is matched by constant name, so ValueType must keep the same names; a name
        // with no match would make valueOf throw.
        return ValueType.valueOf(reader.peek().name());
    }

    String nextName() throws IOException {
        return reader.nextName();
    }

    public String nextString() throws IOException {
        return reader.nextString();
    }

    public boolean nextBoolean() throws IOException {
        return reader.nextBoolean();
    }

    public void nextNull() throws IOException {
        reader.nextNull();
    }

    public int nextInt() throws IOException {
        return reader.nextInt();
    }

    public void skipValue() throws IOException {
        reader.skipValue();
    }
}
