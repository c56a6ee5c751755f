/*
 * Shows a dialog where the user scrolls a tick-mark scale to pick a weight and can change the
 * record's date; on OK it writes the picked weight into the record and hands the record to the
 * listener. newInstance packs the listener, record and title into the arguments, and onCreate
 * unpacks them before onCreateDialog builds the views. The scale works in ticks of one tenth of a
 * weight unit: scrolling reports tick counts, which are turned into a weight and shown with
 * exactly one decimal. When no record was passed in, updateWeightText creates an empty one, so OK
 * and date changes always have a record to update.
 */
package com.obreno.apps.pregnancy.view.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.model.WeightRecord;
import com.obreno.apps.pregnancy.service.PreferenceStore;
import com.obreno.apps.pregnancy.view.BaseDialogFragment;
import com.obreno.apps.pregnancy.view.DateTimePickerDialog;
import com.obreno.apps.pregnancy.view.ScaleScrollView;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Date;

/** A dialog that allows the user to edit their weight. */
public class WeightEditDialog extends BaseDialogFragment implements ScaleScrollView.TickListener,
        DateTimePickerDialog.DateListener, Serializable {

    /** Listener that is notified when the weight is changed. */
    public interface WeightEditListener extends Serializable {
        /** Called when the user changes and saves the weight. */
        void onWeightSaved(WeightRecord record);

        /** Called when there is no current weight and the default is needed. */
        double getDefaultWeight();
    }

    /** The listener to notify when the weight is changed. */
    private WeightEditListener listener;
    /** The current weight being updated, may be null if adding a new weight. */
    private WeightRecord record;
    /** The dialog title. */
    private int title;
    /** The weight being selected. */
    private double weight;

    /**
     * Assigned in setupViews and rewritten whenever the scale or the date changes; transient
     * because views cannot be serialized with the dialog.
     */
    private transient TextView weightText;

    /** The formatter for display weights. */
    private static NumberFormat numberFormat = NumberFormat.getNumberInstance();

    static {
        // Setting both limits to one makes every weight show exactly one decimal, e.g. 150 shows
        // as 150.0.
        numberFormat.setMaximumFractionDigits(1);
        numberFormat.setMinimumFractionDigits(1);
    }

    /** Create a new instance, with an optional weight to edit. */
    public static WeightEditDialog newInstance(WeightEditListener listener, WeightRecord record, int title) {
        WeightEditDialog dialog = new WeightEditDialog();
        Bundle args = new Bundle();
        // Listener and record travel through the argument bundle, so both must be Serializable;
        // record is null when a new weight is being added.
        args.putSerializable("listener", listener);
        args.putSerializable("record", record);
        args.putInt("title", title);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Read back here so the fields are set before onCreateDialog runs.
            this.listener = (WeightEditListener) getArguments().getSerializable("listener");
            this.record = (WeightRecord) getArguments().getSerializable("record");
            this.title = getArguments().getInt("title");
        }
    }

    @SuppressLint("InflateParams")  // Normally view roots are not permitted, except in dialogs.
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getHostActivity();

        // A null root is used because the alert dialog supplies the parent for this view.
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_weight_edit, null);
        // setupViews must run first: it assigns weightText, which updateWeightText writes to.
        setupViews(view);
        updateWeightText();

        return new AlertDialog.Builder(activity)
                .setTitle(this.title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // record is not null here, because updateWeightText replaced a null record
                        // when the dialog was built. weight is the last value set by
                        // onTickChanged, or the starting value chosen in setupViews if the scale
                        // never moved.
                        WeightEditDialog.this.record.setWeight(WeightEditDialog.this.weight);
                        WeightEditDialog.this.listener.onWeightSaved(WeightEditDialog.this.record);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // User canceled, no other action here.
                    }
                })
                .setView(view)
                .create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is cleared so the dialog keeps no reference to its host after detaching.
        this.listener = null;
    }

    private void setupViews(View parentView) {
        // Setup a listener on the date button.
        Button dateButton = (Button) parentView.findViewById(R.id.date_time_button);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The record's date is read when the button is clicked, after updateWeightText has
                // made sure a record exists.
                DateTimePickerDialog dialog = DateTimePickerDialog.newInstance(
                        WeightEditDialog.this, WeightEditDialog.this.record.getDate(), false);
                dialog.show(getHostActivity().getFragmentManager(), "dateTime");
            }
        });

        this.weightText = (TextView) parentView.findViewById(R.id.weight_text_view);

        TextView unitText = (TextView) parentView.findViewById(R.id.weight_unit_text_view);
        setUnitLabel(unitText);

        RelativeLayout contentView = (RelativeLayout) parentView.findViewById(R.id.scroll_content_view);
        setupTickmarks(contentView);

        final ScaleScrollView view = (ScaleScrollView) parentView.findViewById(R.id.scroll_view);
        view.setListener(this);

        // Add the number labels below the tick marks.
        final int K = 50;
        // Labels sit 20 dp plus 14 dp below the top of the content view, under the tick marks.
        int top = dpToPx(20 + 14);
        int width = getTickWidth();
        // Adds K * 10 = 500 labels numbered 0 to 499, one for each repeat of the tick-mark image.
        for (int i = 0; i < K * 10; i++) {
            TextView label = new TextView(getHostActivity());
            label.setGravity(Gravity.CENTER);

            label.setText(String.valueOf(i));

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    70,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // Each label is 70 px wide and shifted left by half that width so it is centred on the
            // start of tile i; e.g. with a 40 px tile, label 3 starts at 120 - 35 = 85 px.
            params.setMargins((i * width) - 35, top, 0, 0);

            contentView.addView(label, params);
        }

        // Set up the scroller to position for the extant weight, if there is one, else the default weight.
        if (this.record != null) {
            // record is still null at this point when adding, because updateWeightText runs after
            // setupViews; in that case the listener supplies the starting value.
            this.weight = record.getWeight();
        } else {
            this.weight = this.listener.getDefaultWeight();
        }

        // Posted to the view's queue so the scroll position is set on a later turn of the UI
        // thread rather than while the views are still being built; e.g. a weight of 65.4 scrolls
        // to 654 ticks.
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setCurrentTicks(weightToTicks(WeightEditDialog.this.weight));
            }
        });
    }

    private void setUnitLabel(TextView label) {
        // The unit follows the user's preference, which defaults to metric when the app config is
        // international.
        boolean isMetric = PreferenceStore.getInstance().getBoolean(getHostActivity(),
                "pref_weight_unit_metric", getAppState().getConfig().isInternational());
        label.setText(isMetric ? R.string.common_units_kg : R.string.common_units_LBS);
    }

    private void setupTickmarks(ViewGroup content) {
        // The bitmap is tiled horizontally so the tick image repeats across the whole width of the
        // content view.
        Bitmap bitmap = BitmapFactory.decodeResource(getHostActivity().getResources(), R.drawable.bg_tickmarks_metric);
        Drawable drawable = new BitmapDrawable(getResources(), bitmap);
        ((BitmapDrawable) drawable).setTileModeX(Shader.TileMode.REPEAT);
        content.setBackground(drawable);
    }

    private int getTickWidth() {
        // The width of one tick-image tile, which is the spacing used to place the labels.
        return getResources().getDrawable(R.drawable.bg_tickmarks_metric).getIntrinsicWidth();
    }

    private void updateWeightText() {
        if (this.record == null) {
            this.record = new WeightRecord();
        }
        // A freshly created record may have no weight yet; it is then shown as 0.0.
        Double weight = this.record.getWeight();
        if (weight == null) {
            weight = 0.0;
        }
        this.weightText.setText(numberFormat.format(weight));
    }

    /** Convert a tick number to a numeric weight, with one-tenth weight precision. */
    private double ticksToWeight(int ticks) {
        // Ten ticks make one unit, e.g. 654 ticks give 65.4.
        return ticks / 10.0;
    }

    /** Convert a weight to a tick number. */
    private int weightToTicks(double weight) {
        // The cast truncates, e.g. 65.47 gives 654.7 and then 654 ticks.
        return (int) (weight * 10.0);
    }

    // ***** DateTimePickerDialog.DateListener implementation ***** //

    @Override
    public void onDateSet(Date date) {
        // Only the date changes; the text is rewritten with the weight picked so far.
        this.record.setDate(date);
        this.weightText.setText(numberFormat.format(this.weight));
    }

    // ***** TickListener implementation ***** //

    @Override
    public void onTickChanged(int ticks) {
        // Called while the scale moves; the weight stored here is the one OK saves.
        this.weight = ticksToWeight(ticks);
        this.weightText.setText(numberFormat.format(this.weight));
    }

    @Override
    public void onTickSettled(int ticks) {
        // Updates only the text and leaves the stored weight as onTickChanged last set it.
        double weight = ticksToWeight(ticks);
        this.weightText.setText(numberFormat.format(weight));
    }
}
