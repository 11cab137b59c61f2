// Stand-in for the app's backend, for local runs and tests: multipart/form-data request parser.
package backend;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** One parsed multipart/form-data body. Repeated names are kept in order; get() returns the last. */
public class Multipart {
    public static class Part {
        public String name = "", fileName, contentType = "";
        public byte[] data = new byte[0];

        public boolean isFile() { return fileName != null; }

        public String text() {
            Charset cs = StandardCharsets.UTF_8;
            int i = contentType.toLowerCase().indexOf("charset=");
            if (i >= 0) {
                try { cs = Charset.forName(contentType.substring(i + 8).split(";")[0].replace("\"", "").trim()); }
                catch (Exception e) { cs = StandardCharsets.UTF_8; }
            }
            return new String(data, cs);
        }
    }

    public final List<Part> parts = new ArrayList<>();

    public static Multipart parse(String contentType, byte[] body) {
        Multipart m = new Multipart();
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) return m;
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
        }
        if (boundary == null) return m;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start = skipCrlf(body, start);
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            else if (end >= 1 && body[end - 1] == '\n') end -= 1;
            m.parts.add(parsePart(body, start, end));
            pos = next;
        }
        return m;
    }

    private static Part parsePart(byte[] b, int start, int end) {
        Part part = new Part();
        int hdrEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        int bodyStart = hdrEnd + 4;
        if (hdrEnd < 0 || hdrEnd > end) { hdrEnd = end; bodyStart = end; }
        String headers = new String(b, start, hdrEnd - start, StandardCharsets.ISO_8859_1);
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String key = line.substring(0, colon).trim().toLowerCase(), val = line.substring(colon + 1).trim();
            if (key.equals("content-type")) part.contentType = val;
            if (key.equals("content-disposition")) {
                part.name = param(val, "name");
                part.fileName = param(val, "filename");
                if (part.name == null) part.name = "";
            }
        }
        part.data = new byte[Math.max(0, end - bodyStart)];
        System.arraycopy(b, bodyStart, part.data, 0, part.data.length);
        return part;
    }

    private static String param(String header, String key) {
        for (String p : header.split(";")) {
            p = p.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String v = p.substring(eq + 1).trim();
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    private static int skipCrlf(byte[] b, int i) {
        if (i < b.length && b[i] == '\r') i++;
        if (i < b.length && b[i] == '\n') i++;
        return i;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Last text value of the name, or null. */
    public String get(String name) {
        String v = null;
        for (Part p : parts) if (p.name.equals(name) && !p.isFile()) v = p.text();
        return v;
    }

    public String get(String name, String def) { String v = get(name); return v == null ? def : v; }

    public int getInt(String name, int def) {
        try { return Integer.parseInt(get(name).trim()); } catch (Exception e) { return def; }
    }

    public boolean has(String name) { return get(name) != null; }

    public List<String> all(String name) {
        List<String> l = new ArrayList<>();
        for (Part p : parts) if (p.name.equals(name) && !p.isFile()) l.add(p.text());
        return l;
    }

    public List<Part> files() {
        List<Part> l = new ArrayList<>();
        for (Part p : parts) if (p.isFile()) l.add(p);
        return l;
    }

    /** Text fields as a JSON object (last value of each name). */
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        for (Part p : parts) if (!p.isFile()) try { o.put(p.name, p.text()); } catch (Exception e) { }
        return o;
    }
}
