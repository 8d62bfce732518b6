package com.velriria.mobileclient;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A Cordova callback that records the results a plug-in sends, as the web view would get them. */
public class RecordingCallback extends CallbackContext {

    public final List<PluginResult> results = new CopyOnWriteArrayList<>();

    public RecordingCallback(CordovaWebView webView) {
        super("callback-" + System.nanoTime(), webView);
    }

    @Override
    public void sendPluginResult(PluginResult result) {
        results.add(result);
    }

    /** Waits for the n-th result that is not NO_RESULT and returns it. */
    public PluginResult waitForResult(int n) throws InterruptedException {
        TestSupport.waitFor(() -> results.stream().filter(r -> r.getStatus() != PluginResult.Status.NO_RESULT.ordinal()).count() >= n);
        return results.stream().filter(r -> r.getStatus() != PluginResult.Status.NO_RESULT.ordinal()).skip(n - 1).findFirst().get();
    }
}
