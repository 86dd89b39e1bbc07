package de.ixvirex.rpdb.shared.models;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import app.sync.JsonConverter;

public class Attribute
{

    public Long id = null;
    /**
     * Die Befehlsbezeichnung/der Befehlsname
     */
    public String name;
    /**
     * Lässt sagen, ob eine Ausführung auch mal ohne direkt-befehl erfolgen sollte
     */
    public boolean executeAlways = false;
    public boolean noDB = false;

    /**
     * Starts as a non-null instance, because describe and copy read it without a null check.
     */
    public AttributeExecutionResponse execResponse = new AttributeExecutionResponse();
    private boolean forceParameter = false;

    public List<AttributeParameter> parameters;
    private Integer sortOrder;

    /**
     * Welche Rechte sind in diesem Attribut aktiv
     */
    private String rights = "all";

    private String defaultRight;

    /**
     * Name der verwendeten Icon
     */
    private String icon;

    /**
     * Transient Fields
     */
    // Datei zum Ausführen
    public transient String executablePath;
    /**
     * Marked transient, so serializers that honour the modifier leave these out.
     */
    public transient boolean hidden = false;
    public transient boolean excludeToExecute = false;
    public transient boolean hideResponse = false;
    public ResponseMessage message;

    public Attribute()
    {
    }

    public Attribute(Long id, String name)
    {
        this.id = id;
        this.name = name;
    }

    /**
     * When no list is set, a new empty list is returned each time, and anything added to it is not
     * kept on the attribute.
     */
    public final List<AttributeParameter> getParameters()
    {
        if (this.parameters == null)
        {
            return new ArrayList<>();
        }
        return this.parameters;
    }

    public final boolean hasExecutablePath()
    {
        // A null, empty or whitespace-only path counts as having no executable.
        return this.executablePath == null || this.executablePath.isBlank() ? false : true;
    }

    @Override
    public String toString()
    {
        return this.name;
    }

    /**
     * Each parameter is described with a four-space indent. "<No one>" is printed when the list is
     * null or empty.
     */
    public final String describe(String onDeletePath)
    {
        return "______________ " + this.name + " (" + this.id + ") ______________" + "\n"
                + "Execute always:\t\t" + this.executeAlways + "\n"
                + "No DB:         \t\t" + this.noDB + "\n"
                + "Exec Response: \t\t" + this.execResponse.enabled + (this.execResponse.enabled ? (" (with timeout " + this.execResponse.defaultTimeout + (this.execResponse.allowDelayedExecution ? " and delayed execution" : "") + ")\n") : "\n")
                + "Is hidden:\t\t" + this.hidden + "\n"
                + "Hide response:\t\t" + this.hideResponse + "\n"
                + "Executable Path:\t" + (this.executablePath == null ? "-" : this.executablePath) + "\n"
                + "OnDelete Path:\t\t" + (onDeletePath == null ? "-" : onDeletePath) + "\n"
                + "Rights:         \t" + this.rights + "\n"
                + "Parameter:      \t" + (this.parameters == null || this.parameters.isEmpty() ? "<No one>" : ("\n" + this.parameters.stream().map(p -> p.describe("    ")).collect(Collectors.joining("\n"))));
    }

    public static Attribute fromJson(String json)
    {
        // Null or empty input returns null without parsing. Whitespace-only input is still passed
        // to the mapper.
        return json != null && !json.isEmpty() ? new JsonConverter().fromJson(json, Attribute.class) : null;
    }

    /**
     * Each parameter is copied through its own copy(), and execResponse is copied too. A null
     * parameter list becomes an empty list.
     */
    public final Attribute copy()
    {
        Attribute attribute = new Attribute();
        attribute.id = this.id;
        attribute.name = this.name;
        attribute.executeAlways = this.executeAlways;
        attribute.noDB = this.noDB;
        attribute.executablePath = this.executablePath;
        attribute.hidden = this.hidden;
        attribute.hideResponse = this.hideResponse;
        attribute.excludeToExecute = this.excludeToExecute;
        attribute.rights = this.rights;
        attribute.parameters = this.parameters == null || this.parameters.isEmpty() ? new ArrayList<>() : this.parameters.stream().map(p -> p.copy()).collect(Collectors.toList());
        attribute.execResponse = this.execResponse.copy();
        attribute.icon = this.icon;
        return attribute;
    }

    /**
     * Returns true if no rights are set or the rights are "all" or "write"
     *
     * @return result
     */
    public final boolean hasAllowedRights()
    {
        // The rights string must match exactly, so "All" is not treated as allowed.
        return (this.rights == null || this.rights.equals("all") || this.rights.equals("write") ? true : false);
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return this.copy();
    }
}
