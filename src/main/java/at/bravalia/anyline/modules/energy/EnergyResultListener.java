package at.bravalia.anyline.modules.energy;

import at.bravalia.anyline.models.AnylineImage;

/**
 * Receives each reading of an {@link EnergyScanView}: the mode it was taken in, the value, the
 * last reported image and, for meter modes, the full-size image.
 */
public interface EnergyResultListener {

    void onResult(EnergyScanView.ScanMode scanMode, String result, AnylineImage transformedImage, AnylineImage fullImage);
}
