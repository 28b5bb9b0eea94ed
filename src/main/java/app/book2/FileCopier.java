/*
 * Copies a file or directory tree into a destination folder on a new thread. It reports progress
 * and errors through a Handler made in start, so callbacks run on the thread that called start.
 * run measures the total first; copyRecursive then streams each file, adds to copiedBytes and
 * posts a CopyProgressNotifier that reads these shared fields. cancel stops copying at the next
 * chunk or directory entry.
 */
package app.book2;

import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCopier implements Runnable {

	public interface ProgressListener {
		void onProgress(int copied, long total);

		void onError(String msg);
	}


	private File destination, source;
	private boolean cancelled;
	ProgressListener listener;
	private Handler handler;
	long totalSize;
	int copiedBytes;

	private void copyRecursive(File src, File dest) throws IOException {
		if (src.isFile()) {
			File file = new File(dest, src.getName());
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(file);

			// Copies in 64 KiB chunks with one progress post per chunk. A 200 KiB file posts four
			// updates: 64, 64, 64 and 8 KiB.
			int bufferSize = 1024 * 64;
			byte[] buffer = new byte[bufferSize];
			int len;
			while ((len = in.read(buffer)) > 0) {
				// Checked after each read and before its write. On cancel, the partly written file
				// is closed and left in place.
				if (cancelled){
					out.close();
					in.close();
					return;
				}
				out.write(buffer, 0, len);
				copiedBytes += len;
				if (listener != null)
					handler.post(new CopyProgressNotifier(this));
			}

			out.flush();
			out.close();
			in.close();
		} else {
			// The source's own name is recreated under dest, so copying /x/book into /sd yields
			// /sd/book/...
			File newDirectory = new File(dest, src.getName());			
			newDirectory.mkdirs();
			File[] list = src.listFiles();
			for (File file : list) {
				if (cancelled)
					return;
				copyRecursive(file, newDirectory);
			}
		}
	}

	public void start(File destination, File source, ProgressListener listener) {
		this.destination = destination;
		this.source = source;
		this.listener = listener;
		handler = new Handler();
		new Thread(this).start();
	}

	public void cancel() {
		cancelled = true;
	}

	@Override
	public void run() {
		try {
			totalSize = FileUtils.sizeOf(source);
			copiedBytes = 0;
			copyRecursive(source, destination);
		} catch (final IOException e) {			
			if (listener != null)
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onError(e.getMessage());
					}
				});
			e.printStackTrace();
		}
	}

}
