package de.ixvirex.rpdb.shared.models;

import java.util.List;

import app.sync.Adapters;
import app.sync.Codec;
import app.sync.EntryListType;
import app.sync.NameReader;
import app.sync.NameWriter;
import app.sync.ValueReader;
import app.sync.ValueType;
import app.sync.ValueWriter;

public class SocketMessage {
	/**
	 * The kinds of message the server sends over the web socket.
	 */
	public enum Type {
		update,
		execResponse,
		execResponseResponse,
		noDB,
		unknown
	}

	private String type;

	public Update update;

	public List<Entry> noDB;

	public Entry exec_response;

	public SocketExecutionResponse execResponseResponse;

	/**
	 * Maps the type string to a Type; any unrecognised string yields unknown. type
	 * must not be null, because a switch on a null String throws NullPointerException. type is
	 * null when field 3 is absent or sent as null.
	 */
	public final Type resolveType() {
		switch (this.type) {
		case "update":
			return Type.update;
		// The wire strings use underscores and differ from the constant names, e.g. "no_db" maps
		// to noDB.
		case "exec_response":
			return Type.execResponse;
		case "exec_response_response":
			return Type.execResponseResponse;
		case "no_db":
			return Type.noDB;
		default:
			return Type.unknown;
		}
	}

	// The numbers passed to the NameWriter / returned by the NameReader identify the fields.
	// The reference checks against this are always true, so every field is written, null or not.
	public final void writeTo(Codec codec, ValueWriter out, NameWriter names) {
		try {
			out.beginObject();
			if ((Object) this != this.type) {
				names.writeName(out, 3);
				out.writeString(this.type);
			}
			if ((Object) this != this.update) {
				names.writeName(out, 28);
				Adapters.adapterFor(codec, Update.class, this.update).write(out, this.update);
			}
			if ((Object) this != this.noDB) {
				names.writeName(out, 52);
				Adapters.adapterFor(codec, new EntryListType(), this.noDB).write(out, this.noDB);
			}
			if ((Object) this != this.exec_response) {
				// Field numbers are matched only inside this class's own readFrom switch;
				// SocketResponse uses 7 for a different field.
				names.writeName(out, 7);
				Adapters.adapterFor(codec, Entry.class, this.exec_response).write(out, this.exec_response);
			}
			if ((Object) this != this.execResponseResponse) {
				names.writeName(out, 25);
				Adapters.adapterFor(codec, SocketExecutionResponse.class, this.execResponseResponse).write(out, this.execResponseResponse);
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
				case 3:
					if (present) {
						if (in.peek() != ValueType.BOOLEAN) {
							this.type = in.nextString();
						} else {
							this.type = Boolean.toString(in.nextBoolean());
						}
					} else {
						this.type = null;
						in.nextNull();
					}
					break;
				case 28:
					if (present) {
						this.update = codec.getAdapter(Update.class).read(in);
					} else {
						this.update = null;
						in.nextNull();
					}
					break;
				case 52:
					if (present) {
						// The list is read through the adapter for the EntryListType token; a null
						// token clears it. Payload fields absent from the input keep their
						// previous values.
						this.noDB = codec.getAdapter(new EntryListType()).read(in);
					} else {
						this.noDB = null;
						in.nextNull();
					}
					break;
				case 7:
					if (present) {
						this.exec_response = codec.getAdapter(Entry.class).read(in);
					} else {
						this.exec_response = null;
						in.nextNull();
					}
					break;
				case 25:
					if (present) {
						this.execResponseResponse = codec.getAdapter(SocketExecutionResponse.class).read(in);
					} else {
						this.execResponseResponse = null;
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
