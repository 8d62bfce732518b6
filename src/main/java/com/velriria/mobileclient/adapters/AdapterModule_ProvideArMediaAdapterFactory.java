/*
 * Wraps AdapterModule's provider method so the container can call it: both get and the static
 * provideArMediaAdapter return the module's stored adapter.
 */
package com.velriria.mobileclient.adapters;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AdapterModule_ProvideArMediaAdapterFactory implements Factory<ARMediaAdapter> {
  private final AdapterModule module;

  public AdapterModule_ProvideArMediaAdapterFactory(AdapterModule module) {
    this.module = module;
  }

  @Override
  public ARMediaAdapter get() {
    return provideArMediaAdapter(module);
  }

  public static AdapterModule_ProvideArMediaAdapterFactory create(AdapterModule module) {
    return new AdapterModule_ProvideArMediaAdapterFactory(module);
  }

  public static ARMediaAdapter provideArMediaAdapter(AdapterModule instance) {
    // A null from the module becomes a NullPointerException carrying this message instead of being
    // passed on.
    return Preconditions.checkNotNull(
        instance.provideArMediaAdapter(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
