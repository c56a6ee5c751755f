/*
 * Extends the More screen with an About row and a support button, which are wired after the base
 * class has set up its own rows. The About row opens a raw page in the web-view activity. The
 * support button starts an email chooser addressed to the brand's support address.
 */
package com.obreno.apps.pregnancy.view.more;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.a.Config;
import com.obreno.apps.pregnancy.view.WebViewActivity;

public class SupportMoreFragment extends MoreFragment {

	/**
	 * The return type is MoreFragment, so callers hold the base type while getting this subclass.
	 */
	public static MoreFragment newInstance() {
		return new SupportMoreFragment();
	}

	@Override
	protected void initViews(View view) {
		super.initViews(view);

		TextView aboutTextView = (TextView) view.findViewById(R.id.about_text_view);
		applyTypeface(aboutTextView);

		TableRow aboutRow = (TableRow) view.findViewById(R.id.about_row);
		aboutRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent aboutIntent = new Intent(getHostActivity(), WebViewActivity.class);
				aboutIntent.putExtra("title",
						getString(R.string.more_index_about_title));
				aboutIntent.putExtra("resource", R.raw.about_target);
				startActivity(aboutIntent);
			}
		});

		Button supportButton = (Button) view.findViewById(R.id.support_button);
		supportButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent moreIntent = new Intent(Intent.ACTION_SEND);
				moreIntent.setType("message/rfc822");

				Config config = getAppState().getConfig();

				String moreSubject = getString(
						R.string.more_feedback_email_subject);
				// EXTRA_EMAIL expects a String array, so the single support address is wrapped in
				// a one-element array.
				moreIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {config.getBrand().getSupportEmail()});
				moreIntent.putExtra(Intent.EXTRA_SUBJECT, moreSubject);
				startActivity(Intent.createChooser(moreIntent, moreSubject));
			}
		});
	}

}
