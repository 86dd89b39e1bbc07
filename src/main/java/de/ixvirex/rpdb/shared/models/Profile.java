/*
 * Describes a profile with an id, a name, a sort position and a list of attribute ids, and
 * converts it to and from a structured value stream. writeTo writes four numbered fields: id
 * through the codec's long adapter, sortOrder with writeInt, and the id list through an adapter
 * built from a LongListType token. readFrom assigns fields by number and skips unknown ones.
 * Fields missing from the input keep their current values.
 */
package de.ixvirex.rpdb.shared.models;

import java.util.List;

import app.sync.Codec;
import app.sync.Adapters;
import app.sync.FormatException;
import app.sync.LongListType;
import app.sync.NameReader;
import app.sync.NameWriter;
import app.sync.ValueReader;
import app.sync.ValueType;
import app.sync.ValueWriter;

public class Profile {
	private long id;

	private String name;

	private int sortOrder;

	private List<Long> attributes;

	public Profile() {
	}

	public Profile(long id, String name, int sortOrder, List<Long> attributes) {
		this.id = id;
		this.name = name;
		this.sortOrder = sortOrder;
		this.attributes = attributes;
	}

	// The numbers passed to the NameWriter / returned by the NameReader identify the fields.
	// The reference checks against this are always true, so every field is written, null or not.
	public final void writeTo(Codec codec, ValueWriter out, NameWriter names) {
		try {
			out.beginObject();
			names.writeName(out, 6);
			// The primitive fields id and sortOrder are written with no reference check, since
			// they can never be null.
			Adapters.adapterFor(codec, long.class, this.id).write(out, this.id);
			if ((Object) this != this.name) {
				names.writeName(out, 15);
				out.writeString(this.name);
			}
			names.writeName(out, 39);
			out.writeInt(this.sortOrder);
			if ((Object) this != this.attributes) {
				names.writeName(out, 51);
				Adapters.adapterFor(codec, new LongListType(), this.attributes).write(out, this.attributes);
			}
			out.endObject();
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public final void readFrom(Codec codec, ValueReader in, NameReader names) {
		try {
			in.beginObject();
			while (in.hasNext()) {
				final int field = names.readName(in);
				final boolean present = in.peek() != ValueType.NULL;
				switch (field) {
				case 6:
					// A null id leaves the primitive field unchanged, because it cannot hold null;
					// sortOrder behaves the same way.
					if (present) {
						this.id = codec.getAdapter(Long.class).read(in);
					} else {
						in.nextNull();
					}
					break;
				case 15:
					if (present) {
						if (in.peek() != ValueType.BOOLEAN) {
							this.name = in.nextString();
						} else {
							this.name = Boolean.toString(in.nextBoolean());
						}
					} else {
						this.name = null;
						in.nextNull();
					}
					break;
				case 39:
					if (present) {
						// A NumberFormatException from nextInt is wrapped in a FormatException, so
						// a non-integer sort value reaches the caller as that type through
						// rethrow.
						try {
							this.sortOrder = in.nextInt();
						} catch (NumberFormatException e) {
							throw new FormatException(e);
						}
					} else {
						in.nextNull();
					}
					break;
				case 51:
					if (present) {
						// The list adapter is looked up with a fresh LongListType token, matching
						// the one used by writeTo.
						this.attributes = codec.getAdapter(new LongListType()).read(in);
					} else {
						this.attributes = null;
						in.nextNull();
					}
					break;
				default:
					in.skipValue();
					break;
				}
			}
			in.endObject();
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
