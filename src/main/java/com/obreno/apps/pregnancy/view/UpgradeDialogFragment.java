/*
 * Shows the upgrade offer as a dialog whose text depends on the user's status from the
 * UpgradeManager singleton. onCreateDialog inflates the layout, fills it through setupViews and
 * wraps it in an AlertDialog. onActivityCreated then sets the slide-in window animation on that
 * dialog. Pressing the button starts the upgrade through the app state's extra service and closes
 * the dialog.
 */
package com.obreno.apps.pregnancy.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.UpgradeManager;

/**
 * DialogFragment to display the upgrade dialog.
 */
public class UpgradeDialogFragment extends BaseDialogFragment {

    // -------------------------------------------------------------------------
    // CONSTRUCTION
    // -------------------------------------------------------------------------

    public static UpgradeDialogFragment newInstance() {
        // No arguments are stored, so every time the dialog is built it reads its content fresh
        // from UpgradeManager.
        return new UpgradeDialogFragment();
    }

    // -------------------------------------------------------------------------
    // EVENT HANDLERS
    // -------------------------------------------------------------------------

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The animation is set here, after super, because getDialog() only returns the dialog once
        // onCreateDialog has run, and that happens before this callback.
        super.onActivityCreated(savedInstanceState);

        // Set the animation.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.SlideInDialogAnimation;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Activity activity = getHostActivity();

        // Inflate the dialog view.
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_upgrade, null);
        setupViews(dialogView);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        return builder.create();
    }

    // -------------------------------------------------------------------------
    // UI HELPERS
    // -------------------------------------------------------------------------

    private void setupViews(View dialogView) {

        // Determine the status of the user.
        UpgradeManager upgradeManager = UpgradeManager.getInstance();
        Activity activity = getHostActivity();
        UpgradeManager.UpgradeStatus status = upgradeManager.getUpgradeStatus(activity);
        String sku = upgradeManager.getUpgradeSku();

        // Setup the description text view.
        final TextView descTxt = (TextView) dialogView.findViewById(R.id.desc_text_view);
        // TRIAL sets the days-left line, the trial title and the trial description. FREE sets only
        // the description. Any other status keeps the layout's own text. In both handled cases the
        // SKU string is the format argument.
        if (status == UpgradeManager.UpgradeStatus.TRIAL) {
            int daysLeft = upgradeManager.getDaysRemainingInTrial(activity);

            final TextView trialStatusTxt = (TextView) dialogView.findViewById(R.id.trial_status_text_view);
            trialStatusTxt.setText(String.format(getString(R.string.upgrade_trial_days_left), daysLeft));

            TextView titleTxt = (TextView) dialogView.findViewById(R.id.title_text_view);
            titleTxt.setText(R.string.upgrade_title_trial);
            descTxt.setText(String.format(getString(R.string.upgrade_desc_trial), sku));

        } else if (status == UpgradeManager.UpgradeStatus.FREE) {
            descTxt.setText(String.format(getString(R.string.upgrade_desc_free), sku));
        }

        // Setup the upgrade button.
        Button upgradeBtn = (Button) dialogView.findViewById(R.id.upgrade_button);
        // A null SKU shows the literal text N/A on the button.
        upgradeBtn.setText(sku == null ? "N/A" : sku);
        upgradeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getAppState().getExtraService().startUpgrade();
                // dismiss() runs after startUpgrade() returns, so every click closes the dialog.
                dismiss();
            }
        });
    }
}
