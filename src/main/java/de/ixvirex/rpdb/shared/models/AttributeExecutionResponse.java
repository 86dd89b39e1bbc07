package de.ixvirex.rpdb.shared.models;

public class AttributeExecutionResponse
{

    public boolean enabled = false;
    public boolean allowDelayedExecution = false;
    public Integer defaultTimeout;


    public AttributeExecutionResponse()
    {
    }

    public AttributeExecutionResponse(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Null flags become false. defaultTimeout is kept as given and may stay null.
     */
    public AttributeExecutionResponse(Boolean enabled, Boolean allowDelayedExecution, Integer defaultTimeout)
    {
        this.enabled = enabled == null ? false : enabled;
        this.allowDelayedExecution = allowDelayedExecution == null ? false : allowDelayedExecution;
        this.defaultTimeout = defaultTimeout;
    }

    /**
     * All three fields are primitives or immutable Integer, so the copy shares no mutable state
     * with the source.
     */
    public final AttributeExecutionResponse copy()
    {
        AttributeExecutionResponse copy = new AttributeExecutionResponse();
        copy.enabled = this.enabled;
        copy.allowDelayedExecution = this.allowDelayedExecution;
        copy.defaultTimeout = this.defaultTimeout;
        return copy;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return this.copy();
    }
}
