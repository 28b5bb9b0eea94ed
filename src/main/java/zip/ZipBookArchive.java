/*
 * Reads a book stored as a zip archive. Two lookups scan for a single named entry and return its
 * bytes, with bookinfo.xml parsed by BookInfo.parse and pic returned raw; either returns null when
 * the entry is absent. extractBook unpacks every entry under a target directory and rejects any
 * entry whose canonical path falls outside it. A fixed set of metadata entries is buffered in a
 * cache file and handed to FileSink.copyTo, while all other entries are written directly. Each
 * method opens its own stream from the file path.
 */
package zip;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import app.book2.BookInfo;

import app.crypto.FileSink;

import org.xml.sax.SAXException;

public class ZipBookArchive {
    /**
     * Entries are read in archive order, and the first one whose name is exactly bookinfo.xml is
     * used, so the entry must sit at the archive root.
     */
    public static ArrayList<BookInfo> readBookInfo(String bookFile) throws IOException, XPathExpressionException, ParserConfigurationException, SAXException {
        ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(bookFile));
        while (true) {
            ZipEntry nextEntry = zipInputStream.getNextEntry();
            // Reaching the end with no match closes the stream and returns null instead of
            // throwing.
            if (nextEntry == null) {
                zipInputStream.close();
                return null;
            }
            if (nextEntry.getName().equals("bookinfo.xml")) {
                nextEntry.getName();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                while (true) {
                    int read = zipInputStream.read(buffer);
                    // read reports the end of the current entry, not of the archive, so this loop
                    // collects only this entry's bytes.
                    if (read > 0) {
                        byteArrayOutputStream.write(buffer, 0, read);
                    } else {
                        byteArrayOutputStream.flush();
                        byteArrayOutputStream.close();
                        zipInputStream.close();
                        // The stream is already closed here, so parsing works only from the
                        // in-memory copy.
                        return BookInfo.parse(byteArrayOutputStream.toByteArray());
                    }
                }
            }
        }
    }

    /**
     * Uses the same scan as readBookInfo but looks for the entry named pic and returns its bytes
     * unparsed.
     */
    public static byte[] readPicture(String bookFile) throws IOException, XPathExpressionException, ParserConfigurationException, SAXException {
        ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(bookFile));
        while (true) {
            ZipEntry nextEntry = zipInputStream.getNextEntry();
            if (nextEntry == null) {
                zipInputStream.close();
                return null;
            }
            if (nextEntry.getName().equals("pic")) {
                nextEntry.getName();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                while (true) {
                    int read = zipInputStream.read(buffer);
                    if (read > 0) {
                        byteArrayOutputStream.write(buffer, 0, read);
                    } else {
                        byteArrayOutputStream.flush();
                        byteArrayOutputStream.close();
                        zipInputStream.close();
                        return byteArrayOutputStream.toByteArray();
                    }
                }
            }
        }
    }

    public static void extractBook(String bookHome, String bookDecompressedPath, FileSink sink, Context context) throws IOException, GeneralSecurityException {
        // Only the last path level is created here; subfolders for entries are made per entry
        // below.
        new File(bookDecompressedPath).mkdir();
        ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(bookHome));
        byte[] buffer = new byte[8192];
        while (true) {
            ZipEntry nextEntry = zipInputStream.getNextEntry();
            if (nextEntry == null) {
                zipInputStream.close();
                return;
            }
            // Backslashes become forward slashes, so an entry named a\b.xml maps to the subfolder
            // path a/b.xml.
            String entryName = nextEntry.getName().replaceAll("\\\\", "/");
            File file = new File(bookDecompressedPath + File.separator + entryName);
            // Reject entries that would be written outside the target directory.
            String rootPath = new File(bookDecompressedPath).getCanonicalPath() + File.separator;
            // Canonical paths resolve .. segments, so an entry like ../x ends up above the root
            // and fails the prefix test. The trailing separator keeps a sibling such as book2 from
            // passing as book.
            if (!file.getCanonicalPath().startsWith(rootPath)) {
                zipInputStream.close();
                throw new IOException("Zip entry outside target directory: " + entryName);
            }
            // Directory entries only create folders and have no data to copy.
            if (nextEntry.isDirectory()) {
                file.mkdirs();
                continue;
            }
            if (!file.exists()) {
                // Creating the parent folders here lets a file entry come before its directory
                // entry, or have none at all.
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            // These named entries are first buffered to a cache file and then written to the
            // target through sink.copyTo. All other entries are copied straight to the
            // target.
            if (entryName.equals("bookinfo.xml") || entryName.equals("map") || entryName.equals("map-pos") || entryName.equals("out.xml") || entryName.equals("toc.xml") || entryName.equals("pages.xml") || entryName.equals("blocks.xml")) {
                // The cache file gets a random integer name and is deleted after the copy, failed or not.
                File tempFile = new File(context.getCacheDir(), "" + new Random().nextInt());
                FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                while (true) {
                    int read = zipInputStream.read(buffer);
                    // The loop stops at the entry boundary, so the cache file holds only this
                    // entry's bytes.
                    if (read <= 0) {
                        break;
                    }
                    fileOutputStream.write(buffer, 0, read);
                }
                fileOutputStream.flush();
                fileOutputStream.close();
                // Closing the entry positions the stream for the next getNextEntry call.
                zipInputStream.closeEntry();
                try {
                    // The destination is rebuilt from the normalized name and matches the file
                    // checked and created above.
                    sink.copyTo(tempFile.getAbsolutePath(), bookDecompressedPath + File.separator + entryName);
                } finally {
                    tempFile.delete();
                }
            } else {
                // A new FileOutputStream truncates an existing file, so extracting again
                // overwrites earlier content.
                FileOutputStream fileOutputStream = new FileOutputStream(new File(bookDecompressedPath + File.separator + entryName));
                while (true) {
                    int read = zipInputStream.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    fileOutputStream.write(buffer, 0, read);
                }
                fileOutputStream.flush();
                fileOutputStream.close();
                // Each entry is closed before the loop fetches the next one, in the same way as in
                // the buffered branch.
                zipInputStream.closeEntry();
            }
        }
    }
}
