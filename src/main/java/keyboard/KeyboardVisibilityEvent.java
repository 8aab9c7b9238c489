package keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Watches the content view of an activity and reports the soft keyboard as open while the visible
 * part of the window is less than 85% of the root view's height. Only changes are reported.
 */
public class KeyboardVisibilityEvent {

    private static final double KEYBOARD_MIN_HEIGHT_RATIO = 0.15;

    public static void setEventListener(final Activity activity, final KeyboardVisibilityEventListener listener) {
        if (activity == null || listener == null) {
            return;
        }
        final View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        if (root == null) {
            return;
        }
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect visibleFrame = new Rect();
            private boolean wasOpened = false;

            @Override
            public void onGlobalLayout() {
                root.getWindowVisibleDisplayFrame(visibleFrame);
                int screenHeight = root.getRootView().getHeight();
                int hiddenHeight = screenHeight - visibleFrame.height();
                boolean isOpen = hiddenHeight > screenHeight * KEYBOARD_MIN_HEIGHT_RATIO;
                if (isOpen != wasOpened) {
                    wasOpened = isOpen;
                    listener.onVisibilityChanged(isOpen);
                }
            }
        });
    }
}
