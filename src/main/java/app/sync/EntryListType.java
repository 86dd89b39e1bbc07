package app.sync;

import com.google.gson.reflect.TypeToken;

import de.ixvirex.rpdb.shared.models.Entry;

import java.util.List;

/**
 * Type of a List<Entry> field for the codec.
 */
public class EntryListType extends TypeToken<List<Entry>> {
}
