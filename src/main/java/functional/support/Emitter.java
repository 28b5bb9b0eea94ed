package functional.support;

import kotlin.jvm.functions.Function1;

public interface Emitter<T, V> extends Subscribable<V>, Function1<T, V> {

    /**
     * Returns the {@link Source} of this emitter.
     *
     * @return {@link Source}
     */
    Source<T, V> asSource();


    /**
     * A Source adds unsubscription to the same T-to-V function type.
     */
    interface Source<T, V> extends Unsubscribable, Function1<T, V> { }

}
