/*
 * Keeps a versioned web bundle under the app's files directory and decides which version is
 * active. A background sync fetches a manifest from a mirror list and checks its RSA signature
 * over a key-sorted JSON form. It gates each release by a per-device hash bucket, then downloads
 * every listed file with SHA-256 and size checks into versions/<v>/, writing a .complete marker
 * only when all files succeed. At cold start the newest complete version is written into
 * current.json, which resolveWebFile reads to map paths. Preferences hold the device UUID and
 * learned mirrors; RUNNING plus one worker thread keep a single sync in flight.
 */
package com.rentatro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads signed web bundle updates into filesDir/rkweb/versions/<v>/ and
 * activates the newest complete one at cold start by rewriting current.json.
 */
public class Updater {

    /**
     * Preferences file that stores both the persisted device UUID and the mirror list learned from
     * the last verified manifest.
     */
    private static final String PREFS = "rk_updater";
    /**
     * Headroom required on top of twice the bundle size before any download starts; 100 MiB is
     * 104,857,600 bytes.
     */
    private static final long MIN_FREE_BYTES = 100L * 1024 * 1024;

    /**
     * One worker thread, so queued sync jobs run one after another.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * True while a sync is queued or running; startBackgroundSync submits only when it flips from
     * false to true, and the job resets it in finally.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    /**
     * filesDir/rkweb holds current.json plus one versions/<v>/ directory per downloaded version.
     */
    static File rootDir(Context ctx) { return new File(ctx.getFilesDir(), "rkweb"); }
    static File versionsDir(Context ctx) { return new File(rootDir(ctx), "versions"); }
    static File currentJson(Context ctx) { return new File(rootDir(ctx), "current.json"); }

    /**
     * Any failure (missing file, bad JSON, I/O error) yields null, which callers treat as no
     * active version.
     */
    static String currentVersion(Context ctx) {
        try {
            File cj = currentJson(ctx);
            if (!cj.exists()) return null;
            JSONObject j = new JSONObject(slurp(cj));
            return j.optString("version", null);
        } catch (Exception e) { return null; }
    }

    /** Resolve a web-relative path to the active version's copy, with traversal
     *  defense (canon path must stay inside versions/<v>/). null = no such file. */
    static File resolveWebFile(Context ctx, String relPath) {
        try {
            String v = currentVersion(ctx);
            if (v == null) return null;
            File base = new File(versionsDir(ctx), v);
            File f = new File(base, relPath);
            // The trailing separator stops sibling directories from passing the prefix test, e.g.
            // a path inside versions/1.20 does not start with ".../versions/1.2/".
            String basePath = base.getCanonicalPath() + File.separator;
            if (!f.getCanonicalPath().startsWith(basePath)) return null; // traversal
            // Directories and missing files both give null.
            return f.isFile() ? f : null;
        } catch (Exception e) { return null; }
    }

    // ── Device UUID + deterministic rollout bucket ────────────────────────
    static String deviceUUID(Context ctx) {
        // Created once and persisted, so a device's bucket for a given version stays the same
        // across launches.
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String u = p.getString("uuid", null);
        if (u == null) { u = UUID.randomUUID().toString(); p.edit().putString("uuid", u).apply(); }
        return u;
    }

    /** HMAC-SHA256(key=uuid, msg=version), first 8 bytes → BigInt → mod 100. */
    static int bucket(String uuid, String version) {
        try {
            // The UUID is the key and the version is the message, so one device gets a stable but
            // different bucket for each release.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(uuid.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] h = mac.doFinal(version.getBytes(StandardCharsets.UTF_8));
            // Signum 1 reads the first 8 bytes as an unsigned 64-bit number, so mod 100 always
            // lands in 0..99.
            BigInteger b = new BigInteger(1, Arrays.copyOf(h, 8));
            return b.mod(BigInteger.valueOf(100)).intValue();
        } catch (Exception e) { return 100; } // fail safe: exclude on error
    }

    // ── Mirror list (baked default + nextMirrors from the last manifest) ──
    private static final String MIRRORS_B64 =
        "aHR0cHM6Ly9ya21vdmllcy11cGRhdGUucGFnZXMuZGV2L21hbmlmZXN0Lmpzb258aHR0cHM6Ly9naXRodWIuY29tL2ZvdGFqYXZpL3JrbW92aWVzLWNvbmZpZy9yZWxlYXNlcy9sYXRlc3QvZG93bmxvYWQvbWFuaWZlc3QuanNvbg==";

