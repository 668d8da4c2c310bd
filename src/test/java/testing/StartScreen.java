/*
 * Runs a single screen end to end and reports it as plain text. start does each step in a fixed
 * order: it starts the server, builds the activity, reads the views, and only then fills the menu
 * and draws the screenshot. printTexts walks each view tree depth-first and is reused for the
 * window, the dialog and menu action views.
 */
package testing;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import stub.ApiServer;

/**
 * The start command (see README): starts the API stand-in, signs in its demo account, launches
 * the activity named by -Dactivity through Robolectric, lets replies land, then prints the texts
 * visible on the screen and its options menu, and writes a PNG screenshot to -Dscreenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen
{
    @Test
    public void start() throws Exception
    {
        // Without -Dactivity, DepositActivityV3 is shown.
        String name = System.getProperty("activity", "DepositActivityV3");
        ApiServer server = Harness.startServer();
        // A name without a dot is taken as a class of package com.w38s, so "DepositActivityV3"
        // loads com.w38s.DepositActivityV3. A dotted name is loaded as given.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name.contains(".") ? name : "com.w38s." + name);
        // setup() drives the activity through create, start and resume until it is visible.
        Activity activity = Robolectric.buildActivity(type).setup().get();
        Harness.settle(2000);
        // The suffix marks an activity that called finish() while starting up.
        System.out.println("== " + type.getName() + (activity.isFinishing() ? " (finishing)" : ""));
        printTexts(activity.getWindow().getDecorView(), "  ");
        // The latest dialog may already be dismissed, so only one still showing is printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView(), "  ");
        }
        // The menu is built here and filled by calling onCreateOptionsMenu directly, rather than
        // read from the activity's own bar.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        Harness.settle(1000);
        System.out.println("== options menu");
        for (int i = 0; i < menu.size(); i++) {
            // An item with an action view prints that view's texts. Other items print their title
            // only while visible.
            View action = menu.getItem(i).getActionView();
            if (action != null) {
                printTexts(action, "  ");
            } else if (menu.getItem(i).isVisible()) {
                System.out.println("  " + menu.getItem(i).getTitle());
            }
        }
        String screenshot = System.getProperty("screenshot", "");
        if (!screenshot.isEmpty()) {
            View root = activity.getWindow().getDecorView();
            // createBitmap rejects a zero size, so a root that was never laid out (0×0) still gets
            // a 1×1 bitmap.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(screenshot)) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot: " + screenshot);
        }
        server.stop();
    }

    /**
     * Prints pre-order, so parents come before children. The indent never grows, so the listing is
     * flat. A view that is not VISIBLE hides its whole subtree.
     */
    private static void printTexts(View view, String indent)
    {
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and EditTexts are TextViews too. An empty field prints its hint in brackets,
        // e.g. "[Nominal]".
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) System.out.println(indent + text);
            else if (hint != null && hint.length() > 0) System.out.println(indent + "[" + hint + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
