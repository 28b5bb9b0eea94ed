/*
 * Reads a binary title index: a count, then for each entry a length-prefixed title and two ints,
 * all big-endian as DataInputStream reads them. Titles are gathered into one separator-joined
 * string, decoded with the platform charset, and split back onto the entries by position.
 */
package app.book2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class IndexFile {

  public static IndexEntry[] readIndex(InputStream is)
      throws IOException {
    {
      System.gc();
      Runtime r = Runtime.getRuntime();
      long t = System.nanoTime();
    }

    DataInputStream in = new DataInputStream(is);
    int count = in.readInt();
    IndexEntry[] index = new IndexEntry[count];

    ByteArrayOutputStream tempStringStream = new ByteArrayOutputStream();
    byte[] lineSeparatorBytes = System.getProperty("line.separator").getBytes();
    for (int i = 0; i < count; i++) {

      int strLength = in.readInt();
      byte[] strBytes = new byte[strLength];
      in.readFully(strBytes);
      int start = in.readInt();
      int end = in.readInt();

      tempStringStream.write(strBytes);
      tempStringStream.write(lineSeparatorBytes);
      index[i] = new IndexEntry(new int[] { start, end });

    }
    // Closing the DataInputStream also closes the stream the caller passed in.
    in.close();
    tempStringStream.flush();

    String allTitles = tempStringStream.toString();

    // entry format: length, title bytes, start, end
    String[] titles = allTitles.split(System.getProperty("line.separator"));

    for (int i = 0; i < titles.length; i++) {
      index[i].text = titles[i];
    }

    return index;
  }

  public static class IndexEntry {
    public int[] offsets;
    public String text;
    /**
     * readIndex does not set position.
     */
    public int position;

    // start , end
    public IndexEntry(int offsets[]) {
      this.offsets = offsets;
    }
  }

}
