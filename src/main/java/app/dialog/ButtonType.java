/*
 * Three dialog button roles, each with a fixed integer code: 0, 1 or 2.
 */
package app.dialog;

public enum ButtonType {
    POSITIVE(0), NEGATIVE(1), NEUTRAL(2);

    private final int value;

    private ButtonType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }
}
