/*
 * Backs a spinner whose closed view shows one fixed title resource above the selected item in
 * upper case, while the open drop-down lists each item as given. Positions index straight into the
 * string array, which serves as both item and id source, and every call inflates a new row instead
 * of reusing the view passed in.
 */
package com.obreno.apps.pregnancy.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.obreno.apps.lvhn.pregnancy.R;

public class ActivitySpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

  private final Activity activity;
  private final String[] items;
  private final int titleRes;

  /**
   * The array reference is stored as passed, so later writes into that same array show up in the
   * next getCount and getView calls.
   */
  public ActivitySpinnerAdapter(Activity activity, String[] items, int titleRes) {
    this.activity = activity;
    this.items = items;
    this.titleRes = titleRes;
  }

  @Override
  public int getCount() {
    return items.length;
  }

  @Override
  public Object getItem(int position) {
    return items[position];
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the id, so an id stays tied to an item only while the array order is
    // unchanged.
    return position;
  }

  @Override
  public View getView(int position, View view, ViewGroup viewGroup) {
    LayoutInflater layoutInflater = activity.getLayoutInflater();
    view = layoutInflater.inflate(R.layout.actionbar_spinner_view, viewGroup, false);

    TextView titleTextView = ViewCache.findCachedView(view, R.id.title_text_view);
    titleTextView.setText(titleRes);

    TextView subtitleTextView = ViewCache.findCachedView(view, R.id.subtitle_text_view);
    subtitleTextView.setText(items[position].toUpperCase());

    return view;
  }

  @Override
  public View getDropDownView(int position, View view, ViewGroup viewGroup) {
    LayoutInflater layoutInflater = activity.getLayoutInflater();
    view = layoutInflater.inflate(R.layout.list_item_spinner, viewGroup, false);
    TextView textView = ViewCache.findCachedView(view, R.id.title_text_view);
    textView.setText(items[position]);
    return view;
  }
}
