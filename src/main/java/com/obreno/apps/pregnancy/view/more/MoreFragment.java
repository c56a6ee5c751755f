/*
 * Builds the More screen. It resets the action bar to a plain titled bar and adds a menu with a
 * disclaimer entry. It wires table rows that open the brand's social pages, the store listing and
 * an email chooser for sharing the app. The config is read once during view setup, and the
 * listeners look up brand URIs when they are tapped. The share email body is read from a raw
 * resource only when its row is tapped. Subclasses override initViews to add rows, and it runs
 * inside onCreateView after the action bar has been reset.
 */
package com.obreno.apps.pregnancy.view.more;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.a.Config;
import com.obreno.apps.pregnancy.view.WebViewActivity;
import com.obreno.apps.pregnancy.view.BaseFragment;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

public class MoreFragment extends BaseFragment {

    /* Life Cycle Methods */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // allow options menu
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_more, container, false);

        ActionBar actionBar = getActionBarSafe();
        // This undoes any tabbed or custom action bar a previous screen set up: it sets standard
        // navigation, removes the tabs and custom view, and shows the title.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.removeAllTabs();
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);

        actionBar.setCustomView(null);

        initViews(view);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first stops items that are already in the menu from appearing alongside this
        // fragment's items.
        menu.clear();
        inflater.inflate(R.menu.menu_more, menu);
        setupUpgradeMenu(menu);
        MenuItem disclaimerMenuItem = menu.findItem(R.id.disclaimer_item);
        assert disclaimerMenuItem != null;
        // The disclaimer opens in the generic web-view activity, which is given a title string and
        // the raw resource id of the page to show. Returning false lets normal menu handling
        // continue.
        disclaimerMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                Intent disclaimerIntent = new Intent(getHostActivity(), WebViewActivity.class);
                disclaimerIntent.putExtra("title",
                        getString(R.string.more_disclaimer_page_title));
                disclaimerIntent.putExtra("resource", R.raw.disclaimer);
                startActivity(disclaimerIntent);
                return false;
            }
        });
    }

    /* Type Methods */

    protected void initViews(View view) {
        // The social-row listeners capture this config and call getBrand on each tap.
        final Config config = getAppState().getConfig();

        TableRow facebookTableRow = (TableRow) view.findViewById(R.id.facebook_row);
        facebookTableRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        config.getBrand().getFacebookUri());
                startActivity(intent);
            }
        });

        TableRow twitterTableRow = (TableRow) view.findViewById(R.id.twitter_row);
        twitterTableRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        config.getBrand().getTwitterUri());
                startActivity(intent);
            }
        });

        TableRow rateUsTableRow = (TableRow) view.findViewById(R.id.rate_us_row);
        rateUsTableRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openAppStore();
            }
        });

        TableRow tellFriendTableRow = (TableRow) view.findViewById(R.id.tell_friend_row);
        tellFriendTableRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent tellFriendIntent = new Intent(Intent.ACTION_SEND);
                tellFriendIntent.setType("message/rfc822");
                String tellFriendSubject = getString(
                        R.string.more_tell_friend_email_subject);
                tellFriendIntent.putExtra(Intent.EXTRA_SUBJECT, tellFriendSubject);
                tellFriendIntent.putExtra(Intent.EXTRA_TEXT, readTellFriendEmail());
                startActivity(Intent.createChooser(tellFriendIntent, tellFriendSubject));
            }
        });

        TextView versionTextView = (TextView) view.findViewById(R.id.version_text_view);
        if (versionTextView != null) {
            // For example, if the title string is "Version", the row reads "Version 1.0 (99)". The
            // version text is fixed here and not read from the package. The null check lets
            // layouts without a version view skip this step.
            versionTextView.setText(getString(R.string.more_index_version_title) + " 1.0 (99)");
        }

        TextView connectTextView = (TextView) view.findViewById(R.id.connect_text_view);
        TextView spreadTheWordTextView = (TextView) view.findViewById(R.id.spread_the_word_text_view);
        applyTypeface(connectTextView);
        applyTypeface(spreadTheWordTextView);
    }

    /**
     * Tries the store app's market scheme first. If no activity can handle it, the
     * ActivityNotFoundException leads to the web listing URL instead.
     */
    private void openAppStore() {
        try {
            startActivity(createStoreIntent("market://details"));
        } catch (ActivityNotFoundException e) {
            startActivity(createStoreIntent("https://play.google.com/store/apps/details"));
        }
    }

    private Intent createStoreIntent(String uriFormat) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(String.format("%s?id=%s", uriFormat, getHostActivity().getPackageName())));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return intent;
    }

    /**
     * Reads the whole raw resource as text with the platform default charset, and
     * try-with-resources closes the stream. On IOException it logs and returns null, which then
     * becomes the email body extra.
     */
    private String readTellFriendEmail() {
        InputStream resourceStream = getResources().openRawResource(
                R.raw.tell_friend_email);
        try (resourceStream) {
            return IOUtils.toString(resourceStream);
        } catch (IOException e) {
            Log.e("View", "Unable to parse tell friend file", e);
        }
        return null;
    }

}
