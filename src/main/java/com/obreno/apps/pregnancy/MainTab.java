/*
 * Lists the drawer sections, each pairing a title string resource with an optional icon drawable
 * resource, looked up on demand through a Context.
 */
package com.obreno.apps.pregnancy;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.obreno.apps.lvhn.pregnancy.R;

public enum MainTab {
    BABY(R.string.tabbar_baby, R.drawable.tabbar_mybaby),
    DOCTOR_SAYS(R.string.tabbar_midwife, R.drawable.tabbar_doctorsays),
    ORGANIZER(R.string.tabbar_organizer, R.drawable.tabbar_organizer),
    TOOLS(R.string.tabbar_tools, R.drawable.tabbar_tools),
    MORE(R.string.tabbar_more, null),
    SETTINGS(R.string.settings_index_nav_title, null),
    RESET(R.string.more_reset_nav_title, null),
    HOSPITAL_APPOINTMENT(R.string.hospital_plus_row_title, null),
    BUY(R.string.upgrade_callout_button_title, R.drawable.ic_action_upgrade_drawer);

    private int titleResId;
    /**
     * Boxed so tabs without an icon can hold null; getIcon then returns null instead of loading a
     * drawable.
     */
    private Integer iconResId;

    MainTab(int titleResId, Integer iconResId) {
        this.titleResId = titleResId;
        this.iconResId = iconResId;
    }

    public String getTitle(Context context) {
        // Resolved on each call, so the text follows the given context's resources.
        return context.getResources().getString(titleResId);
    }

    public Drawable getIcon(Context context) {
        if (iconResId != null) {
            return context.getResources().getDrawable(iconResId);
        }

        return null;
    }
}
