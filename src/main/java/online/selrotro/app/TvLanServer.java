/*
 * Runs a small HTTP/1.1 server bound to the phone's Wi-Fi IPv4 address on a free port, with one
 * daemon thread accepting and one per connection. Each request path must start with the random
 * secret. The root returns a JSON manifest, POST state stores the TV's report and returns the
 * queued commands, and media/<nonce> streams the current TvRemoteMedia whole, by byte range or
 * chunked. The app reads the stored position, duration, pause and error through the getters,
 * queues commands with command, swaps the media with attach and stops everything with close. Each
 * connection serves one request and is closed.
 */
package online.selrotro.app;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Servidor HTTP do celular na rede Wi-Fi, de onde a TV pareada lê o manifesto, a mídia e troca
 * estado e comandos. Todo caminho fica sob um segredo aleatório que só a TV pareada recebe.
 */
final class TvLanServer {
    /**
     * Matches exactly one range spec with either bound optional; lists such as "bytes=0-1,5-9" do
     * not match.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=([0-9]*)-([0-9]*)");
    /**
     * Base URL including the secret and ending in "/"; manifest paths are built by appending to
     * it.
     */
    final String url;
    final long accountId;
    volatile boolean paired;
    volatile boolean closed;
    /**
     * elapsedRealtime of construction or of the last request carrying the secret.
     */
    volatile long seen;
    /**
     * Replaced by attach; running streams compare against it and stop once the media changes.
     */
    volatile TvRemoteMedia remoteMedia;

    private final String secret;
    private final ServerSocket listener;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    /**
     * Commands waiting for the TV's next state POST, guarded by synchronizing on the list itself;
     * nextCommand gives them rising ids starting at 1.
     */
    private final List<JSONObject> commands = new ArrayList<>();
    private long nextCommand;
    /**
     * False until the first state report for the current media, so description shows the waiting
     * text until then.
     */
    private volatile boolean reported;
    private volatile boolean paused;
    private volatile double position;
    private volatile double duration;
    private volatile String error = "";
    private volatile int errorCode;

    TvLanServer(Context context, long accountId, TvRemoteMedia media) throws Exception {
        if (media == null) throw new IOException("Nenhuma mídia foi preparada para a TV.");
        WifiManager wifi = context.getSystemService(WifiManager.class);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        int ip = info == null ? 0 : info.getIpAddress();
        // WifiInfo gives the IPv4 address as a little-endian int: 0x0100007f is 127.0.0.1.
        if (ip == 0) throw new IOException("Conecte o celular à mesma rede Wi-Fi da TV para transmitir.");
        // The low byte is the first octet; >>> keeps the top byte from coming out negative.
        String host = (ip & 255) + "." + (ip >> 8 & 255) + "." + (ip >> 16 & 255) + "." + (ip >>> 24);
        // 16 random bytes become 32 lowercase hex characters.
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte value : random) hex.append(String.format(Locale.ROOT, "%02x", value));
        secret = hex.toString();
        // Port 0 lets the system pick a free port, with a backlog of 16, bound only to the Wi-Fi
        // address.
        try { listener = new ServerSocket(0, 16, InetAddress.getByName(host)); }
        catch (IOException unavailable) { throw new IOException("Não foi possível abrir a conexão com a TV na rede Wi-Fi.", unavailable); }
        this.accountId = accountId;
        this.remoteMedia = media;
        this.url = "http://" + host + ":" + listener.getLocalPort() + "/" + secret + "/";
        // Counts as seen at creation, before the TV's first request.
        this.seen = SystemClock.elapsedRealtime();
        Thread acceptor = new Thread(this::accept, "vars-tv-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    void attach(TvRemoteMedia media) {
        TvRemoteMedia old = remoteMedia;
        remoteMedia = media;
        // What the TV reported belonged to the old media.
        reported = false; paused = false; position = 0; duration = 0; error = ""; errorCode = 0;
        // The old media is disposed unless the same object is attached again.
        if (old != null && old != media) old.dispose();
        // Attaching after close disposes the new media at once, since nothing will serve it.
        if (closed && media != null) media.dispose();
    }

    double position() { return position; }
    double duration() { return duration; }
    String description() { return !reported ? "Aguardando a TV" : paused ? "Pausado" : "Reproduzindo"; }
    String receiverError() { return error; }
    int receiverErrorCode() { return errorCode; }

    void command(String action, double value) {
        synchronized (commands) {
            // Only the newest commands wait for a TV that stopped asking.
            if (commands.size() >= 32) commands.remove(0);
            try { commands.add(new JSONObject().put("id", ++nextCommand).put("action", action).put("value", value)); }
            catch (Exception ignored) { }
        }
    }

    void close() {
        closed = true;
        try { listener.close(); } catch (IOException ignored) { }
        // Closing client sockets ends blocked reads and writes in their serving threads.
        for (Socket client : clients) try { client.close(); } catch (IOException ignored) { }
        TvRemoteMedia media = remoteMedia;
        if (media != null) media.dispose();
    }

