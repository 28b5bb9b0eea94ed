/*
 * Posted by handleError: calls the listener's onError, then the manager's startNext.
 */
package app.download;

class ErrorNotifier implements Runnable {
	final DownloadTask task;

	ErrorNotifier(DownloadTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.download.listener.onError(task.download);
		task.manager.startNext();

	}
}
