package ir.valrovo.reader;

import o.p_2;
import o.s_2;

class NoopFailureCallback implements p_2.a_2 {

    /**
     * The activity argument is accepted but not kept.
     */
    NoopFailureCallback(ScrollingActivity activity) {
    }

    // Request errors are ignored.
    @Override
    public void f(s_2 error) {
    }
}
