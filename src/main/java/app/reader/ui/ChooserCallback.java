/*
 * Maps the row indices chosen in the multi-choice dialog back to File objects and starts importing
 * them.
 */
package app.reader.ui;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.ArrayList;

class ChooserCallback implements FileImporter.ChooserListener {
	final FileImporter importer;
	final ArrayList files;

	ChooserCallback(FileImporter importer, ArrayList < File > files) {
		this.importer = importer;
		this.files = files;
	}

	@Override
	public boolean onChoose(MaterialDialog dialog, Integer[] items, CharSequence[] captions) {
		ArrayList < File > chosenFiles = new ArrayList < File >();
		// Each index is used directly on files, so files must be in the same order as the names
		// shown; showFiles sorts before building both.
		for (int i = 0; i < items.length; i++) {
			chosenFiles.add( (File) files.get(items[i]));
		}
		FileImporter.startImport(importer, chosenFiles);
		return true;
	}
}
