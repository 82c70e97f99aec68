package com.rentatro.app;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the phone would and reads what it shows; shared by the tests. */
abstract class AppTest {
    Application app;

    @Before
    public void freshApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Updater's callback outlives Robolectric's application; each test registers its own.
        setStatic("netCb", null);
        // Nothing listens here, so a start never reaches an outside host.
        setMirrors("http://127.0.0.1:1/manifest.json");
    }

    void setMirrors(String mirrors) {
        app.getSharedPreferences("rk_updater", Context.MODE_PRIVATE).edit().putString("mirrors", mirrors).commit();
    }

    /** Launches MainActivity and waits until the background sync it started has finished. */
    MainActivity start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitSync();
        return a;
    }

    static void awaitSync() throws Exception {
        Field io = Updater.class.getDeclaredField("IO");
        io.setAccessible(true);
        ((ExecutorService) io.get(null)).submit(() -> { }).get(120, TimeUnit.SECONDS);
    }

    static void setStatic(String name, Object value) throws Exception {
        Field f = Updater.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    File rkweb(String path) { return new File(Updater.rootDir(app), path); }

    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(f)) { os.write(text.getBytes(StandardCharsets.UTF_8)); }
    }

    /** A complete version folder holding index.html with the given text. */
    void completeVersion(String v, String index) throws Exception {
        write(rkweb("versions/" + v + "/index.html"), index);
        write(rkweb("versions/" + v + "/.complete"), "");
    }

    static WebView webView(MainActivity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Asks the WebView's client for a path of the app's own origin, as the WebView would. */
    static WebResourceResponse request(MainActivity a, String path) {
        WebView web = webView(a);
        Uri url = Uri.parse("https://" + MainActivity.ORIGIN_HOST + "/" + path);
        return web.getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return url; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    static String body(WebResourceResponse r) throws Exception {
        try (InputStream is = r.getData()) { return new String(is.readAllBytes(), StandardCharsets.UTF_8); }
    }
}
