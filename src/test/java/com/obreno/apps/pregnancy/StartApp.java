/*
 * Runs the app once from LaunchActivity with the local RegistrationServer listening, starts
 * whichever activity LaunchActivity asked for, and reports on it: its class name, its action bar
 * title, the visible text and web content, and a PNG of the window. The server is stopped in
 * finally, so a failed start still stops it.
 */
package com.obreno.apps.pregnancy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;

import registration.RegistrationServer;

/**
 * Starts the app as its host does (README): the registration stand-in server runs beside it,
 * LaunchActivity starts, and the screen it opens is printed and saved to target/start-screen.png.
 * Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {

    @Test
    public void start() throws Exception {
        RegistrationServer server = new RegistrationServer(RegistrationServer.DEFAULT_PORT);
        server.start();
        try {
            Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            Intent next = shadowOf(launch).getNextStartedActivity();
            // The next screen is whatever LaunchActivity chose, such as DisclaimerActivity or
            // MainActivity, resolved from the intent's class name.
            Class<? extends Activity> screenClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(screenClass, next).setup().visible().get();
            // In paused looper mode, posted work waits for this idle call, so layout and page
            // loads have run before the tree is printed.
            ShadowLooper.idleMainLooper();
            System.out.println("Screen: " + screenClass.getSimpleName());
            System.out.println("Title: " + screen.getActionBar().getTitle());
            View root = screen.getWindow().getDecorView();
            print(root);
            File png = new File("target/start-screen.png");
            // The bitmap takes the decor view's laid-out size; native graphics mode is what lets
            // draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Skips invisible views together with their subtrees. A WebView prints the data of its last
     * loadDataWithBaseURL, else of its last loadData, else its last URL. A TextView with empty
     * text prints nothing and is not descended into.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            ShadowWebView.LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
            ShadowWebView.LoadData data = web.getLastLoadData();
            System.out.println("Web page: " + (page != null ? page.data : data != null ? data.data : web.getLastLoadedUrl()));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
