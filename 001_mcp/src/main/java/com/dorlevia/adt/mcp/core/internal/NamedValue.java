/*
 * Immutable name/value pair that stores a null name as an empty string and keeps the value as
 * given, including null.
 */
package com.dorlevia.adt.mcp.core.internal;

// A name (never null) paired with a value
public final class NamedValue
{
    private final String name;
    private final String value;

    public NamedValue(String name, String value)
    {
        this.name = name == null ? "" : name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }
}
