package at.bravalia.anyline.modules.ocr;

import at.bravalia.anyline.core.RunFailure;
import at.bravalia.anyline.core.Vector_Contour;

import org.opencv.core.Rect;

/**
 * Optional listener of an {@link AnylineOcrHelper} for the reports a user interface draws.
 */
public interface AnylineOcrUiListener {

    void onReportBrightness(double brightness);

    void onReportTextRect(Rect textRect);

    void onReportContours(Vector_Contour contours);

    void onFinishedWithOutput(Object output);

    void onAbortRun(RunFailure runFailure);
}
