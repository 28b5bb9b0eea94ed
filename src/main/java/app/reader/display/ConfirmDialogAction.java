package app.reader.display;

import com.afollestad.materialdialogs.MaterialDialog;

import com.valrovo.reader.engine.engine.DialogInputController;
import com.rengwuxian.materialedittext.MaterialEditText;

import kotlin.jvm.functions.Function1;

/**
 * Confirm handler that closes the dialog given to the constructor only after both inputs validate.
 */
public final class ConfirmDialogAction implements Function1 {

    public final DialogInputController engine;
    public final MaterialEditText firstInput, secondInput;
    public final MaterialDialog dialog;

    public ConfirmDialogAction(DialogInputController engine, MaterialEditText firstInput, MaterialEditText secondInput, MaterialDialog dialog) {
        this.engine = engine;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
        this.dialog = dialog;
    }

    @Override
    public final Object invoke(Object p0) {
        // Throws ClassCastException for a non-MaterialDialog argument; the cancelled dialog is the
        // stored one, not this argument.
        MaterialDialog it = (MaterialDialog) p0;
        // Close the dialog only when both inputs are accepted
        if (engine.validateInputs(firstInput, secondInput))
            dialog.cancel();
        return null;
    }
}
