/*
 * Builds version folders directly on disk and checks, through AppTest's start() and request(),
 * which one a cold start activates and which paths the WebView client serves.
 */
package com.rentatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void startActivatesNewestCompleteVersionAndServesIt() throws Exception {
        // 1.10 beats 1.9 by numeric order, and 2.0 lacks .complete; both of the other folders are
        // expected to be removed.
        completeVersion("1.9", "old");
        completeVersion("1.10", "newest");
        write(rkweb("versions/2.0/index.html"), "unfinished");

        MainActivity a = start();

        assertEquals("1.10", Updater.currentVersion(app));
        assertFalse(rkweb("versions/1.9").exists());
        assertFalse(rkweb("versions/2.0").exists());
        assertEquals("https://appassets.androidplatform.net/index.html",
                shadowOf(webView(a)).getLastLoadedUrl());
        assertEquals("newest", body(request(a, "index.html")));
        assertEquals("Rentatro", a.getApplicationInfo().loadLabel(a.getPackageManager()).toString());
    }

    @Test
    public void olderVersionStaysInactiveAndOnlyTheActiveFolderIsServed() throws Exception {
        completeVersion("2.0", "active");
        completeVersion("1.5", "older");
        // current.json names 2.0, so the older 1.5 stays on disk but is not activated.
        write(Updater.currentJson(app), "{\"version\":\"2.0\"}");

        MainActivity a = start();

        assertEquals("2.0", Updater.currentVersion(app));
        assertTrue(rkweb("versions/1.5/index.html").isFile());
        assertEquals(404, request(a, "missing.js").getStatusCode());
        // Paths that climb out of the active folder must get 404 rather than the older version's
        // file or current.json.
        assertEquals(404, request(a, "../1.5/index.html").getStatusCode());
        assertEquals(404, request(a, "../../current.json").getStatusCode());
    }
}
