/*
 * Prepares media for streaming to a TV and then serves its bytes. prepare and prepareLive probe a
 * remote address before an instance exists: they check the status, content type and first byte,
 * and for on-demand media they also learn the total size. fromFile and fromGrowingFile wrap a
 * local file instead. An instance hands out bytes through openRange for byte-range reads,
 * streamChunked for a file that is still being written, and streamLiveChunked for a relayed live
 * source. The volatile flags disposed, completed and failure and the liveConnection field are
 * shared between the streaming loop and whoever calls dispose, markCompleted or markFailed. Every
 * outbound request goes through open, which checks each redirect target with safeUrl.
 */
package online.selrotro.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance describes one item. Which streaming method applies depends on localFile,
 * progressive and live, fixed at construction.
 */
final class TvRemoteMedia {
    final String title;
    final String nonce;
    final String mime;
    /**
     * Holds one of audio, adult, live or video. size is -1 for live sources, 0 for a growing file,
     * and otherwise the total byte count.
     */
    final String kind;
    final long size;

    private final URL source;
    private final String referer;
    private final String cookie;
    private final String userAgent;
    private final File localFile;
    private final boolean progressive;
    private final boolean live;
    /**
     * Set only while streamLiveChunked holds an open request, so that dispose can cut it.
     */
    private volatile HttpURLConnection liveConnection;
    private volatile boolean disposed;
    /**
     * completed and failure describe a growing file. markFailed sets both, so a failure also ends
     * the wait in streamChunked.
     */
    private volatile boolean completed;
    private volatile String failure;

    private TvRemoteMedia(String title, URL source, String mime, String kind, long size, String referer, String cookie, String userAgent, File localFile) { this(title, source, mime, kind, size, referer, cookie, userAgent, localFile, false); }
    private TvRemoteMedia(String title, URL source, String mime, String kind, long size, String referer, String cookie, String userAgent, File localFile, boolean progressive) { this(title, source, mime, kind, size, referer, cookie, userAgent, localFile, progressive, false); }
    /**
     * The nonce is a random UUID with its dashes removed, giving 32 hex characters.
     */
    private TvRemoteMedia(String title, URL source, String mime, String kind, long size, String referer, String cookie, String userAgent, File localFile, boolean progressive, boolean live) { this.nonce = UUID.randomUUID().toString().replace("-", ""); this.title = title; this.source = source; this.mime = mime; this.kind = kind; this.size = size; this.referer = referer; this.cookie = cookie; this.userAgent = userAgent; this.localFile = localFile; this.progressive = progressive; this.live = live; }

