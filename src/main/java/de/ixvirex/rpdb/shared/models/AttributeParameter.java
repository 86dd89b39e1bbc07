/*
 * Parameter model with named presets. It can render itself as an indented block and can make a
 * deep copy, in which each preset is copied and a null list stays null.
 */
package de.ixvirex.rpdb.shared.models;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A parameter of an attribute, with the presets a user may choose by name.
 */
public class AttributeParameter
{

    public String name;
    public List<ParameterPreset> presets = new ArrayList<>();

    public final String describe(String indent)
    {
        // The name line comes first, and each preset follows on its own line, indented four more
        // spaces; a null or empty preset list leaves the name line alone.
        return indent + this.name + (this.presets == null || this.presets.isEmpty() ? ""
                : "\n" + this.presets.stream().map(p -> p.formatLine(indent + "    ")).collect(Collectors.joining("\n")));
    }

    public final AttributeParameter copy()
    {
        AttributeParameter parameter = new AttributeParameter();
        parameter.name = this.name;
        parameter.presets = this.presets == null ? null : this.presets.stream().map(ParameterPreset::copy).collect(Collectors.toList());
        return parameter;
    }
}
