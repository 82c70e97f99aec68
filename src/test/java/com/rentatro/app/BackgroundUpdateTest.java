/*
 * Runs the background update against a local MirrorServer and checks what a start fetches and
 * activates, through the files under Updater.rootDir and the server's request log. Each test first
 * builds a release with release(), which writes the files to the mirror and lists their sha256 and
 * size. It then signs the canonical JSON of that map with sign() and publishes it with serve().
 * start() launches the activity and waits for the sync. JUnit runs this class's setup after
 * AppTest's freshApp, so the local manifest URL replaces the unreachable default and the test key
 * replaces PUBKEY.
 */
package com.rentatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mirror.MirrorServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class BackgroundUpdateTest extends AppTest {
    /**
     * One RSA pair is shared by all tests, and its public half becomes Updater's PUBKEY before
     * each test, so manifests are signed with its private half to be accepted.
     */
    private static final KeyPair KEYS = keyPair();

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File mirrorRoot;
    private MirrorServer server;
    private int port;

    @Before
    public void mirror() throws Exception {
        setStatic("PUBKEY", KEYS.getPublic());
        mirrorRoot = tmp.newFolder();
        server = new MirrorServer(mirrorRoot);
        // Port 0 picks a free port, and it is kept so that networkReturnRetriesTheSync can restart
        // the server on the same port the stored mirror URL names.
        port = server.start(0);
        setMirrors(url("manifest.json"));
        // Registers plenty of free blocks for the update root, so the space gate passes unless a
        // test lowers it.
        freeBlocks(1_000_000);
    }

    @After
    public void stopMirror() { server.stop(); }

    @Test
    public void startDownloadsSignedBundleThatTheNextStartActivates() throws Exception {
        Map<String, Object> m = release("1.1", "index.html", "<h1>1.1</h1>", "js/app.js", "run()");
        // nextMirrors inside the signed manifest is expected to replace the stored mirror list, as
        // checked below.
        m.put("nextMirrors", Arrays.asList(url("manifest.json"), url("alt/manifest.json")));
        serve(m, sign(m, KEYS.getPrivate()));

        start();

        assertEquals("run()", read(rkweb("versions/1.1/js/app.js")));
        assertTrue(rkweb("versions/1.1/index.html").isFile());
        assertTrue(rkweb("versions/1.1/.complete").isFile());
        assertEquals(Arrays.asList(url("manifest.json"), url("alt/manifest.json")), Updater.mirrors(app));

        // The first start only downloads, because activation happens at cold start, so only this
        // second activity is expected to serve 1.1.
        MainActivity next = start();
        assertEquals("1.1", Updater.currentVersion(app));
        assertEquals("<h1>1.1</h1>", body(request(next, "index.html")));
    }

    @Test
    public void networkReturnRetriesTheSync() throws Exception {
        Map<String, Object> m = release("1.1", "index.html", "hi");
        serve(m, sign(m, KEYS.getPrivate()));
        // Stopping the server before the first start makes that sync fail, so nothing is written
        // yet.
        server.stop();

        start();
        assertFalse(rkweb("versions/1.1").exists());

        server.start(port);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Fakes the network coming back by calling onAvailable on every registered callback, and
        // the sync this triggers is awaited next.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(null);
        awaitSync();
        assertTrue(rkweb("versions/1.1/.complete").isFile());
    }

    @Test
    public void manifestSignedWithAnotherKeyOrChangedAfterSigningDownloadsNothing() throws Exception {
        Map<String, Object> m = release("1.1", "index.html", "hi");
        serve(m, sign(m, keyPair().getPrivate()));
        start();
        assertNoFileFetched();

        // The signature is taken before minVersion changes, so the served manifest no longer
        // matches it even though the right key signed it.
        String signature = sign(m, KEYS.getPrivate());
        m.put("minVersion", "0.9");
        serve(m, signature);
        start();
        assertNoFileFetched();
    }

    @Test
    public void gatesOnSpaceVersionRolloutAndMinVersion() throws Exception {
        // With only ten free blocks registered, the first start is expected to fetch nothing.
        freeBlocks(10);
        Map<String, Object> m = release("1.1", "index.html", "hi");
        serve(m, sign(m, KEYS.getPrivate()));
        start();
        assertNoFileFetched();

        freeBlocks(1_000_000);
        // Making 1.1 active means a manifest for that same version is not downloaded again.
        completeVersion("1.1", "active");
        write(Updater.currentJson(app), "{\"version\":\"1.1\"}");
        start();
        assertNoFileFetched();

        m = release("1.2", "index.html", "new");
        m.put("rolloutPercent", 0);
        m.put("minVersion", "1.1");
        serve(m, sign(m, KEYS.getPrivate()));
        start();
        assertNoFileFetched();

        // A minVersion above the active 1.1 is expected to force the download even though
        // rolloutPercent is 0.
        m.put("minVersion", "1.2");
        serve(m, sign(m, KEYS.getPrivate()));
        start();
        assertTrue(rkweb("versions/1.2/.complete").isFile());
    }

    @Test
    public void wrongShaOrDotDotNameLeavesNoComplete() throws Exception {
        Map<String, Object> m = release("1.1", "index.html", "hi");
        // Replaces the listed hash with one that differs from the served file's, so the version
        // must not get its .complete marker.
        meta(m, "index.html").put("sha256", "0".repeat(64));
        serve(m, sign(m, KEYS.getPrivate()));
        start();
        assertFalse(rkweb("versions/1.1/.complete").exists());

        // ../up.html would resolve outside the version folder, so the test checks that nothing
        // lands there and that 1.2 stays incomplete.
        m = release("1.2", "index.html", "hi", "../up.html", "out");
        serve(m, sign(m, KEYS.getPrivate()));
        start();
        assertFalse(rkweb("versions/1.2/.complete").exists());
        assertFalse(rkweb("versions/up.html").exists());
    }

    @Test
    public void partialFileIsFinishedWithOneRangedRequest() throws Exception {
        Map<String, Object> m = release("1.1", "index.html", "0123456789");
        serve(m, sign(m, KEYS.getPrivate()));
        // Leaves a 4-byte .part file, as if an earlier download had stopped; the expected single
        // request asks for bytes=4- and yields all 10 bytes.
        write(rkweb("versions/1.1/index.html.part"), "0123");

        start();

        assertEquals("0123456789", read(rkweb("versions/1.1/index.html")));
        assertTrue(rkweb("versions/1.1/.complete").isFile());
        // MirrorServer logs each request as "<path> <range>", so this is the only file request
        // made.
        assertEquals(Arrays.asList("/files/1.1/index.html bytes=4-"), fileRequests());
    }

    @Test
    public void versionOrderCanonicalFormBucketAndMirrorList() {
        // Versions compare part by part as numbers, so 10 beats 9 and a trailing .0 changes
        // nothing.
        assertTrue(Updater.compareVersions("1.10", "1.9") > 0);
        assertEquals(0, Updater.compareVersions("1.2", "1.2.0"));

        Map<String, Object> inner = new HashMap<>();
        inner.put("z", 1);
        inner.put("a", "q\"\\\n\u00e9");
        Map<String, Object> outer = new HashMap<>();
        outer.put("b", Arrays.asList(inner, null, true));
        outer.put("a", 2);
        assertEquals("{\"a\":2,\"b\":[{\"a\":\"q\\\"\\\\\\n\\u00e9\",\"z\":1},null,true]}",
                Updater.canonicalJson(outer));

        // The bucket must fall in 0..99 and be the same for the same id and version on every call.
        int b = Updater.bucket("uuid-1", "1.1");
        assertTrue(b >= 0 && b < 100);
        assertEquals(b, Updater.bucket("uuid-1", "1.1"));

        // The stored list is split on |, and the trailing empty entry is dropped.
        setMirrors("a|b|");
        assertEquals(Arrays.asList("a", "b"), Updater.mirrors(app));
    }

    // ── helpers ────────────────────────────────────────────────────────────

    private String url(String path) { return "http://127.0.0.1:" + port + "/" + path; }

    private void freeBlocks(int blocks) {
        // ShadowStatFs reports this count as the total, free and available blocks for the update
        // root's path.
        ShadowStatFs.registerStats(Updater.rootDir(app), blocks, blocks, blocks);
    }

    /** Puts the files on the mirror and returns an unsigned manifest listing them. */
    private Map<String, Object> release(String version, String... relAndText) throws Exception {
        Map<String, Object> files = new HashMap<>();
        long total = 0;
        // The arguments come in pairs of relative path and text.
        for (int i = 0; i < relAndText.length; i += 2) {
            File f = new File(mirrorRoot, "files/" + version + "/" + relAndText[i]);
            write(f, relAndText[i + 1]);
            Map<String, Object> meta = new HashMap<>();
            meta.put("sha256", Updater.sha256File(f));
            meta.put("size", f.length());
            files.put(relAndText[i], meta);
            total += f.length();
        }
        Map<String, Object> m = new HashMap<>();
        m.put("version", version);
        m.put("rolloutPercent", 100);
        m.put("minVersion", "1.0");
        m.put("bundleTotal", total);
        // {version} and {rel} are filled per file, which gives request paths such as
        // /files/1.1/index.html.
        m.put("filesBase", url("files/{version}/{rel}"));
        m.put("files", files);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> meta(Map<String, Object> m, String rel) {
        return (Map<String, Object>) ((Map<String, Object>) m.get("files")).get(rel);
    }

    private static String sign(Map<String, Object> m, PrivateKey key) throws Exception {
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(key);
        s.update(Updater.canonicalJson(m).getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
    }

    private void serve(Map<String, Object> m, String signature) throws Exception {
        // The signature is added to the JSON copy and not to m, so m stays the signed content and
        // can be changed and re-signed later.
        write(new File(mirrorRoot, "manifest.json"), new JSONObject(m).put("signature", signature).toString());
    }

    private List<String> fileRequests() {
        List<String> out = new ArrayList<>();
        // Keeps only /files/ entries, so manifest fetches don't count.
        for (String r : server.requests) if (r.startsWith("/files/")) out.add(r);
        return out;
    }

    private void assertNoFileFetched() { assertEquals(0, fileRequests().size()); }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static KeyPair keyPair() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            return g.generateKeyPair();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
