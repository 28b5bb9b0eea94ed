/*
 * File helpers: emptying and re-creating a cache folder, summing sizes recursively, and reading a
 * whole file or a byte range into an array.
 */
package app.book2;

import android.content.Context;

import settings.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Random;

public class FileUtils {

	public static File createCacheDir(Context context) {
		String loc = Settings.getCachePath();
		System.out.println("### clearCacheDir = " + loc);
		File folder = new File(loc);
		// Every existing entry under the cache path is deleted, directories included, before the
		// new folder is made.
		for (String file : folder.list()) {
			System.out.println("### clearCacheDir = " + loc + File.separator
					+ file);
			org.apache.commons.io.FileUtils.deleteQuietly(new File(loc + File.separator + file));
		}
		// The folder name is a random int and may be negative, for example "-1402".
		String folderName = "" + new Random().nextInt();
		File cacheDir = new File(Settings.getCachePath(), folderName);
		cacheDir.mkdirs();
		return cacheDir;
	}

	public static long sizeOf(File src) {
		// A missing path counts as 0. A directory's size is the sum of all files beneath it at
		// every depth.
		if (!src.exists())
			return 0;
		if (src.isFile())
			return src.length();
		else {
			long totalSize = 0;
			File[] list = src.listFiles();
			for (File file : list) {
				totalSize += FileUtils.sizeOf(file);
			}
			return totalSize;
		}
	}
	
	public static byte[] readFileBytes(String fileName) throws IOException {
		byte[] bytes = null;

		File file = new File(fileName);
		FileInputStream is = new FileInputStream(file);

		bytes = new byte[(int) file.length()];

		// Read in the bytes
		int offset = 0;
		int numRead = 0;
		int len = (int) file.length();
		// Stops once the array is full or read returns -1. The array length is the file length
		// cast to int.
		while ((numRead = is.read(bytes, offset, len - offset)) >= 0
				&& len - offset != 0) {
			offset += numRead;
		}

		// Close the input stream and return bytes
		is.close();
		return bytes;
	}

	public static byte[] readFileRange(String pathName, int min, int max)
			throws IOException {

		File file = new File(pathName);
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		byte[] bytes = null;
		// The range is clamped to 0 and the file length, and bytes min through max-1 are read. For
		// example, min=-5 and max=100 on a 40-byte file reads bytes 0 to 39. After clamping, min
		// must not exceed max, or the array allocation throws.
		if (min < 0)
			min = 0;
		if (max > file.length())
			max = (int) file.length();
		bytes = new byte[max - min];

		raf.seek(min);
		// Read in the bytes
		int offset = 0;
		int numRead = 0;
		int len = max - min;
		while (len - offset != 0
				&& (numRead = raf.read(bytes, offset, len - offset)) >= 0) {
			offset += numRead;
		}

		raf.close();
		return bytes;
	}
}
