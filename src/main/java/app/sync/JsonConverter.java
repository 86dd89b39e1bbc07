package app.sync;

/**
 * Reads and writes JSON text with the client's one Codec.
 */
public class JsonConverter {

    static final Codec CODEC = new Codec();

    public <T> T fromJson(String json, Class<T> type) {
        return CODEC.gson.fromJson(json, type);
    }

    public String toJson(Object value) {
        return CODEC.gson.toJson(value);
    }
}
