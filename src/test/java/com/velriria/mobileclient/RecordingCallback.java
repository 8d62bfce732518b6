package com.velriria.mobileclient;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A Cordova callback that records the results a plug-in sends, as the web view would get them. */
public class RecordingCallback extends CallbackContext {

    private static final Map<String, RecordingCallback> BY_ID = new ConcurrentHashMap<>();

    public final List<PluginResult> results = new CopyOnWriteArrayList<>();

    public RecordingCallback(CordovaWebView webView) {
        super("callback-" + System.nanoTime(), webView);
        BY_ID.put(getCallbackId(), this);
    }

    /** Records the results that the plug-in sends through its web view to a callback id, as the web view would get them. */
    public static void recordResultsSentByIdOf(CordovaPlugin plugin) {
        CordovaWebView webView = plugin.webView;
        plugin.webView = (CordovaWebView) Proxy.newProxyInstance(CordovaWebView.class.getClassLoader(), new Class<?>[] {CordovaWebView.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendPluginResult") && BY_ID.containsKey(args[1])) {
                        BY_ID.get(args[1]).sendPluginResult((PluginResult) args[0]);
                        return null;
                    }
                    return method.invoke(webView, args);
                });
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
