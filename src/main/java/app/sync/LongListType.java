package app.sync;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Type of a List<Long> field for the codec.
 */
public class LongListType extends TypeToken<List<Long>> {
}
