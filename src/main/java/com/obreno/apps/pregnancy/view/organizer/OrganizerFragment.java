/*
 * Hosts the organizer pages in a ViewPager, paired with action bar tabs. A page change selects the
 * matching tab, and a tab selection moves the pager, so the two stay in step. On the first two
 * tabs a spinner replaces the action bar title. Its choice is sent to the appointment and to-do
 * fragments, which the pager adapter adds to categoryListeners as it creates them. The page count
 * comes from the ConfigFactory config, read again whenever the adapter is notified.
 */
package com.obreno.apps.pregnancy.view.organizer;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.a.ConfigFactory;
import com.obreno.apps.pregnancy.model.Checklist;
import com.obreno.apps.pregnancy.view.ActivitySpinnerAdapter;
import com.obreno.apps.pregnancy.view.BaseFragment;
import com.obreno.apps.pregnancy.view.WebViewFragment;

import java.util.HashSet;
import java.util.Set;

public class OrganizerFragment extends BaseFragment implements ActionBar.TabListener {

    private ViewPager pager;
    private OrganizerPagerAdapter pagerAdapter;

    /**
     * Filled only by OrganizerPagerAdapter.getItem for pages 0 and 1; as a set, it keeps one entry
     * per fragment instance even if that instance is added again.
     */
    private Set<OnCategorySelectedListener> categoryListeners =
            new HashSet<OnCategorySelectedListener>();

    public static OrganizerFragment newInstance() {
        return new OrganizerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clears tabs left by a previous screen and switches to tab navigation before onCreateView
        // adds this fragment's tabs.
        ActionBar actionBar = getActionBarSafe();
        actionBar.removeAllTabs();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_organizer, container, false);
        assert view != null;

        // Uses the child fragment manager, so the page fragments belong to this fragment rather
        // than to the activity.
        pagerAdapter = new OrganizerPagerAdapter(getChildFragmentManager());
        pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        getActionBarSafe().setDisplayShowTitleEnabled(true);
        setupTabs();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes the pager read getCount and its pages again, picking up a changed column count
        // from config.
        pagerAdapter.notifyDataSetChanged();
    }

    private void setupTabs() {
        final ActionBar actionBar = getActionBarSafe();
        // A swipe selects the matching tab, whose onTabSelected then calls setCurrentItem with the
        // page already shown.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Do nothing
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Do nothing
            }
        });

        // Adds one tab per page reported by the adapter, titled from the same index, in place of
        // the tabs of an earlier view of this fragment.
        actionBar.removeAllTabs();
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            ActionBar.Tab tab = actionBar.newTab();
            tab.setText(pagerAdapter.getPageTitle(i));
            tab.setTabListener(this);
            actionBar.addTab(tab);
        }
    }

    /**
     * Tabs 0 and 1 (appointments and to-do list) get the category spinner; every later tab gets
     * the plain title back.
     */
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        pager.setCurrentItem(tab.getPosition());

        if (tab.getPosition() < 2) {
            showTodoSpinner();
        } else {
            hideTodoSpinner();
        }
    }

    private void showTodoSpinner() {
        String[] items = new String[]{
                getString(R.string.organizer_todo_list_completed_button_on),
                getString(R.string.organizer_todo_list_completed_button)
        };

        final ActivitySpinnerAdapter adapter = new ActivitySpinnerAdapter(
                getHostActivity(), items, R.string.tabbar_organizer);

        LayoutInflater inflater = (LayoutInflater) getHostActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        assert inflater != null;

        // Inflated without a parent, because it is attached as the action bar's custom view below.
        View spinnerView = inflater.inflate(R.layout.actionbar_spinner, null);

        assert spinnerView != null;

        Spinner spinner = (Spinner) spinnerView.findViewById(R.id.spinner);
        spinner.setAdapter(adapter);

        ActionBar actionBar = getActionBarSafe();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(spinnerView);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                adapter.notifyDataSetChanged();
                for (OnCategorySelectedListener listener : categoryListeners) {
                    listener.onCategorySelected(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Do nothing
            }
        });
    }

    /**
     * Reverses showTodoSpinner: the title comes back and the custom spinner view is removed.
     */
    private void hideTodoSpinner() {
        ActionBar actionBar = getActionBarSafe();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setCustomView(null);
    }

    /**
     * Reselecting or leaving a tab needs no action; all switching is done in onTabSelected.
     */
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    /**
     * Receives the spinner index from showTodoSpinner.
     */
    interface OnCategorySelectedListener {

        void onCategorySelected(int position);
    }

    /**
     * The page count comes from app settings. getItem and getPageTitle cover indexes 0 to 4 and
     * return null beyond that, so the configured count must not exceed 5.
     */
    public class OrganizerPagerAdapter extends FragmentStatePagerAdapter {

        OrganizerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Read from config on each call, so the number of pages and tabs follows the current
         * setting.
         */
        public int getCount() {
            return ConfigFactory.getInstance().getConfig().getColumnCount();
        }

        /**
         * FragmentStatePagerAdapter calls this whenever it needs a fresh fragment for a page, so
         * pages 0 and 1 add each new instance they create to categoryListeners.
         */
        public Fragment getItem(int i) {
            switch (i) {
                case 0: {
                    AppointmentFragment fragment = AppointmentFragment.newInstance();
                    categoryListeners.add(fragment);
                    return fragment;
                }
                case 1: {
                    ToDoListFragment fragment = ToDoListFragment.newInstance();
                    categoryListeners.add(fragment);
                    return fragment;
                }
                case 2:
                    return ChecklistFragment.newInstance(Checklist.ChecklistType.BABY_SHOPPING);
                case 3:
                    return ChecklistFragment.newInstance(Checklist.ChecklistType.HOSPITAL);
                case 4:
                    return WebViewFragment.newInstanceWithActionBarOption(R.raw.medications_and_treatments, true);
                default:
                    return null;
            }
        }

        /**
         * Indexes match getItem, so that setupTabs titles each tab after the page it selects.
         */
        public CharSequence getPageTitle(int i) {
            switch (i) {
                case 0:
                    return OrganizerFragment.this.getString(R.string.organizer_appointment_nav_title);
                case 1:
                    return OrganizerFragment.this.getString(R.string.organizer_todo_list_nav_title);
                case 2:
                    return OrganizerFragment.this.getString(R.string.organizer_checklist_nav_title_shopping);
                case 3:
                    return OrganizerFragment.this.getString(R.string.organizer_checklist_nav_title_hospital);
                case 4:
                    return OrganizerFragment.this.getString(R.string.medications_and_treatments);
                default:
                    return null;
            }
        }
    }
}
