/*
 * Stand-in for the travel backend that the app calls and that cannot be had: a small HTTP/1.1 server on
 * 127.0.0.1 reached through the JVM's proxy settings. Plain http arrives with an absolute URI; https arrives
 * as CONNECT and is answered with TLS from the PKCS12 key store named by -Dstubserver.keystore. Paths with
 * index.php/<endpoint> go to Store; other paths serve media (uploads as stored, seed media as generated
 * plain images).
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Every connection carries one request, plain or tunnelled through CONNECT and TLS, and is then
 * closed, and every reply says Connection: close, so clients open a new connection per call
 * instead of reusing one as HTTP/1.1 allows by default. Endpoint replies come from the in-memory
 * Store, and reset() restores its seed state and clears the log of plain-http paths.
 */
public class TravelServer {

    private final ServerSocket serverSocket;
    private final ExecutorService pool;
    private final Store store = new Store();
    private SSLSocketFactory sslFactory;
    private final List<String> cleartext = new CopyOnWriteArrayList<>();

    private TravelServer(int port) throws IOException {
        store.reset();
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        Thread accept = new Thread(this::acceptLoop, "stubserver-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port) with the seed loaded. */
    public static TravelServer start(int port) {
        try {
            return new TravelServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Points this JVM's standard proxy settings, http and https, at this server. */
    public TravelServer useAsProxy() {
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(port()));
        }
        return this;
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** Reloads the seed: fresh state, no tokens, no uploads, no reset codes. */
    public void reset() {
        store.reset();
        cleartext.clear();
    }

    /** The paths asked for over plain http (not through CONNECT and TLS) since the last reset. */
    public List<String> cleartextPaths() {
        return cleartext;
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    /** The reset code last issued by reset_password for this email, or null. */
    public String resetCode(String email) {
        return store.resetCode(email);
    }

    /** Logs in as the login endpoint does; returns the new token, or null on a wrong email or password. */
    public String login(String email, String password) {
        return store.login(email, password);
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                pool.execute(() -> serve(socket));
            } catch (Exception e) {
                if (serverSocket.isClosed())
                    return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            Request request = Request.read(s.getInputStream());
            if (request == null)
                return;
            if (!"CONNECT".equals(request.method)) {
                cleartext.add(request.path);
                respond(request, s.getOutputStream());
                return;
            }
            SSLSocketFactory factory = ssl();
            if (factory == null) {
                send(s.getOutputStream(), 502, "text/plain", "no key store: set -Dstubserver.keystore".getBytes(StandardCharsets.UTF_8));
                return;
            }
            s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            s.getOutputStream().flush();
            String host = request.target.contains(":") ? request.target.substring(0, request.target.lastIndexOf(':')) : request.target;
            try (SSLSocket tls = (SSLSocket) factory.createSocket(s, host, s.getPort(), true)) {
                tls.setUseClientMode(false);
                tls.startHandshake();
                Request inner = Request.read(tls.getInputStream());
                if (inner != null)
                    respond(inner, tls.getOutputStream());
            }
        } catch (Exception e) {
            // the client went away or spoke something else: drop the connection
        }
    }

    private synchronized SSLSocketFactory ssl() throws Exception {
        String path = System.getProperty("stubserver.keystore");
        if (sslFactory == null && path != null) {
            char[] password = System.getProperty("stubserver.keystorePassword", "changeit").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(path)) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf;
            SSLContext context;
            try {
                // the JDK's own provider, also when the JVM has another one installed first
                kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
                context = SSLContext.getInstance("TLS", "SunJSSE");
            } catch (Exception e) {
                kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                context = SSLContext.getInstance("TLS");
            }
            kmf.init(keyStore, password);
            context.init(kmf.getKeyManagers(), null, null);
            sslFactory = context.getSocketFactory();
        }
        return sslFactory;
    }

    private void respond(Request request, OutputStream out) throws IOException {
        String path = request.path;
        int api = path.indexOf("/index.php/");
        if (api >= 0) {
            String endpoint = path.substring(api + "/index.php/".length());
            if (endpoint.endsWith("/"))
                endpoint = endpoint.substring(0, endpoint.length() - 1);
            String reply = store.call(endpoint, request.params, request.files);
            int status = 200;
            if (reply == null) {
                status = 404;
                reply = Store.json(Store.fail("404", "Unknown endpoint " + endpoint));
            }
            send(out, status, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
            return;
        }
        int pub = path.indexOf("/public/");
        String name = pub < 0 ? null : path.substring(pub + "/public/".length());
        byte[] body = name == null ? null : store.upload(name);
        String type = name == null ? null : typeOf(name);
        if (body == null && name != null && store.isSeedMedia(name)) {
            if (name.endsWith(".mp4")) {
                body = videoPlaceholder(name);
            } else {
                body = png(name.contains("avatar") || name.contains("type_") ? 64 : 320, name.contains("avatar") || name.contains("type_") ? 64 : 200, colourOf(name));
                type = "image/png";
            }
        }
        if (body == null)
            send(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else
            send(out, 200, type, body);
    }

    private static void send(OutputStream out, int status, String type, byte[] body) throws IOException {
        String reason = status == 200 ? "OK" : status == 404 ? "Not Found" : "Bad Gateway";
        String head = "HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String typeOf(String name) {
        String n = name.toLowerCase(Locale.US);
        if (n.endsWith(".png"))
            return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg"))
            return "image/jpeg";
        if (n.endsWith(".mp4"))
            return "video/mp4";
        return "application/octet-stream";
    }

    /** A colour per media name, so different pictures look different. */
    private static int colourOf(String name) {
        int h = name.hashCode();
        return ((0x30 + (h & 0x9F)) << 16) | ((0x30 + ((h >> 8) & 0x9F)) << 8) | (0x30 + ((h >> 16) & 0x9F));
    }

    /** A solid-colour RGB PNG. */
    static byte[] png(int width, int height, int rgb) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                byte[] row = new byte[1 + width * 3];
                for (int x = 0; x < width; x++) {
                    row[1 + x * 3] = (byte) (rgb >> 16);
                    row[2 + x * 3] = (byte) (rgb >> 8);
                    row[3 + x * 3] = (byte) rgb;
                }
                for (int y = 0; y < height; y++)
                    z.write(row);
            }
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(width);
            h.writeInt(height);
            h.write(new byte[]{8, 2, 0, 0, 0});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 137, 'P', 'N', 'G', '\r', '\n', 26, '\n'});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /** Bytes for a seed .mp4: an MP4 "ftyp" box and padding, no frames (no encoder is at hand). */
    private static byte[] videoPlaceholder(String name) {
        byte[] pad = ("placeholder video " + name).getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            DataOutputStream d = new DataOutputStream(out);
            d.writeInt(24);
            d.writeBytes("ftypisom");
            d.writeInt(0x200);
            d.writeBytes("isommp41");
            d.writeInt(8 + pad.length);
            d.writeBytes("free");
            d.write(pad);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** One HTTP/1.1 request: request line, headers, and a body by Content-Length or chunks. */
    static final class Request {
        String method;
        String target;
        String path;
        final Map<String, String> headers = new HashMap<>();
        final Map<String, String> params = new HashMap<>();
        final Map<String, Store.Upload> files = new LinkedHashMap<>();

        static Request read(InputStream in) throws IOException {
            String line = readLine(in);
            if (line == null || line.isEmpty())
                return null;
            String[] parts = line.split(" ");
            if (parts.length < 2)
                return null;
            Request r = new Request();
            r.method = parts[0];
            r.target = parts[1];
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0)
                    r.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.US), h.substring(colon + 1).trim());
            }
            if ("CONNECT".equals(r.method))
                return r;

