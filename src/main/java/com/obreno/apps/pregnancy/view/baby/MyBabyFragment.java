package com.obreno.apps.pregnancy.view.baby;

import android.animation.ObjectAnimator;
import android.app.ActionBar;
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
import android.widget.TextView;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.util.PregnancyCalendar;
import com.obreno.apps.pregnancy.view.BaseFragment;
import com.obreno.apps.pregnancy.view.WeekPickerDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implements the MyBaby Tab.
 */
public class MyBabyFragment extends BaseFragment implements WeekPickerDialog.WeekListener {

    // -------------------------------------------------------------------------
    // MEMBERS
    // -------------------------------------------------------------------------

    static Integer week;
    private transient ViewPager pager;
    private transient BabyPagerAdapter pagerAdapter;
    private transient TextView firstInfoText;
    private transient TextView secondInfoText;


    // -------------------------------------------------------------------------
    // CONSTRUCTION
    // -------------------------------------------------------------------------

    public static MyBabyFragment newInstance() {
        return new MyBabyFragment();
    }

    // -------------------------------------------------------------------------
    // EVENT HANDLERS
    // -------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // week is static, so it outlives this fragment. It is chosen here only on first use; later
        // instances reopen the last viewed week.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Determine the initial week we are looking at.
        if (week == null) {
            if (PregnancyCalendar.getInstance().isInPregnancy()) {
                week = PregnancyCalendar.getInstance().getCurrentWeek();
                // While the upgrade is pending, the start week is clamped to the last free week.
                // For example, current week 30 with a maximum of 12 starts at week 12.
                if (shouldShowUpgrade()) {
                    int maxFreeWeek = getAppState().getConfig().getMaxWeek();
                    if (week > maxFreeWeek) {
                        week = maxFreeWeek;
                    }
                }
            } else {
                // Outside a pregnancy, the pager starts at week 1.
                week = 1;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first stops items from the host or an earlier inflation from showing twice.
        menu.clear();
        inflater.inflate(R.menu.menu_my_baby, menu);

        // Setup the upgrade menu buttons (if required).
        setupUpgradeMenu(menu);

        // Setup the event handler for the home button.
        MenuItem menuHome = menu.findItem(R.id.home);
        assert menuHome != null;
        menuHome.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                syncToCurrentWeek();
                // Returning false leaves the click unconsumed, so normal menu handling still runs.
                return false;
            }
        });

        // Setup the event handler for the week picker button.
        MenuItem menuCoverflow = menu.findItem(R.id.coverflow);
        assert menuCoverflow != null;
        menuCoverflow.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Show the week picker dialog.
                WeekPickerDialog pickerDialog = WeekPickerDialog.newInstance(MyBabyFragment.this, week);
                // This fragment is the dialog's listener, so a picked week arrives in
                // onWeekSelected and moves the pager.
                pickerDialog.show(getHostActivity().getFragmentManager(), "addAppointment");
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Setup a title for this page.
        ActionBar actionBar = getActionBarSafe();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.removeAllTabs();
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setCustomView(null);

        // Create the view and add the pager.
        final View view = inflater.inflate(R.layout.fragment_my_baby, container, false);
        assert view != null;
        pager = (ViewPager) view.findViewById(R.id.pager);
        // The pages are nested fragments, so they belong to the child fragment manager.
        pagerAdapter = new BabyPagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // When a drag starts, the current page's hide animation starts. When idle, the pager
            // has settled: the static week is recorded and the page's show animation plays.
            @Override
            public void onPageScrollStateChanged(int state) {

                // Start the animation.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {

                    // We are becoming invisible so hide the content.
                    int currentPage = pager.getCurrentItem();
                    // A page fragment is null when it has been destroyed or not yet created.
                    BabyWeekFragment fragment = pagerAdapter.getPageFragment(currentPage);
                    if (fragment != null) {
                        fragment.startHideAnimation();
                    }
                } else if (state == ViewPager.SCROLL_STATE_IDLE) {

                    // Start the animation.
                    int currentPage = pager.getCurrentItem();
                    // The week is recorded before the null check, so a page with no live fragment
                    // still updates it.
                    week = pageToWeek(currentPage);
                    BabyWeekFragment fragment = pagerAdapter.getPageFragment(currentPage);
                    if (fragment == null) {

                        // The page fragment is not available. Simply ignore.
                        return;
                    }
                    // Only a page with a live fragment updates the title, logs and may prompt. The
                    // logged label uses the title format without the baby's name.
                    fragment.startShowAnimation();
                    updateTitle();

                    // Log analytic, avoiding the baby name.
                    logEvent(R.string.tabbar_baby, String.format(getString(R.string.baby_page_title_landscape_pad_no_name), week));

                    // Show the upgrade dialog when reaching the last available week.
                    if (shouldShowUpgrade()) {

                        // Show upgrade.
                        int highestWeek = getAppState().getConfig().getMaxWeek();
                        // The dialog opens each time the pager settles on the last free week. For
                        // example, with a maximum of 12, settling on page 11 gives week 12 and
                        // shows it.
                        if (week == highestWeek) {

                            // Show the dialog.
                            showUpgradeDialog();
                        }
                    }
                }
            }
        });
        // weekToPage maps week 1 to page 0.
        pager.setCurrentItem(weekToPage(week));
        firstInfoText = (TextView) view.findViewById(R.id.infobar_text_view1);
        secondInfoText = (TextView) view.findViewById(R.id.infobar_text_view2);
        applyTypeface(firstInfoText);
        return view;
    }

    /**
     * The fade-in runs only after a fade-out, detected by the first text's alpha being 0. Both
     * texts follow that one check. Otherwise the returned collection is empty.
     */
    Collection<ObjectAnimator> createFadeInAnimators() {

        List<ObjectAnimator> fadeInAnimators = new ArrayList<>();
        if (firstInfoText.getAlpha() == 0f) {

            // Fade the info bar back in.
            ObjectAnimator animator = ObjectAnimator.ofFloat(firstInfoText, "alpha", 0f, 1f);
            fadeInAnimators.add(animator);
            animator = ObjectAnimator.ofFloat(secondInfoText, "alpha", 0f, 1f);
            fadeInAnimators.add(animator);
        }
        return fadeInAnimators;
    }

    Collection<ObjectAnimator> createFadeOutAnimators() {

        // Animate the info bar.
        List<ObjectAnimator> animators = new ArrayList<>();
        // The fade-out always runs from 1 to 0, whatever the texts' current alpha.
        ObjectAnimator animator = ObjectAnimator.ofFloat(firstInfoText, "alpha", 1f, 0f);
        animators.add(animator);
        animator = ObjectAnimator.ofFloat(secondInfoText, "alpha", 1f, 0f);
        animators.add(animator);
        return animators;
    }


    // -------------------------------------------------------------------------
    // UI HELPERS
    // -------------------------------------------------------------------------

    @Override
    protected void refreshContent() {
        super.refreshContent();

        // Hide the info bar if we should show upgrade.
        if (shouldShowUpgrade()) {
            // INVISIBLE rather than GONE keeps the info bar's space, so the layout does not shift.
            firstInfoText.setVisibility(View.INVISIBLE);
            secondInfoText.setVisibility(View.INVISIBLE);
        } else {
            firstInfoText.setVisibility(View.VISIBLE);
            secondInfoText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDataLoaded() {
        super.onDataLoaded();

        // Update the title and the info bar.
        updateTitle();
        updateInfoBar();

    }

    /**
     * The name format is used only for a non-empty name. The result is then passed through the
     * gender template.
     */
    private void updateTitle() {
        // Set the title for this page.
        String title = babyName != null && babyName.length() != 0 ?
                String.format(getString(R.string.baby_page_title_landscape_pad_name), babyName, week) :
                String.format(getString(R.string.baby_page_title_landscape_pad_no_name), week);
        title = PregnancyCalendar.formatTemplate(title, babyGender);
        getHostActivity().setTitle(title);
    }

    @Override
    protected void onDueDateChanged() {
        super.onDueDateChanged();
        // A changed due date moves the pager back to the current week.
        syncToCurrentWeek();
    }

    @Override
    protected void onUpgradeReceived() {
        // getCount reads the maximum week from config on every call, so notifying the adapter
        // below lets the page count change after an upgrade.
        super.onUpgradeReceived();

        // Refresh the pages.
        pagerAdapter.notifyDataSetChanged();
    }

    // -------------------------------------------------------------------------
    // PRIVATE METHODS
    // -------------------------------------------------------------------------

    private void syncToCurrentWeek() {
        // Move the pager to the current pregnancy week.
        setCurrentWeek(PregnancyCalendar.getInstance().getCurrentWeek());
    }

    /**
     * The parameter shadows the static field, so the field is written through the class name. A
     * null week falls back to 1 before the pager moves.
     */
    private void setCurrentWeek(Integer week) {
        if (week != null) {
            MyBabyFragment.week = week;
        } else {
            MyBabyFragment.week = 1;
        }
        pager.setCurrentItem(weekToPage(MyBabyFragment.week));
    }


    private void updateInfoBar() {

        // Set the info bar.
        PregnancyCalendar calendar = PregnancyCalendar.getInstance();
        // Outside a pregnancy, the info bar keeps its previous text and visibility.
        if (! calendar.isInPregnancy()) {
            return;
        }
        Integer trimester = calendar.getCurrentTrimester();
        Integer daysLeft = calendar.getDaysToGo();
        firstInfoText.setText(calendar.getGreeting(babyName, babyGender));

        // Allow localized override for trimester text.
        String trimesterName = getStringByName("baby_cal_trimester");
        String trimesterDisplayName = null;
        // The localized override applies only when its string is non-empty. Otherwise trimester 2,
        // for example, reads "common_trimester2".
        if (isTrimesterEnabled() && trimesterName.length() > 0) {
            trimesterDisplayName = trimesterName + " " + trimester;
        } else {

            // Use the standard trimester name.
            trimesterDisplayName = getStringByName("common_trimester" + trimester);
        }
        // The plural form and the second format argument both use the getDaysToGo() value.
        secondInfoText.setText(String.format(getPluralString("baby_cal_x_days_to_go", daysLeft), trimesterDisplayName, daysLeft));

        // Leave the info bar alone when the upgrade should be shown.
        if (! shouldShowUpgrade()) {

            // Show the counter if we are in pregnancy.
            int visibleFlag = (calendar.isInPregnancy() ? View.VISIBLE : View.INVISIBLE);
            firstInfoText.setVisibility(visibleFlag);
            secondInfoText.setVisibility(visibleFlag);
        }
    }

    /**
     * Overriding this to return false forces the standard "common_trimester" names.
     */
    boolean isTrimesterEnabled() {
        return true;
    }

    // -------------------------------------------------------------------------
    // INTERFACES (WeekPickerDialog.WeekListener)
    // -------------------------------------------------------------------------

    @Override
    public void onWeekSelected(int week) {
        // The pager move also fires the page-change callback, which records the week again.
        this.setCurrentWeek(week);
    }


    // -------------------------------------------------------------------------
    // INNER CLASSES
    // -------------------------------------------------------------------------

    /**
     * Adapter that loads the correct BabyWeekFragment for the given position.
     */
    private class BabyPagerAdapter extends FragmentStatePagerAdapter implements Serializable {

        /**
         * Entries are added as pages are created and removed in destroyItem, so lookups give null for
         * pages that are not alive.
         */
        private SparseArray<BabyWeekFragment> pageFragments = new SparseArray<BabyWeekFragment>();

        BabyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            BabyWeekFragment fragment = BabyWeekFragment.newInstance(pageToWeek(position));
            pageFragments.put(position, fragment);
            // A page created for the current item starts its show animation at once. The settle
            // callback may have fired before this page existed.
            if (position == pager.getCurrentItem()) {
                fragment.startShowAnimation();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // The page count equals the maximum week. For example, a maximum of 40 gives pages 0
            // to 39, covering weeks 1 to 40.
            return getAppState().getConfig().getMaxWeek();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            pageFragments.remove(position);
        }

        BabyWeekFragment getPageFragment(int position) {
            return this.pageFragments.get(position);
        }
    }

    /**
     * Methods to convert between page number and the week.
     */
    private int pageToWeek(int page) {
        // Pages are zero-based and weeks one-based: page 0 is week 1.
        return page + 1;
    }

    private int weekToPage(int week) {
        return week - 1;
    }
}