    static TvRemoteMedia prepare(String rawTitle, String rawUrl, String rawMime, String rawKind, String referer, String cookie, String userAgent) throws Exception {
        URL media = safeUrl(rawUrl);
        // A null title falls back to the default name. A title is trimmed, then cut to 180
        // characters; an empty one is replaced at the end.
        String title = rawTitle == null ? "VARS FLIX" : rawTitle.trim();
        if (title.length() > 180) title = title.substring(0, 180);
        // Any kind other than audio, adult or live becomes video. Live skips the size probe, since
        // a live stream has no total length.
        String kind = "audio".equals(rawKind) ? "audio" : "adult".equals(rawKind) ? "adult" : "live".equals(rawKind) ? "live" : "video";
        if ("live".equals(kind)) return prepareLive(title.isEmpty() ? "VARS FLIX" : title, media, rawMime, referer, cookie, userAgent);
        // Asking for bytes=0-1 keeps the probe small. A 206 reply to it carries the full size
        // after the slash in Content-Range.
        HttpURLConnection connection = open(media, "GET", "bytes=0-1", referer, cookie, userAgent);
        String mime; long size; boolean accepted;
        try {
            int status; boolean probed = true;
            try { status = connection.getResponseCode(); }
            catch (IOException ignored) { connection.disconnect(); connection = open(media, "GET", null, referer, cookie, userAgent); status = connection.getResponseCode(); probed = false; }
            // A range probe that gets any status except 200 or 206 is retried once without Range.
            // probed is false when the first attempt already fell back to a plain GET, so no
            // second retry follows.
            if (status != 200 && status != 206 && probed) { connection.disconnect(); connection = open(media, "GET", null, referer, cookie, userAgent); status = connection.getResponseCode(); }
            if (status != 200 && status != 206) throw vodStatusError(status);
            mime = connection.getContentType(); String range = connection.getHeaderField("Content-Range"); Matcher total = range == null ? null : Pattern.compile("/([0-9]+)$").matcher(range);
            // For a 206 reply of bytes 0-1/1048576, size is 1048576. On a 200 reply the
            // Content-Length is used, which is -1 when absent, and the check below rejects that.
            size = status == 206 && total != null && total.find() ? Long.parseLong(total.group(1)) : connection.getContentLengthLong();
            String normalized = mime == null ? "" : mime.toLowerCase(Locale.ROOT);
            if (normalized.startsWith("text/html") || normalized.startsWith("application/json")) throw new IOException("A origem devolveu uma página em vez do vídeo. Reabra o conteúdo +18 e tente novamente.");
            // Reading one byte confirms that the body is not empty before the connection is
            // dropped.
            try (InputStream in = connection.getInputStream()) { accepted = in.read() >= 0; }
        } finally { connection.disconnect(); }
        if (!accepted) throw new IOException("A origem devolveu um vídeo vazio para a TV.");
        if (size <= 0) throw new IOException("A origem não informou o tamanho necessário para transmitir este conteúdo à TV.");
        // Parameters are stripped from the caller's type, so "video/mp4; codecs=x" becomes
        // "video/mp4". When that fails validMime, the server's header is tried, and then a default
        // chosen by kind.
        String cleanMime = rawMime == null ? "" : rawMime.split(";", 2)[0].trim(); if (!validMime(cleanMime)) cleanMime = mime;
        if (!validMime(cleanMime)) cleanMime = "audio".equals(kind) ? "audio/mp4" : "video/mp4";
        return new TvRemoteMedia(title.isEmpty() ? "VARS FLIX" : title, media, cleanMime, kind, size, referer, cookie, userAgent, null);
    }
    /**
     * A single GET without Range. 401, 403 and 404 get a message that asks the user to reopen the
     * channel. The stored type defaults to video/mp2t, and size is -1.
     */
    private static TvRemoteMedia prepareLive(String title, URL media, String rawMime, String referer, String cookie, String userAgent) throws Exception { HttpURLConnection connection = open(media, "GET", null, referer, cookie, userAgent); boolean candidate; try { int status = connection.getResponseCode(); if (status != 200 && status != 206) throw status == 401 || status == 403 || status == 404 ? new IOException("A origem recusou este canal para a TV (HTTP " + status + "). Reabra o canal e tente novamente.") : new IOException("A origem não liberou este canal para a TV (HTTP " + status + ")."); String type = connection.getContentType(); String normalized = type == null ? "" : type.toLowerCase(Locale.ROOT); if (normalized.startsWith("text/html") || normalized.startsWith("application/json")) throw new IOException("A origem devolveu uma página em vez do canal. Reabra o canal e tente novamente."); try (InputStream in = connection.getInputStream()) { candidate = in.read() >= 0; } } finally { connection.disconnect(); } if (!candidate) throw new IOException("A origem devolveu um canal vazio para a TV."); String cleanMime = rawMime == null ? "" : rawMime.split(";", 2)[0].trim(); if (!validMime(cleanMime)) cleanMime = "video/mp2t"; return new TvRemoteMedia(title, media, cleanMime, "live", -1, referer, cookie, userAgent, null, false, true); }
    /**
     * Needs an existing, non-empty file. size is its length at this moment, and kind is either
     * adult or video.
     */
    static TvRemoteMedia fromFile(String rawTitle, File file, String rawKind) throws IOException { if (file == null || !file.isFile() || file.length() <= 0) throw new IOException("A conversão não gerou um vídeo válido."); String title = rawTitle == null || rawTitle.trim().isEmpty() ? "VARS FLIX" : rawTitle.trim(); return new TvRemoteMedia(title, null, "video/mp4", "adult".equals(rawKind) ? "adult" : "video", file.length(), null, null, null, file); }
    /**
     * The file may still be growing, so size is 0 and progressive is set. kind is adult whatever
     * rawKind holds.
     */
    static TvRemoteMedia fromGrowingFile(String rawTitle, File file, String rawKind) { String title = rawTitle == null || rawTitle.trim().isEmpty() ? "VARS FLIX" : rawTitle.trim(); if (title.length() > 180) title = title.substring(0, 180); return new TvRemoteMedia(title, null, "video/mp4", "adult", 0, null, null, null, file, true); }
    String sourceAddress() { return source == null ? null : source.toExternalForm(); } String sourceReferer() { return referer; } String sourceCookie() { return cookie; } String sourceUserAgent() { return userAgent; }
    /**
     * markFailed with a null message stores a default text.
     */
    boolean isLocalFile() { return localFile != null; } boolean isProgressive() { return progressive; } boolean isLive() { return live; } boolean isCompleted() { return completed; } String failure() { return failure; } void markCompleted() { completed = true; } void markFailed(String message) { failure = message == null ? "A conversão do vídeo falhou." : message; completed = true; }
    /**
     * disposed is set before the disconnect, so a streaming loop that wakes from the cut read sees
     * it and stops. The local file, if any, is deleted.
     */
    void dispose() { disposed = true; HttpURLConnection active = liveConnection; liveConnection = null; if (active != null) active.disconnect(); if (localFile != null && localFile.exists()) localFile.delete(); }