    private void accept() {
        while (!closed) {
            try {
                Socket client = listener.accept();
                // Tracked so close can cut the connection; serve removes it when done.
                clients.add(client);
                // A connection that the closing socket still let in is not served.
                if (closed) { client.close(); return; }
                Thread worker = new Thread(() -> serve(client), "vars-tv-client");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException stopped) {
                // An accept error while still open is skipped and the loop keeps accepting.
                if (closed || listener.isClosed()) return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            // A client silent for 20 s during a read fails with a timeout and is dropped.
            socket.setSoTimeout(20000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String[] request = line(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            // At most 64 header names are kept, lower-cased so lookups such as "range" match any
            // case.
            for (String header; !(header = line(in)).isEmpty() && headers.size() < 64;) {
                int colon = header.indexOf(':');
                if (colon > 0) headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
            }
            if (request.length < 2) { reply(out, "400 Bad Request", "text/plain", "Pedido inválido.", false); return; }
            String method = request[0], path = request[1];
            int query = path.indexOf('?');
            // The query string is ignored for routing.
            if (query >= 0) path = path.substring(0, query);
            // A path without the secret gets a plain 404 and does not update seen.
            if (!path.startsWith("/" + secret + "/")) { reply(out, "404 Not Found", "text/plain", "Não encontrado.", false); return; }
            seen = SystemClock.elapsedRealtime();
            // Skips the leading "/", the secret and the next "/": "/<secret>/state" leaves
            // "state", and the base path leaves "".
            String rest = path.substring(secret.length() + 2);
            // Read once so the whole request sees one media even if attach runs meanwhile.
            TvRemoteMedia media = remoteMedia;
            // Preflight requests get the allowed methods and headers and no body.
            if ("OPTIONS".equals(method)) head(out, "204 No Content", null, 0, "Access-Control-Allow-Methods: GET, HEAD, POST, OPTIONS\r\nAccess-Control-Allow-Headers: Content-Type, Range\r\n");
            else if (rest.isEmpty() && ("GET".equals(method) || "HEAD".equals(method))) reply(out, "200 OK", "application/json; charset=utf-8", manifest(media).toString(), "HEAD".equals(method));
            else if ("state".equals(rest) && "POST".equals(method)) reply(out, "200 OK", "application/json; charset=utf-8", state(body(in, headers)).toString(), false);
            else if (media != null && rest.equals("media/" + media.nonce) && ("GET".equals(method) || "HEAD".equals(method))) media(out, media, "HEAD".equals(method), headers.get("range"));
            else reply(out, "404 Not Found", "text/plain", "Não encontrado.", false);
        } catch (Exception ignored) {
        } finally {
            clients.remove(client);
        }
    }

    private JSONObject manifest(TvRemoteMedia media) throws Exception {
        // Without media, the manifest carries only the state URL.
        if (media == null) return new JSONObject().put("state", url + "state");
        return new JSONObject().put("title", media.title).put("kind", media.kind).put("mime", media.mime)
                .put("size", media.size).put("live", media.isLive()).put("progressive", media.isProgressive())
                .put("media", url + "media/" + media.nonce).put("state", url + "state");
    }

    private JSONObject state(String body) throws Exception {
        // An empty body is read as an empty report.
        JSONObject report = new JSONObject(body.isEmpty() ? "{}" : body);
        // Missing fields keep the previous values, and negative, NaN or infinite numbers are
        // ignored.
        double at = report.optDouble("position", position), length = report.optDouble("duration", duration);
        if (Double.isFinite(at) && at >= 0) position = at;
        if (Double.isFinite(length) && length >= 0) duration = length;
        paused = report.optBoolean("paused", paused);
        String failure = report.optString("error", "");
        // The error text is cut to 500 characters; unlike the numbers, a missing error or
        // errorCode resets it to empty or 0.
        error = failure.length() > 500 ? failure.substring(0, 500) : failure;
        errorCode = report.optInt("errorCode", 0);
        reported = true;
        JSONArray pending = new JSONArray();
        // Commands are removed as they are copied, so each goes out in one response at most.
        synchronized (commands) {
            for (JSONObject command : commands) pending.put(command);
            commands.clear();
        }
        return new JSONObject().put("commands", pending);
    }

    private void media(OutputStream out, TvRemoteMedia media, boolean headOnly, String range) throws IOException {
        if (media.isLive() || media.isProgressive()) {
            // Headers go first; the media writes the chunks and the final zero chunk itself.
            head(out, "200 OK", media.mime, -1, "Transfer-Encoding: chunked\r\nCache-Control: no-store\r\n");
            if (headOnly) return;
            // The supplier keeps the stream going only while the server is open and this media is
            // still attached.
            if (media.isLive()) media.streamLiveChunked(out, () -> !closed && remoteMedia == media);
            else media.streamChunked(out, () -> !closed && remoteMedia == media);
            return;
        }
        // For 1 000 bytes and no Range header, the whole body from 0 to 999 is sent with 200.
        long size = media.size, start = 0, end = size - 1;
        long[] wanted = byteRange(range, size);
        // Any valid single range, even "bytes=0-", is answered 206 so the TV knows it can seek.
        boolean partial = wanted != null;
        if (partial) {
            start = wanted[0]; end = wanted[1];
            if (start >= size || end < start) { head(out, "416 Range Not Satisfiable", null, 0, "Content-Range: bytes */" + size + "\r\n"); return; }
        }
        String status = partial ? "206 Partial Content" : "200 OK", extra = "Accept-Ranges: bytes\r\n" + (partial ? "Content-Range: bytes " + start + "-" + end + "/" + size + "\r\n" : "");
        // HEAD gets the status and headers a GET would, without opening the source.
        if (headOnly) { head(out, status, media.mime, end - start + 1, extra); return; }
        InputStream source;
        // The origin is asked before any header goes out, so its refusal reaches the TV as 502.
        try { source = media.openRange(start, end - start + 1); }
        catch (IOException refused) { reply(out, "502 Bad Gateway", "text/plain", refused.getMessage() == null ? "A origem não entregou a mídia." : refused.getMessage(), false); return; }
        head(out, status, media.mime, end - start + 1, extra);
        try (InputStream in = source) {
            byte[] buffer = new byte[65536];
            // Copying stops early once the server is closed.
            for (int count; !closed && (count = in.read(buffer)) != -1;) out.write(buffer, 0, count);
            out.flush();
        }
    }

    /**
     * The single range "bytes=a-b", "bytes=a-" or the suffix "bytes=-n" of a body of size bytes:
     * {start, end}, start past end or past the body when it can't be satisfied; null when the
     * header names no such range, so the whole body goes.
     */
    static long[] byteRange(String header, long size) {
        Matcher wanted = header == null ? null : RANGE.matcher(header.trim());
        // No header, a header of another form, or "bytes=-" give null.
        if (wanted == null || !wanted.matches() || wanted.group(1).isEmpty() && wanted.group(2).isEmpty()) return null;
        long start, end = size - 1;
        try {
            // Suffix example: size 1 000 and "bytes=-200" give {800, 999}; "bytes=-5000" gives {0,
            // 999}.
            if (wanted.group(1).isEmpty()) start = Math.max(0, size - Long.parseLong(wanted.group(2)));
            else { start = Long.parseLong(wanted.group(1)); if (!wanted.group(2).isEmpty()) end = Math.min(end, Long.parseLong(wanted.group(2))); }
        } catch (NumberFormatException invalid) { start = size; }
        return new long[] {start, end};
    }

    private static void reply(OutputStream out, String status, String type, String text, boolean headOnly) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        // Content-Length counts the UTF-8 bytes, and a HEAD reply sends it without the body.
        head(out, status, type, body.length, "Cache-Control: no-store\r\n");
        if (!headOnly) out.write(body);
        out.flush();
    }

    /** A negative length sends no Content-Length, as a chunked body needs. */
    private static void head(OutputStream out, String status, String type, long length, String extra) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
        if (type != null) head.append("Content-Type: ").append(type).append("\r\n");
        if (length >= 0) head.append("Content-Length: ").append(length).append("\r\n");
        // Every response allows any origin and closes the connection after it.
        head.append("Access-Control-Allow-Origin: *\r\nAccess-Control-Expose-Headers: Content-Range, Content-Length\r\n")
                .append(extra).append("Connection: close\r\n\r\n");
        // Header text is written as ISO-8859-1 bytes.
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static String body(InputStream in, Map<String, String> headers) throws IOException {
        int length;
        // A missing Content-Length means an empty body.
        try { length = Integer.parseInt(headers.getOrDefault("content-length", "0")); }
        catch (NumberFormatException invalid) { throw new IOException("Tamanho inválido."); }
        // Negative lengths or bodies over 16 384 bytes fail before any buffer is allocated.
        if (length < 0 || length > 16384) throw new IOException("Estado grande demais.");
        byte[] body = new byte[length];
        // Loops because read may return fewer bytes than asked; an early end of stream fails.
        for (int read = 0, count; read < length; read += count)
            if ((count = in.read(body, read, length - read)) < 0) throw new IOException("Estado incompleto.");
        return new String(body, StandardCharsets.UTF_8);
    }

    /** Reads one header line, at most 8 KiB, without its CRLF. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int value; (value = in.read()) != '\n';) {
            // End of stream before a newline, or a line past 8 192 bytes, fails the request.
            if (value < 0 || line.size() > 8192) throw new IOException("Pedido incompleto.");
            // Every CR byte is dropped, so "GET /\r\n" reads as "GET /".
            if (value != '\r') line.write(value);
        }
        return line.toString("ISO-8859-1");
    }
}
