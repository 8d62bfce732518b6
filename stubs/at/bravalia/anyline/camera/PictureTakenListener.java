/*
 * Stand-in for the Anyline SDK (OCR engine and camera view), which is not served by any registry:
 * the listener of a taken picture.
 */
package at.bravalia.anyline.camera;

import at.bravalia.anyline.models.AnylineImage;

public interface PictureTakenListener {

    void onPictureTaken(AnylineImage picture);

    void onTakePictureError(Throwable e);
}
