/*
 * Reads the saved page-transition setting on every call and collapses it to a two-valued type.
 */
package app.reader.display;

import com.valrovo.reader.MyApplication;

public class PageTransitionHelper {
    /**
     *
     * @return 1 for page transitions 1 and 7,
     *         0 for all others
     */
    public static int getPageTransitionType() {
        int type = 0;
        int pageTransitionType = ReaderSettings.getLastConfig(MyApplication.context).getPageTransition();

        // Only settings 1 and 7 map to 1; every other value keeps 0.
        switch (pageTransitionType) {
            case 1:
            case 7:
                type = 1;
                break;
        }
        return type;
    }
}
