package com.obreno.apps.pregnancy.service;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.SparseArray;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.UpgradeManager;
import com.obreno.apps.pregnancy.util.PregnancyCalendar;
import com.obreno.apps.pregnancy.a.ConfigFactory;
import com.obreno.apps.pregnancy.model.Frequency;
import com.obreno.apps.pregnancy.model.Gender;
import com.obreno.apps.pregnancy.model.Tip;
import com.obreno.apps.pregnancy.model.TodoItem;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AnalyticsTrackerImpl implements AnalyticsTracker {
    /**
     * Created on the first getInstance call and then kept in this static field.
     */
    private static AnalyticsTracker instance;

    private Context context;
    /**
     * One cached tracker per TrackerType, filled lazily by getTracker, which is synchronized
     * around every access.
     */
    private HashMap<TrackerType, Tracker> trackers = new HashMap<>();
    /**
     * Read once, when the singleton is built; it gates only the preeclampsia alert paths, not
     * ordinary sends.
     */
    private boolean analyticsEnabled = ConfigFactory.getInstance().getConfig().isAnalyticsEnabled();
    /**
     * Captured once at construction and matched on the "en" language prefix, so every English
     * region counts as English and a later locale change is not seen.
     */
    private boolean englishLocale = Locale.getDefault().getLanguage().startsWith("en");
    /**
     * Section-indexed tips parsed from the English resources; null until loadWeeklyContent first
     * runs, then reused.
     */
    private SparseArray<List<Tip>> weeklyContent;

    private AnalyticsTrackerImpl() {
    }

    public static AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTrackerImpl();
        }
        return instance;
    }

    @Override
    public void setContext(Context context) {
        // Must be called before any hit can be sent, because getTracker returns null while this is
        // null; loadWeeklyContent and the gender preference read also depend on it.
        this.context = context;
    }

    @Override
    public void sendPregnancyInfo() {
        Tracker tracker = getTracker(TrackerType.PREGNANCY_TRACKER);
        if (tracker != null) {
            PregnancyCalendar calendar = PregnancyCalendar.getInstance();
            // When not in pregnancy, zeros are sent; week is sent as float text, so week 12 goes
            // out as "12.0".
            Integer trimester = 0;
            Float week = 0.0f;
            if (calendar.isInPregnancy()) {
                trimester = calendar.getCurrentTrimester();
                week = (float) calendar.getCurrentWeek().intValue();
            }
            PreferenceStore prefs = PreferenceStore.getInstance();
            // The stored gender code falls back to Gender.UNKNOWN's code, and is then parsed with
            // parseInt and mapped to a label by Gender.fromCode.
            String genderCode = prefs.getStringOrDefault(context, "pref_baby_gender", String.valueOf(Gender.UNKNOWN.getCode()));

            // A single screen view carries four dimensions: the first-launch week from
            // UpgradeManager, the current week, the trimester and the baby gender label.
            tracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(TrackingDimension.STARTING_WEEK.getCode(), String.valueOf(UpgradeManager.getInstance().getFirstLaunchWeek(context)))
                    .setCustomDimension(TrackingDimension.CURRENT_WEEK.getCode(), String.valueOf(week))
                    .setCustomDimension(TrackingDimension.CURRENT_TRIMESTER.getCode(), String.valueOf(trimester))
                    .setCustomDimension(TrackingDimension.BABY_GENDER.getCode(), Gender.fromCode(Integer.parseInt(genderCode)).getLabel())
                    .build());
        }
    }

    @Override
    public void sendEmptyHit() {
        Tracker tracker = getTracker(TrackerType.PREGNANCY_TRACKER);
        if (tracker != null) {
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void trackEvent(String category, String action, String label) {

    }

    /**
     * Shared event sender for the tip and item paths; doctor tips and English clicks pass a null
     * label.
     */
    public void sendEventHit(String category, String action, String label) {
        Tracker tracker = getTracker(TrackerType.PREGNANCY_TRACKER);
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .build());
        }
    }

    @Override
    public void trackScreen(String screenName) {
        Tracker tracker = getTracker(TrackerType.PREGNANCY_TRACKER);
        if (tracker != null) {
            // The screen name is set on the tracker itself, so it also stays attached to later
            // hits from this tracker until it is changed.
            tracker.setScreenName(screenName);

            // Send the screen view for the screen name set above.
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void trackCellView(Tip tip, int section, int index) {
        // Sends only for the alert position, with "Cell" as the event label.
        logCellView(tip, section, index, "Cell");
    }

    @Override
    public void trackDetailView(Tip tip, int section, int index) {
        logCellView(tip, section, index, "Detail");
    }

    @Override
    public void trackTipView(TodoItem item, int section, int index) {
        trackDoctorTip(item, section, index);
    }

    private void logCellView(Tip tip, int section, int index, String category) {
        // Every cell except section 11, index 0 with analytics enabled returns here, so ordinary
        // cells send nothing.
        if (!isPreeclampsiaAlert(section, index)) {
            return;
        }

        // This is the preeclampsia event.
        sendEventHit("Contoso", "Preeclampsia", category);
    }

    private void trackDoctorTip(TodoItem item, int section, int index) {
        // Sent before the event is chosen, so each tip view produces two hits: this dimension flag
        // and one event.
        trackAppEvent(TrackingDimension.TODO);

        TodoItem translated = null;
        boolean preeclampsiaAlert = isPreeclampsiaAlert(section, index);
        // The lookup runs only for non-English, non-alert tips; an English match replaces item so
        // the event action is English text, otherwise the original item is kept.
        if (!englishLocale && !preeclampsiaAlert) {
            translated = findWeeklyItem(item, section);
        }

        if (translated != null) {
            item = translated;
        }

        if (preeclampsiaAlert) {
            sendEventHit("Contoso", "Preeclampsia", "Add");
        } else {
            sendEventHit("DoctorSaysTip", item.getTodo(), null);
        }
    }

    @Override
    public void trackItemClick(TodoItem item, int index) {
        // Categories starting with "mdVisit" count as appointment questions; every other category
        // counts as checklist.
        TrackingDimension dimension = item.getAnalyticsCategory().startsWith("mdVisit")
                ? TrackingDimension.APPOINTMENT_QUESTION
                : TrackingDimension.CHECKLIST;

        // English clicks send a plain event; other locales send a "click" product action that also
        // flags the chosen dimension.
        if (englishLocale) {
            sendEventHit(item.getAnalyticsCategory(), item.getTodo(), null);
        } else {
            sendItemEvent(item.getAnalyticsCategory(), item.getAnalyticsId(), item.getTodo(), index, "click", dimension);
        }
    }

    @Override
    public void trackAppEvent(TrackingDimension eventDimension) {
        Tracker tracker = getTracker(TrackerType.PREGNANCY_TRACKER);
        if (tracker != null) {
            tracker.send(new HitBuilders.ScreenViewBuilder()
                    .setCustomDimension(eventDimension.getCode(), "1")
                    .build());
        }
    }

    @Override
    public void trackAddItem(TodoItem item, int index) {
        // Adds always flag DOC_SAYS_TODO, whatever the item's category.
        sendItemEvent(item.getAnalyticsCategory(), item.getAnalyticsId(), item.getTodo(), index, "add", TrackingDimension.DOC_SAYS_TODO);
    }

    @Override
    public void trackItemView(TodoItem todoItem, int position) {
        // Only an impression is sent here, with no custom dimension and no product action.
        sendItemHit(todoItem.getAnalyticsCategory(), todoItem.getAnalyticsId(), todoItem.getTodo(), position);
    }

    @Override
    public void trackRemoveItem(TodoItem item, int index) {
        TrackingDimension dimension = item.getAnalyticsCategory().startsWith("mdVisit")
                ? TrackingDimension.APPOINTMENT_QUESTION
                : TrackingDimension.CHECKLIST;

        sendItemEvent(item.getAnalyticsCategory(), item.getAnalyticsId(), item.getTodo(), index, "remove", dimension);
    }

    private void sendItemHit(String category, String id, String name, int position) {
        Tracker tracker = getTracker(TrackerType.PREGNANCY_TRACKER);
        if (tracker != null) {
            // The category serves both as the screen name and as the impression list name.
            tracker.setScreenName(category);

            Product product = new Product()
                    .setId(id)
                    .setName(name)
                    .setPosition(position);
            tracker.send(new HitBuilders.ScreenViewBuilder()
                    .addImpression(product, category)
                    .build());
        }
    }

    /**
     * Tracks an interaction event (click, add or remove) for a todo item.
     *
     * @param category Category of the item. Similar to an object name or page based on its meaning.
     * @param id       Id of the item.
     * @param item     Name of the item.
     * @param position Position of the item. Helps determine order in a list.
     * @param action   The type of interaction.
     */
    private void sendItemEvent(String category, String id, String item, int position, String action, TrackingDimension dimension) {
        Tracker tracker = getTracker(TrackerType.PREGNANCY_TRACKER);
        if (tracker != null) {
            tracker.setScreenName(category);

            Product product = new Product()
                    .setId(id)
                    .setName(item)
                    .setPosition(position);
            // The action string ("click", "add" or "remove") names the product action, and the
            // category becomes its product list.
            ProductAction productAction = new ProductAction(action).setProductActionList(category);

            // The dimension flag, the product and the action travel together in one screen view
            // hit.
            HitBuilders.ScreenViewBuilder hit = new HitBuilders.ScreenViewBuilder()
                    .setCustomDimension(dimension.getCode(), "1")
                    .addProduct(product)
                    .setProductAction(productAction);
            tracker.setScreenName(category);
            tracker.send(hit.build());
        }
    }

    private boolean isPreeclampsiaAlert(int section, int index) {
        // All three conditions must hold: for example, section 11 at index 0 with analytics
        // enabled gives true, while section 11 at index 1 gives false.
        return analyticsEnabled && isWeekEleven(section) && index == 0;
    }

    private boolean isWeekEleven(int section) {
        return section == 11;
    }

    private TodoItem findWeeklyItem(TodoItem target, int section) {
        loadWeeklyContent();

        // The SparseArray is keyed by section number, so this holds the tips for that section.
        List<Tip> tips = weeklyContent.get(section);
        for (Tip item : tips) {
            // Each tip is converted and compared with equals against the target; the first match
            // is returned.
            TodoItem converted = item.toTodoItem(item);
            if (converted != null && converted.equals(target)) {
                return converted;
            }
        }
        return null;
    }

    private void loadWeeklyContent() {
        if (weeklyContent != null) {
            return;
        }

        // The config supplies the resource id of the weekly midwife content.
        int resId = ConfigFactory.getInstance().getConfig()
                .getMidwifeSaysRes(Frequency.WEEKLY);
        // The raw resource is opened through a Context configured for English, so the English
        // variant is parsed whatever the device locale is.
        Resources englishResources = context.createConfigurationContext(buildEnglishConfiguration())
                .getResources();
        weeklyContent = Tip.parse(englishResources.openRawResource(resId), false);
    }

    private Configuration buildEnglishConfiguration() {
        // Copies the current configuration so that only the locale differs.
        Configuration englishConfig = new Configuration(context.getResources().getConfiguration());
        englishConfig.setLocale(new Locale("en"));
        return englishConfig;
    }

    /**
     * Builds the tracker lazily. It returns null when context is unset or when no tracker is made
     * for the type; failed attempts are not cached, so later calls try again.
     */
    private synchronized Tracker getTracker(TrackerType trackerId) {
        if (!trackers.containsKey(trackerId)) {
            if (context == null) {
                return null;
            }

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            // Dry-run mode is set on the shared GoogleAnalytics instance each time a tracker is
            // created; in this mode the library builds hits but does not send them to the server.
            analytics.setDryRun(true);

            Tracker tracker = null;
            // Only PREGNANCY_TRACKER maps to a tracker config resource; any other type ends in a
            // null return.
            if (trackerId == TrackerType.PREGNANCY_TRACKER) {
                tracker = analytics.newTracker(R.xml.pregnancy_tracker);
            }
            if (tracker == null) {
                return null;
            }

            trackers.put(trackerId, tracker);
        }

        return trackers.get(trackerId);
    }

    private enum TrackerType {
        PREGNANCY_TRACKER,
        GLOBAL_TRACKER
    }
}
