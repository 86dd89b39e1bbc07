/*
 * A parameter value of an entry, optionally tagged with the preset it came from, that formats
 * itself for listings.
 */
package de.ixvirex.rpdb.shared.models;

/**
 * A parameter value of an entry; preset names the attribute parameter's preset that the value
 * was chosen by.
 */
public class EntryParameter
{

    private String value;
    public String preset;

    public EntryParameter()
    {
    }

    public EntryParameter(String value)
    {
        this.value = value;
    }

    public final String getValue()
    {
        return this.value;
    }

    /**
     * The value, or the preset's name, followed by its value in brackets with withValue.
     */
    public final String format(boolean withValue, String prefix)
    {
        if (this.preset == null)
            return prefix + this.value;
        // Example: preset world with value World gives world (World) with withValue, or just world
        // without it; with no preset, the value prints alone.
        return prefix + this.preset + (withValue ? " (" + this.value + ")" : "");
    }
}
