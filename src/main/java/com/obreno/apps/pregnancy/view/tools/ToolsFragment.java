/*
 * Shows three tool pages in a swipeable ViewPager and keeps them in step with action bar tabs.
 * onCreate clears any tabs already present and switches the action bar to tab navigation.
 * onCreateView then builds the adapter on the child fragment manager, attaches it to the pager and
 * calls setupTabs, which adds one tab per page in page order. A swipe selects the tab at the same
 * index, and a tab tap moves the pager to the page at that index, so tab order must stay equal to
 * the adapter's page order.
 */
package com.obreno.apps.pregnancy.view.tools;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.view.BaseFragment;

import java.io.Serializable;

/** Display the tool fragments. */
public class ToolsFragment extends BaseFragment implements ActionBar.TabListener {

    /** The pager adapter, which provides the pages to the view pager widget. */
    private TabPagerAdapter pagerAdapter;
    /** The pager widget, which handles animation and allows swiping horizontally to access the
     * tool pages. */
    private transient ViewPager pager;

    /** Create a new instance. */
    public static ToolsFragment newInstance() {
        return new ToolsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar bar = getActionBarSafe();
        // Tabs already in the bar are removed first; otherwise setupTabs would append its three
        // after them and tab indexes would no longer match page indexes.
        bar.removeAllTabs();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        bar.setDisplayShowTitleEnabled(true);
        bar.setDisplayShowCustomEnabled(false);
        // The custom view is dropped so the bar shows only the title and the tabs.
        bar.setCustomView(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tools, container, false);
        assert (view != null);

        // The child fragment manager is used because the tool pages are nested inside this
        // fragment; the state adapter can destroy off-screen pages and rebuild them later through
        // getItem.
        this.pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        this.pager = (ViewPager) view.findViewById(R.id.pager);
        this.pager.setAdapter(pagerAdapter);

        // Must run after the pager and adapter are assigned, since setupTabs reads both.
        setupTabs();

        return view;
    }

    private void setupTabs() {
        final ActionBar bar = getActionBarSafe();
        this.pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The page position is used directly as the tab index, which works because the
                // loop below adds tabs in page order.
                bar.setSelectedNavigationItem(position);
            }
        });
        // Tab i gets the title of page i, so tab 0 shows the weight tracker title and tab 2 the
        // contraction timer title.
        for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
            ActionBar.Tab tab = bar.newTab();
            tab.setText(pagerAdapter.getPageTitle(i));
            tab.setTabListener(this);
            bar.addTab(tab);
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Tab index and page index are the same number, so the tab's position picks the page
        // directly.
        this.pager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Unused.
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Unused.
    }

    /** A TabPagerAdapter that returns a fragment corresponding to one of the sections/tabs/pages. */
    public class TabPagerAdapter extends FragmentStatePagerAdapter implements Serializable {

        /** Create a new instance. */
        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // Positions 0, 1 and 2 map to the weight tracker, kick counter and contraction timer,
            // the same order getPageTitle uses; the pager only asks for positions below getCount,
            // so the default branch is not reached in normal paging.
            switch (position) {
                case 0: {
                    fragment = WeightTrackerFragment.newInstance();
                    break;
                }
                case 1: {
                    fragment = KickCounterFragment.newInstance();
                    break;
                }
                case 2: {
                    fragment = ContractionTimerFragment.newInstance();
                    break;
                }
                default: {
                    return null;
                }
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must equal the number of cases handled in getItem and getPageTitle.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0: {
                    // Titles are resolved through the outer fragment, so this needs that fragment
                    // to be attached.
                    return ToolsFragment.this.getString(R.string.tools_weight_tracker_nav_title);
                }
                case 1: {
                    return ToolsFragment.this.getString(R.string.tools_kick_counter_nav_title);
                }
                case 2: {
                    return ToolsFragment.this.getString(R.string.tools_contraction_timer_nav_title);
                }
            }
            return null;
        }
    }
}
