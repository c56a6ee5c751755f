/*
 * Shows the disclaimer page with the up arrow turned off. Its Continue menu item starts the
 * welcome screen as the root of a new task.
 */
package com.obreno.apps.pregnancy.view.more;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.view.WebViewActivity;
import com.obreno.apps.pregnancy.view.registration.WelcomeActivity;

public class DisclaimerActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        assert actionBar != null;
        // With up navigation hidden, the Continue item in the menu is the route forward from this
        // page.
        actionBar.setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_disclaimer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.continue_item) {
            Intent welcomeIntent = new Intent(DisclaimerActivity.this, WelcomeActivity.class);
            // NEW_TASK together with CLEAR_TASK finishes every activity in the current task, so
            // Back from the welcome screen cannot return to the disclaimer.
            welcomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(welcomeIntent);
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

}
