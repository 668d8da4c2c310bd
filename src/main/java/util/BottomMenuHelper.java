package util;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;

/**
 * Applies the bottom menu the API sends: an object keyed by item id name (navb_home, ...), each
 * entry with the item's "title" and whether it is "visible". Items the object leaves out keep
 * their default.
 */
public class BottomMenuHelper
{
    private BottomMenuHelper()
    {
    }

    public static void apply(Context context, BottomNavigationView navigationView, JSONObject customMenu)
    {
        Menu menu = navigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            JSONObject entry = customMenu.optJSONObject(context.getResources().getResourceEntryName(item.getItemId()));
            if (entry != null) {
                item.setTitle(entry.optString("title", String.valueOf(item.getTitle())));
                item.setVisible(entry.optBoolean("visible", true));
            }
        }
    }
}
