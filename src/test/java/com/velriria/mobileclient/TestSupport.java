package com.velriria.mobileclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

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

    /** Waits for the message of the next dialog Utils.showDialog shows. */
    public static String waitForDialogMessage() throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    /** Opens the database anew for this test's application, as the first start does. */
    public static DatabaseHelper freshDatabase() throws Exception {
        Field instance = DatabaseHelper.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DatabaseHelper.initInstance(RuntimeEnvironment.getApplication());
        return DatabaseHelper.getInstance();
    }
}
