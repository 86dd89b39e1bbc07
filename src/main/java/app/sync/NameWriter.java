package app.sync;

import java.io.IOException;

/**
 * Writes the JSON name of a field number. NAMES is the one table of field numbers and names that
 * every model's writeTo and readFrom use.
 */
public final class NameWriter {

    static final String[] NAMES = new String[53];

    static {
        NAMES[3] = "type";
        NAMES[6] = "id";
        NAMES[7] = "exec_response";
        NAMES[8] = "nameShort";
        NAMES[13] = "version";
        NAMES[14] = "entry";
        NAMES[15] = "name";
        NAMES[19] = "entryId";
        NAMES[21] = "responseCode";
        NAMES[23] = "isEntry";
        NAMES[25] = "execResponseResponse";
        NAMES[28] = "update";
        NAMES[37] = "client";
        NAMES[38] = "attribute";
        NAMES[39] = "sortOrder";
        NAMES[40] = "value";
        NAMES[41] = "clientName";
        NAMES[45] = "versionDate";
        NAMES[47] = "message";
        NAMES[49] = "response";
        NAMES[51] = "attributes";
        NAMES[52] = "noDB";
    }

    public void writeName(ValueWriter out, int number) throws IOException {
        out.name(NAMES[number]);
    }
}
