/*
 * Declares the container's entry points: one returns the ARMediaAdapter held by AdapterModule, and
 * the other takes an activity.
 */
package com.velriria.mobileclient.adapters;

import android.app.Activity;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = {AdapterModule.class})
public interface AdapterComponent
{
    ARMediaAdapter provideARMediaAdapter();
    void inject(Activity arViewMapperActivity);
}
