package com.valrovo.reader.engine.engine;

import com.rengwuxian.materialedittext.MaterialEditText;

/**
 * Checks a dialog's two inputs against their validators (reader engine stand-in: only what
 * its callers use).
 */
public class DialogInputController {

    /** Both inputs are validated, so each shows its own error; true only when both pass. */
    public boolean validateInputs(MaterialEditText first, MaterialEditText second) {
        return first.validate() & second.validate();
    }
}
