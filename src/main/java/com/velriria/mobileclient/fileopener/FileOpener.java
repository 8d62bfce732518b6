/*
 * Cordova plugin that opens a local file in another app on the device. The Cordova entry point
 * queues the work on Cordova's thread pool, where the synchronized execute handles the single
 * "openFile" action. That action checks the path, has openFile build a FileProvider content URI
 * and guess a MIME type, and then launches an ACTION_VIEW intent. Each outcome goes into the
 * shared _pluginResult field and is sent back to the JavaScript callback.
 */
package com.velriria.mobileclient.fileopener;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.velriria.mobileclient.Utils;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class FileOpener extends CordovaPlugin
{
    private final String TAG = "FileOpener";
    private PluginResult _pluginResult;

    public FileOpener() { }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext)
    {
        try
        {
            // Returning true only means the task was queued; the real outcome reaches JavaScript
            // later through sendPluginResult.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    PluginResult result = execute(action, args, callbackContext.getCallbackId());
                    callbackContext.sendPluginResult(result);
                }
            });
        }
        catch( Exception e )
        {
            Log.e(TAG, "Error : " + e.getMessage());
            // False tells Cordova the action was not handled, for example when the thread pool
            // rejects the task.
            return false;
        }

        return true;
    }

    // функция, используемая кордовой для выполнения плагина
    public synchronized PluginResult execute(String action, JSONArray args, String callbackId)
    {
        // The method is synchronized because _pluginResult is one field shared by all calls, and
        // the lock stops another call from replacing it before it is returned.
        try
        {
            if( action.equals("openFile") )
            {
                // file absolute path
                String strPath = args.getString(0);
                // check for existing
                if(Utils.fileExists(strPath))
                {
                    // open file
                    openFile(strPath);
                    // OK means the viewer activity was started, not that the user has seen the
                    // file.
                    _pluginResult = new PluginResult(PluginResult.Status.OK, "File is opened with default application.");
                }
                else
                {
                    // file does not exist
                    _pluginResult = new PluginResult(PluginResult.Status.IO_EXCEPTION, "File was not found!");
                }
            }
            else
            {
                _pluginResult = new PluginResult(PluginResult.Status.INVALID_ACTION);
            }
        }
        catch( Exception e )
        {
            // Any failure becomes ERROR with its message, such as a missing argument from
            // args.getString(0) or the IOException rethrown by openFile.
            _pluginResult = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
        }

        return _pluginResult;
    }

/*
*************************
*       ACTIONS
*************************
 */

    private void openFile(String markerLocation) throws IOException
    {
        try {
            // get file instance from marker path
            File file = new File(Utils.toggleRootPath(markerLocation, false));
            markerLocation = Utils.toggleRootPath(markerLocation, true);
            // create file uri
            Uri uri = FileProvider.getUriForFile(
                    cordova.getContext(),
                    cordova.getContext().getApplicationContext().getPackageName() + ".provider", file);
            // create intent and content provider
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The extension comes from the path's last segment, so "report.pdf" gives "pdf" and
            // then "application/pdf"; an unknown or missing extension gives null.
            String newMimeType =
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(markerLocation));
            if (newMimeType == null)
                intent.setDataAndType(uri, "*/*");
            else
                intent.setDataAndType(uri, newMimeType);
            // Without this flag the receiving app cannot read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // grant permission
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            cordova.getActivity().startActivityForResult(intent, 1);
        }
        catch( Exception e )
        {
            Log.e("Utils.JSLog", String.format("Error opening file: %s", markerLocation), e);
            // Any failure is wrapped as an IOException, such as FileProvider rejecting a path
            // outside its configured roots, so execute reports it as an ERROR.
            throw new IOException(e.getMessage(), e);
        }
    }
}
