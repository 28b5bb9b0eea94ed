/*
 * Sets the text of a dialog's message view, looking the text up from a string resource through the
 * dialog when no text is passed. On the first call it also reads the body line-spacing multiplier
 * from the dialog window's theme and applies it, using 1.1 when the theme gives no value.
 */
package dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.utils.MDUtil;

import ir.valrovo.reader.R;

import kotlin.jvm.internal.Intrinsics;

public final class DialogMessageStyler
{
	public final void setMessage(@StringRes Integer messageRes, CharSequence message)
	{
		// The flag makes the theme lookup run once per instance, so later calls only replace the
		// text.
		if (!lineSpacingSet) {
			Context context = dialog.getWindowContext();
			Intrinsics.checkParameterIsNotNull(context, "context");
			TypedArray attributes = context.getTheme().obtainStyledAttributes(new int[]{R.attr.md_line_spacing_body});
			boolean failed = false;
			float lineSpacing;
			try {
				failed = true;
				lineSpacing = attributes.getFloat(0, 1.1F);
				failed = false;
			} finally {
				if (failed) {
					// The attribute array is recycled here only when getFloat threw; the normal
					// path recycles it just below.
					attributes.recycle();
				}
			}
			attributes.recycle();
			lineSpacingSet = true;
			// With zero extra spacing, only the multiplier changes line height.
			messageView.setLineSpacing(0.0F, lineSpacing);
		}

		if (message == null) {
			message = MDUtil.INSTANCE.resolveString(dialog, messageRes, null, false);
		}

		messageView.setText(message);
	}

	public DialogMessageStyler(MaterialDialog dialog, TextView messageTextView)
	{
		super();
		Intrinsics.checkParameterIsNotNull(dialog, "dialog");
		Intrinsics.checkParameterIsNotNull(messageTextView, "messageTextView");
		this.dialog = dialog;
		this.messageView = messageTextView;
	}

	private final MaterialDialog dialog;
	private final TextView messageView;
	private boolean lineSpacingSet;
}
