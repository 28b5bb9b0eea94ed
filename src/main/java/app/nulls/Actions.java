/*
 * Hands out one shared do-nothing action that serves as an RxJava Action0 or as an Action1 of any
 * type.
 */
package app.nulls;

import rx.functions.Action0;
import rx.functions.Action1;

public final class Actions {

    private static final EmptyAction EMPTY = new EmptyAction<>();

    /**
     * The raw EMPTY instance is returned under whatever type parameters the caller infers; this
     * works because neither call method touches its argument.
     */
    public static <T0, T1, T2, T3, T4, T5, T6, T7, T8> EmptyAction<T0, T1, T2, T3, T4, T5, T6, T7, T8> empty() {
        return EMPTY;
    }

    public static final class EmptyAction<T0, T1, T2, T3, T4, T5, T6, T7, T8> implements Action0, Action1<T0> {

        EmptyAction() {
        }

        @Override
        public void call(T0 o) {
            // do nothing
        }

        @Override
        public void call() {
            // do nothing
        }
    }
}
