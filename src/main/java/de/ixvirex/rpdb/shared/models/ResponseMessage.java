/*
 * Carries one client string, written as an object with a single numbered field. readFrom accepts a
 * string, a boolean stored as its text, or null for that field, and skips every other field.
 */
package de.ixvirex.rpdb.shared.models;

import app.sync.NameReader;
import app.sync.NameWriter;
import app.sync.ValueReader;
import app.sync.ValueType;
import app.sync.ValueWriter;

public class ResponseMessage {
	public String client;

	// The reference check against this is always true, so the field is written, null or not.
	public final void writeTo(ValueWriter out, NameWriter names) {
		try {
			out.beginObject();
			if ((Object) this != this.client) {
				names.writeName(out, 37);
				out.writeString(this.client);
			}
			out.endObject();
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public final void readFrom(ValueReader in, NameReader names) {
		try {
			in.beginObject();
			// Fields not found in the input keep their previous value, because the field is
			// assigned only when its number matches.
			while (in.hasNext()) {
				final int field = names.readName(in);
				final boolean present = in.peek() != ValueType.NULL;
				switch (field) {
				case 37:
					if (present) {
						if (in.peek() != ValueType.BOOLEAN) {
							this.client = in.nextString();
						} else {
							this.client = Boolean.toString(in.nextBoolean());
						}
					} else {
						this.client = null;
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
