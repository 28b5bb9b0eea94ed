/*
 * Renders one View into a single-page PDF through Android's print framework. The framework calls
 * onLayout first, which stores the chosen attributes and reports one page. It then calls onWrite,
 * which builds a PrintedPdfDocument from those stored attributes, draws the view on the page
 * canvas and streams the PDF to the destination descriptor. The static helper fixes A4 paper, 300
 * dpi and zero margins before handing the adapter to PdfPrinter.
 */
package app.print;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One page of a document for PdfPrinter: the view as it shows now, scaled to the page's width.
 */
public class PagePrintAdapter extends PrintDocumentAdapter {
    private final Context context;
    private final View view;
    private final String name;
    /**
     * Written by onLayout and read by onWrite, so onWrite depends on the framework having run a
     * layout first.
     */
    private PrintAttributes attributes;

    /**
     * Prints the view as one A4 page to <files>/print/<fileName>; PdfPrinter then opens the file.
     */
    public static void print(Context context, View view, String title, String fileName) {
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        new PdfPrinter(attributes).printToFile(new PagePrintAdapter(context, view, title), new File(context.getFilesDir(), "print"), fileName);
    }

    public PagePrintAdapter(Context context, View view, String name) {
        this.context = context;
        this.view = view;
        this.name = name;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                         LayoutResultCallback callback, Bundle extras) {
        attributes = newAttributes;
        // The page count is always 1 whatever the attributes, and passing true reports the layout
        // as changed, so the framework asks for a fresh write.
        callback.onLayoutFinished(new PrintDocumentInfo.Builder(name)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(), true);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                        WriteResultCallback callback) {
        PrintedPdfDocument document = new PrintedPdfDocument(context, attributes);
        PdfDocument.Page page = document.startPage(0);
        Canvas canvas = page.getCanvas();
        // A view with zero width has not been laid out; skipping the scale avoids a division by
        // zero and draws at one pixel per point. Otherwise, a content rect 595 wide and a view
        // 1190 px wide give a scale of 0.5.
        if (view.getWidth() > 0) {
            float scale = (float) page.getInfo().getContentRect().width() / view.getWidth();
            canvas.scale(scale, scale);
        }
        view.draw(canvas);
        document.finishPage(page);
        try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
            document.writeTo(out);
            // ALL_PAGES is reported whatever ranges were requested, since the document only ever
            // has one page.
            callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
        } catch (IOException e) {
            callback.onWriteFailed(e.getMessage());
        } finally {
            // Runs after both success and an IOException, so the PdfDocument is released either
            // way; try-with-resources closes the stream first.
            document.close();
        }
    }
}
