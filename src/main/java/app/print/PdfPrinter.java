/*
 * Renders a PrintDocumentAdapter's content into a PDF file and then opens that file in an external
 * viewer. printToFile starts layout with the stored print attributes. Once layout finishes,
 * LayoutCallback creates the folder and the file and asks the adapter to write all pages into it.
 * Once writing finishes, WriteCallback builds a FileProvider content URI for the file and launches
 * a view intent. Each step runs only when the adapter reports success through the matching
 * callback.
 */
package app.print;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import com.valrovo.reader.MyApplication;

import java.io.File;

public class PdfPrinter {
    private final PrintAttributes printAttributes;

    public PdfPrinter(PrintAttributes printAttributes) {
        this.printAttributes = printAttributes;
    }

    class LayoutCallback extends PrintDocumentAdapter.LayoutResultCallback {
        final PrintDocumentAdapter adapter;
        /**
         * The target folder, in which fileName names the PDF.
         */
        final File file;
        final String fileName;

        LayoutCallback(PrintDocumentAdapter adapter, File file, String fileName) {
            this.adapter = adapter;
            this.file = file;
            this.fileName = fileName;
        }

        class WriteCallback extends PrintDocumentAdapter.WriteResultCallback {
            final LayoutCallback layoutCallback;

            WriteCallback(LayoutCallback layoutCallback) {
                this.layoutCallback = layoutCallback;
            }

            @Override
            public void onWriteFinished(PageRange[] pages) {
                super.onWriteFinished(pages);
                try {
                    // The authority is the package name plus ".provider", so a FileProvider with
                    // that authority covering this folder must be declared for the URI to be
                    // built.
                    Uri uriForFile = FileProvider.getUriForFile(MyApplication.context, MyApplication.context.getPackageName() + ".provider", new File(layoutCallback.file, layoutCallback.fileName));
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uriForFile, "application/pdf");
                    // NEW_TASK is required because the activity is started from the application
                    // context rather than from an Activity. The read grant lets the viewer open
                    // the content URI.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    MyApplication.context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onLayoutFinished(PrintDocumentInfo printDocumentInfo, boolean changed) {
            // Every page is requested, whatever page count the layout reported.
            PageRange[] pages = {PageRange.ALL_PAGES};
            ParcelFileDescriptor parcelFileDescriptor = null;
            // mkdirs also creates any missing parent folders.
            if (!file.exists()) {
                file.mkdirs();
            }
            File pdfFile = new File(file, fileName);
            try {
                // An existing file is reused, since createNewFile then just returns false, and
                // truncated so that none of its old bytes stay behind the new PDF.
                pdfFile.createNewFile();
                parcelFileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
            } catch (Exception e) {
                Log.e("PdfPrinter", "Failed to open ParcelFileDescriptor", e);
            }
            adapter.onWrite(pages, parcelFileDescriptor, new CancellationSignal(), new WriteCallback(this));
        }
    }

    /**
     * The print framework APIs used here exist from API 19 on.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void printToFile(PrintDocumentAdapter adapter, File folder, String fileName) {
        // Writing starts only when the adapter calls onLayoutFinished on this callback.
        adapter.onLayout(null, this.printAttributes, null, new LayoutCallback(adapter, folder, fileName), null);
    }
}
