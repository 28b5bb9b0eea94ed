package app.holder;

/**
 * Created eagerly when the class loads; callers only ever see it as a HolderBase.
 */
class DefaultHolder extends HolderBase {
    private static DefaultHolder instance = new DefaultHolder();

    public static HolderBase getInstance() {
        return instance;
    }
}
