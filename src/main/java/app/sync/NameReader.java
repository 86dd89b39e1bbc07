package app.sync;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a JSON name as its field number from NameWriter's table; an unknown name reads as -1,
 * which no model's switch handles, so its value is skipped.
 */
public final class NameReader {

    private static final Map<String, Integer> NUMBERS = new HashMap<>();

    static {
        for (int i = 0; i < NameWriter.NAMES.length; i++)
            if (NameWriter.NAMES[i] != null)
                NUMBERS.put(NameWriter.NAMES[i], i);
    }

    public int readName(ValueReader in) throws IOException {
        return NUMBERS.getOrDefault(in.nextName(), -1);
    }
}
