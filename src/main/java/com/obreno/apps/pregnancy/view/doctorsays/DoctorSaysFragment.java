/*
 * Shows the provider's advice one week per page in a swipeable pager, in weekly or daily mode, and
 * moves the pager when the user swipes, picks a week, returns to today's week or changes mode. The
 * week shown and the view mode are static, so they outlive each instance and are read directly by
 * DoctorSaysPageFragment when it builds a page. Week numbers map to pager positions through
 * weekForPosition and positionForWeek, and the page count depends on the mode. Most mode, due-date
 * or upgrade changes call notifyDataSetChanged and then setWeek, so the pages are rebuilt before
 * the pager is moved.
 */
package com.obreno.apps.pregnancy.view.doctorsays;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.util.PregnancyCalendar;
import com.obreno.apps.pregnancy.model.Frequency;
import com.obreno.apps.pregnancy.model.ListStore;
import com.obreno.apps.pregnancy.model.Tip;
import com.obreno.apps.pregnancy.service.PreferenceStore;
import com.obreno.apps.pregnancy.view.BaseFragment;
import com.obreno.apps.pregnancy.view.SpinnerTitleAdapter;
import com.obreno.apps.pregnancy.view.WeekPickerDialog;

public class DoctorSaysFragment extends BaseFragment implements WeekPickerDialog.WeekListener {
    /**
     * Stays null only until the first onCreate, so a later instance reopens on the week the user
     * last viewed.
     */
    static Integer currentWeek;
    /**
     * Switched by the action bar list navigation, and read by the page adapter and each page
     * fragment to choose position offsets, page counts and content.
     */
    static Frequency viewMode = Frequency.WEEKLY;

    private transient ViewPager pager;
    private transient WeekPagerAdapter pagerAdapter;

    private SpinnerTitleAdapter navAdapter;

    public static DoctorSaysFragment newInstance() {
        return new DoctorSaysFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the home, week-picker and email
        // items get no listeners.
        setHasOptionsMenu(true);

        // default to current week
        if (currentWeek == null) {
            PregnancyCalendar calendar = PregnancyCalendar.getInstance();
            // Outside a pregnancy no current week exists, so the fallback below is used.
            if (calendar.isInPregnancy()) {
                currentWeek = calendar.getCurrentWeek();
                // if showing upgrade view, show the highest upgrade week
                if (shouldShowUpgrade()) {
                    int highestFreeWeek = getAppState().getConfig().getMaxWeek();
                    if (currentWeek > highestFreeWeek) {
                        currentWeek = highestFreeWeek;
                    }
                }
            }
            else {
                currentWeek = 1; // TODO: is this correct?
            }
        }

        // Both lists are loaded here from their stored strings (null when nothing is stored), so
        // page buttons can later check ListStore.hasItem and show an item as already added.
        loadItemList(ListStore.ListType.TO_DO_LIST);
        loadItemList(ListStore.ListType.APPOINTMENT_QUESTIONS);
    }

    private void loadItemList(ListStore.ListType listType) {
        ListStore.load(listType, PreferenceStore.getInstance().getStringOrDefault(getHostActivity(), listType.getKey(), null));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        ActionBar actionBar = getActionBarSafe();
        // In daily-enabled configurations the list navigation dropdown replaces the plain title,
        // and setupNavigation supplies its entries.
        if (getAppState().getConfig().isDailyModeEnabled()) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        else {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(true);
        }
        // Clears tabs and any custom view still set on the shared action bar, so only this
        // screen's navigation is visible.
        actionBar.removeAllTabs();
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setCustomView(null);

        View view = inflater.inflate(R.layout.fragment_doctor_says, container, false);
        assert view != null;
        setupPager(view);
        setupNavigation();
        return view;
    }

    @Override
    protected String getTrackingName() {
        // The tracked name includes the week, for example "DoctorSaysWeek12".
        return "DoctorSaysWeek" + currentWeek;
    }

