/*
 * One shared callback that ignores its argument and returns null, for when nothing should happen.
 */
package app.notelist;

public final class NoOpConsumer implements kotlin.jvm.functions.Function1 {
    public static final NoOpConsumer INSTANCE = new NoOpConsumer();

    private NoOpConsumer() {
    }

    @Override
    public final Object invoke(Object obj) {
        return null;
    }
}
