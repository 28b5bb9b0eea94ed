package dialog.multichoice;

/**
 * A list adapter shown in a dialog; IT is the item type, SL the selection callback type.
 */
public interface DialogAdapter<IT, SL> {

    /**
     * Called when the dialog's positive button is clicked.
     */
    void positiveButtonClicked();
}
