/*
 * Builds one pager page: the tips for a single week, shown as a list of titles and bodies. On
 * creation the page reads its week from the arguments and parses the tip resource for the mode in
 * DoctorSaysFragment.viewMode. In weekly mode, tips marked as to-do or visit questions get an
 * action button that adds the item to the matching ListStore and saves that store as a
 * property-list string in preferences. A tip with a detail URL gets a clickable "learn more" line
 * that opens WebViewActivity.
 */
package com.obreno.apps.pregnancy.view.doctorsays;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.a.ConfigFactory;
import com.obreno.apps.pregnancy.model.Frequency;
import com.obreno.apps.pregnancy.model.ListStore;
import com.obreno.apps.pregnancy.model.Tip;
import com.obreno.apps.pregnancy.model.TodoItem;
import com.obreno.apps.pregnancy.service.AnalyticsTracker;
import com.obreno.apps.pregnancy.service.PreferenceStore;
import com.obreno.apps.pregnancy.view.BaseFragment;
import com.obreno.apps.pregnancy.view.WebViewActivity;

import java.io.InputStream;
import java.util.List;

public class DoctorSaysPageFragment extends BaseFragment {
    int week;
    private List<Tip> weekEntries;
    private AnalyticsTracker tracker;

    /**
     * The framework recreates fragments through this no-argument constructor, so setup that must
     * survive recreation goes here or in the arguments bundle, not in newInstance.
     */
    public DoctorSaysPageFragment() {
        tracker = ConfigFactory.getInstance().getAnalyticsTracker();
    }

