/*
 * onCreate fixes the start order: the static instance first, then built-in settings, then the
 * runtime store, then the external file written into that store, and only then the database,
 * lifecycle observer, notification channels and WorkManager. getSetting reads the runtime store
 * first and falls back to the built-in map, so external and runtime values override the asset
 * values. All state is static, so the static methods here work only after onCreate has run.
 */
package com.velriria.mobileclient;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.velriria.mobileclient.lifecycle.AppLifecycleListener;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The application: holds the settings (built-in values from assets/settings.json, runtime values in
 * RuntimeSettings, external values from settings.json in the app's FMP360 folder), the wake lock
 * and the sync statistics that the plug-ins read.
 */
public class VelririaApplication extends Application implements Configuration.Provider {

    private static final String TAG = "VelririaApplication";
    private static final String SETTINGS_FILE = "settings.json";

    /**
     * Set in onCreate; before that getContext returns null and the external-file and wake-lock
     * code cannot work.
     */
    private static VelririaApplication _instance;
    private static final Map<String, String> _builtInSettings = new HashMap<>();
    private static RuntimeSettings _runtimeSettings;
    private static PowerManager.WakeLock _wakeLock;

    /**
     * Public and mutable; the reset methods empty these arrays in place, so references held
     * elsewhere stay valid.
     */
    public static JSONArray CumulativeSyncStats = new JSONArray();
    public static JSONArray NotificationStats = new JSONArray();

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so getContext and getSDCardVelririaFolder already work in the
        // loaders below.
        _instance = this;
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());

        loadBuiltInSettings();
        _runtimeSettings = new RuntimeSettings(this);
        // Must follow the RuntimeSettings creation, since each external value is written through
        // setSetting into that store.
        loadExternalSettings();

        DatabaseHelper.initInstance(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleListener());
        createNotificationChannels();
        // The application implements Configuration.Provider, so WorkManager's on-demand
        // initialisation takes its configuration from getWorkManagerConfiguration.
        WorkManager.getInstance(this);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public static Context getContext() {
        return _instance;
    }

    private void loadBuiltInSettings() {
        // Cleared before reading so a reload starts empty; Android's JSONObject.getString stores
        // numbers and booleans as their text, and a read or parse failure is only logged.
        _builtInSettings.clear();
        try {
            JSONObject settings = new JSONObject(Utils.convertStreamToString(getAssets().open(SETTINGS_FILE)));
            for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                String key = keys.next();
                _builtInSettings.put(key, settings.getString(key));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading the built-in settings", e);
        }
    }

    /** Applies the optional settings.json of the app's FMP360 folder as runtime settings. */
    public static void loadExternalSettings() {
        File file = new File(Utils.getSDCardVelririaFolder(_instance), SETTINGS_FILE);
        if (!file.exists()) {
            return;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            JSONObject settings = new JSONObject(Utils.convertStreamToString(in));
            for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Written as runtime settings, so in getSetting they override built-in values of
                // the same name.
                setSetting(key, settings.getString(key));
            }
            Log.i(TAG, settings.length() + " external settings loaded from " + file);
        } catch (Exception e) {
            Log.e(TAG, "Error loading the external settings " + file, e);
        }
    }

    public static void clearRuntimeSettings() {
        // The external file is applied again after clearing, so its values survive a reset of the
        // runtime settings.
        _runtimeSettings.clear();
        loadExternalSettings();
    }

    public static boolean hasSetting(String name) {
        return getSetting(name) != null;
    }

    public static String getSetting(String name) {
        // toString turns non-string runtime values into text; null comes back when neither source
        // has the name.
        Object value = _runtimeSettings.getAllSettings().get(name);
        if (value != null) {
            return value.toString();
        }
        return _builtInSettings.get(name);
    }

    public static String optSetting(String name, String defaultValue) {
        String value = getSetting(name);
        return value != null ? value : defaultValue;
    }

    public static boolean getSettingBoolean(String name) {
        // A missing setting parses as false; only "true", in any case, gives true, so "yes" is
        // false.
        return Boolean.parseBoolean(getSetting(name));
    }

    public static boolean optSettingBoolean(String name, boolean defaultValue) {
        String value = getSetting(name);
        // The default applies only when the setting is missing; a present value such as "1" still
        // gives false.
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    public static int getSettingInteger(String name) {
        // A missing setting throws NullPointerException and non-numeric text
        // NumberFormatException; trim lets " 30 " parse as 30.
        return Integer.parseInt(getSetting(name).trim());
    }

    public static void setSetting(String name, String value) {
        _runtimeSettings.addSetting(name, value);
    }

    public static void setSetting(String name, boolean value) {
        setSetting(name, Boolean.toString(value));
    }

    public static boolean acquireWakeLock(int timeoutMs) {
        // One partial wake lock is created on first use and reused; acquire with a timeout
        // releases itself when the time runs out, and the return tells whether it is held now.
        if (_wakeLock == null) {
            PowerManager powerManager = (PowerManager) _instance.getSystemService(Context.POWER_SERVICE);
            _wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "velriria:sync");
        }
        _wakeLock.acquire(timeoutMs);
        return _wakeLock.isHeld();
    }

    public static boolean releaseWakeLock() {
        // False when no lock was ever created or it is no longer held, such as after its timeout;
        // each call releases one acquisition.
        if (_wakeLock == null || !_wakeLock.isHeld()) {
            return false;
        }
        _wakeLock.release();
        return true;
    }

    public static void ResetCumulativeSyncStats() {
        clear(CumulativeSyncStats);
    }

    public static void ResetNotificationStats() {
        clear(NotificationStats);
    }

    private static void clear(JSONArray array) {
        while (array.length() > 0) {
            array.remove(0);
        }
    }

    private void createNotificationChannels() {
        // Notification channels exist only from API 26; older versions need none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Each channel uses its name as id; calling this on every start does not change the
        // importance of a channel that already exists.
        manager.createNotificationChannel(new NotificationChannel("FMP360 Background Services",
                "FMP360 Background Services", NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel("FMP360 Messages",
                "FMP360 Messages", NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel("FMP360 Push Notifications",
                "FMP360 Push Notifications", NotificationManager.IMPORTANCE_HIGH));
    }
}
