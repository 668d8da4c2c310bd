/*
 * Checks DepositActivityV3, which finishes right after setup yet can still fill an options menu
 * with the balance fetched from the stub server. Each test builds its own MenuBuilder and calls
 * onCreateOptionsMenu directly, then inspects the menu once the balance request has had time to
 * answer.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.preference.PreferenceManager;

import com.google.android.material.chip.Chip;
import com.kimnoon.cell.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.ApiServer;
import testing.Harness;

@RunWith(RobolectricTestRunner.class)
public class DepositActivityV3Test
{
    private ApiServer server;

    @Before
    public void setUp() throws Exception
    {
        server = Harness.startServer();
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    @Test
    public void leavesAtOnceAndMenuShowsTheBalance()
    {
        DepositActivityV3 activity = Robolectric.buildActivity(DepositActivityV3.class).setup().get();
        // The activity is already finishing, but the menu is filled later, which is why its size
        // is awaited rather than checked at once.
        assertTrue(activity.isFinishing());
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        Harness.await(() -> menu.size() > 0);
        assertEquals("Rp250.000", menu.getItem(0).getTitle().toString());
    }

    @Test
    public void toolbarColoursShowTheBalanceAsChip()
    {
        DepositActivityV3 activity = Robolectric.buildActivity(DepositActivityV3.class).setup().get();
        // With the toolbar colour keys set, the balance is shown as a Chip in the item's action
        // view, and #FFFFFF becomes the opaque colour 0xFFFFFFFF.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("tb_bg_c", "#112233")
                .putString("tb_stroke_c", "#445566").putString("tb_text_c", "#FFFFFF").commit();
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        Harness.await(() -> menu.size() > 0);
        Chip chip = menu.getItem(0).getActionView().findViewById(R.id.chip);
        assertEquals("Rp250.000", chip.getText().toString());
        assertEquals(0xFFFFFFFF, chip.getCurrentTextColor());
    }

    @Test
    public void refusedRequestLeavesTheMenuEmpty()
    {
        DepositActivityV3 activity = Robolectric.buildActivity(DepositActivityV3.class).setup().get();
        // A wrong token makes the stub refuse the request, and half a second later no item has
        // been added.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("auth_token", "wrong").commit();
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        Harness.settle(500);
        assertEquals(0, menu.size());
    }
}
