package xyz.quaverex.picturejam.IOControl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import xyz.quaverex.picturejam.ActivityCodeMapping;

/**
 * Template selection page in a WebView. The page calls the "app" JavaScript interface: select(json)
 * ends the activity with result code 11 and the JSON in the "data" extra; getOnlinePageUrl() gives
 * the online page address. Back ends it with RESULT_CANCELED.
 */
public class WebWrapper extends Activity {

    public static final int RESULT_TEMPLATE_SELECTED = 11;

    private static final String EXTRA_INITIAL_URL = "initial-url";
    private static final String EXTRA_ONLINE_PAGE_URL = "online-page-url";

    private String onlinePageUrl;

    /**
     * Starts the selection for the SELECT_TEMPLATE result, opening initialUrl.
     */
    public static void browse(Activity activity, String initialUrl, String onlinePageUrl) {
        Intent intent = new Intent(activity, WebWrapper.class);
        intent.putExtra(EXTRA_INITIAL_URL, initialUrl);
        intent.putExtra(EXTRA_ONLINE_PAGE_URL, onlinePageUrl);
        ActivityCodeMapping.startActivityForResult(activity, intent, ActivityCodeMapping.Action.SELECT_TEMPLATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onlinePageUrl = getIntent().getStringExtra(EXTRA_ONLINE_PAGE_URL);

        WebView webView = new WebView(this);
        // Links, the online page among them, open in this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new PageInterface(), "app");
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_INITIAL_URL));
    }

    /**
     * The members the page script calls. They run on a script thread, so the result is set on the
     * UI thread.
     */
    public class PageInterface {
        @JavascriptInterface
        public void select(final String json) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setResult(RESULT_TEMPLATE_SELECTED, new Intent().putExtra("data", json));
                    finish();
                }
            });
        }

        @JavascriptInterface
        public String getOnlinePageUrl() {
            return onlinePageUrl;
        }
    }
}
