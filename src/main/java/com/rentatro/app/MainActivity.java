/*
 * The app's start: activates the newest complete web bundle, shows it in a WebView that serves
 * the app's own origin from the active version, then starts the background update.
 */
package com.rentatro.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLConnection;

public class MainActivity extends Activity {

    /** The app's own origin; every request to it is answered from the active version. */
    static final String ORIGIN_HOST = "appassets.androidplatform.net";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cold start: activate the newest complete version before anything reads current.json.
        Updater.maybePromoteAtColdStart(this);

        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri u = request.getUrl();
                if (!"https".equals(u.getScheme()) || !ORIGIN_HOST.equals(u.getHost())) return null;
                String path = u.getPath().replaceFirst("^/", "");
                File f = Updater.resolveWebFile(view.getContext(), path);
                try {
                    if (f != null) {
                        return new WebResourceResponse(URLConnection.guessContentTypeFromName(f.getName()),
                                null, new FileInputStream(f));
                    }
                } catch (Exception ignored) { }
                return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
            }
        });
        setContentView(web);
        web.loadUrl("https://" + ORIGIN_HOST + "/index.html");

        Updater.startBackgroundSync(getApplicationContext());
    }
}
