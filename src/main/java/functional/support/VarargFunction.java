/*
 * A callable that takes any number of untyped arguments and returns an R.
 */
package functional.support;

public interface VarargFunction<R> {
    R call(Object... args);
}
