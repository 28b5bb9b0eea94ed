package app.reader.ui;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.ArrayList;

class ChooserCallback implements FileImporter.ChooserListener {
	final FileImporter pthis;
	final ArrayList files;

	ChooserCallback(FileImporter pthis, ArrayList < File > files) {
		this.pthis = pthis;
		this.files = files;
	}

	@Override
	public boolean onChoose(MaterialDialog dialog, Integer[] items, CharSequence[] captions) {
		// Indices refer to the sorted list from showFiles. An empty selection still starts an
		// import of no files.
		ArrayList < File > lst = new ArrayList < File >();
		for (int i = 0; i < items.length; i++) {
			lst.add( (File) files.get(items[i]));
		}
		FileImporter.startImport(pthis, lst);
		return true;
	}
}
