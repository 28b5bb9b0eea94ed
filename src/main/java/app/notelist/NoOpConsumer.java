package app.notelist;

/**
 * Stateless, so the single INSTANCE serves every caller. It ignores its argument and returns null.
 */
public final class NoOpConsumer implements o3.l_2 {
    public static final NoOpConsumer INSTANCE = new NoOpConsumer();

    private NoOpConsumer() {
    }

    @Override
    public final Object c(Object obj) {
        return null;
    }
}
