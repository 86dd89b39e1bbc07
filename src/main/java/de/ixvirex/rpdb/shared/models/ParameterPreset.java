/*
 * Holds a named parameter with an optional short name and a value, renders it as one aligned text
 * line, copies it, and moves it to and from a structured value stream. writeTo emits an object
 * with three numbered string fields, and readFrom consumes such an object, assigning each field
 * whose number matches and skipping the rest, so both sides must use the same numbers. Any
 * exception from the streams leaves both methods unchecked through rethrow.
 */
package de.ixvirex.rpdb.shared.models;

import app.sync.NameReader;
import app.sync.NameWriter;
import app.sync.ValueReader;
import app.sync.ValueType;
import app.sync.ValueWriter;

public class ParameterPreset {
	public String name;

	private String nameShort;

	public String value;

	/**
	 * The label is the name, plus " (short)" only when nameShort is non-null and not blank, then
	 * ":", left-aligned and padded to 20 characters; longer labels are not cut. Example: name
	 * "Port", nameShort "p", value "80" gives prefix + "Port (p):" + 11 spaces + tab, space, "80".
	 * A null name or value prints as "null".
	 */
	public final String formatLine(String prefix) {
		return prefix + String.format("%-20s", this.name + (this.nameShort != null && !this.nameShort.isBlank() ? " (" + this.nameShort + ")" : "") + ":") + "\t " + this.value;
	}

	public ParameterPreset() {
	}

	public ParameterPreset(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * Copies all three fields, including the private nameShort that the two-argument constructor
	 * cannot set.
	 */
	public final ParameterPreset copy() {
		final ParameterPreset preset = new ParameterPreset();
		preset.name = this.name;
		preset.nameShort = this.nameShort;
		preset.value = this.value;
		return preset;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	// The numbers passed to the NameWriter / returned by the NameReader identify the fields.
	// The reference checks against this are always true, so every field is written, null or not.
	public final void writeTo(ValueWriter out, NameWriter names) {
		try {
			out.beginObject();
			if ((Object) this != this.name) {
				names.writeName(out, 15);
				out.writeString(this.name);
			}
			if ((Object) this != this.nameShort) {
				names.writeName(out, 8);
				out.writeString(this.nameShort);
			}
			if ((Object) this != this.value) {
				names.writeName(out, 40);
				out.writeString(this.value);
			}
			out.endObject();
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public final void readFrom(ValueReader in, NameReader names) {
		try {
			in.beginObject();
			while (in.hasNext()) {
				final int field = names.readName(in);
				// A null token is still consumed with nextNull, so the reader moves on to the next
				// name.
				final boolean present = in.peek() != ValueType.NULL;
				switch (field) {
				case 15:
					if (present) {
						// A boolean token is kept as the text "true" or "false"; any other token
						// goes to nextString.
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
				case 8:
					if (present) {
						if (in.peek() != ValueType.BOOLEAN) {
							this.nameShort = in.nextString();
						} else {
							this.nameShort = Boolean.toString(in.nextBoolean());
						}
					} else {
						this.nameShort = null;
						in.nextNull();
					}
					break;
				case 40:
					if (present) {
						if (in.peek() != ValueType.BOOLEAN) {
							this.value = in.nextString();
						} else {
							this.value = Boolean.toString(in.nextBoolean());
						}
					} else {
						this.value = null;
						in.nextNull();
					}
					break;
				default:
					// Unknown field numbers are skipped, so extra fields in the input do not break
					// reading.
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
