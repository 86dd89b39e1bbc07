/*
 * Describes a versioned change set: a version number, the version date, and update details for
 * entries and attributes. The date arrives as text in versionDateString. parseVersionDate turns it
 * into versionDate using Entry.FORMATTER and then clears the text. After that call writeTo sends a
 * null date string, because only the text field is written. hasChanges and describe summarise the
 * two detail sets, and describe uses the parsed date when one is present.
 */
package de.ixvirex.rpdb.shared.models;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;

import app.sync.AttributeDetailsType;
import app.sync.Adapters;
import app.sync.Codec;
import app.sync.EntryDetailsType;
import app.sync.NameReader;
import app.sync.NameWriter;
import app.sync.ValueReader;
import app.sync.ValueType;
import app.sync.ValueWriter;

public class Update {
	public Long version;

	private String versionDateString;

	/**
	 * Not written by writeTo and not read by readFrom; it is filled only by parseVersionDate.
	 */
	public transient LocalDateTime versionDate;

	public UpdateDetails<Entry> entry;

	public UpdateDetails<Attribute> attribute;

	/**
	 * Does nothing when the text is null, so repeated calls are harmless. If parsing throws, the
	 * text is kept, because it is cleared only after a successful parse.
	 */
	public final void parseVersionDate() throws DateTimeParseException {
		if (this.versionDateString != null) {
			this.versionDate = LocalDateTime.parse(this.versionDateString, Entry.FORMATTER);
			this.versionDateString = null;
		}
	}

	public final boolean hasChanges() {
		// A null detail set counts as having no changes; either set reporting changes is enough.
		if (this.entry != null && this.entry.hasChanges() || this.attribute != null && this.attribute.hasChanges()) {
			return true;
		}
		return false;
	}

	public final String describe() {
		String result = "";
		// Returns "" when version is null. The date shows versionDate in FORMATTER_PRETTY form if
		// it was parsed, otherwise the raw text. Each section appears only if its details are
		// present and changed. Example: version 5 with entry details holding 1 deleted, 2 updated
		// and 0 created, and no attribute changes, gives "[Version 5 from <date>] Entries: 1
		// deleted | 2 updated | 0 created  ".
		if (this.version != null) {
			result += "[Version " + this.version + " from " + (this.versionDate == null ? this.versionDateString : this.versionDate.format(Entry.FORMATTER_PRETTY)) + "] " + (this.entry != null && this.entry.hasChanges() ? "Entries: " + this.entry.deleted.size() + " deleted | " + this.entry.updated.size() + " updated | " + this.entry.created.size() + " created " + " " : "") + (this.attribute != null && this.attribute.hasChanges() ? "Attributes: " + this.attribute.deleted.size() + " deleted | " + this.attribute.updated.size() + " updated | " + this.attribute.created.size() + " created" : "");
		}
		return result;
	}

	// The numbers passed to the NameWriter / returned by the NameReader identify the fields.
	// The reference checks against this are always true, so every field is written, null or not.
	public final void writeTo(Codec codec, ValueWriter out, NameWriter names) {
		try {
			out.beginObject();
			if ((Object) this != this.version) {
				names.writeName(out, 13);
				// version is a boxed Long, so it goes through the Long adapter, while readFrom
				// clears it on a null token.
				Adapters.adapterFor(codec, Long.class, this.version).write(out, this.version);
			}
			if ((Object) this != this.versionDateString) {
				names.writeName(out, 45);
				out.writeString(this.versionDateString);
			}
			if ((Object) this != this.entry) {
				names.writeName(out, 14);
				Adapters.adapterFor(codec, new EntryDetailsType(), this.entry).write(out, this.entry);
			}
			if ((Object) this != this.attribute) {
				names.writeName(out, 38);
				Adapters.adapterFor(codec, new AttributeDetailsType(), this.attribute).write(out, this.attribute);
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
				case 13:
					if (present) {
						this.version = codec.getAdapter(Long.class).read(in);
					} else {
						this.version = null;
						in.nextNull();
					}
					break;
				case 45:
					if (present) {
						if (in.peek() != ValueType.BOOLEAN) {
							this.versionDateString = in.nextString();
						} else {
							this.versionDateString = Boolean.toString(in.nextBoolean());
						}
					} else {
						this.versionDateString = null;
						in.nextNull();
					}
					break;
				case 14:
					if (present) {
						// The element type comes from the EntryDetailsType token.
						this.entry = codec.getAdapter(new EntryDetailsType()).read(in);
					} else {
						this.entry = null;
						in.nextNull();
					}
					break;
				case 38:
					if (present) {
						// Here the element type comes from the AttributeDetailsType token.
						this.attribute = codec.getAdapter(new AttributeDetailsType()).read(in);
					} else {
						this.attribute = null;
						in.nextNull();
					}
					break;
				default:
					// Unknown field numbers are skipped, so readers tolerate extra fields.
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
