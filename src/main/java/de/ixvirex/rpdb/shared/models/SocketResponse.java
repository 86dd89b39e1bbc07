/*
 * Wraps one SocketExecutionResponse under a single numbered field. Writing and reading both pass
 * the nested object to the codec's adapter for that class. readFrom clears the field on null and
 * skips any other field.
 */
package de.ixvirex.rpdb.shared.models;

import app.sync.Adapters;
import app.sync.Codec;
import app.sync.NameReader;
import app.sync.NameWriter;
import app.sync.ValueReader;
import app.sync.ValueType;
import app.sync.ValueWriter;

public class SocketResponse {
	public SocketExecutionResponse executionResponse;

	// The reference check against this is always true, so the field is written, null or not.
	public final void writeTo(Codec codec, ValueWriter out, NameWriter names) {
		try {
			out.beginObject();
			if ((Object) this != this.executionResponse) {
				names.writeName(out, 7);
				Adapters.adapterFor(codec, SocketExecutionResponse.class, this.executionResponse).write(out, this.executionResponse);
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
				case 7:
					if (present) {
						// In the null case, nextNull consumes the token, so the loop continues at
						// the next name.
						this.executionResponse = codec.getAdapter(SocketExecutionResponse.class).read(in);
					} else {
						this.executionResponse = null;
						in.nextNull();
					}
					break;
				default:
					// Unknown field numbers are skipped, so extra fields in the input are ignored.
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
