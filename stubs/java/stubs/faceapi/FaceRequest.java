// Stand-in for the face API server, which can't be had; used by runs and tests.
// Reads a posted form or multipart body, the "guids" JSON array and the packed "imgMsg".
package stubs.faceapi;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The parameters and files of one POST. Malformed input throws IllegalArgumentException.
 */
final class FaceRequest {
    final Map<String, String> params = new HashMap<>();
    final List<byte[]> files = new ArrayList<>();

    static FaceRequest parse(String contentType, byte[] body) {
        FaceRequest req = new FaceRequest();
        if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            req.parseMultipart(contentType, body);
        } else {
            req.parseForm(new String(body, StandardCharsets.UTF_8));
        }
        return req;
    }

    String require(String name) {
        String v = params.get(name);
        if (v == null || v.isEmpty()) {
            throw new IllegalArgumentException(name + " missing");
        }
        return v;
    }

    /** A required number; integer asks for a whole number in int range. */
    double number(String name, boolean integer) {
        try {
            String v = require(name).trim();
            double d = integer ? Integer.parseInt(v) : Double.parseDouble(v);
            if (Double.isFinite(d)) {
                return d;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new IllegalArgumentException("bad number in " + name);
    }

    private void parseForm(String body) {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.putIfAbsent(key, value);
        }
    }

    private void parseMultipart(String contentType, byte[] body) {
        String boundary = headerParam(contentType, "boundary");
        if (boundary == null || boundary.isEmpty()) {
            throw new IllegalArgumentException("multipart boundary missing");
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        if (pos < 0) {
            throw new IllegalArgumentException("multipart body has no boundary");
        }
        while (true) {
            pos += delim.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
                return;  // closing delimiter
            }
            pos = lineEnd(body, pos);  // rest of the delimiter line
            String name = null, filename = null;
            while (true) {             // part headers up to an empty line
                int end = lineEnd(body, pos);
                String line = new String(body, pos, end - pos, StandardCharsets.UTF_8).trim();
                pos = end;
                if (line.isEmpty()) {
                    break;
                }
                if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                    name = headerParam(line, "name");
                    filename = headerParam(line, "filename");
                }
            }
            int next = indexOf(body, delim, pos);
            while (next > pos && body[next - 1] != '\n') {
                next = indexOf(body, delim, next + 1);
            }
            if (next < 0) {
                throw new IllegalArgumentException("multipart body is not terminated");
            }
            int end = next;
            if (end > pos && body[end - 1] == '\n') {
                end--;
            }
            if (end > pos && body[end - 1] == '\r') {
                end--;
            }
            byte[] data = new byte[end - pos];
            System.arraycopy(body, pos, data, 0, data.length);
            if (filename != null || "file".equals(name)) {
                files.add(data);
            } else if (name != null) {
                params.putIfAbsent(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    /** Index just past the line ending (LF or CRLF) that follows from; body length if none. */
    private static int lineEnd(byte[] b, int from) {
        for (int i = from; i < b.length; i++) {
            if (b[i] == '\n') {
                return i + 1;
            }
        }
        if (from >= b.length) {
            throw new IllegalArgumentException("multipart body is truncated");
        }
        return b.length;
    }

    private static int indexOf(byte[] b, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (b[i + j] != pat[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Value of key=value (maybe quoted) among the ';'-separated items of a header value. */
    static String headerParam(String header, String key) {
        Matcher m = Pattern.compile("(?:^|;)\\s*" + key + "\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]*))",
                Pattern.CASE_INSENSITIVE).matcher(header);
        return !m.find() ? null : m.group(1) != null ? m.group(1) : m.group(2);
    }

    /** Reads a JSON array of strings such as ["a","b"]; null when it is anything else. */
    static List<String> parseStringArray(String json) {
        String s = json.trim();
        if (!s.startsWith("[") || !s.endsWith("]") || s.length() < 2) {
            return null;
        }
        List<String> out = new ArrayList<>();
        int n = s.length() - 1, i = skipSpace(s, 1);
        while (i < n) {
            if (s.charAt(i++) != '"') {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (char c = i < n ? s.charAt(i++) : 0; c != '"'; c = i < n ? s.charAt(i++) : 0) {
                if (c < 0x20) {
                    return null;  // control character or unterminated string
                } else if (c != '\\') {
                    sb.append(c);
                } else if (i < n && "\"\\/bfnrt".indexOf(s.charAt(i)) >= 0) {
                    sb.append("\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(s.charAt(i++))));
                } else if (i + 5 <= n && s.charAt(i) == 'u' && s.substring(i + 1, i + 5).matches("[0-9a-fA-F]{4}")) {
                    sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 5;
                } else {
                    return null;
                }
            }
            out.add(sb.toString());
            i = skipSpace(s, i);
            if (i < n && (s.charAt(i) != ',' || (i = skipSpace(s, i + 1)) >= n)) {
                return null;  // no comma between items, or a comma before ']'
            }
        }
        return out;
    }

    private static int skipSpace(String s, int i) {
        while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) {
            i++;
        }
        return i;
    }

    /**
     * Unpacks imgMsg: Base64 of an int count, then per image an int id length, the UTF-8 id,
     * an int image length and the image bytes (big-endian ints), as (id, image) pairs. Null when
     * malformed.
     */
    static List<Map.Entry<String, byte[]>> unpack(String imgMsg) {
        byte[] raw = base64(imgMsg);
        if (raw == null) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw))) {
            int count = in.readInt();
            if (count < 0 || count > raw.length / 8) {
                return null;
            }
            List<Map.Entry<String, byte[]>> out = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                byte[] id = readBlock(in);
                byte[] img = readBlock(in);
                if (id == null || img == null) {
                    return null;
                }
                out.add(Map.entry(new String(id, StandardCharsets.UTF_8), img));
            }
            return out;
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] readBlock(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0 || len > in.available()) {
            return null;
        }
        byte[] b = new byte[len];
        in.readFully(b);
        return b;
    }

    /** Standard Base64; null if it isn't. */
    private static byte[] base64(String s) {
        try {
            return Base64.getDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
