// Stand-in (stubs/): okio's logger holder (Platform.get() gives the java.util.logging Logger okio writes to).
package app.bytes;

import java.util.logging.Logger;

final class Platform {
    static Logger get() {
        return Logger.getLogger("okio.Okio");
    }
}
