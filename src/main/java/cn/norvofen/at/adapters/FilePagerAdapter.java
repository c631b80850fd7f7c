package cn.norvofen.at.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages are the given fragments in list order. The list is held by reference, so getCount follows
 * later changes to it.
 */
public final class FilePagerAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> fragments;

    public FilePagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public final Fragment getItem(int i) {
        // i must be within 0..size-1.
        return fragments.get(i);
    }

    @Override
    public final int getCount() {
        return fragments.size();
    }
}
