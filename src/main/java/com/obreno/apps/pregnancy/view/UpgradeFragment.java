/*
 * Shows the upgrade offer as a full page instead of a dialog, filling status-dependent text from
 * the UpgradeManager singleton. onCreateView inflates the layout, resets the action bar to a plain
 * titled bar and then calls setupViews. The button starts the upgrade through the extra service
 * obtained from ConfigFactory, and the page stays in place afterwards.
 */
package com.obreno.apps.pregnancy.view;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.UpgradeManager;
import com.obreno.apps.pregnancy.a.ConfigFactory;

/**
 * Fragment to display the upgrade UI.
 */
public class UpgradeFragment extends BaseFragment {

    public static UpgradeFragment newInstance() {
        return new UpgradeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        final View view = inflater.inflate(R.layout.fragment_upgrade, container, false);

        // Setup a title for this page.
        ActionBar actionBar = getActionBarSafe();
        // The activity's action bar is shared, so it is reset to standard navigation with no tabs
        // and no custom view. This clears any tabs or custom view left on it while this page is
        // shown.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.removeAllTabs();
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setCustomView(null);

        setupViews(view);
        return view;
    }


    private void setupViews(View view) {
        UpgradeManager upgradeManager = UpgradeManager.getInstance();
        UpgradeManager.UpgradeStatus status = upgradeManager.getUpgradeStatus(getHostActivity());
        String sku = upgradeManager.getUpgradeSku();

        // Setup the description text view.
        final TextView descTxt = (TextView) view.findViewById(R.id.desc_text_view);
        // Only TRIAL reads the days remaining and sets the title and trial line. FREE sets just
        // the description, and other statuses keep the layout's text.
        if (status == UpgradeManager.UpgradeStatus.TRIAL) {
            int daysLeft = upgradeManager.getDaysRemainingInTrial(getHostActivity());

            final TextView trialStatusTxt = (TextView) view.findViewById(R.id.trial_status_text_view);
            trialStatusTxt.setText(String.format(getString(R.string.upgrade_trial_days_left), daysLeft));
            final TextView titleTxt = (TextView) view.findViewById(R.id.title_text_view);
            titleTxt.setText(R.string.upgrade_title_trial);
            descTxt.setText(String.format(getString(R.string.upgrade_desc_trial), sku));

        } else if (status == UpgradeManager.UpgradeStatus.FREE) {
            descTxt.setText(String.format(getString(R.string.upgrade_desc_free), sku));
        }

        // Setup the upgrade button.
        Button upgradeBtn = (Button) view.findViewById(R.id.upgrade_button);
        upgradeBtn.setText(sku == null ? "N/A" : sku);
        upgradeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is dismissed or navigated here; the click only starts the upgrade.
                ConfigFactory.getInstance().getExtraService().startUpgrade();
            }
        });
    }
}
