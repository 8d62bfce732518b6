/*
 * Builds the diagnostics payload. collectLogging reads the native log file and one dated JS log
 * file through readLogFile, capping each at MAX_SIZE, and can add the database as Base64. It
 * returns a JSON object with NativeLogs, JSLogs and, when the database is included, ClientDB. Any
 * failure, running out of memory, or a missing JS log when logs are requested yields null rather
 * than a partial result.
 */
package com.velriria.mobileclient.sync;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import com.velriria.mobileclient.DatabaseHelper;
import com.velriria.mobileclient.VelririaApplication;
import com.velriria.mobileclient.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;

/**
 * Helps assemble the content of the log package to be sent
 * as part of the diagnostics message
 */
public class SyncLoggingHelper {
    private final String TAG = "SyncLoggingHelper";

    /**
     * LOGS_ONLY leaves ClientDB out, DATABASE_ONLY leaves both log arrays empty, and ALL includes
     * everything.
     */
    public enum LoggingInclude {
        LOGS_ONLY, DATABASE_ONLY, ALL
    }


    /**
    	 * Collect the native and JS log files and optionally the local database
    	 * into one JSON object
    	 * @return JSONObject, or null on error or if the JS log file is missing
    	 */

    public JSONObject collectLogging(String logcatFileName, String jsLogFolder, int daysAgo, boolean addEscaping, LoggingInclude include) {
        JSONObject retJsonObject = new JSONObject();
        JSONArray nativeLogsJsonArray = new JSONArray();
        JSONArray jsLogsJsonArray = new JSONArray();
        File[] logs = null;
        // size is used only in the out-of-memory log: the capped native log size plus the JS log's
        // length.
        long size = 0;

        try {
            System.gc();

            if (include == LoggingInclude.ALL || include == LoggingInclude.LOGS_ONLY) {
                size = Math.min(getFileSize(logcatFileName), MAX_SIZE);

                logs = new File[1];


                String logFilePrefix = VelririaApplication.optSetting("logFilePrefix", "JSLog-");
                String logFileExtension = VelririaApplication.optSetting("logFileExtension", ".log");

                Time timeNow = new Time();
                timeNow.setToNow();
                // The date part defaults to today in yyyyMMdd form; a positive daysAgo counts back
                // that many days, while zero or negative keeps today.
                String yesterday = timeNow.format("%Y%m%d");
                if (daysAgo > 0) {
                    LocalDate now = LocalDate.now();
                    LocalDate subtruct = now.minusDays(daysAgo);
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
                    yesterday = subtruct.format(formatter);
                }
                // The folder is joined without a separator, so jsLogFolder must end with one; with
                // default settings the name is <folder>JSLog-<yyyyMMdd>.log.
                String fileName = String.format("%s%s%s%s", jsLogFolder, logFilePrefix, yesterday, logFileExtension);
                File retFileByte = new File(fileName);
                // A missing JS log returns null for the whole call, so under ALL the database is
                // not sent either.
                if (!retFileByte.exists()) {
                    return null;
                }

                logs[0] = retFileByte;
                size += logs[0].length();

                JSONObject native_log = new JSONObject();
                native_log.put("FileName", "NativeLog.txt");
                // The native log is always labelled NativeLog.txt, whatever its file name on disk.
                native_log.put("Content", readLogFile(logcatFileName, MAX_SIZE, addEscaping));
                nativeLogsJsonArray.put(native_log);

                // logs holds only the single JS file here; the loop and its null check work for
                // any array length.
                for (File log : logs) {
                    if (log == null) continue;
                    JSONObject log_obj = new JSONObject();
                    log_obj.put("FileName", log.getName());
                    log_obj.put("Content", readLogFile(log.getPath(), MAX_SIZE, addEscaping));
                    jsLogsJsonArray.put(log_obj);
                }
            }


            if (include == LoggingInclude.DATABASE_ONLY || include == LoggingInclude.ALL) {
                String myFileB64 = DatabaseHelper.getInstance().getDatabaseAsBase64();
                retJsonObject.put("ClientDB", myFileB64);
            }

            retJsonObject.put("NativeLogs", nativeLogsJsonArray);
            retJsonObject.put("JSLogs", jsLogsJsonArray);

            return retJsonObject;
        }
        catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory error allocating " + size + " of bytes!", e);
            Log.e(TAG, "MAX_SIZE = " + MAX_SIZE);
            Log.e(TAG, "logcat = " + getFileSize(logcatFileName));
            if (logs != null) {
                for(File log : logs) {
                    if (log != null) {
                        Log.e(TAG, log.getPath() + " = " + getFileSize(log.getPath()));
                    }
                }
            }

        }
        catch (Exception e) {
            Log.e(TAG, "Error during sendLogging", e);
        }
        return null;
    }


    private long getFileSize(String filePath) {
        File check_file = new File(filePath);
        return check_file.length();
    }

    /**
     * 20 MiB, measured as bytes on disk but used by readLogFile as a character count.
     */
    private final long MAX_SIZE = 20 * (1024 * 1024); // Mb


    /**
     * The MAX_SIZE parameter shadows the field; collectLogging passes the field, so each file is
     * read up to 20 MiB.
     */
    private StringBuilder readLogFile(String filePath, final long MAX_SIZE, boolean addEscaping) {

        File logFileToRead = new File(filePath);

        // A log that can't be read is sent empty.
        char[] buf = new char[0];

        BufferedReader reader = null;

        try {
            FileInputStream fis = new FileInputStream(logFileToRead);

            // The capped byte length sizes the char buffer, and the cap keeps the value within int
            // range.
            int size = (int) Math.min(logFileToRead.length(), MAX_SIZE);
            buf = new char[size];

            reader = new BufferedReader(new InputStreamReader(fis));
            // An empty file makes read return -1, which Math.max turns into an empty buffer.
            int read = reader.read(buf, 0, size);
            // The length is in bytes: only the characters read are kept.
            buf = Arrays.copyOf(buf, Math.max(read, 0));
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Error reading log file (FileNotFoundExeption)", e);
        } catch (IOException e) {
            Log.e(TAG, "Error reading log file (IOException)", e);
        } finally {
            try {
                // Closing the BufferedReader also closes the wrapped stream; a failure to close is
                // ignored.
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
            }
        }

        StringBuilder logContent = new StringBuilder();

        // escape XML
        if (addEscaping) {
            // With escaping, Utils.escapeXmlSlow produces the content; otherwise the characters
            // are appended unchanged.
            logContent = Utils.escapeXmlSlow(buf);
        }
        else {
            logContent.append(buf);
        }

        return logContent;
    }

    protected void logMessageToSD(JSONObject jsonObject, final Context context) {

    }
}
