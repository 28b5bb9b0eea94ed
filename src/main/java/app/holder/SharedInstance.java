/*
 * Holds one eagerly created instance; the protected constructor still allows subclasses.
 */
package app.holder;

public class SharedInstance {

    private static final SharedInstance instance = new SharedInstance();

    protected SharedInstance() {
    }

    public static SharedInstance getInstance() {
        return instance;
    }
}
