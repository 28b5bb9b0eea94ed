package app.holder;

/**
 * Created eagerly when the class loads; callers only ever see it as a SharedInstance.
 */
class DefaultHolder extends SharedInstance {
    private static DefaultHolder instance = new DefaultHolder();

    public static SharedInstance getInstance() {
        return instance;
    }
}
