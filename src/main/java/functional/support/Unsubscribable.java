/*
 * Empty interface; it declares no methods, so implementing it adds no behaviour.
 */
package functional.support;

public interface Unsubscribable {
}