    /**
     * A stored list wins over the baked default; entries are '|'-separated and empty pieces are
     * dropped, e.g. "a|b|" gives [a, b].
     */
    static List<String> mirrors(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String raw = p.getString("mirrors", null);
        if (raw == null) {
            raw = new String(android.util.Base64.decode(MIRRORS_B64,
                android.util.Base64.DEFAULT), StandardCharsets.UTF_8);
        }
        List<String> out = new ArrayList<>();
        for (String m : raw.split("\\|")) if (!m.isEmpty()) out.add(m);
        return out;
    }

    // ── JSON → canonical (unsigned) form, then verify / fetch ─────────────
    @SuppressWarnings("unchecked")
    private static Object toJava(Object jsonVal) throws Exception {
        // Recursively turns org.json values into plain Maps and Lists so keys can be sorted;
        // JSONObject.NULL becomes Java null, which writeCanonical prints as null.
        if (jsonVal instanceof JSONObject) {
            JSONObject o = (JSONObject) jsonVal;
            Map<String, Object> m = new HashMap<>();
            java.util.Iterator<String> it = o.keys();
            while (it.hasNext()) { String k = it.next(); m.put(k, toJava(o.get(k))); }
            return m;
        } else if (jsonVal instanceof JSONArray) {
            JSONArray a = (JSONArray) jsonVal;
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) l.add(toJava(a.get(i)));
            return l;
        } else if (jsonVal == JSONObject.NULL) return null;
        return jsonVal;
    }

    /** Key-sorted JSON serialization over which the manifest signature is checked. */
    @SuppressWarnings("unchecked")
    private static void writeCanonical(StringBuilder sb, Object v) {
        if (v == null) { sb.append("null"); return; }
        if (v instanceof Map) {
            // TreeMap orders keys by natural String order, so the field order in the received text
            // never changes the signed bytes, e.g. {"b":1,"a":2} becomes {"a":2,"b":1}.
            TreeMap<String, Object> sorted = new TreeMap<>((Map<String, Object>) v);
            sb.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> e : sorted.entrySet()) {
                if (!first) sb.append(',');
                writeString(sb, e.getKey());
                sb.append(':');
                writeCanonical(sb, e.getValue());
                first = false;
            }
            sb.append('}');
        } else if (v instanceof List) {
            // Array elements keep their original order.
            sb.append('[');
            boolean first = true;
            for (Object o : (List<Object>) v) {
                if (!first) sb.append(',');
                writeCanonical(sb, o);
                first = false;
            }
            sb.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            // Numbers print through Java's toString, so an Integer 5 gives 5; the signer's
            // serialization must match these forms byte for byte.
            sb.append(v.toString());
        } else {
            // Strings and any other value are written as quoted, escaped strings.
            writeString(sb, String.valueOf(v));
        }
    }

    private static void writeString(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    /**
     * Entry point used by verifyManifest to produce the exact bytes the signature covers.
     */
    static String canonicalJson(Object canonical) {
        StringBuilder sb = new StringBuilder();
        writeCanonical(sb, canonical);
        return sb.toString();
    }

    // Public key (base64 X.509 SubjectPublicKeyInfo) that verifies manifest
    // signatures (SHA256withRSA).
    private static final String PUBKEY_B64 =
        "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAyTRj1KfPoBRzomEWBFDqLnlJ" +
        "XB6aUIvmrqtZgtNuM7cUnTRTzDYvZJxI9TYfhKPSqvMwv5TrEYqn8lfJvJteTqq7Fqbh" +
        "rP+zPjZnV4GjJrr8rK0CO/ZiSop31R57t25nHBWF1gaen/Skhhwn8xS/9JYMQg6vOhH6" +
        "ZOEeGFUu6x8XMZuFDe4wrO6PJw0eQ9MkPHhewjrWG5n3z5I7yWy1glC9S1LEMnknwAGJ" +
        "VyvP4a/UzN0JRV4EP4AJZvzdOfVNYvT4kq7+HupPn0Ao/yrl8rcoqzBBf0F2LIG+W1HJ" +
        "Ddi1QA3q937FpKsEwV4HjQ9I14ubTnMVyeFno3bsG+RDZ0gCz3LjrRoRQSdeCLj33f5f" +
        "3LnkRoisNXNoeynoHbngbY3nMsVWE31sPfVZSpsQH6WSeeoNqL2vqyjan+rjBP586GE5" +
        "7PpurjEjcqUzTtkcgHEoFZV+wc5mmg7J86a9RnNOuxs67nsOFU62AjPWcGivbkpZk+oZ" +
        "0IyKWfsE5pSY0xhLNpTdZd4GKuK57IuYqxZVpxkPtwoHfniKl98kO7JmVQAQVpuzhVzi" +
        "h6jFfN6KkO8FJR0Nu/6e7d7ROkn2z5l5mn0M7KzhPLdfbK5fscZlQFeymzDFViubyYpl" +
        "BguJ72nIODfJDXX//GD/lMMJGltI2nGxmDnJ1xoRVH+shV0CAwEAAQ==";
    /**
     * Parsed lazily and cached; volatile makes the assigned key visible to other threads, and a
     * race only means the same key is parsed twice.
     */
    private static volatile PublicKey PUBKEY = null;

    /**
     * Decodes the DER SubjectPublicKeyInfo once and reuses it for every verification.
     */
    private static PublicKey pubkey() throws Exception {
        if (PUBKEY == null) {
            byte[] der = android.util.Base64.decode(PUBKEY_B64, android.util.Base64.DEFAULT);
            PUBKEY = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        }
        return PUBKEY;
    }

    /** Verify RSASSA-PKCS1-v1_5 SHA256 signature; returns the manifest as a map or null. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> verifyManifest(String text) {
        try {
            JSONObject j = new JSONObject(text);
            // A missing signature field throws, which lands in the catch and returns null.
            String sig = j.getString("signature");
            // Removed before canonicalizing because the signature covers the rest of the document,
            // not itself.
            j.remove("signature");
            byte[] data = canonicalJson(toJava(j)).getBytes(StandardCharsets.UTF_8);
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(pubkey());
            s.update(data);
            if (!s.verify(android.util.Base64.decode(sig, android.util.Base64.DEFAULT))) return null;
            // Built from the same object after removal, so the returned map has no signature key.
            return (Map<String, Object>) toJava(j);
        } catch (Exception e) { return null; }
    }

    /**
     * Returns the status as text such as "HTTP 206" and passes the body stream (the error stream
     * for non-2xx) through out[0]; the caller reads and closes it.
     */
    private static String httpGet(String urlStr, int timeout, Long offset, InputStream[] out) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        c.setConnectTimeout(timeout);
        c.setReadTimeout(timeout);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/124.0.0.0 Mobile Safari/537.36");
        c.setRequestProperty("Accept", "application/json, */*");
        // Asks the server to resume from the given byte; a server may still answer 200 with the
        // full body.
        if (offset != null && offset > 0) c.setRequestProperty("Range", "bytes=" + offset + "-");
        int code = c.getResponseCode();
        InputStream is = (code >= 200 && code < 300) ? c.getInputStream() : c.getErrorStream();
        if (out != null) out[0] = is;
        return "HTTP " + code;
    }

    private static String fetchText(String urlStr, int timeout) throws Exception {
        InputStream[] holder = new InputStream[1];
        String status = httpGet(urlStr, timeout, null, holder);
        // Only 200 and 206 pass; anything else becomes an exception like "HTTP 404" that
        // fetchManifest catches before trying the next mirror.
        if (!status.equals("HTTP 200") && !status.equals("HTTP 206")) {
            if (holder[0] != null) holder[0].close();
            throw new Exception(status);
        }
        return slurp(holder[0]);
    }

    /** Fetch + verify the manifest; adapt the mirror set from nextMirrors.
     *  null = no mirror returned a valid manifest. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> fetchManifest(Context ctx) {
        // Mirrors are tried in list order; the first one whose text passes verifyManifest wins,
        // and network errors and bad signatures both fall through.
        for (String mirror : mirrors(ctx)) {
            try {
                String url = mirror.endsWith("manifest.json") ? mirror
                        : mirror.replaceAll("/$", "") + "/manifest.json";
                String text = fetchText(url, 10000);
                Map<String, Object> m = verifyManifest(text);
                if (m == null) continue;
                // A verified nextMirrors list replaces the stored mirrors for all later calls;
                // each entry gets a trailing '|', which mirrors() ignores.
                Object nm = m.get("nextMirrors");
                if (nm instanceof List) {
                    StringBuilder joined = new StringBuilder();
                    for (Object s : (List<Object>) nm) joined.append(s).append('|');
                    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                       .edit().putString("mirrors", joined.toString()).apply();
                }
                return m;
            } catch (Exception ignored) {}
        }
        return null;
    }

    // ── Cold-start promotion: activate the newest complete downloaded version
    //    by pointing current.json at it. Never rewinds (strictly greater only).
    //    Deletes ONLY versions other than the one promoted.
    static String maybePromoteAtColdStart(Context ctx) {
        try {
            String cur = currentVersion(ctx);
            File vdir = versionsDir(ctx);
            // listFiles returns null when versions/ does not exist yet, which the guard below
            // handles.
            File[] entries = vdir.listFiles();
            String newest = null;
            if (entries != null) for (File d : entries) {
                if (!d.isDirectory()) continue;
                // Only directories that syncOnce marked .complete can be activated, so partial
                // downloads never become live.
                if (!new File(d, ".complete").isFile()) continue;
                // Picks the numerically highest, so "1.10" beats "1.9".
                if (newest == null || compareVersions(d.getName(), newest) > 0) newest = d.getName();
            }
            if (newest == null) return null;
            // An equal or lower candidate leaves current.json untouched and returns null.
            if (cur != null && compareVersions(newest, cur) <= 0) return null; // strictly greater
            // Atomic pointer write (tmp + rename).
            File tmp = new File(rootDir(ctx), "current.json.tmp");
            writeString(tmp, "{\"version\":\"" + newest + "\"}");
            // If the rename fails the temp file is removed and the old pointer stays active.
            if (!tmp.renameTo(currentJson(ctx))) { tmp.delete(); return null; }
            // GC: drop every version except the newly promoted one.
            if (entries != null) for (File d : entries) {
                if (d.isDirectory() && !d.getName().equals(newest)) deleteRec(d);
            }
            return newest;
        } catch (Exception e) { return null; }
    }

    /**
     * Compares dot-separated integers; missing trailing parts count as 0, so "1.2" equals "1.2.0"
     * and "1.10" vs "1.9" returns 10 - 9 = 1. A non-numeric part throws NumberFormatException.
     */
    static int compareVersions(String a, String b) {
        String[] as = a.split("\\."), bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            int x = i < as.length ? Integer.parseInt(as[i]) : 0;
            int y = i < bs.length ? Integer.parseInt(bs[i]) : 0;
            if (x != y) return x - y;
        }
        return 0;
    }

    /** Best-effort single-flight trigger; watches connectivity so it re-attempts
     *  when the network returns after an offline failure. */
    static void startBackgroundSync(final Context ctx) {
        // Registered before the flag check so that even a failed offline attempt leaves a callback
        // to retry later.
        registerNetCallback(ctx);
        // Concurrent callers lose the compareAndSet and return without queueing a second job.
        if (RUNNING.compareAndSet(false, true)) IO.execute(() -> {
            try { syncOnce(ctx); } catch (Exception ignored) { }
            finally { RUNNING.set(false); }
        });
    }

    /**
     * Non-null once registered; registration happens only on the first successful call and the
     * callback is kept for the life of the process.
     */
    private static android.net.ConnectivityManager.NetworkCallback netCb = null;
    private static void registerNetCallback(final Context ctx) {
        try {
            android.net.ConnectivityManager cm =
                (android.net.ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null || netCb != null) return;
            netCb = new android.net.ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(android.net.Network network) {
                    // Fires whenever a network with internet capability becomes available;
                    // overlapping triggers are absorbed by RUNNING.
                    startBackgroundSync(ctx); // RUNNING guards single-flight
                }
            };
            android.net.NetworkRequest req = new android.net.NetworkRequest.Builder()
                .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
            cm.registerNetworkCallback(req, netCb);
        } catch (Exception ignored) { }
    }

    private static void syncOnce(Context ctx) {
        Map<String, Object> manifest = fetchManifest(ctx);
        if (manifest == null) return;
        String version = String.valueOf(manifest.get("version"));
        // Compared with a bucket in 0..99, so 0 admits no gated device and 100 admits every
        // device.
        int rollout = ((Number) manifest.get("rolloutPercent")).intValue();
        String minVersion = String.valueOf(manifest.get("minVersion"));
        @SuppressWarnings("unchecked")
        Map<String, Object> files = (Map<String, Object>) manifest.get("files");
        if (version == null || files == null) return;

        String cur = currentVersion(ctx);
        // Only a version strictly newer than the active one is downloaded.
        boolean hasNew = (cur == null) || compareVersions(version, cur) > 0;
        if (!hasNew) return;
        // Devices with nothing active, or active below minVersion, skip the rollout gate; e.g.
        // active 1.0 with minVersion 1.2 is always eligible.
        boolean bypassRollout = (cur == null) || compareVersions(cur, minVersion) < 0;
        // Bucket 37 with rollout 40 is eligible; with rollout 37 it is not.
        boolean eligible = bypassRollout || bucket(deviceUUID(ctx), version) < rollout;
        if (!eligible) return;

        long bundleTotal = ((Number) manifest.get("bundleTotal")).longValue();
        rootDir(ctx).mkdirs(); // StatFs throws for a path that does not exist yet
        StatFs sf = new StatFs(rootDir(ctx).getAbsolutePath());
        long free = sf.getAvailableBlocksLong() * sf.getBlockSizeLong();
        // E.g. a 50 MiB bundle needs at least 200 MiB available: 2 × 50 + 100.
        if (free < bundleTotal * 2 + MIN_FREE_BYTES) return; // no headroom = no download

        File verDir = new File(versionsDir(ctx), version);
        verDir.mkdirs();
        // Reclaim non-target partials.
        File[] vd = versionsDir(ctx).listFiles();
        if (vd != null) for (File d : vd) {
            if (d.isDirectory() && !d.getName().equals(version)
                    && !new File(d, ".complete").isFile()) deleteRec(d);
        }
        String[] bases = fileBases(manifest, ctx, version);
        boolean ok = true;
        for (Map.Entry<String, Object> en : files.entrySet()) {
            String rel = en.getKey();
            @SuppressWarnings("unchecked")
            Map<String, Object> meta = (Map<String, Object>) en.getValue();
            String sha = String.valueOf(meta.get("sha256"));
            long size = ((Number) meta.get("size")).longValue();
            // Stays -2 when there are no bases, which counts as failure below.
            int r = -2;
            for (String base : bases) {
                // Each base carries a {rel} placeholder; backslashes in the manifest path become
                // slashes for the URL.
                String url = base.replace("{rel}", rel.replace("\\", "/"));
                r = downloadOne(url, sha, size, verDir, rel);
                // A transient 0 moves on to the next base; success or -1 stops trying bases for
                // this file.
                if (r == 1 || r == -1) break; // done or definitive corruption
            }
            // One failed file aborts the version without writing .complete, but files already
            // verified stay and are skipped next time by downloadOne's hash check.
            if (r != 1) { ok = false; break; }
        }
        if (ok) {
            // The .complete marker is the only signal maybePromoteAtColdStart accepts.
            try { new File(verDir, ".complete").createNewFile(); } catch (Exception ignored) {}
        }
    }

    /** Download base candidates, deduplicated in order: the manifest's filesBase
     *  ({version} filled in), each manifest.json mirror's directory, then the
     *  release assets for this version. */
    private static String[] fileBases(Map<String, Object> manifest, Context ctx, String version) {
        List<String> candidates = new ArrayList<>();
        // Substitutes the version into the manifest's base; downloadOne URLs are formed later by
        // replacing {rel}.
        String filesBase = String.valueOf(manifest.get("filesBase")).replace("{version}", version);
        candidates.add(filesBase);
        for (String m : mirrors(ctx)) {
            if (m.endsWith("manifest.json")) {
                candidates.add(m.substring(0, m.length() - "manifest.json".length()) + "{rel}");
            }
        }
        // Fixed release-asset location keyed by version, tried last.
        candidates.add("https://github.com/example-dev/rentatro-config/releases/download/web-v" + version + "/{rel}");
        Set<String> seen = new HashSet<>();
        List<String> uniq = new ArrayList<>();
        // The HashSet drops repeats while the list keeps first-seen order; empty bases are
        // skipped.
        for (String b : candidates) if (!b.isEmpty() && seen.add(b)) uniq.add(b);
        return uniq.toArray(new String[0]);
    }

    /** @return 1 = file verified and moved into place; -1 = unsafe path or a
     *  full-size partial download that fails verification remains; 0 = transient failure. */
    private static int downloadOne(String url, String sha, long size, File verDir, String rel) {
        // Any ".." substring is rejected, including names like "a..b".
        if (rel.contains("..")) return -1; // defend against traversal in manifest rel
        File dest = new File(verDir, rel);
        File part = new File(verDir, rel + ".part");
        dest.getParentFile().mkdirs();
        // A destination already matching the hash needs no network.
        if (dest.isFile() && sha256File(dest).equals(sha)) return 1; // already verified
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                // The length of an existing .part file is the resume offset.
                long offset = part.isFile() ? part.length() : 0;
                // A full-size partial is either verified and renamed, or deleted and restarted
                // from 0.
                if (offset == size) {
                    if (sha256File(part).equals(sha)) return part.renameTo(dest) ? 1 : 0;
                    part.delete(); offset = 0;
                }
                InputStream[] holder = new InputStream[1];
                String status = httpGet(url, 15000, offset > 0 ? offset : null, holder);
                // "HTTP 206".substring(5) is "206".
                int code = Integer.parseInt(status.substring(5));
                // A non-2xx response waits 2 s and uses up one of the three attempts.
                if (code != 200 && code != 206) {
                    if (holder[0] != null) holder[0].close();
                    Thread.sleep(2000); continue;
                }
                // 206 means the Range was honored, so bytes are appended; 200 means a full body,
                // so the partial is overwritten from the start.
                boolean append = (code == 206);
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                try (OutputStream os = new FileOutputStream(part, append); InputStream is = holder[0]) {
                    byte[] buf = new byte[65536];
                    int n;
                    // Each chunk of up to 64 KiB is written and hashed as it arrives; the loop ends
                    // when read returns -1.
                    while ((n = is.read(buf)) > 0) { os.write(buf, 0, n); md.update(buf, 0, n); }
                }
                // Both hash and total size must match before the rename; after an append the hash
                // covers the whole .part, not only this response. A failed rename returns 0.
                if ((append ? sha256File(part) : hex(md.digest())).equals(sha) && part.length() == size) return part.renameTo(dest) ? 1 : 0;
                // On mismatch the partial is removed so the next attempt starts from byte 0.
                part.delete(); // corrupt/restart clean; retry
            } catch (Exception e) {
                // Any exception also waits 2 s before the next attempt.
                try { Thread.sleep(2000); } catch (InterruptedException ignored) { }
            }
        }
        // Attempts exhausted: a leftover full-size partial that fails verification → -1, else 0,
        // so an incomplete partial is resumed from the next base.
        return (part.isFile() && part.length() >= size && !sha256File(part).equals(sha)) ? -1 : 0;
    }

    // ── helpers ─────────────────────────────────────────────────────────────
    static String sha256File(File f) {
        // Streams the file through SHA-256 in 64 KiB chunks and returns lowercase hex; any I/O
        // error returns an empty string.
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            InputStream is = new FileInputStream(f);
            byte[] buf = new byte[65536]; int n;
            while ((n = is.read(buf)) > 0) md.update(buf, 0, n);
            is.close();
            return hex(md.digest());
        } catch (Exception e) { return ""; }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // %02x on a byte gives two lowercase digits, e.g. -1 becomes "ff".
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String slurp(File f) throws Exception {
        FileInputStream is = new FileInputStream(f);
        String s = slurp(is); is.close(); return s;
    }
    /**
     * Reads to end of stream, closes it, and decodes the bytes as UTF-8.
     */
    private static String slurp(InputStream is) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
        is.close();
        return bo.toString("UTF-8");
    }
    /**
     * Replaces any existing content of the file.
     */
    private static void writeString(File f, String s) throws Exception {
        FileOutputStream os = new FileOutputStream(f);
        os.write(s.getBytes(StandardCharsets.UTF_8)); os.close();
    }
    private static void deleteRec(File f) {
        // Depth-first: children are removed before their directory, since a non-empty directory
        // cannot be deleted; individual failures are ignored.
        if (f.isDirectory()) { File[] c = f.listFiles(); if (c != null) for (File cc : c) deleteRec(cc); }
        f.delete();
    }
}
