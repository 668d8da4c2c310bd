/*
 * Closes itself right after it is created, without a transition animation. Separately, when its
 * options menu is built, it requests the account and adds the balance text to the toolbar once the
 * reply arrives.
 */
package com.w38s;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.material.chip.Chip;
import com.kimnoon.cell.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.ApiClient;

public class DepositActivityV3 extends BaseActivity
{
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Clearing the transition makes the screen disappear without an animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Leaving right away means this screen is never used as a visible page.
        onBackPressed();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu item is added later, inside the reply callback, so the toolbar shows no balance
        // until the request returns.
        Map<String, String> params = appHelper.getDefaultParams();
        params.put("requests[0]", "account");
        new ApiClient(this).post(appHelper.getApiUrl("get"), params, new ApiClient.ApiCallback()
        {
            @Override
            public void onSuccess(String json)
            {
                try {
                    JSONObject response = new JSONObject(json);
                    if (response.getBoolean("success")) {
                        if (response.has("account")) {
                            String tb_bg_c = appHelper.prefs().getString("tb_bg_c", "");
                            String tb_stroke_c = appHelper.prefs().getString("tb_stroke_c", "");
                            String tb_text_c = appHelper.prefs().getString("tb_text_c", "");
                            // The balance is a plain action item unless all three toolbar colours
                            // are stored in the preferences; only then is it drawn as a chip.
                            if (tb_bg_c.isEmpty() || tb_text_c.isEmpty() || tb_stroke_c.isEmpty()) {
                                MenuItem balance = menu.add(response.getJSONObject("account").getJSONObject("results").getString("balance_str"));
                                balance.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                                balance.setCheckable(false);
                            } else {
                                MenuItem account = menu.add(R.string.dot3);
                                account.setActionView(R.layout.toolbar_button);
                                account.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                                Chip balance = account.getActionView().findViewById(R.id.chip);
                                balance.setText(response.getJSONObject("account").getJSONObject("results").getString("balance_str"));
                                // In dark mode the chip uses colour resources instead of the
                                // stored colours.
                                if (appHelper.isDarkMode()) {
                                    balance.setChipBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.primaryToDark)));
                                    balance.setChipStrokeColor(ColorStateList.valueOf(getResources().getColor(R.color.whiteToDark)));
                                    balance.setTextColor(getResources().getColor(R.color.whiteToDark));
                                } else {
                                    balance.setChipBackgroundColor(ColorStateList.valueOf(Color.parseColor(tb_bg_c)));
                                    balance.setChipStrokeColor(ColorStateList.valueOf(Color.parseColor(tb_stroke_c)));
                                    balance.setTextColor(Color.parseColor(tb_text_c));
                                }
                            }
                        }
                    }
                } catch (JSONException ignored) {
                }
            }

            // Network errors are ignored, so the toolbar simply shows no balance.
            @Override
            public void onError(String errorMessage)
            {

            }
        });
        return super.onCreateOptionsMenu(menu);
    }
}
