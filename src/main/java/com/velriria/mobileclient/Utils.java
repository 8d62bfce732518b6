/*
 * Stateless static helpers: reading a stream into text, posting a dialog to the UI thread, 3DES
 * encryption, MD5 hashing, day counts, UTC timestamps, storage paths, a logcat dump and XML
 * escaping. encryptText and toggleRootPath read VelririaApplication's settings or context, so they
 * work only after the application has been created. fileExists resolves its argument through
 * toggleRootPath, so file URLs and paths under the old shared-storage folder both land on the
 * app's folder.
 */
package com.velriria.mobileclient;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velriria.mobileclient.authentication.TripleDesImplementation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Helpers shared by the activities, services and plug-ins. */
public class Utils {

    private static final String TAG = "Utils";
    private static final String FILE_URL_PREFIX = "file://";
    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    public static String convertStreamToString(InputStream is) throws IOException {
        return convertStreamToString(is, StandardCharsets.UTF_8.name());
    }

    public static String convertStreamToString(InputStream is, String charset) throws IOException {
        // A null stream yields an empty string; the stream is not closed here, so the caller keeps
        // ownership of it.
        if (is == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Bytes are collected first and decoded once at the end, so a multi-byte character split
        // across two 8 KiB reads still decodes correctly; an unknown charset name makes
        // Charset.forName throw.
        byte[] buffer = new byte[8192];
        int length;
        while ((length = is.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        return out.toString(Charset.forName(charset).name());
    }

    /** Shows a message with an OK button, on the UI thread. */
    public static void showDialog(final Context context, final String message) {
        // Posting to the main looper lets background threads call this; any exception from
        // building or showing the dialog is logged instead of thrown.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                new AlertDialog.Builder(context, R.style.FMP360AlertDialog)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                        .show();
            } catch (Exception e) {
                Log.e(TAG, "Could not show dialog: " + message, e);
            }
        });
    }

    /** Encrypts with 3DES, the key and initialization vector taken from the settings. */
    public static String encryptText(String text) {
        try {
            // Key and IV are read from the settings on every call; any exception from construction
            // or encryption is logged and turned into an empty string.
            return new TripleDesImplementation(VelririaApplication.getSetting("encryptionkey"),
                    VelririaApplication.getSetting("encryptioniv")).encryptText(text);
        } catch (Exception e) {
            Log.e(TAG, "Error encrypting text", e);
            return "";
        }
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Formatter adds 256 to a negative byte, so -1 prints as ff; the 16-byte digest
                // gives 32 lowercase hex digits.
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // MD5 is a required algorithm on Java platforms, so the checked exception is only
            // wrapped as unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** Whole calendar days from 1 January 2000 to the given date, in the date's time zone. */
    public static long getDaysSinceY2K(Calendar date) {
        TimeZone zone = date.getTimeZone();
        Calendar y2k = Calendar.getInstance(zone);
        // clear() drops the current time of day, so y2k is local midnight of 1 January 2000 in the
        // date's zone.
        y2k.clear();
        y2k.set(2000, Calendar.JANUARY, 1);
        // Adding the zone offset at each instant turns UTC millis into local millis, and floorDiv
        // rounds down for instants before 1970. Example in UTC+1: 00:30 local on the day after Y2K
        // is still 23:30 UTC of Y2K, but the added hour puts it on the next local day, so the
        // result is 1, not 0.
        long day = Math.floorDiv(date.getTimeInMillis() + zone.getOffset(date.getTimeInMillis()), MILLIS_PER_DAY);
        long y2kDay = Math.floorDiv(y2k.getTimeInMillis() + zone.getOffset(y2k.getTimeInMillis()), MILLIS_PER_DAY);
        return day - y2kDay;
    }

    public static String GetUTCDatetimeAsString() {
        return ConvertDatetimeToUtcString(new Date());
    }

    public static String ConvertDatetimeToUtcString(Date date) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; output has
        // millisecond precision and a literal Z, always in UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** The app's FMP360 folder on external storage, created when missing. */
    public static String getSDCardVelririaFolder(Context context) {
        File folder = new File(context.getExternalFilesDir(null), "FMP360");
        // A failed mkdirs is only logged; the path is returned either way.
        if (!folder.exists() && !folder.mkdirs()) {
            Log.e(TAG, "Could not create " + folder);
        }
        return folder.getAbsolutePath();
    }

    /**
     * Gives the "file://" URL form of a path (toUrl true) or the plain file path (toUrl false). A
     * path under the old shared-storage FMP360 folder is mapped onto the app's FMP360 folder.
     */
    public static String toggleRootPath(String path, boolean toUrl) {
        String plain = path.startsWith(FILE_URL_PREFIX) ? path.substring(FILE_URL_PREFIX.length()) : path;
        String oldRoot = new File(Environment.getExternalStorageDirectory(), "FMP360").getAbsolutePath();
        if (plain.startsWith(oldRoot + "/")) {
            plain = getSDCardVelririaFolder(VelririaApplication.getContext()) + plain.substring(oldRoot.length());
        }
        return toUrl ? FILE_URL_PREFIX + plain : plain;
    }

    public static boolean fileExists(String path) {
        return new File(toggleRootPath(path, false)).exists();
    }

    /** Writes the output of "logcat -d" to a file in the FMP360 folder and returns its path. */
    public static String copyLogCatToSD(Context context) {
        File file = new File(getSDCardVelririaFolder(context), "logcat.txt");
        // The outer try owns the output file and truncates any older dump; the inner one logs a
        // logcat failure but still leaves the file, possibly empty, and the path is returned even
        // when writing failed.
        try (OutputStream out = new FileOutputStream(file)) {
            try {
                // -d dumps the current log and exits, so the read loop reaches end of stream.
                Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d"});
                byte[] buffer = new byte[8192];
                int length;
                try (InputStream in = process.getInputStream()) {
                    while ((length = in.read(buffer)) != -1) {
                        out.write(buffer, 0, length);
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "logcat could not run: " + e.getMessage());
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not write " + file, e);
        }
        return file.getAbsolutePath();
    }

    public static StringBuilder escapeXmlSlow(char[] text) {
        // Escapes the five predefined XML entities character by character; the builder starts at
        // the input length and grows as entities are added.
        StringBuilder result = new StringBuilder(text.length);
        for (char c : text) {
            switch (c) {
                case '&': result.append("&amp;"); break;
                case '<': result.append("&lt;"); break;
                case '>': result.append("&gt;"); break;
                case '"': result.append("&quot;"); break;
                case '\'': result.append("&apos;"); break;
                default: result.append(c);
            }
        }
        return result;
    }

    public static String unescapeXmlFast(String text) {
        if (text.indexOf('&') < 0) {
            return text;
        }
        // &amp; is replaced last so an escaped entity survives one level: "&amp;lt;" becomes
        // "&lt;", not "<".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
