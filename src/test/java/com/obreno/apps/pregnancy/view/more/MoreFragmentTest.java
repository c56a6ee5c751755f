/*
 * Opens the More screen from MainActivity's drawer and checks the intent each row starts. Facebook
 * and Twitter open view intents with the brand's URIs. Rate us opens the store page. Tell a friend
 * and support go through choosers, About opens WebViewActivity, and Disclaimer is reached from the
 * options menu.
 */
package com.obreno.apps.pregnancy.view.more;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.MainActivity;
import com.obreno.apps.pregnancy.a.Config;
import com.obreno.apps.pregnancy.service.PreferenceStore;
import com.obreno.apps.pregnancy.view.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoreFragmentTest {

    /**
     * Each call clicks one view and pops the next started intent, so successive taps never see
     * each other's intents.
     */
    private Intent tap(MainActivity main, int id) {
        main.findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void moreRowsOpenTheBrandPagesTheStoreMailsAndPages() {
        PreferenceStore.getInstance().putString(RuntimeEnvironment.getApplication(), "pref_due_date", "2027.03.01");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Drawer position 5 is the More row here; idling the main looper lets the fragment
        // transaction finish before its rows are looked up.
        drawer.performItemClick(drawer.getChildAt(5), 5, 5);
        shadowOf(Looper.getMainLooper()).idle();
        Config.Brand brand = Config.Brand.LVHN;

        Intent facebook = tap(main, R.id.facebook_row);
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals(brand.getFacebookUri(), facebook.getData());
        assertEquals(brand.getTwitterUri(), tap(main, R.id.twitter_row).getData());
        // The store link is built from the application id, so it must change if the package
        // changes.
        assertEquals("market://details?id=com.obreno.apps.lvhn.pregnancy", tap(main, R.id.rate_us_row).getDataString());

        // Sharing is wrapped in a chooser, so the real ACTION_SEND intent is read from the
        // chooser's EXTRA_INTENT extra.
        Intent tell = tap(main, R.id.tell_friend_row).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, tell.getAction());
        assertTrue(tell.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hi,"));

        Intent about = tap(main, R.id.about_row);
        assertEquals(WebViewActivity.class.getName(), about.getComponent().getClassName());
        // The page to show travels as a raw resource id in the "resource" extra; the default 0
        // would mean the extra is missing.
        assertEquals(R.raw.about_target, about.getIntExtra("resource", 0));

        // Support mail also goes through a chooser; its recipient list must hold exactly the
        // brand's support address.
        Intent support = tap(main, R.id.support_button).getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {brand.getSupportEmail()}, support.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // The disclaimer has no row and is started from the options menu, with the same "resource"
        // extra as About.
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.disclaimer_item, 0);
        assertEquals(R.raw.disclaimer, shadowOf(main).getNextStartedActivity().getIntExtra("resource", 0));
    }
}
