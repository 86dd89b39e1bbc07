/*
 * Carries the outcome of an execution: either an entry marker with an id, or response text and a
 * return code with an optional client name, plus an optional nested ResponseMessage. describe
 * turns the text form into a display string, verbose or short. writeTo and readFrom serialise six
 * numbered fields, and the nested message goes through the codec's ResponseMessage adapter.
 */
package de.ixvirex.rpdb.shared.models;

import app.sync.Adapters;
import app.sync.Codec;
import app.sync.Messages;
import app.sync.NameReader;
import app.sync.NameWriter;
import app.sync.ValueReader;
import app.sync.ValueType;
import app.sync.ValueWriter;

public class SocketExecutionResponse {
	public boolean isEntry;

	public long entryId;

	private String response;

	/**
	 * Boxed so that "no code" can be null; describe and readFrom both rely on that.
	 */
	public Integer responseCode;

	public String clientName;

	public ResponseMessage message;

	/**
	 * This is the text-result form, so isEntry stays false and message stays null.
	 */
	public SocketExecutionResponse(long entryId, String response, int responseCode) {
		this.entryId = entryId;
		this.response = response;
		this.responseCode = responseCode;
	}

	/**
	 * This is the entry/message form, so response and responseCode stay null and describe returns
	 * "".
	 */
	public SocketExecutionResponse(boolean isEntry, long entryId, ResponseMessage message) {
		this.isEntry = isEntry;
		this.entryId = entryId;
		this.message = message;
	}

	public final String describe(boolean verbose) {
		// The && binds tighter than ||, so the method returns "" for entries, and also when both
		// response and code are null.
		if (this.isEntry || this.response == null && this.responseCode == null) {
			return "";
		}
		String result = "";
		if (verbose) {
			result += "----------------------------------------\n";
		}
		// Short form example: clientName "a", code 0, response "ok" gives "a\n0\nok". Without a
		// client name the short form still starts with a blank line, so the code is always on the
		// second line.
		if (this.clientName != null && !this.clientName.isEmpty()) {
			if (verbose) {
				result += Messages.get("user_client") + ": " + this.clientName + "\n";
			} else {
				result += this.clientName + "\n";
			}
		} else {
			if (!verbose) {
				result += "\n";
			}
		}
		if (verbose) {
			// If response is set but responseCode is null, the text "null" is printed here.
			result += Messages.get("return_code") + ": " + this.responseCode + "\n\n";
		} else {
			result += this.responseCode + "\n";
		}
		if (this.response != null) {
			result += this.response;
		}
		if (verbose) {
			if (this.response != null && !this.response.isEmpty()) {
				result += "----------------------------------------\n";
			} else {
				// In verbose form, a null or empty response ends with "<empty>" in place of the
				// closing rule line.
				result += "<empty>";
			}
		}
		return result;
	}

	// The numbers passed to the NameWriter / returned by the NameReader identify the fields.
	// The reference checks against this are always true, so every field is written, null or not.
	public final void writeTo(Codec codec, ValueWriter out, NameWriter names) {
		try {
			out.beginObject();
			names.writeName(out, 23);
			// isEntry and entryId are primitives and are written unconditionally, entryId through
			// the codec's long adapter.
			out.writeBoolean(this.isEntry);
			names.writeName(out, 19);
			Adapters.adapterFor(codec, long.class, this.entryId).write(out, this.entryId);
			if ((Object) this != this.response) {
				names.writeName(out, 49);
				out.writeString(this.response);
			}
			if ((Object) this != this.responseCode) {
				names.writeName(out, 21);
				Adapters.adapterFor(codec, Integer.class, this.responseCode).write(out, this.responseCode);
			}
			if ((Object) this != this.clientName) {
				names.writeName(out, 41);
				out.writeString(this.clientName);
			}
			if ((Object) this != this.message) {
				names.writeName(out, 47);
				Adapters.adapterFor(codec, ResponseMessage.class, this.message).write(out, this.message);
			}
			out.endObject();
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public SocketExecutionResponse() {
	}

	public final void readFrom(Codec codec, ValueReader in, NameReader names) {
		try {
			in.beginObject();
			while (in.hasNext()) {
				final int field = names.readName(in);
				final boolean present = in.peek() != ValueType.NULL;
				switch (field) {
				case 23:
					if (present) {
						// The Boolean read from the adapter is unboxed into the primitive field,
						// and a null token leaves the previous value.
						this.isEntry = codec.getAdapter(Boolean.class).read(in);
					} else {
						in.nextNull();
					}
					break;
				case 19:
					if (present) {
						this.entryId = codec.getAdapter(Long.class).read(in);
					} else {
						in.nextNull();
					}
					break;
				case 49:
					if (present) {
						if (in.peek() != ValueType.BOOLEAN) {
							this.response = in.nextString();
						} else {
							this.response = Boolean.toString(in.nextBoolean());
						}
					} else {
						this.response = null;
						in.nextNull();
					}
					break;
				case 21:
					if (present) {
						// Unlike the primitive fields, a null code clears responseCode to null.
						this.responseCode = codec.getAdapter(Integer.class).read(in);
					} else {
						this.responseCode = null;
						in.nextNull();
					}
					break;
				case 41:
					if (present) {
						if (in.peek() != ValueType.BOOLEAN) {
							this.clientName = in.nextString();
						} else {
							this.clientName = Boolean.toString(in.nextBoolean());
						}
					} else {
						this.clientName = null;
						in.nextNull();
					}
					break;
				case 47:
					if (present) {
						// The nested message is read with the codec's ResponseMessage adapter.
						this.message = codec.getAdapter(ResponseMessage.class).read(in);
					} else {
						this.message = null;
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
