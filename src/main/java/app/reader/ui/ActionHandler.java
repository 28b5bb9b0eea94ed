/*
 * Turns one of a few targets into a dialog button callback: the constructors fix kind from the
 * target's type, and invoke, which ignores its argument, either opens the login screen in a
 * fragment host activity or cancels a book import or file scan.
 */
package app.reader.ui;

import android.content.Context;
import android.content.Intent;

import com.valrovo.reader.engine.install.BookImportTask;
import com.valrovo.user_v2.NoActionbarFragmentContainerActivity;

import ir.valrovo.reader.ScrollingActivity;

import app.account.LoginFragment;

import kotlin.jvm.functions.Function1;

/**
 * Runs one action chosen by kind on target, which the matching branch casts; a kind paired with
 * the wrong target type fails with ClassCastException when invoke is called.
 */
public final class ActionHandler implements Function1 {
	/**
	 * Set only by the constructors: 0 for a Context, 1 for a scan task, 2 for an import task; kind
	 * 1 has no case of its own and lands in default.
	 */
	public final int kind;
	public final Object target;

	public ActionHandler(Context ctx) {
		kind = 0;
		target = ctx;
	}

	public ActionHandler(BookImportTask importTask) {
		kind = 2;
		target = importTask;
	}

	public ActionHandler(FileImporter.ScanTask scanner) {
		kind = 1;
		target = scanner;
	}

	@Override
	public Object invoke(Object dialog) {
		switch (kind) {
			case 0: {
				// The "fragment" extra holds the fully qualified class name of LoginFragment.
				Context ctx = (Context) target;
				Intent intent = new Intent(ctx, NoActionbarFragmentContainerActivity.class);
				intent.putExtra("fragment", LoginFragment.class.getName());
				ctx.startActivity(intent);
				return null;
			}
			case 2: {
				BookImportTask importTask = (BookImportTask) target;
				importTask.cancel();
				return null;
			}
			case 3: {
				ScrollingActivity act = (ScrollingActivity) target;
				Intent intent = new Intent(act, NoActionbarFragmentContainerActivity.class);
				intent.putExtra("fragment", LoginFragment.class.getName());
				intent.putExtra("from_splash", false);
				act.startActivity(intent);
				return null;
			}
			default: {
				FileImporter.ScanTask scanner = (FileImporter.ScanTask) target;
				scanner.cancel();
				return null;
			}
		}
	}
}
