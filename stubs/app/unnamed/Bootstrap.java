// Stand-in for an outside library's start-up hook, which MainActivity.onCreate calls.
// The library is not part of this project; this stand-in does nothing, so the app runs without it.
package unnamed;

import android.app.Activity;

public final class Bootstrap {

    public static void init(Activity activity) {
    }
}
