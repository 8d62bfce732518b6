/*
 * Implements AdapterComponent over a single AdapterModule supplied through the builder. Each
 * request for the adapter goes through the module's provider, which returns the adapter the module
 * was built with.
 */
package com.velriria.mobileclient.adapters;

import android.app.Activity;

import dagger.internal.Preconditions;

public final class DaggerAdapterComponent implements AdapterComponent {
  private final AdapterModule adapterModule;

  private DaggerAdapterComponent(AdapterModule adapterModuleParam) {
    this.adapterModule = adapterModuleParam;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public ARMediaAdapter provideARMediaAdapter() {
    return AdapterModule_ProvideArMediaAdapterFactory.provideArMediaAdapter(adapterModule);
  }

  @Override
  public void inject(Activity arViewMapperActivity) {
  }

  public static final class Builder {
    private AdapterModule adapterModule;

    private Builder() {
    }

    public Builder adapterModule(AdapterModule adapterModule) {
      // A null module throws immediately here.
      this.adapterModule = Preconditions.checkNotNull(adapterModule);
      return this;
    }

    public AdapterComponent build() {
      // Calling build without first setting a module throws IllegalStateException.
      Preconditions.checkBuilderRequirement(adapterModule, AdapterModule.class);
      return new DaggerAdapterComponent(adapterModule);
    }
  }
}
