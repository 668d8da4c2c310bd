package list;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

/**
 * The pages of a ViewPager2: fragments added in order, each with its tab's title.
 */
public class TabPagerAdapter extends FragmentStateAdapter
{
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private final ArrayList<String> titles = new ArrayList<>();

    public TabPagerAdapter(FragmentActivity activity)
    {
        super(activity);
    }

    /** Adds a page; its tab shows the title (the callers give no icon). */
    public void addFragment(Fragment fragment, Integer icon, String title)
    {
        fragments.add(fragment);
        titles.add(title);
    }

    public String getPageTitle(int position)
    {
        return titles.get(position);
    }

    @Override
    public Fragment createFragment(int position)
    {
        return fragments.get(position);
    }

    @Override
    public int getItemCount()
    {
        return fragments.size();
    }
}
