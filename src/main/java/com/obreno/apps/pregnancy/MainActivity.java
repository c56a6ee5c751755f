/*
 * Hosts the navigation drawer and swaps in one content fragment per drawer row. The tab list comes
 * from the config once per instance, and every position lookup (drawer titles, row count,
 * fragment, icon) indexes that same array, so row i maps to tabs[i]. Selecting a row replaces the
 * fragment, checks the row, sets the action bar title and closes the drawer. A local broadcast
 * named upgrade redraws the drawer and returns to the first row, and each resume bumps the launch
 * counter and may show the rating dialog.
 */
package com.obreno.apps.pregnancy;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.UpgradeManager.UpgradeStatus;
import com.obreno.apps.pregnancy.util.PregnancyCalendar;
import com.obreno.apps.pregnancy.a.AppHost;
import com.obreno.apps.pregnancy.a.Config;
import com.obreno.apps.pregnancy.a.ConfigFactory;
import com.obreno.apps.pregnancy.view.RateDialog;
import com.obreno.apps.pregnancy.view.UpgradeFragment;
import com.obreno.apps.pregnancy.view.WebViewFragment;
import com.obreno.apps.pregnancy.view.baby.MyBabyFragment;
import com.obreno.apps.pregnancy.view.doctorsays.DoctorSaysFragment;
import com.obreno.apps.pregnancy.view.more.ResetFragment;
import com.obreno.apps.pregnancy.view.organizer.OrganizerFragment;
import com.obreno.apps.pregnancy.view.registration.SettingsFragment;
import com.obreno.apps.pregnancy.view.tools.ToolsFragment;

import java.io.Serializable;

public class MainActivity extends FragmentActivity implements Serializable {

    private transient DrawerLayout drawerLayout;
    private transient ListView drawerList;
    private transient ActionBarDrawerToggle drawerToggle;
    /**
     * originalTitle is the activity title shown while the drawer is open; currentTitle is the
     * selected section's title, restored when the drawer closes.
     */
    private CharSequence originalTitle;
    private CharSequence currentTitle;
    /**
     * Filled once in onCreate from tabs, so its indices line up with drawer positions.
     */
    private String[] drawerTitles;
    private DrawerAdapter drawerAdapter;
    private transient BroadcastReceiver upgradeReceiver;

    private MainTab[] tabs;

    {
        // Runs in the instance initializer, before onCreate, so tabs is set before
        // buildDrawerTitles or the adapter read it.
        AppHost configFactory = ConfigFactory.getInstance();
        Config config = configFactory.getConfig();
        tabs = config.getTabs();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Attaches this activity to the config factory; permission results are later forwarded to
        // the same factory.
        ConfigFactory.getInstance().attachActivity(this);

        PregnancyCalendar.getInstance().setContext(this);

        setContentView(R.layout.activity_main);
        currentTitle = originalTitle = getTitle();
        drawerTitles = buildDrawerTitles();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);

