/*
 * Reuses the list activity's action-bar setup and swaps in an AppointmentQuestionIdeasFragment
 * through newFragment.
 */
package com.obreno.apps.pregnancy.view.organizer;

import android.support.v4.app.Fragment;

/**
 * Hosts one AppointmentQuestionIdeasFragment, as AppointmentListActivity hosts its list.
 */
public class AppointmentQuestionIdeasActivity extends AppointmentListActivity {

  @Override
  protected Fragment newFragment() {
    return new AppointmentQuestionIdeasFragment();
  }
}
