package com.renrovia.amtbtn.host;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;

/**
 * Stand-in for the society's server (JSON tables, images, PDFs, MP3s, MP4s), which can't be had here. The tests
 * and the start run it in their own JVM: HTTPS on port 443 and HTTP on port 80, with the same routes, on the
 * loopback address that stubs/host/hosts gives every server name. Its folder is the system property stubs.dir.
 */
public final class StubServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static Map<String, JSONArray> tables;
    private static PrivateKey privateKey;
    private static Server https;
    private static Server http;

    private StubServer() {
    }

    /** Starts both servers, once, with every table loaded from data/<table>.json. */
    public static synchronized void start() {
        if (https != null) return;
        try {
            tables = new HashMap<>();
            for (File file : new File(dir(), "data").listFiles()) {
                tables.put(file.getName().replace(".json", ""), new JSONArray(read(file)));
            }
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(read(new File(dir(), "keys/rsa_private_key.txt")).trim())));
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(dir(), "keys/server.p12"))) {
                keyStore.load(in, PASSWORD);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, PASSWORD);
            https = new Server(443);
            https.makeSecure(NanoHTTPD.makeSSLSocketFactory(keyStore, keys), null);
            https.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            http = new Server(80);
            http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("stub server: " + e, e);
        }
    }

    /** Stops both servers; the next start() loads the tables from disk again. */
    public static synchronized void stop() {
        if (https != null) https.stop();
        if (http != null) http.stop();
        https = null;
        http = null;
    }

    /** The rows that the server serves for a table; a test may change them. */
    public static JSONArray table(String name) {
        return tables.get(name);
    }

    private static File dir() {
        return new File(System.getProperty("stubs.dir"));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static final class Server extends NanoHTTPD {
        Server(int port) {
            super("127.0.0.1", port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            String uri = session.getUri().replaceAll("/+", "/");
            if (uri.equals("/")) return newFixedLengthResponse("OK");
            if (uri.equals("/test_app_json_all.php")) return table(session.getParameters().get("e"));
            if (uri.matches("/resource/(image|doc|video)/[^/]+")) {
                File file = new File(dir(), "files" + uri);
                try {
                    return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(uri), new FileInputStream(file), file.length());
                } catch (IOException e) {
                    // not there: 404 below
                }
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
        }

        /** The rows of the table whose name e holds, RSA-encrypted and Base64-encoded. */
        private Response table(List<String> e) {
            String name;
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, privateKey);
                name = new String(cipher.doFinal(Base64.getMimeDecoder().decode(e.get(0))), StandardCharsets.UTF_8);
            } catch (Exception ex) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "cannot decrypt e");
            }
            JSONArray rows = tables.get(name);
            if (rows == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no table " + name);
            return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", rows.toString());
        }
    }
}
