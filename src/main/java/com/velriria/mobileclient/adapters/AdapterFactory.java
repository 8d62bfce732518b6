/*
 * Maps a supported adapter type to a new adapter built around the caller's options; ArPlugin
 * resolves the type name to this enum first.
 */
package com.velriria.mobileclient.adapters;

import com.velriria.mobileclient.exceptions.UnsupportedArAdapterException;
import com.velriria.mobileclient.interfaces.IArViewAdapter;

import org.json.JSONObject;

public class AdapterFactory
{
    public AdapterFactory()
    {

    }

    public IArViewAdapter getAdapter(SupportedAdapters adapter, JSONObject options) throws UnsupportedArAdapterException
    {
        switch(adapter)
        {
            case ANYLINE:
                return new AnyLineAdapter(options);
            default:
                // Any type without a case here surfaces as UnsupportedArAdapterException.
                throw new UnsupportedArAdapterException(adapter);
        }
    }

    public enum SupportedAdapters
    {
        ANYLINE
    }
}
