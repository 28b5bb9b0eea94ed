/*
 * Unit tests of small file helpers. stripExtension must cut only the extension of the last path
 * segment. IndexFile.readIndex must read whole entries from a stream that returns at most two
 * bytes per read. readFileRange must return only the bytes that exist when asked past the file's
 * end.
 */
package io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FileNamesTest {

    @Test
    public void stripExtensionDropsOnlyTheLastExtensionOfTheName() {
        // The dot in the directory "v1.2" is ignored, and of "title.tar.gz" only ".gz" goes.
        assertEquals("books/v1.2/title.tar", FileNames.stripExtension("books/v1.2/title.tar.gz"));
        assertEquals("books/v1.2/title", FileNames.stripExtension("books/v1.2/title"));
        // A backslash also counts as a separator, so "a.b" is a folder and "c" has no extension.
        assertEquals("c:\\a.b\\c", FileNames.stripExtension("c:\\a.b\\c"));
        assertNull(FileNames.stripExtension(null));
    }

    /** A stream may hand over fewer bytes than asked for in one read: the index still reads whole. */
    @Test
    public void indexFileReadsTitlesAcrossShortReads() throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        // Index layout as written here: an entry count, then for each entry the title length, its
        // bytes and two int offsets.
        out.writeInt(2);
        for (String title : new String[] { "First", "Second" }) {
            out.writeInt(title.length());
            out.writeBytes(title);
            // For "Second", length 6 gives offsets 60 and 120, the values checked below.
            out.writeInt(title.length() * 10);
            out.writeInt(title.length() * 20);
        }
        app.book2.IndexFile.IndexEntry[] index = app.book2.IndexFile.readIndex(new java.io.FilterInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())) {
            @Override
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                // Caps every bulk read at 2 bytes, so a reader that trusts one read to fill its
                // buffer would get short data.
                return super.read(b, off, Math.min(len, 2));
            }
        });
        assertEquals("Second", index[1].text);
        assertEquals(60, index[1].offsets[0]);
        assertEquals(120, index[1].offsets[1]);
    }

    @Test
    public void readFileRangeStopsAtTheEndOfTheFile() throws Exception {
        java.io.File file = java.io.File.createTempFile("range", ".bin");
        java.nio.file.Files.write(file.toPath(), new byte[] { 1, 2, 3, 4 });
        // The file has 4 bytes. Reading from offset 2 with 10 asked for returns just the bytes at
        // offsets 2 and 3.
        assertEquals(2, app.book2.FileUtils.readFileRange(file.getPath(), 2, 10).length);
        file.delete();
    }
}
