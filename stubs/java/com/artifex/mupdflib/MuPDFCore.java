package com.artifex.mupdflib;

import android.content.Context;
import android.graphics.Bitmap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * Stand-in for MuPDF's MuPDFCore, a native PDF renderer that no registry here serves.
 * It hands the PDF work to Apache PDFBox: it opens the file, counts its pages and draws a page.
 */
public class MuPDFCore {
    private final File file;
    private final int pages;

    public MuPDFCore(Context context, String path) throws Exception {
        file = new File(path);
        try (PDDocument document = Loader.loadPDF(file)) {
            pages = document.getNumberOfPages();
        } catch (IOException e) {
            throw new Exception("Cannot open document: " + path, e);
        }
    }

    public int countPages() {
        return pages;
    }

    // Nothing to free: this stand-in keeps no document open between calls.
    public void onDestroy() {
    }

    /** Draws a page, scaled to the given width, into a new Bitmap. */
    public Bitmap drawPage(int page, int width) throws IOException {
        try (PDDocument document = Loader.loadPDF(file)) {
            float scale = width / document.getPage(page).getMediaBox().getWidth();
            BufferedImage image = new PDFRenderer(document).renderImage(page, scale);
            int w = image.getWidth();
            int h = image.getHeight();
            return Bitmap.createBitmap(image.getRGB(0, 0, w, h, null, 0, w), w, h, Bitmap.Config.ARGB_8888);
        }
    }
}
