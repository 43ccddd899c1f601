/*
 * Builds the main screen's four pages for a FragmentPagerAdapter, which calls getItem only when a
 * page's fragment does not exist yet and keeps that fragment afterwards.
 */
package com.fendatro.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.fendatro.fragments.CompletedOrderFragment;
import com.fendatro.fragments.MapFragment;
import com.fendatro.fragments.OrderFragment;
import com.fendatro.fragments.ProfileFragment;

/**
 * The four tabs of the main screen: 0 map, 1 orders, 2 completed orders, 3 profile.
 */
public class MainViewPagerAdapter extends FragmentPagerAdapter {

    public MainViewPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new MapFragment();
            case 1:
                return new OrderFragment();
            case 2:
                return new CompletedOrderFragment();
            // Position 3 lands here, as would any other value, so an unexpected position shows the
            // profile.
            default:
                return new ProfileFragment();
        }
    }

    @Override
    public int getCount() {
        // Must match the cases above: positions 0 to 3.
        return 4;
    }
}
