package app.sync;

import com.google.gson.reflect.TypeToken;

/**
 * Looks up the codec's adapter for the declared type of a field that a model writes.
 */
public final class Adapters {

    private Adapters() {
    }

    public static <T> Codec.Adapter<T> adapterFor(Codec codec, Class<T> type, T value) {
        return codec.getAdapter(type);
    }

    public static <T> Codec.Adapter<T> adapterFor(Codec codec, TypeToken<T> type, T value) {
        return codec.getAdapter(type);
    }
}
