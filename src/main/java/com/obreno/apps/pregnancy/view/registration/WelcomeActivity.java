/*
 * Opens the welcome flow. It gives PregnancyCalendar this activity as its context, shows the
 * welcome layout and, on first creation only, adds the start fragment from ConfigFactory to the
 * action_welcome container.
 */
package com.obreno.apps.pregnancy.view.registration;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.a.ConfigFactory;
import com.obreno.apps.pregnancy.util.PregnancyCalendar;

public class WelcomeActivity extends FragmentActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The context is set before any fragment is created or restored.
    PregnancyCalendar.getInstance().setContext(this);

    setContentView(R.layout.activity_welcome);

    // On recreation the fragment manager restores the existing fragment, so adding it again would
    // leave two copies in the container.
    if (savedInstanceState == null) {
      Fragment fragment = ConfigFactory.getInstance().getStartFragment();

      getSupportFragmentManager().beginTransaction()
          .add(R.id.action_welcome, fragment)
          .commit();
    }
  }

}