    private void setupPager(View view) {
        pager = (ViewPager) view.findViewById(R.id.pager);
        pagerAdapter = new WeekPagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Acting only when scrolling settles records the final page, not each page passed
                // on the way. The static week, the title, the analytics event and the upgrade
                // prompt all follow from it.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    int index = pager.getCurrentItem();
                    currentWeek = weekForPosition(index);
                    refreshTitle();
                    String label = String.format(getString(R.string.midwife_page_title1), currentWeek);
                    logEvent(R.string.tabbar_midwife, label);
                    // if upgrade is shown, show the upgrade prompt when the last free week is selected
                    if (shouldShowUpgrade()) {
                        int endWeek = getAppState().getConfig().getMaxWeek();
                        // The prompt opens when the user reaches the last free week, not on every
                        // page.
                        if (currentWeek == endWeek) {
                            showUpgradeDialog();
                        }
                    }
                }
            }
        });

        // unboxed; onCreate has set currentWeek by now
        int startWeek = currentWeek;
        // The same week lands on a different position in each mode. For example, week 12 is
        // position 11 in weekly mode and position 9 in daily mode.
        pager.setCurrentItem(positionForWeek(startWeek));

        Button timelineButton = (Button) view.findViewById(R.id.timeline_button);
        timelineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The timeline is gated behind the upgrade in the same way as email.
                if (shouldShowUpgrade()) {
                    showUpgradeDialog();
                    return;
                }

                Intent intent = new Intent(getHostActivity(), TimelineActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the title from the static week, because the activity title may have been
        // changed while this fragment was not showing.
        refreshTitle();
    }

    private void setupNavigation() {
        // The entries' order must match the itemPosition checks in the listener below: index 0 is
        // weekly, index 1 is daily.
        String[] data = {
                getString(R.string.midwife_index_weekly),
                getString(R.string.midwife_index_daily)
        };
        navAdapter = new SpinnerTitleAdapter(getHostActivity(),
                getString(R.string.tabbar_midwife), data);
        ActionBar.OnNavigationListener onNavigationListener = new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                // 0 is weekly, 1 is daily
                if (itemPosition == 0) {
                    viewMode = Frequency.WEEKLY;
                    // Because getItemPosition returns POSITION_NONE, this rebuilds every page, so
                    // the page count and content follow the new mode.
                    pagerAdapter.notifyDataSetChanged();
                    refreshTitle();
                } else {
                    viewMode = Frequency.DAILY;
                    PregnancyCalendar calendar = PregnancyCalendar.getInstance();
                    Integer currentPregWeek = calendar.getCurrentWeek();
                    // if the selected week is past the current pregnancy week, reset to current week
                    if (currentPregWeek != null && currentWeek > currentPregWeek) {
                        pagerAdapter.notifyDataSetChanged();
                        resetToCurrentWeek();
                        refreshTitle();
                    } else {
                        // refresh page contents
                        pagerAdapter.notifyDataSetChanged();
                    }
                }
                // Runs for both modes so the pager is moved to the position the kept week has
                // under the new mode's offset.
                setWeek(currentWeek);
                return true;
            }
        };
        ActionBar bar = getActionBarSafe();
        bar.setListNavigationCallbacks(navAdapter, onNavigationListener);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from other screens, or from an earlier call, from piling up
        // in the menu.
        menu.clear();
        inflater.inflate(R.menu.menu_doctor_says, menu);
        setupUpgradeMenu(menu);

        MenuItem menuItem;

        menuItem = menu.findItem(R.id.home);
        assert menuItem != null;
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                resetToCurrentWeek();
                // Returning false leaves the event unconsumed, so normal menu handling still runs
                // after the reset.
                return false;
            }
        });

        menuItem = menu.findItem(R.id.coverflow);
        assert menuItem != null;
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The dialog opens on the shown week and reports the choice back through
                // onWeekSelected.
                WeekPickerDialog dialog = WeekPickerDialog.newInstance(DoctorSaysFragment.this, currentWeek);
                android.app.FragmentManager fragmentManager = getHostActivity().getFragmentManager();
                dialog.show(fragmentManager, "addAppointment");
                return false;
            }
        });

        menuItem = menu.findItem(R.id.email);
        assert menuItem != null;
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (shouldShowUpgrade()) {
                    showUpgradeDialog();
                    return false;
                }

                // The message/rfc822 type limits the chooser to mail-capable apps. The subject and
                // body both use the shown week.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                String subject = String.format(getStringByName("midwife_email_week_subject"), currentWeek);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, buildEmailBody());
                DoctorSaysFragment.this.startActivity(Intent.createChooser(emailIntent, subject));
                return false;
            }
        });
    }

    /**
     * Writes each cached tip for the shown week as "- content" followed by a blank line. If the
     * week has no tips, the result is an empty string.
     */
    private String buildEmailBody() {
        StringBuilder stringBuilder = new StringBuilder();
        for (Tip entry : Tip.getCachedTips(currentWeek)) {
            stringBuilder.append("- ");
            stringBuilder.append(entry.getContent());
            stringBuilder.append(System.getProperty("line.separator"));
            stringBuilder.append(System.getProperty("line.separator"));
        }
        return stringBuilder.toString();
    }

    @Override
    protected void onDataLoaded() {
        super.onDataLoaded();
        refreshTitle();
    }

    @Override
    protected void onDueDateChanged() {
        super.onDueDateChanged();
        // A new due date changes which week is current and how many daily pages exist, so the
        // pages are rebuilt before the pager jumps to the new current week.
        pagerAdapter.notifyDataSetChanged();
        resetToCurrentWeek();
    }

    private void refreshTitle() {
        String title = buildTitle();
        // navAdapter is null until setupNavigation has run, but the activity title is still
        // updated.
        if (navAdapter != null) {
            navAdapter.setTitle(title);
            navAdapter.notifyDataSetChanged();
        }

        Activity activity = getHostActivity();
        activity.setTitle(title);
    }

    private String buildTitle() {
        String midwifeTitle = getString(R.string.midwife_index_nav_title);
        String weekTitle = String.format(getStringByName("common_week_x"), currentWeek);
        // Joins the section title and the week label with a bullet, for example "<section> • Week
        // 12".
        return midwifeTitle + " \u2022 " + weekTitle;
    }

    private int weekForPosition(int position) {
        int week;

        // the array is 0-39
        if (viewMode == Frequency.WEEKLY) {
            week = position + 1; // pos = 0, week 1
        } else // daily
        {
            week = position + 3; // pos = 0, week 3
        }

        return week;
    }

    private int positionForWeek(int targetWeek) {
        int pos;

        if (viewMode == Frequency.WEEKLY) {
            pos = targetWeek - 1;
        } else // daily
        {
            // For example, daily week 10 maps to position 7.
            pos = targetWeek - 3;
        }

        return pos;
    }

    @Override
    protected void onUpgradeReceived() {
        super.onUpgradeReceived();
        // Rebuilds the pages so that content gated by the upgrade is redrawn.
        pagerAdapter.notifyDataSetChanged();
    }

    private int getMaxWeek() {
        // In daily mode the limit is the current pregnancy week when it is known, otherwise the
        // configured maximum.
        if (viewMode == Frequency.DAILY) {
            PregnancyCalendar calendar = PregnancyCalendar.getInstance();
            Integer currentWeek = calendar.getCurrentWeek();
            // if current week is known, set max to be that week
            if (calendar.isInPregnancy() && currentWeek != null) {
                return currentWeek;
            } else {
                return getAppState().getConfig().getMaxWeek();
            }
        }
        // weekly
        else {
            return getAppState().getConfig().getMaxWeek();
        }
    }

    private class WeekPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Tracks the pages that exist now: getItem adds an entry and destroyItem removes it.
         */
        private SparseArray<DoctorSaysPageFragment> fragmentsByPosition = new SparseArray<DoctorSaysPageFragment>();

        WeekPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            int week = weekForPosition(position);
            DoctorSaysPageFragment fragment = DoctorSaysPageFragment.newInstance(week);
            fragmentsByPosition.put(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            // 3-40 for daily
            if (viewMode == Frequency.WEEKLY) {
                // With a configured maximum of 40, positions 0–39 show weeks 1–40.
                return getMaxWeek();
            } else {
                PregnancyCalendar calendar = PregnancyCalendar.getInstance();
                Integer week = calendar.getCurrentWeek();
                // Daily pages start at week 3, so current week 12 gives 10 pages (weeks 3–12). An
                // unknown week gives no pages.
                return week == null ? 0 : week - 2;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            fragmentsByPosition.remove(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // Tells the pager every page is stale, so notifyDataSetChanged recreates all pages
            // instead of keeping old ones for the previous mode or week.
            return POSITION_NONE; // force refresh
        }
    }

    private void resetToCurrentWeek() {
        // A null current week, such as outside a pregnancy, falls back to week 1 in setWeek.
        setWeek(PregnancyCalendar.getInstance().getCurrentWeek());
    }

    /**
     * a missing week falls back to week 1 before the pager moves; in daily mode a week past the
     * last page becomes the last page's week
     */
    private void setWeek(Integer week) {
        if (week == null) {
            currentWeek = 1;
        } else {
            currentWeek = week;
        }

        pager.setCurrentItem(positionForWeek(currentWeek));
        if (viewMode == Frequency.DAILY) {
            // ViewPager clamps the item to the page range. For example, with 10 daily pages (weeks
            // 3–12), setWeek(20) asks for position 17, lands on 9 and stores week 12.
            currentWeek = weekForPosition(pager.getCurrentItem());
        }
    }

    @Override
    public void onWeekSelected(int week) {
        // Callback from WeekPickerDialog, opened from the coverflow menu item.
        setWeek(week);
    }
}
