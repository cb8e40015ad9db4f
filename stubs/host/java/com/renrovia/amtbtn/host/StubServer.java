// A stand-in for the society's server (JSON tables, images, PDFs, MP3s, MP4s), since the
// app's real server can't be had here. The tests and the app's start command run it inside
// their own JVM: HTTPS on port 443 and HTTP on port 80, both with the same routes, on the
// loopback address (the hosts file in stubs/host maps the server names there).
package com.renrovia.amtbtn.host;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;

public final class StubServer {

    private static final String HOST = "127.0.0.1";
    private static final int HTTPS_PORT = 443;
    private static final int HTTP_PORT = 80;
    private static final char[] KEY_PASSWORD = "changeit".toCharArray();
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final String TABLE_PATH = "/test_app_json_all.php";

    /** Table name to its live rows; null until loaded, and again after stop(). */
    private static volatile Map<String, JSONArray> tables;
    private static volatile PrivateKey privateKey;
    private static Server https;
    private static Server http;
    private static boolean running;

    private StubServer() {
    }

    /**
     * Starts the HTTPS server on port 443 and the HTTP server on port 80 (both same routes),
     * once; loads every table from &lt;stubs.dir&gt;/data/&lt;table&gt;.json. Calling it while
     * running does nothing.
     */
    public static synchronized void start() {
        if (running) {
            return;
        }
        loadTables();
        loadPrivateKey();
        try {
            https = new Server(HTTPS_PORT);
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(keysDir(), "server.p12"))) {
                keyStore.load(in, KEY_PASSWORD);
            }
            KeyManagerFactory keyManagerFactory =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, KEY_PASSWORD);
            https.makeSecure(NanoHTTPD.makeSSLSocketFactory(keyStore, keyManagerFactory), null);
            http = new Server(HTTP_PORT);
        } catch (Exception e) {
            https = null;
            http = null;
            throw new IllegalStateException("stub server: cannot set up: " + e, e);
        }
        https = startOrNull(https);
        try {
            http = startOrNull(http);
        } catch (RuntimeException e) {
            if (https != null) {
                https.stop();
                https = null;
            }
            throw e;
        }
        running = true;
    }

    /** Stops both servers; the next start() reloads the tables from disk. */
    public static synchronized void stop() {
        if (https != null) {
            https.stop();
            https = null;
        }
        if (http != null) {
            http.stop();
            http = null;
        }
        running = false;
        tables = null;
    }

    /**
     * The live rows of a table as served (the same object, so a test may add/remove/change
     * rows); null for a table the server doesn't have.
     */
    public static JSONArray table(String name) {
        Map<String, JSONArray> t = tables;
        if (t == null) {
            synchronized (StubServer.class) {
                loadTables();
                t = tables;
            }
        }
        return t.get(name);
    }

    // ---------------------------------------------------------------- set-up

    private static File baseDir() {
        String dir = System.getProperty("stubs.dir");
        if (dir == null || dir.isEmpty()) {
            throw new IllegalStateException("stub server: system property stubs.dir is not set");
        }
        return new File(dir);
    }

    private static File dataDir() {
        return new File(baseDir(), "data");
    }

    private static File filesDir() {
        return new File(baseDir(), "files");
    }

    private static File keysDir() {
        return new File(baseDir(), "keys");
    }

    /** Loads the tables from disk unless they are loaded already. Called under the class lock. */
    private static void loadTables() {
        if (tables != null) {
            return;
        }
        File[] files = dataDir().listFiles((d, n) -> n.endsWith(".json"));
        if (files == null) {
            throw new IllegalStateException("stub server: no data folder at " + dataDir());
        }
        Map<String, JSONArray> loaded = new ConcurrentHashMap<>();
        for (File f : files) {
            String name = f.getName().substring(0, f.getName().length() - ".json".length());
            try {
                String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                loaded.put(name, new JSONArray(text));
            } catch (Exception e) {
                throw new IllegalStateException("stub server: cannot load table " + f + ": " + e, e);
            }
        }
        tables = loaded;
    }

    private static void loadPrivateKey() {
        if (privateKey != null) {
            return;
        }
        try {
            String text = new String(
                    Files.readAllBytes(new File(keysDir(), "rsa_private_key.txt").toPath()),
                    StandardCharsets.US_ASCII);
            byte[] der = Base64.getMimeDecoder().decode(text.trim());
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        } catch (Exception e) {
            throw new IllegalStateException("stub server: cannot load the RSA private key: " + e, e);
        }
    }

    /**
     * Starts a server; returns it, or null when its port is already bound (e.g. another class
     * loader's copy of this class already serves it), which counts as running.
     */
    private static Server startOrNull(Server server) {
        try {
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            return server;
        } catch (IOException e) {
            if (alreadyInUse(e)) {
                return null;
            }
            throw new IllegalStateException(
                    "stub server: cannot start on port " + server.port + ": " + e, e);
        }
    }

    /** A BindException for a port already bound (not one for want of rights, say). */
    private static boolean alreadyInUse(IOException e) {
        Throwable t = e instanceof BindException ? e : e.getCause();
        if (!(t instanceof BindException)) {
            return false;
        }
        String message = t.getMessage();
        return message == null || message.toLowerCase(Locale.ROOT).contains("in use");
    }

    // ---------------------------------------------------------------- routes

    private static final class Server extends NanoHTTPD {
        final int port;

        Server(int port) {
            super(HOST, port);
            this.port = port;
        }

        @Override
        protected boolean useGzipWhenAccepted(Response r) {
            return false; // plain bodies with a Content-Length
        }

        @Override
        public Response serve(IHTTPSession session) {
            try {
                return route(session);
            } catch (Exception e) {
                return text(Response.Status.INTERNAL_ERROR, "Internal error: " + e);
            }
        }
    }

    private static NanoHTTPD.Response route(NanoHTTPD.IHTTPSession session) {
        String uri = session.getUri();
        if (uri == null || uri.isEmpty()) {
            uri = "/";
        }
        uri = uri.replaceAll("/{2,}", "/");
        if (uri.equals("/")) {
            return text(NanoHTTPD.Response.Status.OK, "OK");
        }
        if (uri.equals(TABLE_PATH)) {
            return serveTable(session);
        }
        if (uri.startsWith("/resource/image/") || uri.startsWith("/resource/doc/")
                || uri.startsWith("/resource/video/")) {
            return serveFile(uri);
        }
        return notFound();
    }

    private static NanoHTTPD.Response serveTable(NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Method method = session.getMethod();
        if (method == NanoHTTPD.Method.POST || method == NanoHTTPD.Method.PUT) {
            try {
                session.parseBody(new HashMap<>()); // reads the (empty) body off the connection
            } catch (Exception ignored) {
                // the parameter comes in the query string; the body doesn't matter
            }
        }
        List<String> values = session.getParameters().get("e");
        String e = values == null || values.isEmpty() ? null : values.get(0);
        if (e == null || e.trim().isEmpty()) {
            return text(NanoHTTPD.Response.Status.BAD_REQUEST, "Bad request: no parameter e");
        }
        String name;
        try {
            // a '+' that came unescaped was decoded to a space
            byte[] sealed = Base64.getMimeDecoder().decode(e.trim().replace(' ', '+'));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            name = new String(cipher.doFinal(sealed), StandardCharsets.UTF_8).trim();
        } catch (Exception ex) {
            return text(NanoHTTPD.Response.Status.BAD_REQUEST, "Bad request: cannot decrypt e");
        }
        Map<String, JSONArray> t = tables;
        JSONArray rows = t == null ? null : t.get(name);
        if (rows == null) {
            return notFound();
        }
        String body;
        synchronized (rows) {
            body = rows.toString();
        }
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, JSON_TYPE, body);
    }

    private static NanoHTTPD.Response serveFile(String uri) {
        if (uri.contains("..") || uri.contains("\\")) {
            return text(NanoHTTPD.Response.Status.FORBIDDEN, "Forbidden");
        }
        File file = new File(filesDir(), uri.substring(1));
        if (!file.isFile()) {
            return notFound();
        }
        try {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK,
                    contentType(file.getName()), new FileInputStream(file), file.length());
        } catch (IOException e) {
            return notFound();
        }
    }

    private static String contentType(String fileName) {
        String n = fileName.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) {
            return "image/png";
        }
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (n.endsWith(".pdf")) {
            return "application/pdf";
        }
        if (n.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (n.endsWith(".mp4")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }

    private static NanoHTTPD.Response notFound() {
        return text(NanoHTTPD.Response.Status.NOT_FOUND, "Not Found");
    }

    private static NanoHTTPD.Response text(NanoHTTPD.Response.IStatus status, String body) {
        return NanoHTTPD.newFixedLengthResponse(status, "text/plain; charset=utf-8", body);
    }
}
