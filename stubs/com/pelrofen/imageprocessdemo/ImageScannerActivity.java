/*
 * Stand-in for the document scanner SDK's camera activity (a camera device): it "scans" a plain
 * page image, at most EXTRA_TRIM_IMAGE_MAXSIDE on its longer side, writes it as JPEG to
 * EXTRA_KEY_RESULT_DATA_PATH and returns RESULT_OK with that path.
 */
package com.pelrofen.imageprocessdemo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageScannerActivity extends Activity {

    public static final String EXTRA_KEY_APP_KEY = "appkey";
    public static final String EXTRA_IMPORT_IMG_TYPE = "import_img_type";
    public static final String EXTRA_TRIM_IMAGE_MAXSIDE = "trim_image_maxside";
    public static final String EXTRA_KEY_RESULT_DATA_PATH = "result_data_path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra(EXTRA_KEY_RESULT_DATA_PATH);
        int maxSide = getIntent().getIntExtra(EXTRA_TRIM_IMAGE_MAXSIDE, 1400);
        // Unlike the SDK's activity, which returns the camera's page, this stub caps the height at
        // 1400 even when a larger maxside is passed, and takes width as height*707/1000 (1400
        // gives 989).
        int height = Math.min(maxSide, 1400);
        int width = height * 707 / 1000;
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        Paint ink = new Paint();
        ink.setColor(Color.DKGRAY);
        canvas.drawRect(width / 10f, height / 10f, width * 9 / 10f, height / 5f, ink);

        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            page.compress(Bitmap.CompressFormat.JPEG, 90, out);
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_KEY_RESULT_DATA_PATH, path));
        } catch (IOException e) {
            Log.e("ImageScannerActivity", "Could not write " + path, e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
