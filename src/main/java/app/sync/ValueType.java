/*
 * Lets callers of ValueReader.peek branch on token kinds without depending on Gson's enum.
 */
package app.sync;

/**
 * Kind of the next token of a {@link ValueReader}; the constants carry the names of Gson's
 * JsonToken.
 */
public enum ValueType {
    BEGIN_ARRAY, END_ARRAY, BEGIN_OBJECT, END_OBJECT, NAME, STRING, NUMBER, BOOLEAN, NULL, END_DOCUMENT
}
