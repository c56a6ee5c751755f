/*
 * Shows a list fragment in the shared web-view layout with the action bar in list navigation mode.
 * Up simply finishes the activity, and a subclass swaps the fragment by overriding newFragment.
 */
package com.obreno.apps.pregnancy.view.organizer;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.obreno.apps.lvhn.pregnancy.R;

/**
 * Hosts one AppointmentListFragment, as WebViewActivity hosts its fragment, with the action bar
 * in list mode.
 */
public class AppointmentListActivity extends FragmentActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_web_view);

    ActionBar actionBar = getActionBar();
    assert actionBar != null;
    actionBar.setDisplayHomeAsUpEnabled(true);
    // The fragment fills the action-bar list through setListNavigationCallbacks.
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    // The list's title stands in for the plain title, as in Doctor Says.
    actionBar.setDisplayShowTitleEnabled(false);
    // Only a fresh start adds the fragment, because a recreated activity gets its old fragment
    // back from the fragment manager.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().add(R.id.container, newFragment()).commit();
    }
  }

  /**
   * Called once from onCreate on a fresh start; a subclass's override decides which fragment fills
   * the container.
   */
  protected Fragment newFragment() {
    return new AppointmentListFragment();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
