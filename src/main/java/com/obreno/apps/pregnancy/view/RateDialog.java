/*
 * Asks the user to rate the app, recording the answer through the upgrade manager. "Rate" marks
 * the app as rated, opens its store page and closes the dialog; "no" marks it declined and closes;
 * "later" only closes, so the rate status stays unchanged and the prompt can be decided on again
 * elsewhere. The store page opens through the market scheme first and falls back to the web page.
 */
package com.obreno.apps.pregnancy.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.UpgradeManager;

public class RateDialog extends BaseDialogFragment {

  public static RateDialog newInstance() {
    return new RateDialog();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Placed here rather than in onCreateDialog because the dialog's window is in place by the
    // time onActivityCreated runs; the style sets the slide-in animation.
    getDialog().getWindow().getAttributes().windowAnimations
        = R.style.SlideInDialogAnimation;
  }

  @Override
  public Dialog onCreateDialog(Bundle bundle) {
    Activity activity = getHostActivity();
    LayoutInflater inflater = activity.getLayoutInflater();
    View view = inflater.inflate(R.layout.dialog_rate, null);

    bindButtons(view);

    return new AlertDialog.Builder(activity)
        .setView(view)
        .create();
  }

  private void bindButtons(View view) {
    Button rateNowButton = (Button) view.findViewById(R.id.rate_us_button);
    rateNowButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The status is written before the store opens, so it counts as rated even if the user
        // leaves the store without rating.
        UpgradeManager.getInstance().setRateStatus(
            getHostActivity(), UpgradeManager.RateStatus.RATED
        );
        openStore();
        dismiss();
      }
    });

    Button noRateButton = (Button) view.findViewById(R.id.no_button);
    noRateButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        UpgradeManager.getInstance().setRateStatus(
            getHostActivity(), UpgradeManager.RateStatus.DECLINED
        );
        dismiss();
      }
    });

    Button laterButton = (Button) view.findViewById(R.id.later_button);
    laterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismiss();
      }
    });
  }

  /**
   * If no app handles the market scheme, the same details page is opened over https; an error from
   * that second attempt is not caught here.
   */
  private void openStore() {
    try {
      startActivity(buildStoreIntent("market://details"));
    } catch (ActivityNotFoundException e) {
      startActivity(buildStoreIntent("https://play.google.com/store/apps/details"));
    }
  }

  /**
   * Builds "<base>?id=<package name>", so the page is always this app's own listing.
   */
  private Intent buildStoreIntent(String baseUrl) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(
        "%s?id=%s", baseUrl, getHostActivity().getPackageName()
    )));
    // NO_HISTORY keeps the store activity off the back stack once left. From Lollipop,
    // NEW_DOCUMENT with MULTIPLE_TASK opens it as a separate task; older versions use the
    // deprecated CLEAR_WHEN_TASK_RESET flag with MULTIPLE_TASK instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      intent.addFlags(
          Intent.FLAG_ACTIVITY_NO_HISTORY |
              Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
              Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    } else {
      //noinspection deprecation
      intent.addFlags(
          Intent.FLAG_ACTIVITY_NO_HISTORY |
              Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
              Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    }
    return intent;
  }


}