    static DoctorSaysPageFragment newInstance(int week) {
        DoctorSaysPageFragment fragment = new DoctorSaysPageFragment();

        Bundle args = new Bundle();
        // read back under the same key in onCreate
        args.putInt("week", week);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing arguments bundle falls back to week 1.
        week = getArguments() != null ? getArguments().getInt("week") : 1;
        Frequency viewMode = getViewMode();
        // The tip resource is chosen by the current view mode, so weekly and daily pages read
        // different data.
        int fileId = getAppState().getConfig().getMidwifeSaysRes(viewMode);
        InputStream inputStream = getResources().openRawResource(fileId);
        // Weekly mode parses into Tip's cache and reads the week back from it. Daily mode loads
        // the stream and asks for that week's tips.
        if (viewMode == Frequency.WEEKLY) {
            Tip.parse(inputStream, true);
            weekEntries = Tip.getCachedTips(week);
        } else {
            Tip.load(inputStream);
            weekEntries = Tip.getTipsForWeek(week);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        View view = inflater.inflate(R.layout.fragment_doctor_says_page, container, false);
        setupList(view);
        return view;
    }

    protected void setupList(View view) {
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        PageItemAdapter adapter = new PageItemAdapter(getHostActivity(), weekEntries);
        listView.setAdapter(adapter);
    }

    Frequency getViewMode() {
        // Reads the parent's static mode, so every page follows the mode that was in force when it
        // was built or redrawn.
        return DoctorSaysFragment.viewMode;
    }

    private class PageItemAdapter extends BaseAdapter {
        private Context context;
        private List<Tip> entries;

        PageItemAdapter(Context context, List<Tip> entries) {
            this.context = context;
            this.entries = entries;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int i) {
            return entries.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getViewTypeCount() {
            // Two types let the list recycle action rows and plain rows separately, so a
            // convertView always has the layout its type needs.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // return 0 for action list item, 1 for normal item
            if (getViewMode() == Frequency.DAILY) {
                return 1; // no actions in daily mode
            } else {
                Tip entry = entries.get(position);
                // A weekly tip needs the action layout when it is a to-do item or a visit
                // question.
                return entry.getTodo() || entry.getMdVisit() ? 0 : 1;
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup container) {
            final Tip entry = entries.get(position);

            // setup different views for daily/weekly mode
            int viewType = getItemViewType(position);
            boolean isActionItem = viewType == 0;

            View view = convertView;
            if (view == null) {
                if (isActionItem) {
                    view = LayoutInflater.from(context).inflate(R.layout.list_item_doctor_says_page_action, container, false);
                } else {
                    view = LayoutInflater.from(context).inflate(R.layout.list_item_doctor_says_page, container, false);
                }
                assert view != null;
            }

            TextView titleView = (TextView) view.findViewById(R.id.title_text_view);
            applyTypeface(titleView);
            titleView.setText(entry.getTitle());

            // The pager also builds pages next to the visible one, so only the page for the shown
            // week logs cell views.
            if (week == DoctorSaysFragment.currentWeek) {
                tracker.trackCellView(entry, week, position);
            }

            TextView contentView = (TextView) view.findViewById(R.id.content_text_view);
            String description = entry.getContent();
            if (entry.getDetailUrl() != null) {
                String learnMore = getString(R.string.common_learn_more);
                // The text is content, a blank line, the label and a trailing newline, so the link
                // sits on its own line below the body.
                SpannableString spannableString = new SpannableString(description + "\n\n" + learnMore + "\n");
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getHostActivity(), WebViewActivity.class);
                        intent.putExtra("title", entry.getTitle());
                        intent.putExtra("resource", ConfigFactory.getInstance().getConfig().getDetailResource());
                        intent.putExtra("baseURL", "file:///android_res/drawable/");
                        startActivity(intent);
                        tracker.trackDetailView(entry, week, position);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                    }
                };
                // The span covers exactly the label. With content "Rest" (4) and label "Learn
                // more" (10), the string length is 17, start is 6 and end is 16.
                int start = (entry.getContent()).length() + 2;
                int end = spannableString.length() - 1;
                spannableString.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // link color
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(getColorCompat(R.color.medium_grey));
                spannableString.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                contentView.setText(spannableString);
                // LinkMovementMethod is needed for the ClickableSpan to receive taps, and the
                // transparent highlight hides the tap flash.
                contentView.setMovementMethod(LinkMovementMethod.getInstance());
                contentView.setHighlightColor(Color.TRANSPARENT);
            } else {
                // Plain text clears the spans a recycled view might still show from a tip that had
                // a link.
                contentView.setText(entry.getContent());
            }

            if (isActionItem) {
                final Button button = (Button) view.findViewById(R.id.action_button);
                String label = entry.getTodo() ?
                        getStringByName("midwife_index_add_todo_button") :
                        getStringByName("midwife_index_add_mdvisit_button");
                button.setText(label + ": " + entry.getTodoContent());
                // The tag holds this row's position, and the click handler reads it to find the
                // tapped tip.
                button.setTag(position);

                boolean enable = false;

                // disable the button if the tip is already on its list
                if (entry.getTodo() && ListStore.forType(ListStore.ListType.TO_DO_LIST).hasItem(entry.getTipId())) {
                    button.setEnabled(false);
                } else if (entry.getMdVisit()
                        && ListStore.forType(ListStore.ListType.APPOINTMENT_QUESTIONS).hasItem(entry.getTipId())) {
                    button.setEnabled(false);
                } else {
                    // a recycled view may still hold a disabled button
                    button.setEnabled(true);
                    enable = true;
                }

                if (enable) {
                    button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            Integer index = (Integer) button.getTag();
                            Tip tappedEntry = entries.get(index);

                            String category = tappedEntry.getTodo() ? "DoctorSaysToDo" : "DoctorSaysQuestion";
                            TodoItem item = new TodoItem(tappedEntry.getTipId(), tappedEntry.getTodoContent(), category,
                                    tappedEntry.getTipId());
                            PreferenceStore preferenceStore = PreferenceStore.getInstance();

                            tracker.trackTipView(item, week, index);

                            if (tappedEntry.getTodo()) {
                                ListStore todoListStore = ListStore.forType(ListStore.ListType.TO_DO_LIST);
                                // The item is added as pending and the whole store is saved as an
                                // XML property list, so the addition persists across launches.
                                todoListStore.addPending(item);
                                String plist = todoListStore.toPlistArray().toXMLPropertyList();
                                preferenceStore.putString(getHostActivity(), "pref_todo_list", plist);
                            } else {
                                ListStore apptListStore = ListStore.forType(ListStore.ListType.APPOINTMENT_QUESTIONS);
                                apptListStore.addPending(item);
                                String plist = apptListStore.toPlistArray().toXMLPropertyList();
                                preferenceStore.putString(getHostActivity(), "pref_appointment_questions", plist);
                            }

                            // Disabling right away blocks a second add before the list is redrawn.
                            button.setEnabled(false);
                        }
                    });
                }
            }

            return view;
        }
    }
}
