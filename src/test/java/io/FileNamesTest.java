package io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FileNamesTest {

    @Test
    public void stripExtensionDropsOnlyTheLastExtensionOfTheName() {
        assertEquals("books/v1.2/title.tar", FileNames.stripExtension("books/v1.2/title.tar.gz"));
        assertEquals("books/v1.2/title", FileNames.stripExtension("books/v1.2/title"));
        assertEquals("c:\\a.b\\c", FileNames.stripExtension("c:\\a.b\\c"));
        assertNull(FileNames.stripExtension(null));
    }
}
