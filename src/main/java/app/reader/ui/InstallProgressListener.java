/*
 * Shows import progress in the wait dialog and closes it when the import is cancelled.
 */
package app.reader.ui;

import app.dialog.DialogUtils;

import com.afollestad.materialdialogs.MaterialDialog;

import com.valrovo.reader.engine.install.BookImportTask;

import ir.valrovo.reader.R;

import java.io.File;
import java.util.ArrayList;

class InstallProgressListener implements BookImportTask.Listener {
	final FileImporter importer;
	final MaterialDialog dialog;
	final ArrayList files;

	InstallProgressListener(FileImporter importer, MaterialDialog dialog,
                            ArrayList files) {
		this.importer = importer;
		this.dialog = dialog;
		this.files = files;
	}

	@Override
	public void onCancel() {
		dialog.dismiss();
	}

	@Override
	public void onProgress(int current, int total) {
		// current is used as a zero-based index into files, so values past the end are ignored;
		// current 1 of total 3 shows the installing text with "1/3" followed by the second file's
		// name.
		if (current >= files.size()) {
			return;
		}

		dialog.message(null, DialogUtils.formatDigits(importer.activity.getString(R.string.installing) + " " + current + "/" + total) + "\n" + ((File) files.get(current)).getName(), null);
	}
}
