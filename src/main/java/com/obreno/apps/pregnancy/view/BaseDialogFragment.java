/*
 * Shared helpers for the dialog fragments: the host activity, checked only by an assert,
 * dp-to-pixel conversion with the current display metrics, and the app-wide state from the config
 * factory.
 */
package com.obreno.apps.pregnancy.view;

import android.app.Activity;
import android.app.DialogFragment;
import android.util.TypedValue;

import com.obreno.apps.pregnancy.a.AppHost;
import com.obreno.apps.pregnancy.a.ConfigFactory;

public class BaseDialogFragment extends DialogFragment {

  protected Activity getHostActivity() {
    Activity activity = getActivity();
    assert activity != null;
    return activity;
  }

  protected int dpToPx(float value) {
    // The cast truncates, so 1.5 dp at density 1.0 gives 1 pixel.
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
        getResources().getDisplayMetrics());
  }

  protected AppHost getAppState() {
    return ConfigFactory.getInstance();
  }

}
