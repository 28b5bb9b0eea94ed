/*
 * Converts an ArrayList of strings to one Base64 string through Java object serialization, and
 * back again. deserialize returns the raw object, so callers cast it themselves, and it reads only
 * text encoded with the same NO_WRAP flag that serialize uses.
 */
package com.valrovo.reader.gui.logic;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Turns a list of strings into one text (a Base64 Java serialization) for SharedPreferences and back.
 */
public class ListSerializer {

    public static String serialize(ArrayList<String> list) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(list);
        // Closing flushes the object stream's buffered bytes into bytes, so it must happen before
        // toByteArray is read.
        out.close();
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /** An empty or unreadable text throws IOException. */
    public static Object deserialize(String text) throws IOException {
        if (text == null || text.length() == 0) {
            throw new IOException("Nothing to read");
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
            return in.readObject();
        } catch (ClassNotFoundException | IllegalArgumentException e) {
            // Bad Base64 input (IllegalArgumentException) and unknown classes both reach the
            // caller as IOException, so only one exception type needs handling.
            throw new IOException(e);
        }
    }
}
