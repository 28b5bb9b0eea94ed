/*
 * Empty generic interface; it declares no methods, so it only tags types.
 */
package functional.support;

public interface Subscribable<V> {
}
