// Stand-in for androidx.activity's EdgeToEdge (stubs/): it comes with activity 1.8, which needs an
// androidx.core that Debian's aapt can't compile; this draws the window behind transparent bars.
package androidx.activity;

import android.graphics.Color;
import android.view.Window;

import androidx.core.view.WindowCompat;

public final class EdgeToEdge {
    public static void enable(ComponentActivity activity) {
        Window window = activity.getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
    }
}
