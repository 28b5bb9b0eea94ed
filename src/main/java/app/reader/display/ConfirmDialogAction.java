package app.reader.display;

import app.dialog.CallbackEvent;

import com.valrovo.reader.engine.engine.DialogInputController;
import com.rengwuxian.materialedittext.MaterialEditText;

import functions.Function;

/**
 * Confirm handler that closes the dialog given to the constructor only after both inputs validate.
 */
public final class ConfirmDialogAction implements Function {

    public final DialogInputController engine;
    public final MaterialEditText firstInput, secondInput;
    public final CallbackEvent dialog;

    public ConfirmDialogAction(DialogInputController engine, MaterialEditText firstInput, MaterialEditText secondInput, CallbackEvent dialog) {
        this.engine = engine;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
        this.dialog = dialog;
    }

    @Override
    public final Object apply(Object p0) {
        // Throws ClassCastException for a non-CallbackEvent argument; the cancelled dialog is the
        // stored one, not this argument.
        CallbackEvent it = (CallbackEvent) p0;
        // Close the dialog only when both inputs are accepted
        if (engine.validateInputs(firstInput, secondInput))
            dialog.cancel();
        return null;
    }
}
