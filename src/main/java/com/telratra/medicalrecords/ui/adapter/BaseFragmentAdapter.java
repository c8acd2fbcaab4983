/*
 * Supplies a view pager with three pages, each built by BaseFragment.newInstance from its index,
 * with a fixed title per position and no icon (resource id 0). Because getItemPosition returns
 * POSITION_NONE, each notifyDataSetChanged makes the pager drop its current pages and build them
 * again.
 */
package com.telratra.medicalrecords.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.viewpagerindicator.IconPagerAdapter;
import com.telratra.medicalrecords.ui.base.BaseFragment;

/**
 * 基本内容Fragment Adapter
 *
 */
public class BaseFragmentAdapter extends FragmentStatePagerAdapter implements
        IconPagerAdapter {

    private final static int COUNT = 3;
    /**
     * Indexed by page position, so its length must match COUNT or getPageTitle throws for a
     * missing index.
     */
    private final static String[] FRAGMENT_TITLES = new String[]{"FamilyFragment",
            "ObtainRecordsFragment", "PersonCentreFragment"};

    public BaseFragmentAdapter(FragmentManager fm) {
        super(fm);
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return BaseFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return FRAGMENT_TITLES[position];
    }

    @Override
    public int getIconResId(int index) {
        return 0;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every existing page as gone, so the pager never reuses one after a
        // data change.
        return POSITION_NONE;
    }
}
