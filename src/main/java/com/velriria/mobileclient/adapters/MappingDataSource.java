package com.velriria.mobileclient.adapters;

/**
 * One step of an ArMapping: the name of a data source and the value a scan gave it. Serialised
 * with Gson, so the field names are the JSON keys.
 */
public class MappingDataSource
{
    private String name;
    private Object value;

    public String getName()
    {
        return name;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }
}
