/*
 * Query filter for entries. The constructor normalizes optional inputs so that a null field means
 * no restriction, hasFilter tells whether anything restricts at all, and toQuery turns the filter
 * into the server's query parameters.
 */
package de.ixvirex.rpdb.shared.models;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Selects entries. A null list means no restriction, so the constructor stores an empty list as
 * null.
 */
public class EntryFilter
{

    /**
     * A parameter value that matches any value.
     */
    public static final String PARAMETER_ANY = "*";

    public List<Long> entryIds;
    public List<Attribute> filterAttributes;
    public List<String> parameters;
    public String datePattern;
    public boolean oldDates;
    public String earlierThan;
    public String laterThan;
    public int maxToReturn;
    /**
     * The fields the server returns, e.g. "fields[0]" -> "id"; null for all.
     */
    public Map<String, String> fields;

    public EntryFilter(List<Long> entryIds, List<Attribute> filterAttributes, List<String> parameters, String datePattern,
                       Boolean oldDates, String earlierThan, String laterThan, Integer maxToReturn, Map<String, String> fields)
    {
        // Empty lists become null, so hasFilter and toQuery treat them like absent ones.
        this.entryIds = entryIds == null || entryIds.isEmpty() ? null : entryIds;
        this.filterAttributes = filterAttributes == null || filterAttributes.isEmpty() ? null : filterAttributes;
        this.parameters = parameters == null || parameters.isEmpty() ? null : parameters;
        this.datePattern = datePattern;
        this.oldDates = oldDates != null && oldDates;
        this.earlierThan = earlierThan;
        this.laterThan = laterThan;
        // A null oldDates means false, and a null max becomes Integer.MAX_VALUE, which stands for
        // no limit and is left out of the query.
        this.maxToReturn = maxToReturn == null ? Integer.MAX_VALUE : maxToReturn;
        this.fields = fields;
    }

    /**
     * True when any criterion restricts the entries; --max alone is none.
     */
    public final boolean hasFilter()
    {
        // maxToReturn and fields are not criteria, so a filter that sets only those counts as
        // none.
        return this.entryIds != null || this.filterAttributes != null || this.parameters != null || this.datePattern != null
                || this.oldDates || this.earlierThan != null || this.laterThan != null;
    }

    /**
     * The filter as the query parameters of the server's entry calls.
     */
    public final Map<String, String> toQuery()
    {
        Map<String, String> query = new HashMap<>();
        if (this.entryIds != null)
            query.put("ids", this.entryIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        if (this.filterAttributes != null)
            query.put("attributes", this.filterAttributes.stream().map(a -> String.valueOf(a.id)).collect(Collectors.joining(",")));
        if (this.parameters != null)
            for (int i = 0; i < this.parameters.size(); i++)
                query.put("parameters[" + i + "]", this.parameters.get(i));
        if (this.datePattern != null)
            query.put("datePattern", this.datePattern);
        if (this.oldDates)
            query.put("oldDates", "true");
        if (this.earlierThan != null)
            query.put("earlierThan", this.earlierThan);
        if (this.laterThan != null)
            query.put("laterThan", this.laterThan);
        // An explicit max of Integer.MAX_VALUE cannot be told apart from none and is not sent.
        if (this.maxToReturn != Integer.MAX_VALUE)
            query.put("max", String.valueOf(this.maxToReturn));
        if (this.fields != null)
            query.putAll(this.fields);
        return query;
    }
}
