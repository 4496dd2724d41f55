/*
 * Shows a web page in a WebView with JavaScript and DOM storage enabled. The URL comes from an
 * ACTION_VIEW intent's data or from a "url" extra, through onNewIntent, which onCreate also calls
 * with the launch intent. The back key steps back through the page history before closing the
 * screen. While visible, the screen reports the page to the App Indexing API, starting the view in
 * onStart and ending it in onStop.
 */
package org.taltanor.taltanor_android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

public class WebViewActivity extends BaseActivity {
    private WebView webView;
    private GoogleApiClient googleApiClient;

    private String url;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        setTitle("");
        setTitleImage(getResources().getDrawable(R.drawable.title_taltanor));

        webView = (WebView)findViewById(R.id.webView1);
        // A plain WebViewClient keeps link navigation inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // Client for the App Indexing API
        googleApiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        // Sends the launch intent through the same path as later intents, so both set the URL the
        // same way.
        onNewIntent(getIntent());
    }

    /**
     * Builds the App Indexing view action for the URL currently shown.
     */
    public Action getIndexApiAction() {
        // Uses the current URL as both the web URL and the app URI of the view action, so it
        // depends on url having been set by onNewIntent.
        return Action.newAction("http://schema.org/ViewAction", "Taltanor", Uri.parse(url), Uri.parse(url));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();
        String data = intent.getDataString();
        Bundle bundle = intent.getExtras();

        // A view intent's data wins over the extra. If neither is present, url keeps its previous
        // value.
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            url = data;
        } else if (bundle != null) {
            url = bundle.getString("url");
        }

        webView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Back goes to the previous page while there is one; with no history left it
                    // closes the activity. Either way the key is consumed.
                    if (webView.canGoBack() == true) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The client is connected before the view is started; onStop ends the view before
        // disconnecting, in the reverse order.
        googleApiClient.connect();
        AppIndex.AppIndexApi.start(googleApiClient, getIndexApiAction());
    }

    @Override
    public void onStop() {

        AppIndex.AppIndexApi.end(googleApiClient, getIndexApiAction());
        googleApiClient.disconnect();
        super.onStop();
    }
}
