/*
 * Decides whether a URI looks like a direct stream address of the expected kind and file
 * extension. The scheme must be http or https. Hosts written as local names, or as common private
 * or loopback literals, are rejected, as are URIs with user info, a query or a fragment. The path
 * must end in type/segment/segment/digits.extension.
 */
package online.selrotro.app;

import android.net.Uri;

import java.util.Locale;
import java.util.regex.Pattern;

final class XtreamDirectUrl {
    private static final Pattern STREAM_FILE = Pattern.compile("[0-9]+\\.(m3u8|ts|mp4|mkv|avi|m4v|mov|webm)", Pattern.CASE_INSENSITIVE);

    private XtreamDirectUrl() { }

    static boolean isAllowed(Uri uri, String expectedKind, String expectedExtension) {
        if (uri == null || expectedKind == null || expectedExtension == null) return false;
        String scheme = uri.getScheme();
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) return false;
        String host = uri.getHost();
        if (host == null || host.trim().isEmpty() || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null) return false;
        String normalizedHost = host.toLowerCase(Locale.ROOT);
        if (normalizedHost.equals("localhost") || normalizedHost.endsWith(".localhost")
            || normalizedHost.endsWith(".local") || normalizedHost.endsWith(".internal")
            || normalizedHost.equals("127.0.0.1") || normalizedHost.startsWith("10.")
            || normalizedHost.startsWith("192.168.") || normalizedHost.startsWith("169.254.")
            || normalizedHost.equals("::1")) return false;
        if (normalizedHost.startsWith("172.")) {
            try {
                int octet = Integer.parseInt(normalizedHost.split("\\.")[1]);
                if (octet >= 16 && octet <= 31) return false;
            } catch (RuntimeException ignored) { }
        }
        String encodedPath = uri.getEncodedPath();
        String[] parts = (encodedPath == null ? "" : encodedPath).split("/");
        // The leading slash yields an empty first part. "/movie/a/b/123.mp4" splits into five
        // parts: "", movie, a, b and 123.mp4.
        if (parts.length < 5) return false;
        String type = parts[parts.length - 4];
        // An unknown expected kind maps to empty and always fails. The path type is compared
        // without regard to case.
        String expectedType = "live".equals(expectedKind) ? "live" : "series".equals(expectedKind) ? "series" : "movie".equals(expectedKind) ? "movie" : "";
        if (expectedType.isEmpty() || !expectedType.equalsIgnoreCase(type)) return false;
        if (parts[parts.length - 3].isEmpty() || parts[parts.length - 2].isEmpty()) return false;
        String file = parts[parts.length - 1];
        // The name must be digits, a dot and a known extension. That extension must then equal the
        // expected one, ignoring case.
        if (!STREAM_FILE.matcher(file).matches()) return false;
        String extension = file.substring(file.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return extension.equals(expectedExtension.toLowerCase(Locale.ROOT));
    }
}
