/*
 * Shows a web page in a full-screen WebView: onCreate finds the view, and each onStart loads the
 * URL sent as the intent's text extra.
 */
package com.ixnovik.Ixnovik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

public class StaticContentActivity extends Activity 
{
	WebView mWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.static_content_activity);
	    
	    mWebView = findViewById(R.id.web_view);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// the URL to load comes with the intent
		Intent intent = getIntent();
		String url = intent.getStringExtra(Intent.EXTRA_TEXT);
		mWebView.loadUrl(url);
	}
	
	@Override
    protected void onNewIntent(Intent newIntent)
	{ 
	    super.onNewIntent(newIntent);
	    // Replacing the stored intent means the next onStart loads the newly sent URL instead of
	    // the first one.
	    setIntent(newIntent);
	}
}
