/*
 * Base for the app's content fragments, loading the baby's gender, name and due date from
 * preferences and exposing lifecycle hooks that subclasses override. On resume it reloads the
 * preferences, calls onDataLoaded and then refreshContent, and reports the screen to analytics. A
 * local "upgrade" broadcast, registered from onCreate to onDestroy, hides the upgrade menu item
 * and refreshes content. The remaining helpers cover typefaces, sampled bitmap decoding, string
 * lookup by resource name, ICU plural keys and version-aware colors.
 */
package com.obreno.apps.pregnancy.view;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.ibm.icu.text.PluralRules;
import com.ibm.icu.util.ULocale;
import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.SproutApplication;
import com.obreno.apps.pregnancy.UpgradeManager;
import com.obreno.apps.pregnancy.a.AppHost;
import com.obreno.apps.pregnancy.a.ConfigFactory;
import com.obreno.apps.pregnancy.model.Gender;
import com.obreno.apps.pregnancy.service.AnalyticsTracker;
import com.obreno.apps.pregnancy.service.AnalyticsTrackerImpl;
import com.obreno.apps.pregnancy.service.PreferenceStore;
import com.obreno.apps.pregnancy.util.PregnancyCalendar;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

public class BaseFragment extends Fragment implements Serializable {

  /**
   * Static, so a single OutOfMemoryError while setting the typeface turns typeface setting off for
   * every fragment for the rest of the process.
   */
  private static boolean typefaceFailed = false;

  protected Date dueDate;
  protected String babyName;
  protected Gender babyGender;

  /**
   * Transient because menu items and receivers belong to the live UI and are not meant to be
   * serialized with the fragment.
   */
  protected transient MenuItem upgradeItem;
  private transient BroadcastReceiver upgradeReceiver;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // False stores the due date without calling onDueDateChanged, because the fragment's views are
    // not built yet at this point.
    loadPreferences(false);

    upgradeReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        onUpgradeReceived();
      }
    };
    // The receiver must be registered here and unregistered in onDestroy with the same instance;
    // replacing the field in between would leave the first receiver registered.
    LocalBroadcastManager.getInstance(getHostActivity()).registerReceiver(
      upgradeReceiver,
      new IntentFilter("upgrade")
    );
  }

  @Override
  public void onResume() {
    super.onResume();
    // True routes the date through setDueDate, so onDueDateChanged fires only when the stored date
    // differs from the one already held, for example after another screen edited it.
    loadPreferences(true);
    // Order matters: subclasses see freshly loaded fields in onDataLoaded before refreshContent
    // redraws.
    onDataLoaded();
    refreshContent();

    AnalyticsTracker analyticsTracker = ConfigFactory.getInstance().getAnalyticsTracker();
    analyticsTracker.sendEmptyHit();
    analyticsTracker.trackScreen(getTrackingName());
  }

  protected String getTrackingName() {
    return getClass().getSimpleName();
  }

  /**
   * The category comes from a string resource named "channel", the action from the given string
   * resource id, and value is sent unchanged as the label.
   */
  protected void logEvent(int labelKey, String value) {
    AnalyticsTrackerImpl.getInstance().sendEventHit(
      getStringByName("channel"),
      getString(labelKey),
      value
    );
  }

  @Override
  public void onDestroy() {
    LocalBroadcastManager.getInstance(getHostActivity())
        .unregisterReceiver(upgradeReceiver);
    super.onDestroy();
  }

  protected Activity getHostActivity() {
    FragmentActivity activity = getActivity();
    assert activity != null;
    return activity;
  }

  protected ActionBar getActionBarSafe() {
    ActionBar actionBar = getHostActivity().getActionBar();
    assert actionBar != null;
    return actionBar;
  }

  /**
   * Does nothing once typefaceFailed is set; an exception from the application's getTypeface is
   * logged and the view keeps its current typeface.
   */
  protected void applyTypeface(TextView textView) {
    if (typefaceFailed) {
      return;
    }
    SproutApplication application = (SproutApplication) getHostActivity().getApplication();
    Typeface typeface;
    try {
      typeface = application.getTypeface();
    } catch (Exception e) {
      Crashlytics.log(Log.ERROR, "Typeface", "Unable to get typeface from application");
      return;
    }
    try {
      textView.setTypeface(typeface);
    } catch (OutOfMemoryError e) {
      typefaceFailed = true;
      Crashlytics.log(Log.ERROR, "Typeface", "Unable to set typeface: " + typeface);
    }
  }

  protected static boolean shouldShowUpgrade() {
    return false;
  }

  protected int getInitialTab() {
    return 0;
  }

  /**
   * Paid users never see the item; for everyone else a click opens the upgrade dialog, and
   * returning false lets normal menu handling continue as well.
   */
  protected void setupUpgradeMenu(Menu menu) {
    upgradeItem = menu.findItem(R.id.upgrade);
    if (upgradeItem != null) {
      UpgradeManager.UpgradeStatus upgradeStatus = UpgradeManager.getInstance().getUpgradeStatus(getHostActivity());
      if (upgradeStatus == UpgradeManager.UpgradeStatus.PAID) {
        upgradeItem.setVisible(false);
      } else {
        upgradeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem menuItem) {
            showUpgradeDialog();
            return false;
          }
        });
      }
    }
  }

  protected void showUpgradeDialog() {
    UpgradeDialogFragment dialog = UpgradeDialogFragment.newInstance();
    dialog.show(getHostActivity().getFragmentManager(), "upgrade");
  }

  /**
   * Called from the upgrade broadcast; upgradeItem is null if no menu has been set up yet, so only
   * the content refresh happens then.
   */
  protected void onUpgradeReceived() {
    if (upgradeItem != null) {
      upgradeItem.setVisible(false);
    }
    refreshContent();
  }

  /**
   * Gender is stored as a string code, and a missing value falls back to the UNKNOWN code before
   * being parsed to an int. A due date that fails to parse is logged and leaves the current
   * dueDate untouched, and a missing one also leaves it untouched.
   */
  private void loadPreferences(boolean loadDate) {
    Activity activity = getHostActivity();
    PreferenceStore preferenceStore = PreferenceStore.getInstance();
    babyGender = Gender.fromCode(
      Integer.valueOf(preferenceStore.getStringOrDefault(activity,
        "pref_baby_gender", String.valueOf(Gender.UNKNOWN.getCode()))));
    babyName = preferenceStore.getStringOrDefault(activity, "pref_baby_name", null);

    String dueDateString = preferenceStore.getStringOrDefault(activity, "pref_due_date", null);
    if (dueDateString != null) {
      try {
        Date loadedDate = PregnancyCalendar.dateFormat.parse(dueDateString);
        if (loadDate) {
          setDueDate(loadedDate);
        } else {
          this.dueDate = loadedDate;
        }
      } catch (ParseException e) {
        Log.e("ERROR", "Error parsing due date: " + dueDateString);
      }
    }
  }

  /**
   * Fires onDueDateChanged only on a real change: null to null does nothing, and an equal date
   * does nothing. Any change to or from null, or to a different date, stores the new value and
   * fires the hook.
   */
  private void setDueDate(Date dueDate) {
    if (dueDate == null && this.dueDate == null) {
      return;
    }

    if (dueDate == null) {
      this.dueDate = null;
      onDueDateChanged();
    } else if (!dueDate.equals(this.dueDate)) {
      this.dueDate = dueDate;
      onDueDateChanged();
    }
  }

  protected AppHost getAppState() {
    return ConfigFactory.getInstance();
  }

  protected Drawable loadDrawable(int drawableId) {
    return getHostActivity().getResources().getDrawable(drawableId);
  }

  protected void onDueDateChanged() {

  }

  protected void refreshContent() {

  }

  protected void onDataLoaded() {

  }

  /**
   * Decodes twice: the first pass with inJustDecodeBounds only fills outWidth and outHeight, which
   * choose the sample size, and the second pass decodes the pixels at that reduced size.
   */
  protected Bitmap loadSampledBitmap(String resourceName, ImageView imageView) {
    final BitmapFactory.Options bitmapDecodeOptions = new BitmapFactory.Options();
    bitmapDecodeOptions.inJustDecodeBounds = true;

    Activity activity = getHostActivity();
    int resource = activity.getResources().getIdentifier(resourceName,
      "drawable", activity.getPackageName());

    BitmapFactory.decodeResource(activity.getResources(), resource,
      bitmapDecodeOptions);
    bitmapDecodeOptions.inSampleSize = calculateInSampleSize(bitmapDecodeOptions,
      imageView.getMaxWidth(), imageView.getMaxHeight());
    bitmapDecodeOptions.inJustDecodeBounds = false;

    return BitmapFactory.decodeResource(activity.getResources(), resource,
      bitmapDecodeOptions);
  }

  /**
   * Example: a 2000x1500 image for a 500x500 limit gives halves of 1000x750. 1000/1 and 750/1 both
   * exceed 500, so the size becomes 2. Then 1000/2 = 500 is not above 500, so the loop stops and
   * the decode is 1000x750. An image already within both limits keeps 1.
   */
  private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                           int reqHeight) {
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if (height > reqHeight || width > reqWidth) {

      final int halfHeight = height / 2;
      final int halfWidth = width / 2;

      // Calculate the largest inSampleSize value that is a power of 2 and keeps both
      // height and width larger than the requested height and width.
      while ((halfHeight / inSampleSize) > reqHeight
          && (halfWidth / inSampleSize) > reqWidth) {
        inSampleSize *= 2;
      }
    }

    return inSampleSize;
  }

  /**
   * getIdentifier returns 0 for an unknown name, and getString then throws; the rethrow puts the
   * missing key name into the exception message.
   */
  protected String getStringByName(String key) {
    assert key != null;
    Activity activity = getHostActivity();
    int id = activity.getResources().getIdentifier(key, "string", activity.getPackageName());
    String value;
    try {
      value = getString(id);
    } catch (Exception e) {
      throw new Resources.NotFoundException("Failed to find string for key: " + key);
    }
    return value;
  }

  /**
   * Appends the ICU plural category for the current locale, so in English "weeks" with quantity 1
   * looks up "weeks_one" and with 3 looks up "weeks_other". Every category the locale can produce
   * needs a matching string resource.
   */
  protected String getPluralString(String baseKey, int quantity) {
    ULocale locale = ULocale.forLocale(getResources().getConfiguration().locale);
    return getStringByName(baseKey + "_" + PluralRules.forLocale(locale).select(quantity));
  }

  /**
   * From API 23 the theme-aware overload resolves colors that depend on theme attributes; older
   * versions only have the one-argument form.
   */
  protected int getColorCompat(int resource) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return getHostActivity().getResources().getColor(
        resource, getHostActivity().getTheme());
    } else {
      return getHostActivity().getResources().getColor(resource);
    }
  }
}
