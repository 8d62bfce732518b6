package com.velriria.mobileclient.documentscanner;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.pelrofen.imageprocessdemo.ImageScannerActivity;
import com.pelrofen.pdf.sdk.PdfConvertUtil;
import com.velriria.mobileclient.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class DocumentScannerPlugin extends CordovaPlugin
{
    /**
     * Lifecycle of this static list: scan results are appended in onActivityResult, createpdf
     * turns them into pages in this order, and clean empties it. Being static, it is shared by
     * every instance of the plugin.
     */
    private final String TAG = "DocumentScannerPlugin";
    private static String APPKEY = "YOUR_APP_KEY";
    private static int IMAGE_SCANNER_CODE = 1001;

    private CallbackContext _callbackContext = null;
    public static List<String> resultList = new ArrayList<String>();

    public String callback;      // The callback for where results are eventually returned

    public DocumentScannerPlugin() { }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext)
    {
        try
        {
            // The work runs on Cordova's thread pool so the WebView thread is not blocked. The
            // method returns true at once, and returns false only if scheduling itself throws.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    PluginResult result = execute(action, args, callbackContext.getCallbackId());
                    callbackContext.sendPluginResult(result);
                    // onActivityResult sends the scan outcome through this field, so it holds the
                    // callback of the scan call.
                    if (action.equals("scan"))
                    {
                        _callbackContext = callbackContext;
                    }
                }
            });
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error : " + e.getMessage());
            return false;
        }

        return true;
    }

    public PluginResult execute(String action, JSONArray args, String callbackId)
    {
        // save the callback id for later use
        this.callback = callbackId;

        // Document Scanner
        // Params:  action
        if (action.equals("scan"))
        {
            startDocumentCaptureAndScanActivity();

            // NO_RESULT with keepCallback leaves the JS callback open so onActivityResult can
            // deliver the scanned path later on the same callback.
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            return result;
        }

        // Create Pdf file
        // Params:  action
        else if (action.equals("createpdf"))
        {
            return CreatePDFDocument();
        }

        // Clean files
        // Params:  action
        else if (action.equals("clean"))
        {
            return CleanFiles();
        }

        // если экшен не удалось обработать
        return new PluginResult(PluginResult.Status.INVALID_ACTION);
    }

    /**
     * actions
     */

    // функция для открытия активити сканирования документов Pelrofen
    public void startDocumentCaptureAndScanActivity()
    {
        // начальные параметры
        Context ctx = cordova.getActivity().getApplicationContext();

        Intent intent = new

                Intent(ctx, ImageScannerActivity.class);
        intent.putExtra(ImageScannerActivity.EXTRA_KEY_APP_KEY, APPKEY);
        intent.putExtra(ImageScannerActivity.EXTRA_IMPORT_IMG_TYPE, 0);
        intent.putExtra(ImageScannerActivity.EXTRA_TRIM_IMAGE_MAXSIDE, 1400);
        // The millisecond timestamp gives each scan its own file in DocumentScan, where CleanFiles
        // later removes .jpg files.
        String path = Utils.getSDCardVelririaFolder(ctx) + File.separator + "DocumentScan" + File.separator + Long.toString(System.currentTimeMillis()) + ".jpg";
        intent.putExtra(ImageScannerActivity.EXTRA_KEY_RESULT_DATA_PATH, path);
        cordova.startActivityForResult(this, intent, IMAGE_SCANNER_CODE);
    }

    // функция для создания pdf файла из сканированных изображений
    public PluginResult CreatePDFDocument()
    {
        // начальные параметры
        Context ctx = cordova.getActivity().getApplicationContext();

        // Pdf file name
        String destFilePath = Utils.getSDCardVelririaFolder(ctx) + File.separator + "DocumentScan" + File.separator + Long.toString(System.currentTimeMillis()) + ".pdf";
        File pdfFile = new File(destFilePath);
        // The path is timestamped, so it normally does not exist and an empty file is created. A
        // failure to create it is only printed.
        if (pdfFile.exists())
            pdfFile.delete();
        else
        {
            try
            {
                pdfFile.createNewFile();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }

        // create *.pdf file
        PdfConvertUtil pdfConvertUtil = new PdfConvertUtil();
        // start PDFEngine
        Application app = cordova.getActivity().getApplication();
        // The engine must be initialised before the canvas is created, and it is released only
        // after the file has been saved.
        pdfConvertUtil.initPDFEngine(app, APPKEY);
        // Page geometry is 800 by 1000 units, and the drawing coordinates below assume these
        // sizes.
        pdfConvertUtil.createPDFCanvas(app, destFilePath, 800, 1000);
        int pageNumber = 1;
        for (String path : resultList)
        {
            //1.decode bytes
            File file = new File(path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This decodes only the image bounds, not the pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int w = options.outWidth;
            int h = options.outHeight;
            if (file.exists())
            {
                pdfConvertUtil.newPage(800, 1000);
                if (w > h)
                {
                    // For a landscape 1600x1200 image the height is 800*1200/1600 = 600, drawn
                    // full width at y = 400-300 = 100.
                    int newHeight = 800 * h / w;
                    pdfConvertUtil.drawImage(path, 0, 400 - newHeight / 2, 800, newHeight);
                } else
                {
                    // For a portrait 1200x1600 image the width is 600 and the height is fixed at
                    // 800, drawn at x = 400-300 = 100, y = 10.
                    int newWidth = 800 * w / h;
                    pdfConvertUtil.drawImage(path, 400 - newWidth / 2, 10, newWidth, 800);
                }
            }
            pdfConvertUtil.setFont("freescan", 22);
            pdfConvertUtil.drawText(pageNumber + "", 380, 10, 2);   //draw page number to 'bottom-middle'
            pdfConvertUtil.setTextRenderingMode(0);
            pageNumber++;
        }

        // save to *.pdf file
        pdfConvertUtil.save2PdfFile();
        // release resources
        pdfConvertUtil.releasePDFEngine();

        // The path is returned through Utils.toggleRootPath with true, in the same form as scan
        // results.
        return new PluginResult(PluginResult.Status.OK, Utils.toggleRootPath(destFilePath, true));
    }

// удаление файлов
    void deleteFiles(String folderPath, String extension)
    {
        File dir = new File(folderPath);
        // folderPath must name an existing directory, because listFiles returns null otherwise.
        // CleanFiles checks this first.
        for (File file : dir.listFiles())
        {
            // The suffix match is case-sensitive.
            if (file.getName().endsWith(extension))
                file.delete();
        }
    }

    // функция для очистки временной папки
    public PluginResult CleanFiles()
    {
        // начальные параметры
        Context ctx = cordova.getActivity().getApplicationContext();

        // clear results
        resultList.clear();

        // delete files in the folder
        File tmpFolder = new File(Utils.getSDCardVelririaFolder(ctx) + File.separator + "DocumentScan");
        if (tmpFolder.exists())
        {
            deleteFiles(tmpFolder.toString(), ".jpg");
            deleteFiles(tmpFolder.toString(), ".pdf");
        }

        return new PluginResult(PluginResult.Status.OK);
    }

    /**
     * Cordova hands in a callback for the scan when the activity was recreated during it.
     */
    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext)
    {
        _callbackContext = callbackContext;
    }

    /**
     * Handles the result of the document scanner activity.
     *
     * @param requestCode The request code that is passed to the activity.
     * @param resultCode The result that needs to be transmitted.
     * @param intent Any resulting intent thats needed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Scan document
        if (resultCode == Activity.RESULT_OK
                && null != intent
                && intent.hasExtra(ImageScannerActivity.EXTRA_KEY_RESULT_DATA_PATH))
        {
            final String imgPath = intent.getStringExtra(ImageScannerActivity.EXTRA_KEY_RESULT_DATA_PATH);
            resultList.add(imgPath);
            PluginResult result = new PluginResult(PluginResult.Status.OK, Utils.toggleRootPath(imgPath, true));
            _callbackContext.sendPluginResult(result);
        }
        else
        {
            // Any non-OK result, or a result without the path extra, is reported as ERROR with
            // requestCode as its payload. requestCode itself is not checked.
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, requestCode);
            _callbackContext.sendPluginResult(result);
        }
    }
}
