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

    DataInputStream raf = new DataInputStream(is);
    int count = raf.readInt();
    IndexEntry[] index = new IndexEntry[count];

    ByteArrayOutputStream tempStringStream = new ByteArrayOutputStream();
    byte[] lineSeparatorBytes = System.getProperty("line.separator").getBytes();
    for (int i = 0; i < count; i++) {

      int strLength = raf.readInt();
      byte[] strBytes = new byte[strLength];
      raf.readFully(strBytes);
      int start = raf.readInt();
      int end = raf.readInt();

      tempStringStream.write(strBytes);
      tempStringStream.write(lineSeparatorBytes);
      index[i] = new IndexEntry(new int[] { start, end });

    }
    raf.close();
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
    public int position;

    // start , end
    public IndexEntry(int offsets[]) {
      this.offsets = offsets;
    }
  }

}
