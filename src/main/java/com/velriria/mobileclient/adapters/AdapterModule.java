/*
 * Holds one adapter handed in at construction and offers it to the container as an ARMediaAdapter.
 */
package com.velriria.mobileclient.adapters;

import com.velriria.mobileclient.interfaces.IArViewAdapter;

import dagger.Module;
import dagger.Provides;

@Module
public class AdapterModule
{
    private IArViewAdapter adapter;

    public AdapterModule(IArViewAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Provides
    public ARMediaAdapter provideArMediaAdapter()
    {
        // Throws ClassCastException unless the stored adapter is an ARMediaAdapter.
        return (ARMediaAdapter)adapter;
    }
}
