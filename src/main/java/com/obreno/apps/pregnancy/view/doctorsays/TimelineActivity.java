/*
 * Shows a TimelineFragment in the container of the shared web-view layout, with an up button that
 * simply finishes the activity.
 */
package com.obreno.apps.pregnancy.view.doctorsays;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.obreno.apps.lvhn.pregnancy.R;

/**
 * Hosts one TimelineFragment, as WebViewActivity hosts its fragment.
 */
public class TimelineActivity extends FragmentActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_web_view);

    ActionBar actionBar = getActionBar();
    assert actionBar != null;
    actionBar.setDisplayHomeAsUpEnabled(true);

    // The fragment is added only on a fresh start. After recreation the fragment manager restores
    // the earlier fragment, and adding again would stack two.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().add(R.id.container, new TimelineFragment()).commit();
    }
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
