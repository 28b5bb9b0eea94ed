package app.dialog;

import ir.valrovo.reader.R;

/**
 * Each invoke() passes the event and the colorBackgroundFloating attribute to m.a_2.d again;
 * nothing is cached.
 */
final class ThemeBackgroundProvider extends p3.i_2 implements o3.a_2 {
    final c.d_2 event;

    @Override
    public Object invoke() {
        return m.a_2.d(event,
                null,
                R.attr.colorBackgroundFloating, null, 5);
    }

    ThemeBackgroundProvider(c.d_2 event) {
        super(0);
        this.event = event;
    }
}
