package util;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import com.kimnoon.cell.R;
import com.w38s.DepositActivityV2;
import com.w38s.HomeActivity;
import com.w38s.TransactionsActivity;

/**
 * Where the items of the bottom navigation lead. The screen already shown stays as it is;
 * another one opens without a transition in place of the current screen.
 */
public class MenuHelper
{
    private MenuHelper()
    {
    }

    public static void handleClick(Activity activity, MenuItem menuItem)
    {
        Class<? extends Activity> target;
        int id = menuItem.getItemId();
        if (id == R.id.navb_home) {
            target = HomeActivity.class;
        } else if (id == R.id.navb_transaksi) {
            target = TransactionsActivity.class;
        } else if (id == R.id.navb_deposit) {
            target = DepositActivityV2.class;
        } else {
            return;
        }
        if (target.isInstance(activity)) {
            return;
        }
        activity.startActivity(new Intent(activity, target).putExtra("animation", ""));
        activity.overridePendingTransition(0, 0);
        activity.finish();
    }
}
