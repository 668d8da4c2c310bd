package app.keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

/**
 * Tells when the soft keyboard opens or closes over an activity, judged by how much of its
 * window the keyboard covers.
 */
public class KeyboardVisibility
{
    public interface Listener
    {
        void onVisibilityChanged(boolean visible);
    }

    public static void observe(Activity activity, Listener listener)
    {
        View root = activity.findViewById(android.R.id.content).getRootView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener()
        {
            private Boolean visible;

            @Override
            public void onGlobalLayout()
            {
                Rect frame = new Rect();
                root.getWindowVisibleDisplayFrame(frame);
                boolean now = root.getHeight() - frame.bottom > root.getHeight() * 0.15;
                if (visible == null || visible != now) {
                    visible = now;
                    listener.onVisibilityChanged(now);
                }
            }
        });
    }
}
