/*
 * Finds and imports book folders on background threads. scan walks a directory tree collecting
 * folders that hold out.xml, bookinfo.xml, toc.xml and pic, then delivers the list through the
 * Handler. process imports a given list of folders one by one and posts a progress update after
 * each. The Handler is bound to the thread that constructs the scanner, so both callbacks run
 * there.
 */
package app.book2;

import android.os.Handler;

import com.valrovo.reader.gui.logic.BookImporter;

import app.book.BookEntry;

import java.io.File;
import java.util.ArrayList;

public class BookScanner implements Runnable {

	private ArrayList<File> inputDirs;
	private ScanProgressListener listener;
	private int processed;
	
	final Handler handler= new Handler();
	
	public static interface ScanProgressListener {
		void onProgress(int progress, int total, String bookTitle); 
	}
	
	ArrayList<File> foundBooks;
	
	final void collectBooks(File folder)
	{			
		if (folder.isFile())
			return;
		boolean isBook = folder.isDirectory() &&
				new File(folder,"out.xml").exists() &&
				new File(folder,"bookinfo.xml").exists() &&
				new File(folder,"toc.xml").exists() &&
				new File(folder,"pic").exists();
		// A folder recognized as a book is not searched further, so a book folder nested inside
		// another book folder is not collected.
		if (isBook)
		{
			foundBooks.add(folder);
			return;
		}
		
		File[] folders = folder.listFiles();
		if (folders != null) // an unreadable folder is passed over
			for (File folder2 : folders)
				collectBooks(folder2);
		
	}
	
	public static interface ScanCallback { void onScanned(ArrayList<File> foundBooks); }
	
	public void scan(final File folder, final ScanCallback callback)
	{	
		 new Thread() {
	    public void run() {
	    	// With a null callback nothing is walked at all.
	    	if (callback==null) return;
	    	foundBooks = new ArrayList<File>();
				collectBooks(folder);			
		    handler.post(new Runnable(){
		    	 public void run(){
		    		 callback.onScanned(foundBooks);
		    	 }
		     });
		        
		  }
		}.start(); 			
			
	}
	
	public void process(ArrayList<File> inputDirs, ScanProgressListener listener)
	{
		this.inputDirs = inputDirs;
		this.listener = listener;
		new Thread(this).start();
	}

	@Override
	public void run() {
			processed = 0;
			for (final File folder: inputDirs) {
				
				final BookEntry book = BookImporter.importBook(folder);
				if (listener!=null)
					handler.post(new Runnable(){
						public void run() {
							// processed is incremented only inside the posted runnables, so
							// successive updates report 1, 2 and so on up to inputDirs.size(). An
							// import that returns null reports an empty title.
							listener.onProgress(++processed, inputDirs.size(), book == null ? "" : book.title);
						}
					});
			}		
	}

}
