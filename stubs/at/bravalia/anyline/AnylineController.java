/*
 * Stand-in for the Anyline SDK (OCR engine and camera view), which is not served by any registry:
 * the controller. It runs no recognition: it keeps its listener, image provider, command file or
 * script and start variables, so that whoever plays the engine can read them and report through
 * the listener.
 */
package at.bravalia.anyline;

import android.content.Context;

import at.bravalia.anyline.camera.AnylineBaseView;

import java.util.HashMap;
import java.util.Map;

public class AnylineController {

    private final AnylineListener listener;
    private AnylineBaseView.AnylineImageProvider imageProvider;
    private String[] assetJsonPaths;
    private boolean cancelOnResult;
    private boolean debug;
    private String cmdFile;
    private String bundlePath;
    private String script;
    private final Map<String, Object> startVariables = new HashMap<>();

    public AnylineController(Context context, String licenseKey, AnylineBaseView view, AnylineListener listener) {
        this.listener = listener;
    }

    public void setImageProvider(AnylineBaseView.AnylineImageProvider imageProvider) {
        this.imageProvider = imageProvider;
    }

    public void setAssetJsonPaths(String... paths) {
        this.assetJsonPaths = paths;
    }

    public void setCancelOnResult(boolean cancelOnResult) {
        this.cancelOnResult = cancelOnResult;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /** Loads a command file of a bundle; its start variables are those set after it. */
    public void loadCmdFile(String cmdFile, String bundlePath) {
        this.cmdFile = cmdFile;
        this.bundlePath = bundlePath;
        this.script = null;
        startVariables.clear();
    }

    public void loadScript(String script) {
        loadScript(script, null);
    }

    public void loadScript(String script, String bundlePath) {
        this.script = script;
        this.bundlePath = bundlePath;
        this.cmdFile = null;
        startVariables.clear();
    }

    public void setStartVariable(String name, Object value) {
        startVariables.put(name, value);
    }

    public AnylineListener getListener() {
        return listener;
    }

    public boolean isCancelOnResult() {
        return cancelOnResult;
    }

    public String getCmdFile() {
        return cmdFile;
    }

    public String getBundlePath() {
        return bundlePath;
    }

    public Object getStartVariable(String name) {
        return startVariables.get(name);
    }
}
