/*
 * Lays out a horizontal 40-week timeline, inflating one row per week with its week label and,
 * during a pregnancy, the calendar date after that many weeks. The current week is marked and
 * highlighted. After the rows are added, the scroll view is moved so the current week sits near
 * the middle of the screen.
 */
package com.obreno.apps.pregnancy.view.doctorsays;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.util.PregnancyCalendar;
import com.obreno.apps.pregnancy.view.BaseFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimelineFragment extends BaseFragment {
    private LinearLayout weeksLayout;
    private static final DateFormat dateFormat = new SimpleDateFormat("MMM d", Locale.getDefault());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        View view = inflater.inflate(R.layout.fragment_timeline, container, false);
        setupTimeline(view);
        return view;
    }

    private void setupTimeline(View view) {
        weeksLayout = (LinearLayout) view.findViewById(R.id.weeks_layout);
        addWeekViews();

        // scroll to current week
        final HorizontalScrollView scrollView = (HorizontalScrollView) view.findViewById(R.id.scroll_view);
        PregnancyCalendar calendar = PregnancyCalendar.getInstance();
        Integer week = calendar.getCurrentWeek();
        if (week != null) {
            // The offset is the week's share of 40 weeks, times twice the first timeline image's
            // intrinsic width, minus half the screen width. Week 20, a 1000 px image and a 1080 px
            // screen give 2000 × 0.5 − 540 = 460.
            float percent = week / 40.0f;
            int width = ((ImageView) view.findViewById(R.id.timeline_part_1_image_view)).getDrawable().getIntrinsicWidth() * 2;
            Display display = getHostActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // add some space for screen width
            final int xPos = (int) (width * percent) - (size.x / 2);
            // The scroll is deferred by 500 ms through the view's queue rather than run during
            // view creation, when the scroll view has not been laid out yet.
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(xPos, 0);
                }
            }, 500);
        }

    }

    private void addWeekViews() {
        PregnancyCalendar calendar = PregnancyCalendar.getInstance();
        boolean isInPregnancy = calendar.isInPregnancy();
        Integer currentWeek = calendar.getCurrentWeek();
        assert currentWeek != null;
        // Always builds weeks 1 to 40, whatever the current week is.
        for (int i = 1; i <= 40; i++) {
            LayoutInflater inflater = (LayoutInflater) getHostActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout weekView = (RelativeLayout) inflater.inflate(
                    R.layout.fragment_timeline_week, weeksLayout, false);

            TextView dateView = (TextView) weekView.findViewById(R.id.date_text_view);
            Date date = calendar.getDateAfterWeeks(i);
            // Outside a pregnancy the date line is blank, because the date text is null.
            String dateTitle = isInPregnancy ? dateFormat.format(date) : null;
            dateView.setText(dateTitle);

            TextView weekTextView = (TextView) weekView.findViewById(R.id.week_text_view);
            String fmt = getString(R.string.midwife_pregnancy_timeline_week_label);
            String weekTitle = String.format(fmt, i);
            weekTextView.setText(weekTitle);

            // current week
            if (isInPregnancy && currentWeek == i) {
                weekView.findViewById(R.id.current_week_view).setVisibility(View.VISIBLE);
                int whiteTransparent = getResources().getColor(R.color.white_transparent);
                weekView.setBackgroundColor(whiteTransparent);
            }

            weeksLayout.addView(weekView);
        }
    }

}
