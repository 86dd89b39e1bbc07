package app.sync;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import de.ixvirex.rpdb.shared.models.Entry;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.LocalDateTime;

/**
 * The one Gson of the client. Classes with writeTo/readFrom methods are (de)serialized through
 * them, dates in Entry.FORMATTER, everything else by Gson's own reflection.
 */
public final class Codec {

    public final Gson gson;
    private final NameWriter names = new NameWriter();
    private final NameReader nameReader = new NameReader();

    public Codec() {
        this.gson = new GsonBuilder()
                .registerTypeAdapter(LocalDateTime.class, new TypeAdapter<LocalDateTime>() {
                    @Override
                    public void write(JsonWriter out, LocalDateTime value) throws IOException {
                        out.value(value.format(Entry.FORMATTER));
                    }

                    @Override
                    public LocalDateTime read(JsonReader in) throws IOException {
                        return LocalDateTime.parse(in.nextString(), Entry.FORMATTER);
                    }
                }.nullSafe())
                .registerTypeAdapterFactory(new ModelFactory())
                .create();
    }

    public <T> Adapter<T> getAdapter(Class<T> type) {
        return new Adapter<>(gson.getAdapter(type));
    }

    public <T> Adapter<T> getAdapter(TypeToken<T> type) {
        return new Adapter<>(gson.getAdapter(type));
    }

    /**
     * A Gson adapter that reads from a ValueReader and writes to a ValueWriter.
     */
    public static final class Adapter<T> {

        private final TypeAdapter<T> adapter;

        Adapter(TypeAdapter<T> adapter) {
            this.adapter = adapter;
        }

        public T read(ValueReader in) throws IOException {
            return adapter.read(in.reader);
        }

        public void write(ValueWriter out, T value) throws IOException {
            adapter.write(out.writer, value);
        }
    }

    /**
     * Serves every class that has writeTo and readFrom, with or without a leading Codec parameter.
     */
    private final class ModelFactory implements TypeAdapterFactory {

        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<? super T> raw = type.getRawType();
            Method writeTo = find(raw, "writeTo", ValueWriter.class, NameWriter.class);
            Method readFrom = find(raw, "readFrom", ValueReader.class, NameReader.class);
            if (writeTo == null || readFrom == null)
                return null;

            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    if (value == null)
                        out.nullValue();
                    else
                        invoke(writeTo, value, new ValueWriter(out), names);
                }

                @Override
                @SuppressWarnings("unchecked")
                public T read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    try {
                        T value = (T) raw.getDeclaredConstructor().newInstance();
                        invoke(readFrom, value, new ValueReader(in), nameReader);
                        return value;
                    } catch (ReflectiveOperationException e) {
                        throw new FormatException(e);
                    }
                }
            };
        }

        private Method find(Class<?> raw, String name, Class<?> io, Class<?> names) {
            for (Class<?>[] parameters : new Class<?>[][]{{Codec.class, io, names}, {io, names}}) {
                try {
                    return raw.getMethod(name, parameters);
                } catch (NoSuchMethodException e) {
                    // tried with the other signature
                }
            }
            return null;
        }

        private void invoke(Method method, Object target, Object io, Object names) throws IOException {
            try {
                if (method.getParameterCount() == 3)
                    method.invoke(target, Codec.this, io, names);
                else
                    method.invoke(target, io, names);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof IOException)
                    throw (IOException) cause;
                if (cause instanceof RuntimeException)
                    throw (RuntimeException) cause;
                throw new FormatException(cause);
            } catch (IllegalAccessException e) {
                throw new FormatException(e);
            }
        }
    }
}
