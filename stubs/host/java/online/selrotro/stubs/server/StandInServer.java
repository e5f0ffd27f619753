// Stands in for the VARS server (www.media-app.example) and the media hosts, which can't be had here.
package online.selrotro.stubs.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * The JVM's HTTP and HTTPS proxy on 127.0.0.1 (port from {@code https.proxyPort}). It answers
 * {@code CONNECT} with 200 and then TLS with the {@code stub.keystore} certificate, and plain
 * absolute-URI requests for http. Every request is answered by path, whatever host was asked,
 * from the state tests and runs put in. Plain JDK only: it lives outside Robolectric's sandbox.
 */
public final class StandInServer {
    public static final int DEFAULT_LATEST_CODE = 12;
    public static final String DEFAULT_LATEST_NAME = "1.1.37";
    public static final String UPDATE_PATH = "/app/android/tv/download";
    private static final String SIGNED_OUT = "Sessão expirada. Entre novamente.";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final Pattern SESSION = Pattern.compile("(?:^|[;,]\\s*)session=([^;,\\s]+)");
    private static StandInServer instance;

    /** What a request looked like; header names are lower case. */
    public static final class Request {
        public final String method, host, path, query, body;
        public final Map<String, String> headers;
        Request(String method, String host, String path, String query, Map<String, String> headers, String body) {
            this.method = method; this.host = host; this.path = path; this.query = query;
            this.headers = Collections.unmodifiableMap(headers); this.body = body;
        }
        public String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }
        @Override public String toString() { return method + " " + host + path + (query == null ? "" : "?" + query); }
    }

    /** A registered file; the setters return it so a registration reads as one line. */
    public static final class Media {
        final byte[] bytes; final String type;
        volatile String duration, audioTracks;
        volatile boolean live;
        Media(byte[] bytes, String type) { this.bytes = bytes; this.type = type; }
        public Media duration(double seconds) {
            duration = seconds == Math.rint(seconds) ? Long.toString((long) seconds) : Double.toString(seconds);
            return this;
        }
        public Media audioTracks(String... names) { audioTracks = String.join(",", names); return this; }
        /** Streamed chunked without a length, its bytes repeated until the client goes away. */
        public Media live() { live = true; return this; }
    }

    private static final class Lease {
        final long account; String state = "live"; int heartbeats;
        Lease(long account) { this.account = account; }
    }

    private static final class Track {
        final String videoId, title, artist;
        Track(String videoId, String title, String artist) { this.videoId = videoId; this.title = title; this.artist = artist; }
    }

    private final int port;
    private final SSLContext tls;
    private final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket listener;

    private int latestCode;
    private String latestName;
    private int maxLeases;
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<String, String> tvCodes = new HashMap<>();   // code -> claimed url (null until claimed)
    private final Map<String, Lease> leases = new LinkedHashMap<>(); // in start order
    private final Map<String, Track> tracks = new LinkedHashMap<>();
    private final Map<String, Media> files = new HashMap<>();
    private final Map<String, Integer> failures = new HashMap<>();
    private final Map<String, String> redirects = new HashMap<>();
    private final List<Request> log = new ArrayList<>();
    private boolean updatesHeld;
    private String lastUpdateAnswer;

    private StandInServer() throws Exception {
        Integer proxyPort = Integer.getInteger("https.proxyPort");
        String keystore = System.getProperty("stub.keystore");
        char[] password = System.getProperty("stub.password", "").toCharArray();
        if (proxyPort == null || keystore == null) throw new IllegalStateException("https.proxyPort and stub.keystore must be set");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        port = proxyPort;
        reset();
    }

    /** Starts the one server of this JVM, or binds it again after {@link #stop()}; its state is kept. */
    public static synchronized StandInServer start() {
        try {
            if (instance == null) {
                instance = new StandInServer();
                String code = System.getenv("VARS_LATEST_CODE");
                if (code != null && code.trim().matches("\\d+")) {
                    int latest = Integer.parseInt(code.trim());
                    instance.setLatestVersion(latest, "1.1." + (latest + 25));
                }
            }
            instance.listen();
            return instance;
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in server did not start: " + e, e);
        }
    }

    private synchronized void listen() throws IOException {
        if (listener != null) return;
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        listener = socket;
        daemon("stand-in accept", () -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    openSockets.add(client);
                    // A connection that the closing socket still let in is not served.
                    if (socket.isClosed()) { closeQuietly(client); return; }
                    daemon("stand-in connection", () -> serve(client));
                } catch (IOException closed) { return; }
            }
        });
    }

    /** Closes the listening socket and every open connection: the server is unreachable until start(). */
    public void stop() {
        synchronized (this) {
            if (listener == null) return;
            try { listener.close(); } catch (IOException ignored) { }
            listener = null;
        }
        for (Socket socket : openSockets) closeQuietly(socket);
        openSockets.clear();
    }

    public int port() { return port; }

    /** Clears sessions, TV codes, leases, catalogue, files, failures, redirects and the log; latest back to 12. */
    public synchronized void reset() {
        sessions.clear(); tvCodes.clear(); leases.clear(); tracks.clear();
        files.clear(); failures.clear(); redirects.clear(); log.clear();
        updatesHeld = false; lastUpdateAnswer = null; notifyAll();
        latestCode = DEFAULT_LATEST_CODE; latestName = DEFAULT_LATEST_NAME; maxLeases = 2;
        byte[] apk = "PK\u0003\u0004stand-in update apk".getBytes(StandardCharsets.ISO_8859_1);
        register(UPDATE_PATH, apk, "application/vnd.android.package-archive");
    }

    public synchronized void setLatestVersion(int code, String name) { latestCode = code; latestName = name; }
    public synchronized void addSession(String cookieValue, long accountId) { sessions.put(cookieValue, accountId); }
    public synchronized void registerTvCode(String code) { tvCodes.put(code, null); }
    public synchronized String claimedUrl(String code) { return tvCodes.get(code); }

    /** Waits up to millis for the code to be claimed; the url, or null. */
    public synchronized String awaitClaim(String code, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (long left = millis; tvCodes.get(code) == null && left > 0; left = end - System.currentTimeMillis()) wait(left);
        return tvCodes.get(code);
    }

    /** A live lease; beyond the account's limit the oldest live one of that account is revoked. */
    public synchronized void startLease(long accountId, String playbackId) {
        leases.remove(playbackId);
        leases.put(playbackId, new Lease(accountId));
        List<Lease> live = new ArrayList<>();
        for (Lease lease : leases.values()) if (lease.account == accountId && lease.state.equals("live")) live.add(lease);
        for (int i = 0; i < live.size() - maxLeases; i++) live.get(i).state = "revoked";
    }

    public synchronized void setMaxLeases(int n) { maxLeases = n; }
    public synchronized void revokeLease(String playbackId) { Lease l = leases.get(playbackId); if (l != null) l.state = "revoked"; }
    /** "live", "stopped", "revoked", or null for an unknown id. */
    public synchronized String leaseState(String playbackId) { Lease l = leases.get(playbackId); return l == null ? null : l.state; }
    public synchronized int heartbeats(String playbackId) { Lease l = leases.get(playbackId); return l == null ? 0 : l.heartbeats; }

    /** A catalogue track; its audio is served at /music/{videoId}.m4a as audio/mp4. */
    public synchronized void addTrack(String videoId, String title, String artist, byte[] audio) {
        tracks.put(videoId, new Track(videoId, title, artist));
        register("/music/" + videoId + ".m4a", audio, "audio/mp4");
    }

    public synchronized Media register(String path, byte[] bytes, String contentType) {
        Media media = new Media(bytes.clone(), contentType);
        files.put(path, media);
        return media;
    }

    /** The path answers this status (with a JSON detail) until reset. */
    public synchronized void fail(String path, int status) { failures.put(path, status); }

    /** The path answers 302 to this location until reset. */
    public synchronized void redirect(String path, String location) { redirects.put(path, location); }

    public synchronized List<Request> requests() { return new ArrayList<>(log); }

    public synchronized List<Request> requests(String pathPrefix) {
        List<Request> found = new ArrayList<>();
        for (Request r : log) if (r.path.startsWith(pathPrefix)) found.add(r);
        return found;
    }

    // ---- connections ----

    private void serve(Socket socket) {
        Socket connection = socket;
        try {
            socket.setSoTimeout(60_000);
            InputStream raw = socket.getInputStream();
            String first = readLine(raw);
            String tunnelHost = null;
            if (first != null && first.startsWith("CONNECT ")) {
                String authority = first.split(" ")[1];
                for (String line = readLine(raw); line != null && !line.isEmpty(); line = readLine(raw)) { }
                socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                socket.getOutputStream().flush();
                int colon = authority.lastIndexOf(':');
                tunnelHost = colon < 0 ? authority : authority.substring(0, colon);
                int tunnelPort = colon < 0 ? 443 : Integer.parseInt(authority.substring(colon + 1));
                SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, tunnelHost, tunnelPort, true);
                secure.setUseClientMode(false);
                openSockets.add(secure);
                connection = secure;
                secure.startHandshake();
                first = null;
            }
            InputStream in = new BufferedInputStream(connection.getInputStream());
            OutputStream out = new BufferedOutputStream(connection.getOutputStream());
            while (true) {
                String line = first != null ? first : readLine(in);
                first = null;
                if (line == null) break;
                if (line.isEmpty()) continue;
                if (!exchange(line, in, out, tunnelHost)) break;
            }
        } catch (Exception ignored) {
            // The client went away, timed out or the server stopped.
        } finally {
            closeQuietly(connection);
            closeQuietly(socket);
            openSockets.remove(connection);
            openSockets.remove(socket);
        }
    }

    /** Reads and answers one request; false when the connection must close. */
    private boolean exchange(String requestLine, InputStream in, OutputStream out, String tunnelHost) throws IOException {
        String[] parts = requestLine.split(" ");
        if (parts.length != 3) return false;
        Map<String, String> headers = new LinkedHashMap<>();
        for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) headers.merge(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim(), (a, b) -> a + ", " + b);
        }
        byte[] body = readBody(in, headers);
        String method = parts[0], target = parts[1], host = tunnelHost;
        if (target.startsWith("http://") || target.startsWith("https://")) {
            URI uri = URI.create(target);
            host = uri.getHost();
            target = uri.getRawPath().isEmpty() ? "/" : uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        } else if (host == null && headers.containsKey("host")) {
            host = headers.get("host").replaceFirst(":\\d+$", "");
        }
        int mark = target.indexOf('?');
        Request request = new Request(method, host, mark < 0 ? target : target.substring(0, mark),
                mark < 0 ? null : target.substring(mark + 1), headers, new String(body, StandardCharsets.UTF_8));
        synchronized (this) { log.add(request); }
        String connectionHeader = headers.getOrDefault("connection", "").toLowerCase(Locale.ROOT);
        boolean keepAlive = parts[2].equals("HTTP/1.1") ? !connectionHeader.contains("close") : connectionHeader.contains("keep-alive");
        return answer(request, new Reply(out, method.equals("HEAD"), keepAlive));
    }

    private boolean answer(Request r, Reply reply) throws IOException {
        Integer failure; String location;
        synchronized (this) { failure = failures.get(r.path); location = redirects.get(r.path); }
        if (failure != null) return reply.json(failure, detail("Falha simulada (HTTP " + failure + ")."));
        if (location != null) return reply.send(302, "text/plain", new byte[0], 0, 0, List.of("Location: " + location));
        switch (r.method + " " + r.path) {
            case "GET /api/app/android/tv/update": return update(r, reply);
            case "GET /api/auth/me": {
                Long account = account(r);
                return account == null ? reply.json(401, detail(SIGNED_OUT)) : reply.json(200, "{\"id\":" + account + "}");
            }
            case "POST /api/tv/claim": return claim(r, reply);
            case "POST /api/auth/playback/heartbeat": return lease(r, reply, false);
            case "POST /api/auth/playback/stop": return lease(r, reply, true);
            case "GET /api/music/search": return search(r, reply);
            case "GET /api/music/resolve": return resolve(r, reply);
            default:
                if (r.method.equals("GET") || r.method.equals("HEAD")) return media(r, reply);
                return reply.json(404, detail("Não encontrado."));
        }
    }

    // ---- the VARS server ----

    private synchronized boolean update(Request r, Reply reply) throws IOException {
        String installed = param(r.query, "installed_code");
        if (installed == null || !installed.matches("\\d{1,9}")) return reply.json(400, detail("installed_code inválido."));
        while (updatesHeld) {
            try { wait(); } catch (InterruptedException e) { throw new IOException(e); }
        }
        boolean required = latestCode > Integer.parseInt(installed);
        lastUpdateAnswer = "{\"update_required\":" + required + ",\"code\":" + latestCode + ",\"name\":" + quote(latestName) + "}";
        return reply.json(200, lastUpdateAnswer);
    }

    /** While held, update checks wait for their answer, so a run can see the app waiting. */
    public synchronized void holdUpdates(boolean held) { updatesHeld = held; notifyAll(); }
    public synchronized String lastUpdateAnswer() { return lastUpdateAnswer; }

    private synchronized Long account(Request r) {
        Matcher m = SESSION.matcher(r.headers.getOrDefault("cookie", ""));
        return m.find() ? sessions.get(m.group(1)) : null;
    }

    private synchronized boolean claim(Request r, Reply reply) throws IOException {
        if (account(r) == null) return reply.json(401, detail(SIGNED_OUT));
        String code = jsonString(r.body, "code"), url = jsonString(r.body, "url");
        if (code == null || url == null) return reply.json(400, detail("Pedido inválido."));
        if (!tvCodes.containsKey(code)) return reply.json(404, detail("Código da TV não encontrado. Confira os números exibidos na TV."));
        tvCodes.put(code, url);
        notifyAll();
        return reply.json(200, "{\"ok\":true}");
    }

    private synchronized boolean lease(Request r, Reply reply, boolean stop) throws IOException {
        String id = jsonString(r.body, "playback_id");
        Lease lease = id == null ? null : leases.get(id);
        if (lease == null) return reply.json(409, detail("Reprodução desconhecida."));
        if (!lease.state.equals("live")) return reply.json(409, detail(lease.state.equals("revoked")
                ? "Esta conta começou a assistir em outro aparelho." : "Reprodução encerrada."));
        if (stop) lease.state = "stopped"; else lease.heartbeats++;
        return reply.json(200, "{\"ok\":true}");
    }

    private synchronized boolean search(Request r, Reply reply) throws IOException {
        String[] words = simple(param(r.query, "q") == null ? "" : param(r.query, "q")).trim().split("\\s+");
        StringBuilder json = new StringBuilder("{\"tracks\":[");
        for (Track t : tracks.values()) {
            String text = simple(t.title + " " + t.artist);
            boolean all = true;
            for (String word : words) all &= text.contains(word);
            if (!all) continue;
            if (json.charAt(json.length() - 1) != '[') json.append(',');
            json.append("{\"videoId\":").append(quote(t.videoId)).append(",\"title\":").append(quote(t.title))
                .append(",\"artist\":").append(quote(t.artist)).append('}');
        }
        return reply.json(200, json.append("]}").toString());
    }

    private synchronized boolean resolve(Request r, Reply reply) throws IOException {
        String id = param(r.query, "id");
        Track t = id == null ? null : tracks.get(id);
        if (t == null) return reply.json(404, detail("Música não encontrada."));
        return reply.json(200, "{\"videoId\":" + quote(t.videoId) + ",\"url\":" + quote("https://cdn.media-host.example/music/" + t.videoId + ".m4a")
                + ",\"title\":" + quote(t.title) + ",\"artist\":" + quote(t.artist) + ",\"mime\":\"audio/mp4\"}");
    }

    // ---- the media hosts ----

    private boolean media(Request r, Reply reply) throws IOException {
        Media m;
        synchronized (this) { m = files.get(r.path); }
        if (m == null) return reply.json(404, detail("Arquivo não encontrado."));
        List<String> extra = new ArrayList<>();
        if (m.duration != null) extra.add("X-Content-Duration: " + m.duration);
        if (m.audioTracks != null) extra.add("X-Audio-Tracks: " + m.audioTracks);
        if (m.live) return reply.live(m, extra);
        extra.add("Accept-Ranges: bytes");
        long total = m.bytes.length;
        Matcher range = RANGE.matcher(r.headers.getOrDefault("range", "").trim());
        if (!range.matches()) return reply.send(200, m.type, m.bytes, 0, m.bytes.length, extra);
        long start, end;
        if (range.group(1).isEmpty()) { // bytes=-n: the last n bytes
            long n = range.group(2).isEmpty() ? 0 : Long.parseLong(range.group(2));
            start = Math.max(0, total - n); end = total - 1;
            if (n == 0) start = total;
        } else {
            start = Long.parseLong(range.group(1));
            end = range.group(2).isEmpty() ? total - 1 : Math.min(Long.parseLong(range.group(2)), total - 1);
        }
        if (start >= total || end < start) {
            extra.add("Content-Range: bytes */" + total);
            return reply.send(416, "application/json; charset=utf-8", detail("Intervalo inválido.").getBytes(StandardCharsets.UTF_8), 0, -1, extra);
        }
        extra.add("Content-Range: bytes " + start + "-" + end + "/" + total);
        return reply.send(206, m.type, m.bytes, (int) start, (int) (end - start + 1), extra);
    }

    /** Writes one response (headers in ISO-8859-1, as HttpURLConnection reads them); keep-alive unless the request asked to close. */
    private static final class Reply {
        final OutputStream out; final boolean head, keepAlive;
        Reply(OutputStream out, boolean head, boolean keepAlive) { this.out = out; this.head = head; this.keepAlive = keepAlive; }

        boolean json(int status, String json) throws IOException {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            return send(status, "application/json; charset=utf-8", body, 0, body.length, Collections.emptyList());
        }

        boolean send(int status, String type, byte[] body, int offset, int length, List<String> extra) throws IOException {
            if (length < 0) length = body.length - offset;
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n")
                .append("Content-Type: ").append(type).append("\r\nContent-Length: ").append(length)
                .append("\r\nConnection: ").append(keepAlive ? "keep-alive" : "close").append("\r\n");
            for (String header : extra) head.append(header).append("\r\n");
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            if (!this.head) out.write(body, offset, length);
            out.flush();
            return keepAlive;
        }

        /** Chunked, no length, the bytes over and over, a chunk every 50 ms until the socket fails. */
        boolean live(Media m, List<String> extra) throws IOException {
            StringBuilder head = new StringBuilder("HTTP/1.1 200 OK\r\nContent-Type: ").append(m.type)
                .append("\r\nTransfer-Encoding: chunked\r\nCache-Control: no-store\r\nConnection: ")
                .append(this.head && keepAlive ? "keep-alive" : "close").append("\r\n");
            for (String header : extra) head.append(header).append("\r\n");
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            if (this.head) return keepAlive;
            int position = 0;
            while (true) {
                if (m.bytes.length > 0) {
                    int count = Math.min(4096, m.bytes.length - position);
                    out.write((Integer.toHexString(count) + "\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(m.bytes, position, count);
                    out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    position = (position + count) % m.bytes.length;
                }
                try { Thread.sleep(50); } catch (InterruptedException e) { throw new IOException(e); }
            }
        }
    }

    // ---- small helpers ----

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 302: return "Found";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 409: return "Conflict";
            case 410: return "Gone";
            case 416: return "Range Not Satisfiable";
            default: return status >= 500 ? "Server Error" : "Status";
        }
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (headers.getOrDefault("transfer-encoding", "").toLowerCase(Locale.ROOT).contains("chunked")) {
            for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) body.write(in.readNBytes(size));
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) { } // trailers
        } else if (headers.containsKey("content-length")) {
            int length = Integer.parseInt(headers.get("content-length"));
            byte[] bytes = in.readNBytes(length);
            if (bytes.length < length) throw new IOException("short body");
            body.write(bytes);
        }
        return body.toByteArray();
    }

    /** A CRLF- or LF-ended line, read a byte at a time (so nothing past it is consumed); null at the end. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; line.write(b)) {
            if (b < 0) return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
            if (line.size() > 16384) throw new IOException("line too long");
        }
        String text = line.toString(StandardCharsets.ISO_8859_1);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    private static String param(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (URLDecoder.decode(key, StandardCharsets.UTF_8).equals(name))
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    /** The string value of a top-level key in a small JSON body, unescaped; null when absent. */
    static String jsonString(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        String raw = m.group(1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c != '\\' || i + 1 >= raw.length()) { out.append(c); continue; }
            char e = raw.charAt(++i);
            switch (e) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u': out.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16)); i += 4; break;
                default: out.append(e); // \" \\ \/
            }
        }
        return out.toString();
    }

    static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    private static String detail(String message) { return "{\"detail\":" + quote(message) + "}"; }

    /** Lower case without accents, so "Canção" matches "cancao". */
    private static String simple(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private static void daemon(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeQuietly(Socket socket) {
        try { socket.close(); } catch (IOException ignored) { }
    }
}
