package at.bravalia.anyline.modules.ocr;

/**
 * Receives the reports, results and errors of an {@link AnylineOcrHelper}.
 */
public interface AnylineOcrBaseListener {

    void onReport(String variableName, Object value);

    void onResult(AnylineOcrResult result);

    void onAbortRun(AnylineOcrError error, String message);
}
