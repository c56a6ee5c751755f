/*
 * Spinner adapter whose closed view shows a changeable title string above the selected item in
 * upper case, while the drop-down shows each item as given. Rows are inflated fresh on every call
 * from the inflater fetched at construction. getItem and getItemId return placeholders, so
 * selection is identified by position only.
 */
package com.obreno.apps.pregnancy.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obreno.apps.lvhn.pregnancy.R;

import java.io.Serializable;

public class SpinnerTitleAdapter extends BaseAdapter implements Serializable {

  /**
   * Transient: a LayoutInflater is a system service object and is not serialized with the adapter.
   */
  private final transient LayoutInflater inflater;
  private String title;
  private String[] items;

  public SpinnerTitleAdapter(Context context, String title, String[] items) {
    this.title = title;
    this.items = items;
    this.inflater = (LayoutInflater) context.getSystemService(
      Context.LAYOUT_INFLATER_SERVICE
    );
  }

  /**
   * No change notification is sent, so the new title appears only when the spinner next asks for
   * its view.
   */
  public void setTitle(String title) {
    this.title = title;
  }

  @Override
  public int getCount() {
    return items.length;
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = inflater.inflate(R.layout.actionbar_spinner_view, null);
    assert view != null;

    TextView titleTextView = (TextView) view.findViewById(R.id.title_text_view);
    TextView subtitleTextView = (TextView) view.findViewById(R.id.subtitle_text_view);
    titleTextView.setText(title);
    subtitleTextView.setText(items[position].toUpperCase());
    return view;
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    View view = inflater.inflate(R.layout.list_item_spinner, null);
    assert view != null;

    TextView titleTextView = (TextView) view.findViewById(R.id.title_text_view);
    titleTextView.setText(items[position]);
    return view;
  }

}
