package com.obreno.apps.pregnancy.service;

import android.content.Context;

import com.obreno.apps.pregnancy.model.Tip;
import com.obreno.apps.pregnancy.model.TodoItem;

public interface AnalyticsTracker {
    /**
     * Hits carry only the numeric code, so renumbering a constant moves its data into another
     * custom dimension. Each code must stay unique.
     */
    enum TrackingDimension {
        APP_TYPE(1),
        CUSTOMER_TYPE(2),
        STARTING_WEEK(3),
        CURRENT_WEEK(4),
        CURRENT_TRIMESTER(5),
        WEIGHT(6),
        KICK(7),
        CONTRACTION(8),
        MD_VISIT(9),
        TODO(10),
        CHECKLIST(11),
        DOC_SAYS_TODO(12),
        APPOINTMENT_QUESTION(13),
        BABY_GENDER(14),
        DIARY_USER(15),
        BIRTH_WEEK(16);

        private int code;

        TrackingDimension(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Sends pregnancy info (starting week, current week, trimester, baby gender) as custom dimensions.
     */
    void sendPregnancyInfo();

    void setContext(Context context);

    void trackEvent(String category, String action, String label);

    void sendEventHit(String category, String action, String label);

    /**
     * Sends a hit with the custom dimension of the given code set to "1".
     */
    void trackAppEvent(TrackingDimension dimension);

    /**
     * Sends an empty screen view hit.
     */
    void sendEmptyHit();

    /**
     * Tracks a screen view based on the provided screen name.
     */
    void trackScreen(String screenName);

    /**
     * section is the week number and index is the row within that week.
     */
    void trackCellView(Tip tip, int section, int index);

    void trackDetailView(Tip tip, int section, int index);

    void trackTipView(TodoItem item, int section, int index);

    /**
     * Tracks a click on the provided todo item.
     */
    void trackItemClick(TodoItem item, int index);

    /**
     * index is the position of the item in its list, sent along with the item.
     */
    void trackAddItem(TodoItem item, int index);

    void trackItemView(TodoItem todoItem, int position);

    void trackRemoveItem(TodoItem item, int indexPath);
}
