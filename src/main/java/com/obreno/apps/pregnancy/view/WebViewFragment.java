/*
 * Shows HTML in a WebView, either from a URL or from a raw resource file. The static factories
 * store the source in the fragment arguments, and onCreate copies them into fields. onCreateView
 * inflates the layout, optionally resets the action bar and calls loadContent. A URL takes
 * priority. Otherwise the raw resource is read into a string and loaded with the stored base URL
 * or with none, so relative links resolve only when a base URL is given.
 */
package com.obreno.apps.pregnancy.view;

import android.app.ActionBar;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obreno.apps.lvhn.pregnancy.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/**
 * Reusable WebViewFragment to load any URL into a WebView.
 */
public class WebViewFragment extends BaseFragment {

    // ------------------------------------------------------------------
    // MEMBERS
    // ------------------------------------------------------------------
    private String url;

    /**
     * Set only by newInstanceWithBaseUrl. When it is non-null, relative paths in the resource HTML
     * resolve against it.
     */
    private String baseUrl;

    /**
     * This is 0 when no resource argument was given, as with the URL factory. It is read only when
     * url is null.
     */
    private int resourceId;

    /**
     * When true, the action bar is left as the host set it. It stays false unless
     * newInstanceWithActionBarOption passes true.
     */
    private boolean removeActionBar;

    // ------------------------------------------------------------------
    // CONSTRUCTION
    // ------------------------------------------------------------------

    public static WebViewFragment newInstanceFromResource(int resourceId) {
        WebViewFragment f = new WebViewFragment();
        Bundle args = new Bundle();
        args.putInt("resource", resourceId);
        f.setArguments(args);
        return f;
    }

    /**
     * Resource mode without a base URL, with the option to skip the action bar reset in
     * onCreateView.
     */
    public static WebViewFragment newInstanceWithActionBarOption(int resourceId, boolean removeActionBar) {
        WebViewFragment f = new WebViewFragment();
        Bundle args = new Bundle();
        args.putInt("resource", resourceId);
        args.putBoolean("removeActionBar", removeActionBar);
        f.setArguments(args);
        return f;
    }

    public static WebViewFragment newInstanceWithBaseUrl(String baseURL, int resourceId) {
        WebViewFragment f = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("baseURL", baseURL);
        args.putInt("resource", resourceId);
        f.setArguments(args);
        return f;
    }

    /**
     * URL mode stores no resource id, so resourceId becomes 0 and is never read.
     */
    public static WebViewFragment newInstanceWithUrl(String url) {
        WebViewFragment f = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        f.setArguments(args);
        return f;
    }


    // ------------------------------------------------------------------
    // EVENT HANDLERS
    // ------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        assert getArguments() != null;

        // There are 3 modes we can operate on.
        // A) Raw resource HTML, that we load with a base URL so that any images get loaded correctly.
        // B) A URL, which is loaded directly.
        // C) Raw resource HTML without a base URL.
        String url = getArguments().getString("url");
        String baseURL = getArguments().getString("baseURL");
        // Setting the arguments saves them with the fragment, so these fields are rebuilt from
        // them when the fragment is recreated.
        this.removeActionBar = getArguments().getBoolean("removeActionBar", false);
        this.resourceId = getArguments().getInt("resource");
        // The null checks leave url and baseUrl null when their keys are absent, and loadContent
        // uses that to choose the mode.
        if (url != null) {
            this.url = url;
        }
        if (baseURL != null) {
            this.baseUrl = baseURL;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Create the view.
        final View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        if (! this.removeActionBar) {

            // Setup a title for this page.
            ActionBar actionBar = getActionBarSafe();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.removeAllTabs();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setCustomView(null);
        }
        loadContent(view);
        return view;
    }

    private void loadContent(View view) {
        WebView webView = (WebView) view.findViewById(R.id.web_view);
        // Returning false keeps clicked links loading inside this WebView instead of handing them
        // to another app.
        webView.setWebViewClient( new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        // URL mode wins even if a resource id was also passed.
        if (this.url != null) {
            webView.loadUrl(this.url);
        } else {
            if (this.baseUrl != null) {

                // Try and load the HTML.
                InputStream rawStream = null;
                try {
                    rawStream = getResources().openRawResource(resourceId);
                } catch (Resources.NotFoundException ex) {
                    // A missing resource becomes an unchecked exception that names the id and the
                    // default locale, because raw resources can be locale-qualified and one locale
                    // may lack the file.
                    throw new IllegalStateException("Failed to load resource: " + resourceId + " for locale: " + Locale.getDefault().getDisplayName());
                }
                // Try-with-resources closes the stream whether the read succeeds or throws.
                try (InputStream stream = rawStream) {
                    String htmlString = IOUtils.toString(stream);
                    webView.loadDataWithBaseURL(this.baseUrl, htmlString, "text/html", "UTF-8", null);

                } catch (IOException e) {
                    // A read failure is only logged, so the page still shows with an empty
                    // WebView.
                    Log.e("ERROR", "Failed to parse input stream from resource: " + resourceId, e);
                }

            } else {
                InputStream rawStream = null;
                try {
                    rawStream = getResources().openRawResource(resourceId);
                } catch (Resources.NotFoundException ex) {
                    throw new IllegalStateException("Failed to load resource: " + resourceId + " for locale: " + Locale.getDefault().getDisplayName());
                }

                // Try and load the HTML.
                try (InputStream stream = rawStream) {
                    String htmlString = IOUtils.toString(stream);
                    // Without a base URL, relative links and images in this HTML cannot resolve.
                    // Given as is, not as a URL, so '#' and '%' in the HTML stay text.
                    webView.loadDataWithBaseURL(null, htmlString, "text/html", "UTF-8", null);

                } catch (IOException e) {
                    // As in the base-URL branch, a read failure leaves the WebView empty and only
                    // writes to the log.
                    Log.e("ERROR", "Failed to parse input stream from resource: " + resourceId, e);
                }
            }
        }
    }
}
