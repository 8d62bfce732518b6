/*
 * Stand-in for the document scanner SDK's PDF writer, handed on to Apache PDFBox: pages, images
 * and text are drawn in PDF coordinates (origin bottom left) and saved as a real PDF file.
 */
package com.pelrofen.pdf.sdk;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;

public class PdfConvertUtil {

    private static final String TAG = "PdfConvertUtil";

    private PDDocument document;
    private PDPageContentStream content;
    private String filePath;
    private float fontSize = 12;

    public int initPDFEngine(Context context, String appKey) {
        return 0;
    }

    public int createPDFCanvas(Context context, String filePath, int width, int height) {
        this.filePath = filePath;
        document = new PDDocument();
        return 0;
    }

    public int newPage(int width, int height) {
        try {
            closePage();
            PDPage page = new PDPage(new PDRectangle(width, height));
            document.addPage(page);
            content = new PDPageContentStream(document, page);
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "newPage", e);
            return -1;
        }
    }

    public int drawImage(String imagePath, int x, int y, int width, int height) {
        try {
            content.drawImage(PDImageXObject.createFromFile(imagePath, document), x, y, width, height);
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "drawImage " + imagePath, e);
            return -1;
        }
    }

    /**
     * The font name is ignored in this stub: drawText always uses PDFBox's Helvetica at the stored
     * size, where the SDK call selects the named font.
     */
    public int setFont(String fontName, int size) {
        fontSize = size;
        return 0;
    }

    public int drawText(String text, int x, int y, int mode) {
        if (content == null) {
            return -1;
        }
        try {
            content.beginText();
            content.setFont(PDType1Font.HELVETICA, fontSize);
            content.newLineAtOffset(x, y);
            content.showText(text);
            content.endText();
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "drawText", e);
            return -1;
        }
    }

    public int setTextRenderingMode(int mode) {
        if (content == null) {
            return -1;
        }
        try {
            content.setRenderingMode(RenderingMode.fromInt(mode));
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public int save2PdfFile() {
        try {
            closePage();
            document.save(filePath);
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "save " + filePath, e);
            return -1;
        }
    }

    public void releasePDFEngine() {
        try {
            document.close();
        } catch (IOException e) {
            Log.e(TAG, "release", e);
        }
    }

    private void closePage() throws IOException {
        if (content != null) {
            content.close();
            content = null;
        }
    }
}
