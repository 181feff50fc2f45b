/*
 * Fetches update metadata and APK files over HTTPS from one fixed host family. open follows
 * redirects itself so hostOk is applied to every hop; fetchText and download both start from open,
 * then read the body under a byte cap and always disconnect in finally. download also hashes the
 * bytes as they stream to disk and reports percentages to a caller-supplied callback.
 */
package com.alromex.voiceroom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

// Self-update plumbing. Enforces https on the update host and its subdomains (no open redirects) and caps response sizes.

final class Updater {
    static final String HOST = "updates.example";
    static final String VERSION_URL = "https://voiceroom." + HOST + "/version.json";
    /**
     * 60 MiB, that is 62,914,560 bytes, checked against both the declared length and the bytes
     * actually read.
     */
    static final long MAX_APK = 60L * 1024 * 1024;

    static boolean hostOk(URL u) {
        String h = u.getHost() == null ? "" : u.getHost().toLowerCase();
        // The suffix match includes a leading dot, so a.updates.example passes but
        // xupdates.example does not; any explicit port, even 443, fails because getPort returns -1
        // only when none is given.
        return "https".equals(u.getProtocol()) && (h.equals(HOST) || h.endsWith("." + HOST)) && u.getPort() == -1;
    }

    /** Opens the URL with protocol/host re-checked on every redirect hop. */
    static HttpURLConnection open(String url) throws Exception {
        // Four iterations allow the first request plus three redirects; a fourth redirect leaves
        // the loop and throws "redirects".
        for (int hop = 0; hop < 4; hop++) {
            URL u = new URL(url);
            if (!hostOk(u)) throw new Exception("host");
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(8000);
            c.setReadTimeout(20000);
            c.setRequestProperty("User-Agent", "VoiceRoom-update");
            c.setRequestProperty("Cache-Control", "no-cache");
            int code = c.getResponseCode();
            if (code == 200) return c;
            if (code == 301 || code == 302 || code == 307 || code == 308) {
                String loc = c.getHeaderField("Location");
                c.disconnect();
                if (loc == null) throw new Exception("redirect");
                // new URL(base, loc) resolves absolute, relative and protocol-relative Location
                // values, and the next iteration re-checks the result with hostOk.
                url = new URL(u, loc).toString();   // resolve relative against current URL
                continue;
            }
            c.disconnect();
            throw new Exception("http" + code);
        }
        throw new Exception("redirects");
    }

    /** Reads a small text response (size-capped). */
    static String fetchText(String url, int maxBytes) throws Exception {
        HttpURLConnection c = open(url);
        try (InputStream in = c.getInputStream()) {
            // One spare byte lets an oversize body be detected: with maxBytes 10, an 11-byte body
            // makes off 11 and throws, while a 10-byte body leaves one free slot and the next read
            // returns -1.
            byte[] buf = new byte[maxBytes + 1];
            int off = 0, n;
            while ((n = in.read(buf, off, buf.length - off)) > 0) {
                off += n;
                if (off > maxBytes) throw new Exception("big");
            }
            return new String(buf, 0, off, "UTF-8");
        } finally {
            c.disconnect();
        }
    }

    interface Progress { void onPercent(int p); }

    /** Downloads the APK to `dest` with a size cap, returning its SHA-256 hex. */
    static String download(String url, File dest, Progress progress) throws Exception {
        HttpURLConnection c = open(url);
        try (InputStream in = c.getInputStream();
             FileOutputStream out = new FileOutputStream(dest)) {
            // getContentLengthLong returns -1 when the length is unknown, which passes this check
            // and disables progress below, leaving the running total to enforce the cap.
            long len = c.getContentLengthLong();
            if (len > MAX_APK) throw new Exception("big");
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[16384];
            long total = 0;
            int n, lastPct = -1;
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > MAX_APK) throw new Exception("big");
                md.update(buf, 0, n);
                out.write(buf, 0, n);
                if (len > 0) {
                    // Example: 5,000,000 of 20,000,000 bytes gives 25; the callback fires only
                    // when the integer percent changes, so at most about 101 times.
                    int pct = (int) (total * 100 / len);
                    if (pct != lastPct) { lastPct = pct; progress.onPercent(pct); }
                }
            }
            // Forces the written bytes to the device before the hash is returned.
            out.getFD().sync();
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits, giving a 64-character string.
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } finally {
            c.disconnect();
        }
    }
}
