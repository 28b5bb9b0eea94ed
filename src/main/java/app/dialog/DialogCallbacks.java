/*
 * Hooks for a MaterialDialog host: onPreShow and onShow around display, setupWindow for the window
 * and layout with a nullable pixel width, and onDismiss returning a boolean.
 */
package app.dialog;

import android.content.Context;
import android.view.Window;

import androidx.annotation.Px;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.main.DialogLayout;

public interface DialogCallbacks {

    public void onShow(MaterialDialog dialog);

    public void setupWindow(Context context, Window window, DialogLayout view, @Px Integer width);

    public void onPreShow(MaterialDialog dialog);


    public boolean onDismiss();
}
