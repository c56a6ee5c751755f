/*
 * Shows the About screen by inflating its layout and applying the shared typeface to the title
 * text.
 */
package com.obreno.apps.pregnancy.view.more;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.view.BaseFragment;

public class AboutFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        bindViews(view);
        return view;
    }

    /**
     * Runs on the freshly inflated layout before onCreateView returns it, so the title is styled
     * when it is first shown.
     */
    private void bindViews(View view) {
        TextView titleTextView = (TextView) view.findViewById(R.id.title_text_view);
        applyTypeface(titleTextView);
    }

}
