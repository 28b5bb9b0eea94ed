/*
 * Single-method callback that is handed a CustomView to act on.
 */
package app.reader.display;

import com.valrovo.reader.engine.engine.CustomView;

public interface CustomViewCallback {
    void accept(CustomView view);
}
