package at.bravalia.anyline.modules.ocr;

/**
 * Why an OCR run ended without a result.
 */
public enum AnylineOcrError {
    OTHER,
    RESULT_NOT_VALID,
    SHARPNESS_NOT_REACHED,
    CONFIDENCE_NOT_REACHED,
    NO_LINES_FOUND,
    NO_TEXT_FOUND
}
