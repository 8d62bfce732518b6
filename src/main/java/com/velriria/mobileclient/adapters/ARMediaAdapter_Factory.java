/*
 * Supplies ARMediaAdapter instances to the dependency container: get pulls a fresh options object
 * from the provider on each call and builds a new adapter around it, while newInstance builds one
 * from an object the caller passes in.
 */
package com.velriria.mobileclient.adapters;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.json.JSONObject;

public final class ARMediaAdapter_Factory implements Factory<ARMediaAdapter> {
  private final Provider<JSONObject> argsProvider;

  public ARMediaAdapter_Factory(Provider<JSONObject> argsProvider) {
    this.argsProvider = argsProvider;
  }

  @Override
  public ARMediaAdapter get() {
    return newInstance(argsProvider.get());
  }

  public static ARMediaAdapter_Factory create(Provider<JSONObject> argsProvider) {
    return new ARMediaAdapter_Factory(argsProvider);
  }

  public static ARMediaAdapter newInstance(JSONObject options) {
    return new ARMediaAdapter(options);
  }
}
