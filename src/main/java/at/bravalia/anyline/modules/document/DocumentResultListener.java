package at.bravalia.anyline.modules.document;

import android.graphics.PointF;

import at.bravalia.anyline.models.AnylineImage;

import java.util.List;

/**
 * Receives the events of a {@link DocumentScanView}.
 */
public interface DocumentResultListener {

    /** @return true when the listener draws the outline itself. */
    boolean onDocumentOutlineDetected(List<PointF> outline, boolean anglesValid);

    void onPreviewProcessingSuccess(AnylineImage anylineImage);

    void onPreviewProcessingFailure(DocumentScanView.DocumentError error);

    void onPictureProcessingFailure(DocumentScanView.DocumentError error);

    void onTakePictureSuccess();

    void onTakePictureError(Throwable error);

    void onResult(AnylineImage transformedImage, AnylineImage fullFrame);
}