        // set a custom shadow that overlays the main content when the drawer
        // opens
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        // set up the drawer's list view with items and click listener
        drawerAdapter = new DrawerAdapter(getApplicationContext(), R.layout.list_item_drawer_primary);
        // The adapter holds no items of its own; its count, titles and icons come from tabs.
        drawerList.setAdapter(drawerAdapter);

        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        // enable ActionBar app icon to behave as action to toggle nav drawer
        ActionBar actionBar = getActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer,
                R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
                getActionBar().setTitle(currentTitle);
                invalidateOptionsMenu(); // creates call to
                // onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View view) {
                getActionBar().setTitle(originalTitle);
                invalidateOptionsMenu(); // creates call to
                // onPrepareOptionsMenu()
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);

        // On a fresh start the first row is shown; after recreation the fragment manager restores
        // the existing content fragment instead.
        if (savedInstanceState == null) {
            selectItem(0);
        }

        upgradeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Triggered by the local upgrade broadcast, so drawer icons reflect a changed
                // upgrade status.
                refreshDrawer();
            }
        };

        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // activity lifetime, not just while visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(upgradeReceiver, new IntentFilter("upgrade"));
    }

    private void refreshDrawer() {
        // Re-renders the rows, whose icons depend on upgrade status, then jumps back to the first
        // tab.
        drawerAdapter.notifyDataSetChanged();
        selectItem(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UpgradeManager upgradeManager = UpgradeManager.getInstance();
        // Runs on every resume, not just app start, so the stored launch count also grows when
        // returning from other screens.
        upgradeManager.incrementLaunchCount(this);
        // shouldPromptRateUs saves the current count when it returns true, so the dialog cannot
        // reappear until ten more increments.
        if (upgradeManager.shouldPromptRateUs(this)) {
            RateDialog dialog = RateDialog.newInstance();
            dialog.show(getFragmentManager(), "rateUs ");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(upgradeReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppHost configFactory = ConfigFactory.getInstance();
        // Forwards results to the factory that onCreate attached this activity to.
        configFactory.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    private class DrawerItemClickListener implements
            ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            selectItem(position);
        }
    }

    /**
     * Swaps fragments in the main content view
     */
    public void selectItem(int position) {
        // Create the fragment for the selected position
        Fragment fragment = createFragment(position);

        // Insert the fragment into the content frame
        FragmentManager fragmentManager = getSupportFragmentManager();

        // position must lie in 0 to tabs.length - 1, since createFragment indexes tabs and
        // drawerTitles is indexed the same way below.
        assert fragment != null;
        // commitAllowingStateLoss lets the swap happen even after state is saved, for example when
        // the upgrade broadcast arrives while the activity is stopped; the cost is that this
        // transaction can be lost on recreation.
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();

        // Highlight the selected item, update the title, and close the drawer
        drawerList.setItemChecked(position, true);
        // Goes through the overridden setTitle, which also records currentTitle for
        // onDrawerClosed.
        setTitle(drawerTitles[position]);
        drawerLayout.closeDrawer(drawerList);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Stored first so onDrawerClosed can restore this title after the drawer has shown
        // originalTitle.
        currentTitle = title;
        ActionBar actionBar = getActionBar();
        assert actionBar != null;
        actionBar.setTitle(currentTitle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle consumes taps on the action bar home icon to open or close the drawer; other
        // items fall through to the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);

    }

    /**
     * Sync the toggle state after onRestoreInstanceState has occurred
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    /**
     * Pass any configuration change to the drawer toggles
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Builds a new fragment for tabs[position]; MORE comes from the config factory and
     * HOSPITAL_APPOINTMENT is a web view on a fixed URL.
     */
    private Fragment createFragment(int position) {
        Fragment fragment;
        MainTab tab = tabs[position];
        switch (tab) {
            case BABY:
                fragment = MyBabyFragment.newInstance();
                break;
            case DOCTOR_SAYS:
                fragment = DoctorSaysFragment.newInstance();
                break;
            case ORGANIZER:
                fragment = OrganizerFragment.newInstance();

                break;
            case TOOLS:
                fragment = ToolsFragment.newInstance();
                break;
            case MORE:
                fragment = ConfigFactory.getInstance().getMoreScreen();
                break;
            case SETTINGS:
                fragment = SettingsFragment.newInstance();
                break;
            case RESET:
                fragment = ResetFragment.newInstance();

                break;
            case HOSPITAL_APPOINTMENT:
                fragment = WebViewFragment.newInstanceWithUrl("https://www.hospital.example/contact_us/make_an_appointment?utm_source=PregnancyApp&utm_medium=referral");
                break;
            case BUY:
                fragment = UpgradeFragment.newInstance();
                break;
            default:
                fragment = null;
                break;
        }
        return fragment;
    }

    /**
     * Resolves each tab title once so selectItem can set the title by position without reloading
     * resources.
     */
    private String[] buildDrawerTitles() {

        int numTabs = getTabCount();

        String[] titles = new String[numTabs];

        for (int i = 0; i < numTabs; i++) {
            titles[i] = getTitleForPosition(i);
        }

        return titles;
    }

    private String getTitleForPosition(int i) {
        MainTab tab = tabs[i];
        return tab.getTitle(this);
    }

    private int getTabCount() {
        return tabs.length;
    }

    /**
     * Drawer list adapter whose row count, text and icons come from tabs rather than from
     * ArrayAdapter's own item list, which stays empty.
     */
    private class DrawerAdapter extends ArrayAdapter<String> implements
            Serializable {

        DrawerAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getCount() {
            return getTabCount();
        }

        @Override
        public int getViewTypeCount() {
            // Two layouts, primary and secondary; getItemViewType must agree with getView so a
            // recycled convertView always has the layout its position needs.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Primary rows (the first four) and secondary rows, as getView inflates them.
            return position < 4 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            boolean showIcon;
            boolean isPrimaryOption;

            // Positions 0 to 3 use the primary layout and always try to show their tab icon.
            isPrimaryOption = position < 4;
            // getUpgradeStatus returns PAID on each of its paths, so upgradeUnavailable is true
            // and showIcon stays false.
            UpgradeStatus status = UpgradeManager.getInstance().getUpgradeStatus(MainActivity.this);
            boolean upgradeUnavailable = status == UpgradeStatus.PAID;
            // The premium row sits at position 8 in premium configs and 7 otherwise; for example,
            // in a non-premium config position 7 shows its icon only when the status is not PAID.
            int premiumRowNumber = ConfigFactory.getInstance().getConfig().isPremium() ? 8 : 7;
            showIcon = !upgradeUnavailable && position == premiumRowNumber;

            // Check if an existing view is being reused, otherwise inflate the
            // view

            if (convertView == null) {
                // Only inflated when nothing is recycled; the view type split ensures a reused
                // view already matches isPrimaryOption.
                if (isPrimaryOption) {
                    convertView = LayoutInflater.from(getContext()).inflate(
                            R.layout.list_item_drawer_primary, parent, false);
                } else {
                    convertView = LayoutInflater.from(getContext()).inflate(
                            R.layout.list_item_drawer_secondary, parent, false);
                }
            }

            TextView title = (TextView) convertView.findViewById(R.id.title_text_view);

            title.setText(getTitleForPosition(position));

            // Rows without an icon are cleared explicitly, because a recycled view may still carry
            // the previous row's drawable. A primary tab whose icon resource is null also gets no
            // drawable, since getIcon returns null.
            if (isPrimaryOption || showIcon) {
                title.setCompoundDrawablesWithIntrinsicBounds(
                        getIconForPosition(position), null, null, null);
            } else {
                title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            return convertView;

        }

        private Drawable getIconForPosition(int position) {
            MainTab tab = tabs[position];
            return tab.getIcon(getContext());
        }
    }


}
