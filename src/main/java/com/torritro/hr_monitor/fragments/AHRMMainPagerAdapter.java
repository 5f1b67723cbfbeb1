/*
 * Supplies three panel fragments to a FragmentStatePagerAdapter and fans each data update out to
 * them. The fragments are created once as fields and getItem returns those same instances;
 * instantiateItem replaces a field with the fragment the pager restored, so the update methods
 * reach whichever fragment the pager shows. Updates sent before a fragment has built its view are
 * dropped by that fragment.
 */
package com.torritro.hr_monitor.fragments;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.torritro.hr_monitor.model.AHRMStrapData;
import com.torritro.hr_monitor.model.AHRMStrapZones;

/*
    Main pager adapter for three main fragments
 */
public class AHRMMainPagerAdapter extends FragmentStatePagerAdapter
{

    /**
     * Created eagerly with the adapter. These instances, or the ones the pager restored in their
     * place, are both what the pager displays and what the update methods call.
     */
    private AHRMFirstPanelFragment mFirstPanelFragment = new AHRMFirstPanelFragment();
    private AHRMSecondPanelFragment mSecondPanelFragment = new AHRMSecondPanelFragment();
    private AHRMThirdPanelFragment mThirdPanelFragment = new AHRMThirdPanelFragment();

    private static final int NUM_ITEMS = 3;

    public AHRMMainPagerAdapter(FragmentManager fragmentManager)
    {
        super(fragmentManager);
    }

    @Override
    public int getCount()
    {
        return NUM_ITEMS;
    }

    // Returns the fragment to display for that page
    @Override
    public Fragment getItem(int position)
    {
        // Any position outside 0 to 2 falls back to the first panel.
        switch (position)
        {
            case 0: // first panel
                return mFirstPanelFragment;
            case 1: // second panel
                return mSecondPanelFragment;
            case 2: // third panel
                return mThirdPanelFragment;
            default:
                return mFirstPanelFragment;
        }
    }

    /**
     * After the activity is recreated the pager shows the fragments it restored, not the ones
     * getItem returns, so the fields are pointed at whichever instance is shown.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        if (fragment instanceof AHRMFirstPanelFragment)
            mFirstPanelFragment = (AHRMFirstPanelFragment) fragment;
        else if (fragment instanceof AHRMSecondPanelFragment)
            mSecondPanelFragment = (AHRMSecondPanelFragment) fragment;
        else if (fragment instanceof AHRMThirdPanelFragment)
            mThirdPanelFragment = (AHRMThirdPanelFragment) fragment;
        return fragment;
    }

    // update data for panels 1,2,3
    public void showStrapData(AHRMStrapData sd, AHRMStrapZones zones)
    {
        // Passing true marks the data as live; showDisconnectedData passes false for the same
        // three panels.
        mFirstPanelFragment.showStrapData(sd, zones, true);
        mSecondPanelFragment.showStrapData(sd, zones, true);
        mThirdPanelFragment.updateData(sd, true);
    }

    public void showShortData(AHRMStrapData sd, AHRMStrapZones zones)
    {
        mFirstPanelFragment.showShortData(sd, zones);
        mSecondPanelFragment.showShortData(sd, zones);
        // The third panel receives true as its second argument here as well.
        mThirdPanelFragment.showShortData(sd, true);
    }

    public void showStrapZones(AHRMStrapZones sza, int height)
    {
        mSecondPanelFragment.showStrapZones(sza, height);
    }

    public void resetData()
    {
        mFirstPanelFragment.resetData();
        mSecondPanelFragment.resetData();
        mThirdPanelFragment.resetData();
    }

    public void updateBarZones()
    {
        mSecondPanelFragment.updateBarZones();
    }

    /**
     * Returns whatever the second panel provides, which may be null.
     */
    @Nullable
    public View getZonesPanel()
    {
        return mSecondPanelFragment.getZonesPanel();
    }

    // show disconnected data
    public void showDisconnectedData(AHRMStrapData sd, AHRMStrapZones zones)
    {
        mFirstPanelFragment.showStrapData(sd, zones, false);
        mSecondPanelFragment.showStrapData(sd, zones, false);
        mThirdPanelFragment.updateData(sd, false);
    }
}
