package app.sync;

import com.google.gson.reflect.TypeToken;

import de.ixvirex.rpdb.shared.models.Entry;
import de.ixvirex.rpdb.shared.models.UpdateDetails;

/**
 * Type of a UpdateDetails<Entry> field for the codec.
 */
public class EntryDetailsType extends TypeToken<UpdateDetails<Entry>> {
}
