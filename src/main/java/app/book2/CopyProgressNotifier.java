/*
 * Runnable that, once posted, passes a FileCopier's copiedBytes and totalSize to its listener.
 */
package app.book2;

class CopyProgressNotifier implements Runnable {
	final FileCopier copier;

	CopyProgressNotifier(FileCopier copier) {
		this.copier = copier;
	}

	@Override
	public void run() {			
		copier.listener.onProgress(copier.copiedBytes, copier.totalSize);			
	}
}