    /**
     * Writes HTTP chunked framing itself: a hex length, CRLF, the data, CRLF. A full 65536-byte
     * read gives the header "10000".
     */
    void streamLiveChunked(OutputStream out, BooleanSupplier active) throws IOException {
        if (!live || source == null) throw new IOException("Fluxo ao vivo inválido.");
        // The connection is published so dispose can cut it from another thread. The read timeout
        // is 60 s instead of open's usual 20 s.
        HttpURLConnection connection = open(source, "GET", null, referer, cookie, userAgent, 60000); liveConnection = connection;
        try {
            int status = connection.getResponseCode();
            if (status != 200 && status != 206) throw new IOException("A origem não entregou o canal ao vivo.");
            String contentType = connection.getContentType();
            String normalizedType = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
            if (normalizedType.startsWith("text/html") || normalizedType.startsWith("application/json")) throw new IOException("A origem devolveu uma página em vez do canal ao vivo.");
            byte[] buffer = new byte[65536];
            try (InputStream in = connection.getInputStream()) {
                // The loop stops on end of source, when active turns false, or on dispose.
                while (active.getAsBoolean() && !disposed) {
                    int count = in.read(buffer);
                    if (count < 0) break;
                    if (count == 0) continue;
                    out.write(Integer.toHexString(count).getBytes(StandardCharsets.US_ASCII));
                    out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.write(buffer, 0, count);
                    out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
            }
            // The zero-length closing chunk is sent only while still active. An aborted relay
            // leaves the body unterminated, so the receiver can tell it from a normal end.
            if (active.getAsBoolean() && !disposed) {
                out.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        } finally {
            // The field is cleared only if it still points at this request, because dispose may
            // already have cleared it.
            if (liveConnection == connection) liveConnection = null;
            connection.disconnect();
        }
    }

    /**
     * Polls the file every 100 ms and sends whatever has been appended since position. position
     * counts the bytes already sent.
     */
    void streamChunked(OutputStream out, BooleanSupplier active) throws IOException {
        if (!progressive || localFile == null) throw new IOException("Fluxo progressivo inválido."); byte[] buffer = new byte[65536]; long position = 0;
        // The file is reopened on each pass to pick up its current length. After a chunk is sent,
        // the loop continues without sleeping. A stored failure is raised as an exception. The
        // loop breaks only once completed is set and every byte has been sent. An interrupt
        // restores the thread's flag before it is reported.
        while (active.getAsBoolean() && !disposed) { if (localFile.isFile() && localFile.length() > position) { try (RandomAccessFile input = new RandomAccessFile(localFile, "r")) { input.seek(position); int count = input.read(buffer, 0, (int) Math.min(buffer.length, input.length() - position)); if (count > 0) { out.write(Integer.toHexString(count).getBytes(StandardCharsets.US_ASCII)); out.write("\r\n".getBytes(StandardCharsets.US_ASCII)); out.write(buffer, 0, count); out.write("\r\n".getBytes(StandardCharsets.US_ASCII)); out.flush(); position += count; continue; } } } if (failure != null) throw new IOException(failure); if (completed && (!localFile.isFile() || position >= localFile.length())) break; try { Thread.sleep(100L); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); throw new IOException("Transmissão interrompida.", interrupted); } }
        // The closing chunk is written only on a clean completion.
        if (active.getAsBoolean() && !disposed && completed && failure == null) { out.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII)); out.flush(); }
    }

    /**
     * Returns a stream of at most length bytes starting at start. For a local file, start is
     * skipped and reads are capped.
     */
    InputStream openRange(long start, long length) throws IOException {
        if (localFile != null) { InputStream file = new FileInputStream(localFile); try { skipFully(file, start); } catch (IOException error) { file.close(); throw error; } return new FilterInputStream(file) { private long remaining = length; @Override public int read() throws IOException { if (remaining <= 0) return -1; int value = super.read(); if (value >= 0) remaining--; return value; } @Override public int read(byte[] buffer, int offset, int requested) throws IOException { if (remaining <= 0) return -1; int count = super.read(buffer, offset, (int) Math.min(requested, remaining)); if (count > 0) remaining -= count; return count; } }; }
        // Range bounds are inclusive, so start 1000 and length 500 ask for bytes=1000-1499.
        String range = "bytes=" + start + "-" + (start + length - 1); HttpURLConnection connection = open(source, "GET", range, referer, cookie, userAgent);
        final int status;
        try
        {
            status = connection.getResponseCode();
        }
        catch (IOException noRangeSupport)
        {
            connection.disconnect();
            return openUnrangedRange(start, length);
        }
        // A failed request or a status other than 200 or 206 falls back to a plain request in
        // openUnrangedRange.
        if (status != 200 && status != 206)
        {
            connection.disconnect();
            return openUnrangedRange(start, length);
        }
        final InputStream in;
        try
        {
            in = connection.getInputStream();
        }
        catch (IOException unavailable)
        {
            connection.disconnect();
            throw unavailable;
        }
        // A server may ignore Range and return the complete file with HTTP 200.
        // Skip to the requested offset before exposing the stream.
        if (status == 200 && start > 0)
        {
            boolean failed = true;
            try
            {
                skipFully(in, start);
                failed = false;
            }
            finally
            {
                if (failed)
                {
                    try { in.close(); } finally { connection.disconnect(); }
                }
            }
        }
        // The wrapper returns -1 once length bytes have been delivered, even if the server sends
        // more. Closing it also drops the connection.
        return new FilterInputStream(in) {
            private long remaining = length;

            @Override
            public int read() throws IOException {
                if (remaining <= 0) return -1;
                int value = super.read();
                if (value >= 0) remaining--;
                return value;
            }

            @Override
            public int read(byte[] buffer, int offset, int requested) throws IOException {
                if (remaining <= 0) return -1;
                int count = super.read(buffer, offset, (int) Math.min(requested, remaining));
                if (count > 0) remaining -= count;
                return count;
            }

            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    connection.disconnect();
                }
            }
        };
    }

    /**
     * Used when a ranged request fails. Fetches the whole resource, then skips and caps it the
     * same way as openRange.
     */
    private InputStream openUnrangedRange(long start, long length) throws IOException
    {
        final InputStream in;
        int status;
        final HttpURLConnection connection = open(source, "GET", null, referer, cookie, userAgent);
        try
        {
            status = connection.getResponseCode();
            // Here a bad status is fatal, with the same messages that prepare uses.
            if (status != 200 && status != 206) throw vodStatusError(status);
            in = connection.getInputStream();
        }
        catch (IOException unavailable)
        {
            connection.disconnect();
            throw unavailable;
        }
        // Without a Range header the server returns the complete file with HTTP 200.
        // Skip to the requested offset before exposing the stream.
        if (status == 200 && start > 0)
        {
            boolean failed = true;
            try
            {
                skipFully(in, start);
                failed = false;
            }
            finally
            {
                if (failed)
                {
                    try { in.close(); } finally { connection.disconnect(); }
                }
            }
        }
        return new FilterInputStream(in)
        {
            private long remaining = length;

            @Override
            public int read() throws IOException
            {
                if (remaining <= 0) return -1;
                int value = super.read();
                if (value >= 0) remaining--;
                return value;
            }

            @Override
            public int read(byte[] buffer, int offset, int requested) throws IOException
            {
                if (remaining <= 0) return -1;
                int count = super.read(buffer, offset, (int) Math.min(requested, remaining));
                if (count > 0) remaining -= count;
                return count;
            }

            @Override
            public void close() throws IOException
            {
                try { super.close(); } finally { connection.disconnect(); }
            }
        };
    }

    /**
     * 401 and 403 share a refusal message, 404 has its own, and every other status gets a generic
     * one.
     */
    private static IOException vodStatusError(int status)
    {
        if (status == 401 || status == 403)
        {
            return new IOException("A origem recusou o acesso a este filme ou episódio (HTTP " + status + "). Reabra o título e tente transmitir novamente.");
        }
        if (status == 404)
        {
            return new IOException("A origem não encontrou este filme ou episódio (HTTP 404). Reabra o título e tente transmitir novamente.");
        }
        return new IOException("A origem não liberou este filme ou episódio para a TV (HTTP " + status + ").");
    }

    /**
     * The request is sent here, and up to 20 redirects are followed, each target checked by
     * safeUrl before it is asked. A failure to connect is left to the caller's getResponseCode,
     * which reports it again. Identity encoding keeps lengths and byte offsets in raw media bytes.
     * Referer is sent only for https values, and cookies over 8192 characters are dropped.
     */
    private static HttpURLConnection open(URL url, String method, String range, String referer, String cookie, String userAgent) throws IOException { return open(url, method, range, referer, cookie, userAgent, 20000); }
    /**
     * Connect timeout is 10 s. A relative Location is resolved against the current URL. The method
     * and headers are sent again to each target. After 20 redirects, the redirect response itself
     * is returned, so the caller sees a status other than 200 or 206.
     */
    private static HttpURLConnection open(URL url, String method, String range, String referer, String cookie, String userAgent, int readTimeout) throws IOException { for (int redirects = 0; ; redirects++) { HttpURLConnection connection = (HttpURLConnection) url.openConnection(); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10000); connection.setReadTimeout(readTimeout); connection.setRequestMethod(method); connection.setRequestProperty("Accept", "*/*"); connection.setRequestProperty("Accept-Encoding", "identity"); connection.setRequestProperty("User-Agent", userAgent == null || userAgent.isEmpty() ? "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 Chrome/131.0 Mobile Safari/537.36" : userAgent); if (range != null) connection.setRequestProperty("Range", range); if (referer != null && referer.startsWith("https://")) connection.setRequestProperty("Referer", referer); if (cookie != null && !cookie.isEmpty() && cookie.length() <= 8192) connection.setRequestProperty("Cookie", cookie); int status; try { status = connection.getResponseCode(); } catch (IOException failed) { return connection; } String location = connection.getHeaderField("Location"); if (redirects == 20 || location == null || (status != 301 && status != 302 && status != 303 && status != 307 && status != 308)) return connection; connection.disconnect(); url = safeUrl(new URL(url, location).toString()); } }
    /**
     * Accepts https, or plain http only for the single named host, and rejects user info and empty
     * hosts. Names ending in localhost or .local are refused. A host that resolves to a wildcard,
     * loopback, link-local, site-local or multicast address is refused. A name that cannot be
     * resolved is not rejected here.
     */
    private static URL safeUrl(String rawUrl) throws IOException { if (rawUrl == null || rawUrl.length() > 8192) throw new IOException("Endereço de mídia inválido."); URL url = new URL(rawUrl); String scheme = url.getProtocol(); String host = url.getHost() == null ? "" : url.getHost().toLowerCase(Locale.ROOT); boolean allowedHttp = "http".equalsIgnoreCase(scheme) && host.equals("media-origin.example"); if ((!"https".equalsIgnoreCase(scheme) && !allowedHttp) || url.getUserInfo() != null || host.isEmpty()) throw new IOException("A TV só pode receber mídia de uma origem HTTPS segura."); if (host.equals("localhost") || host.endsWith(".localhost") || host.endsWith(".local")) throw new IOException("A origem da mídia não é válida para transmissão."); try { InetAddress address = InetAddress.getByName(host); if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress() || address.isMulticastAddress()) throw new IOException("A origem da mídia não é válida para transmissão."); } catch (UnknownHostException ignored) {} return url; }
    /**
     * Only a bare type/subtype made of letters, digits and .+- passes, and never one containing
     * html. "video/mp4" passes; "text/html" and "video/mp4; codecs=x" fail.
     */
    private static boolean validMime(String value) { return value != null && value.matches("[A-Za-z0-9.+-]+/[A-Za-z0-9.+-]+") && !value.toLowerCase(Locale.ROOT).contains("html"); }
    /**
     * skip may return 0 without reaching the end. A one-byte read then tells progress from end of
     * stream, and end of stream throws.
     */
    private static void skipFully(InputStream in, long bytes) throws IOException { long remaining = bytes; while (remaining > 0) { long skipped = in.skip(remaining); if (skipped <= 0) { if (in.read() < 0) throw new IOException("A origem terminou antes do ponto solicitado."); skipped = 1; } remaining -= skipped; } }
}
