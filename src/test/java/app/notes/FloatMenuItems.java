package app.notes;

import org.robolectric.fakes.RoboMenuItem;

/** Taps an item of the selection menu's popup through its own listener. */
public class FloatMenuItems {
    public static void click(FloatOptionMenu menu, int id) {
        new FloatMenuItemListener(menu).onMenuItemClick(new RoboMenuItem(id));
    }
}
