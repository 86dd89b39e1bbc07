/*
 * Holds the server's replies, one item per object; the list starts empty, and each item gives out
 * its id only as a string.
 */
package de.ixvirex.rpdb.shared.api.response;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's answer to a call about several objects: one item for each object it accepted.
 */
public class BulkResponse
{

    private List<Item> response = new ArrayList<>();

    public List<Item> getResponse()
    {
        return response;
    }

    public static class Item
    {
        /**
         * The accepted object's id; a JSON number is read as a Double, e.g. 12.0.
         */
        private Object data;

        public String getDataString()
        {
            // A Double id prints as 12.0, not 12.
            return data == null ? null : data.toString();
        }
    }
}
