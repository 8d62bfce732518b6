package com.velriria.mobileclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.velriria.mobileclient.filesync.FileService;
import com.velriria.mobileclient.login.AuthStateManager;
import com.velriria.mobileclient.sync.SyncService;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standins.CommServer;
import standins.SignInServer;

/** Helpers shared by the tests. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Writes the device's external settings.json and applies it, as a run on a device would. */
    public static void useExternalSettings(Map<String, String> settings) throws Exception {
        File file = new File(Utils.getSDCardVelririaFolder(RuntimeEnvironment.getApplication()), "settings.json");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(new JSONObject(settings).toString());
        }
        VelririaApplication.loadExternalSettings();
    }

    /**
     * Leaves user 42 signed in, with the communication server reached through the device's
     * settings, and opens the container with the app's services bound.
     */
    public static ActivityController<ActivityVelririaGap> containerWithServer(CommServer comm) throws Exception {
        Map<String, String> settings = new HashMap<>();
        settings.put("commserver", comm.getBaseUrl());
        settings.put("syncinterval", "1");
        useExternalSettings(settings);
        VelririaApplication.setSetting("userid", "42");
        freshStart();
        bindServices();
        return startContainer();
    }

    public static SignInServer startSignInServer() throws Exception {
        return new SignInServer(new String(Files.readAllBytes(Paths.get("stubs/standins/signin-users.json"))));
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached in time");
    }

    /** Waits until the activity starts one of the given type and returns its intent. */
    public static Intent waitForStarted(Activity from, Class<?> type) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent next = shadowOf(from).getNextStartedActivity(); next != null; next = shadowOf(from).getNextStartedActivity()) {
                if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Waits for the message of the next dialog Utils.showDialog shows. */
    public static String waitForDialogMessage() throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * The host keeps static singletons from one test's application to the next: drops them and
     * sets them up for this test's application as its onCreate does, so broadcasts reach only this
     * test's receivers, work runs in this application, the database is opened anew, file paths
     * are this application's and the process lifecycle counts this test's activities from none.
     */
    public static DatabaseHelper freshStart() throws Exception {
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(WorkManagerImpl.class, "sDelegatedInstance", null);
        setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManager.getInstance(RuntimeEnvironment.getApplication());
        setStatic(AuthStateManager.class, "_instance", null);
        setStatic(DatabaseHelper.class, "_instance", null);
        setStatic(FileProvider.class, "sCache", new HashMap<>());
        DatabaseHelper.initInstance(RuntimeEnvironment.getApplication());
        Object processLifecycle = ProcessLifecycleOwner.get();
        setField(processLifecycle, "mStartedCounter", 0);
        setField(processLifecycle, "mResumedCounter", 0);
        setField(processLifecycle, "mPauseSent", true);
        setField(processLifecycle, "mStopSent", true);
        return DatabaseHelper.getInstance();
    }

    /** Creates the manifest's content providers, as a device does when the app's process starts. */
    public static void createContentProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
    }

    /**
     * Creates the manifest's content providers and the app's services and lets bindService hand
     * out their binders, as the host does; as on a device, unbinding does not report a disconnection.
     */
    public static void bindServices() throws Exception {
        createContentProviders();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        for (Class<? extends Service> type : Arrays.asList(SyncService.class, FileService.class)) {
            Intent intent = new Intent(app, type);
            Service service = Robolectric.buildService(type, intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        }
    }

    public static String user(String name, int internalId) throws Exception {
        return new JSONObject().put("userName", name).put("groupName", "acme").put("internalId", internalId)
                .put("urlToFileProvider", "https://files.service.example/" + name).toString();
    }

    public static ActivityController<ActivityVelririaGap> startContainer() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityVelririaGap.class)
                .putExtra("loggedInUser", user("jdoe", 42));
        ActivityController<ActivityVelririaGap> controller = Robolectric.buildActivity(ActivityVelririaGap.class, intent).setup();
        waitFor(() -> appView(controller.get()) != null);
        return controller;
    }

    public static CordovaWebView appView(CordovaActivity activity) {
        try {
            Field field = CordovaActivity.class.getDeclaredField("appView");
            field.setAccessible(true);
            return (CordovaWebView) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static CordovaPlugin plugin(CordovaActivity activity, String name) {
        return appView(activity).getPluginManager().getPlugin(name);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void setField(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
