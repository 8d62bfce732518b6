/*
 * Holds the outcome of one finished scan: the recognized text, the image reported as $image and
 * the thresholded image that the OCR helper's listener gathered during the run.
 */
package at.bravalia.anyline.modules.ocr;

import at.bravalia.anyline.models.AnylineImage;

public class AnylineOcrResult {
    private String text;
    private AnylineImage image;
    private AnylineImage thresholdedImage;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public AnylineImage getImage() {
        return image;
    }

    public void setImage(AnylineImage image) {
        this.image = image;
    }

    public AnylineImage getThresholdedImage() {
        return thresholdedImage;
    }

    public void setThresholdedImage(AnylineImage thresholdedImage) {
        this.thresholdedImage = thresholdedImage;
    }
}