            String rawPath = r.target;
            if (rawPath.startsWith("http://") || rawPath.startsWith("https://"))
                rawPath = URI.create(rawPath).getRawPath() + (URI.create(rawPath).getRawQuery() == null ? "" : "?" + URI.create(rawPath).getRawQuery());
            int q = rawPath.indexOf('?');
            r.path = q < 0 ? rawPath : rawPath.substring(0, q);
            if (q >= 0)
                r.parseForm(rawPath.substring(q + 1));

            byte[] body;
            if ("chunked".equalsIgnoreCase(r.headers.get("transfer-encoding"))) {
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                for (String size = readLine(in); size != null; size = readLine(in)) {
                    int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                    if (n == 0)
                        break;
                    all.write(in.readNBytes(n));
                    readLine(in);
                }
                body = all.toByteArray();
            } else if (r.headers.containsKey("content-length")) {
                body = in.readNBytes(Integer.parseInt(r.headers.get("content-length")));
            } else {
                body = new byte[0];
            }

            String type = r.headers.getOrDefault("content-type", "");
            if (type.startsWith("multipart/form-data"))
                r.parseMultipart(body, type);
            else if (body.length > 0)
                r.parseForm(new String(body, StandardCharsets.ISO_8859_1));
            return r;
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1 && b != '\n')
                line.write(b);
            if (b == -1 && line.size() == 0)
                return null;
            String s = line.toString(StandardCharsets.ISO_8859_1);
            return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
        }

        private void parseForm(String form) {
            for (String pair : form.split("&")) {
                if (pair.isEmpty())
                    continue;
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
        private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

        private void parseMultipart(byte[] body, String type) {
            String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length()).split(";")[0].replace("\"", "");
            String all = new String(body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + boundary;
            int pos = all.indexOf(delimiter);
            while (pos >= 0) {
                int start = pos + delimiter.length();
                if (all.startsWith("--", start))
                    break;
                start = all.indexOf("\r\n", start) + 2;
                int next = all.indexOf("\r\n" + delimiter, start);
                int split = all.indexOf("\r\n\r\n", start);
                if (next < 0 || split < 0 || split > next)
                    break;
                String disposition = "";
                for (String h : all.substring(start, split).split("\r\n"))
                    if (h.toLowerCase(Locale.US).startsWith("content-disposition:"))
                        disposition = h.substring("content-disposition:".length()).trim();
                byte[] data = all.substring(split + 4, next).getBytes(StandardCharsets.ISO_8859_1);
                Matcher name = NAME.matcher(disposition);
                Matcher filename = FILENAME.matcher(disposition);
                if (name.find()) {
                    if (filename.find())
                        files.put(name.group(1), new Store.Upload(filename.group(1), data));
                    else
                        params.put(name.group(1), new String(data, StandardCharsets.UTF_8));
                }
                pos = next + 2;
            }
        }
    }
}
