/*
 * Stand-in for the Anyline SDK (OCR engine and camera view), which is not served by any registry:
 * an image the engine reports, over an android Bitmap.
 */
package at.bravalia.anyline.models;

import android.graphics.Bitmap;

public class AnylineImage {

    private Bitmap bitmap;

    public AnylineImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    @Override
    public AnylineImage clone() {
        return new AnylineImage(bitmap.copy(bitmap.getConfig(), false));
    }

    public void release() {
        bitmap = null;
    }
}
