/*
 * Callback that sets a shared one-element boolean flag to false on every call, whatever its kind,
 * and returns null.
 */
package app.notelist;

public final class CheckedFlagClearer implements kotlin.jvm.functions.Function1 {
    public final int kind;
    /**
     * Only index 0 is written, so the array must hold at least one element.
     */
    public final boolean[] flags;

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                this.flags[0] = false;
                return null;
            default:
                this.flags[0] = false;
                return null;
        }
    }

    public CheckedFlagClearer(boolean[] flags, int kind) {
        this.kind = kind;
        this.flags = flags;
    }
}
