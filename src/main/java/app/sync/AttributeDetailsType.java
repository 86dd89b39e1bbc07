package app.sync;

import com.google.gson.reflect.TypeToken;

import de.ixvirex.rpdb.shared.models.Attribute;
import de.ixvirex.rpdb.shared.models.UpdateDetails;

/**
 * Type of a UpdateDetails<Attribute> field for the codec.
 */
public class AttributeDetailsType extends TypeToken<UpdateDetails<Attribute>> {
}
