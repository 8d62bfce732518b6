/*
 * Checked exception for an AdapterFactory.SupportedAdapters constant with no augmented reality
 * support, named in its message.
 */
package com.velriria.mobileclient.exceptions;

import com.velriria.mobileclient.adapters.AdapterFactory;

public class UnsupportedArAdapterException extends Exception
{
    public UnsupportedArAdapterException(AdapterFactory.SupportedAdapters adapter)
    {
        super("Unsupported Augmented Reality adapter " + adapter.name());
    }
}
