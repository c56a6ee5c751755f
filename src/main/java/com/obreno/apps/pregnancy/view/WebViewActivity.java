/*
 * Hosts a single web content fragment, with the action-bar title and the content source taken from
 * intent extras. The choice goes by precedence: a "url" extra loads that address, else a "baseURL"
 * extra loads the "resource" HTML against that base, else the "resource" HTML loads alone. The up
 * button finishes the activity.
 */
package com.obreno.apps.pregnancy.view;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.obreno.apps.lvhn.pregnancy.R;

public class WebViewActivity extends FragmentActivity {


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_web_view);

    ActionBar actionBar = getActionBar();
    assert actionBar != null;
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowTitleEnabled(true);

    Intent intent = getIntent();
    String title = intent.getStringExtra("title");
    // A missing "title" extra yields null, which leaves the action bar without a title.
    actionBar.setTitle(title);

    String url = intent.getStringExtra("url");
    String baseUrl = intent.getStringExtra("baseURL");
    if (url != null) {
      getSupportFragmentManager().beginTransaction().add(R.id.container,
          WebViewFragment.newInstanceWithUrl(url)
      ).commit();
    } else if (baseUrl != null) {
      // A missing "resource" extra gives 0, which is passed on unchanged.
      int htmlResourceId = intent.getIntExtra("resource", 0);
      getSupportFragmentManager().beginTransaction().add(R.id.container,
        WebViewFragment.newInstanceWithBaseUrl(baseUrl, htmlResourceId)
      ).commit();
    } else {
      int htmlResourceId = intent.getIntExtra("resource", 0);
      getSupportFragmentManager().beginTransaction().add(R.id.container,
          WebViewFragment.newInstanceFromResource(htmlResourceId)
      ).commit();
    }

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Up simply finishes, returning to whichever screen started this one.
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

}
