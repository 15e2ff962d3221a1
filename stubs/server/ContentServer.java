/*
 * ContentServer: a stand-in for the ManPing app's content server, written from the client's own
 * code (util/HostUtils, CommonUtils, DownloadHelper, VersionManager, data/ZipUpdater, DataManager,
 * Category, DownloadItem, ItemDetail, NotifyEventInfos, GCMHelper, ui/FeedbackActivity,
 * ui/SendErrorActivity). It is not the real server. It serves a small sample from a data folder
 * so the app and its tests have something real to talk to. JDK 17 only, no libraries.
 *
 *   java stubs/server/ContentServer.java <dataDir> <port>      (port 0 picks a free port)
 *
 * Binds 127.0.0.1 only, prints "ContentServer listening on port <N>" once it is ready, then one
 * line per request. Every answer is built from the data folder, laid out like this:
 *
 *   otherinfos.json                    {"client":{version "x.y.z_CODE",url,...},"notify-event":{version,url,infos}}
 *   lists/version_category_0_<T>.json  top-level list of type T (0 category, 1 header, 2 filter):
 *                                      {"version":<epoch s>,"category":[<Category>...]}
 *   lists/version_category_<ID>.json   content of category ID: {"version":..,"category":[..],"item":[..]}
 *   items/item_<ID>.json               {"iteminfo":{...}} of item ID
 *   images/ apks/ raw/ ... (any file)  served by client_download.php?fn=<path> and by res/<path>
 *
 * The update list is made of otherinfos' "client" and "notify-event", one entry per top-level
 * list (type 0/1/2, id 0, key category/header/filter) and one per category file (type -1, its
 * id, key = the key path the client builds, e.g. "category,couple,couple_sweet"), each with the
 * list's "version" as modify-time. update_data_jsn.zip holds that list as version_list.jsn,
 * otherinfos.jsn, every list and item file renamed *.jsn, and the category icon images. Item
 * counts start from the lists' downcount/hitcount and are kept in memory.
 * It reads the named parameters type, id, fn, ids and query (lang and dpi are ignored). Any other
 * path is served as a file of the data folder (the app links to items as host + their url).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ContentServer {
    static final String[] TYPE_KEYS = {"category", "header", "filter"};
    static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    static final Map<Integer, int[]> counts = new HashMap<>();   // item id -> {downcount, hitcount}
    static final AtomicInteger tokens = new AtomicInteger();
    static Path data;

    record Reply(int status, String type, byte[] body, boolean file, String note) {}

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java ContentServer.java <dataDir> <port>");
            System.exit(2);
        }
        data = Paths.get(args[0]).toAbsolutePath().normalize();
        for (Map<String, Object> list : lists().values())
            for (Object o : asList(list.get("item"))) {
                Map<String, Object> it = map(o);
                counts.put(num(it.get("id")), new int[] {num(it.get("downcount")), num(it.get("hitcount"))});
            }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[1])), 0);
        server.createContext("/", ContentServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("ContentServer listening on port " + server.getAddress().getPort());
    }

    static void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            r = answer(ex);
        } catch (Exception e) {
            r = text(500, e.toString());
        }
        try {
            send(ex, r);
        } catch (IOException e) {
            r = new Reply(r.status(), r.type(), r.body(), r.file(), (r.note() + " send failed: " + e).trim());
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + ex.getResponseCode() + " "
                + r.body().length + (r.note().isEmpty() ? "" : " " + r.note().replaceAll("[\\r\\n]+", "\\\\n")));
    }

    static Reply answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath(), raw = Objects.toString(ex.getRequestURI().getRawQuery(), "");
        Map<String, String> q = form(raw);
        Map<String, String> posted = form(new String(ex.getRequestBody().readAllBytes(), UTF_8));
        q.putAll(posted);
        int res = path.indexOf("/res/");
        if (res >= 0)
            return file(decode(path.substring(res + 5)), q);
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "client_update_list_jsn.php":
                return json(toJson(updateList()));
            case "client_notify_event_jsn.php": {
                Object event = otherInfos().get("notify-event");
                return event == null ? text(404, "no notify-event") : json(toJson(event));
            }
            case "client_get_list_jsn.php": {
                int id = toInt(q.get("id"), -1), type = toInt(q.get("type"), -1);
                String name = id > 0 ? "version_category_" + id : type >= 0 ? "version_category_0_" + type : null;
                return jsonFile(name == null ? null : "lists/" + name + ".json");
            }
            case "client_get_item_jsn.php": {
                int id = toInt(q.get("id"), -1);
                return jsonFile(id > 0 ? "items/item_" + id + ".json" : null);
            }
            case "client_download.php": {
                String fn = q.get("fn");
                return fn == null ? text(400, "no fn") : file(fn, q);
            }
            case "client_downcount.php": {
                int slot = "download".equals(q.get("type")) ? 0 : 1;
                synchronized (counts) {
                    return text(200, ids(q).map(id -> String.valueOf(counts.getOrDefault(id, new int[2])[slot]))
                            .collect(Collectors.joining(",")));
                }
            }
            case "client_downcount_grow.php": {
                int slot = "download".equals(q.get("type")) ? 0 : 1;
                synchronized (counts) {
                    ids(q).filter(id -> id > 0).forEach(id -> counts.computeIfAbsent(id, k -> new int[2])[slot]++);
                }
                return text(200, "1");
            }
            case "client_insert_token.php":
                return new Reply(200, "text/plain; charset=utf-8", (tokens.incrementAndGet() + "\n").getBytes(UTF_8), false, "form=" + posted);
            case "client_feedback.php":
            case "client_error_report.php":
                return new Reply(200, "text/plain; charset=utf-8", "1\n".getBytes(UTF_8), false, "form=" + posted);
            case "client_help.php": {
                StringBuilder b = new StringBuilder("<h1>ManPing help</h1><ul>");
                Map<String, Object> top = lists().getOrDefault("version_category_0_0", Map.of());
                for (Object o : asList(top.get("category")))
                    b.append("<li><b>").append(html(map(o).get("title"))).append("</b> ").append(html(map(o).get("summary"))).append("</li>");
                return page("Help", b.append("</ul>").toString());
            }
            case "client_readme.php": {
                Map<String, Object> client = map(otherInfos().get("client"));
                return page("Readme", "<h1>ManPing " + html(client.get("version")) + "</h1><p>" + html(client.get("release-date"))
                        + "</p><p>" + html(client.get("release-note")) + "</p>");
            }
            default:   // item pages such as "apks/x.apk" that the app links to in its share texts
                return file(decode(path.substring(1)), q);
        }
    }

    // ---- answers ----

    static Reply file(String fn, Map<String, String> q) throws IOException {
        byte[] body;
        if (fn.equals("update_data_jsn.zip")) {
            body = updateZip();
        } else {
            Path p = resolve(fn);
            if (p == null)
                return text(404, "no file " + fn);
            body = Files.readAllBytes(p);
        }
        if ("size".equals(q.get("query")))
            return text(200, String.valueOf(body.length));
        String ext = fn.substring(fn.lastIndexOf('.') + 1).toLowerCase();
        String type = switch (ext) {
            case "png" -> "image/png";
            case "gif" -> "image/gif";
            case "jpg" -> "image/jpeg";
            case "zip" -> "application/zip";
            case "apk" -> "application/vnd.android.package-archive";
            case "json", "jsn" -> "application/json; charset=utf-8";
            default -> "application/octet-stream";
        };
        return new Reply(200, type, body, true, "");
    }

    static Reply jsonFile(String rel) throws IOException {
        Path p = rel == null ? null : resolve(rel);
        return p == null ? text(404, "unknown " + rel) : json(Files.readString(p, UTF_8));
    }

    static Map<String, Object> updateList() throws IOException {
        Map<String, Map<String, Object>> lists = lists();
        Map<Integer, String> keys = new TreeMap<>();
        List<Object> entries = new ArrayList<>();
        long newest = 0;
        for (int t = 0; t < TYPE_KEYS.length; t++) {
            Map<String, Object> list = lists.get("version_category_0_" + t);
            long version = list == null ? 0 : lnum(list.get("version"));
            newest = Math.max(newest, version);
            entries.add(entry(t, 0, TYPE_KEYS[t], version));
            if (list != null)
                walk(lists, list, TYPE_KEYS[t], keys);
        }
        for (Map.Entry<Integer, String> k : keys.entrySet()) {
            Map<String, Object> list = lists.get("version_category_" + k.getKey());
            if (list != null) {
                entries.add(entry(-1, k.getKey(), k.getValue(), lnum(list.get("version"))));
                newest = Math.max(newest, lnum(list.get("version")));
            }
        }
        Map<String, Object> other = otherInfos(), out = new LinkedHashMap<>();
        out.put("modify-time", newest);
        if (other.containsKey("notify-event")) out.put("notify-event", other.get("notify-event"));
        out.put("category", entries);
        if (other.containsKey("client")) out.put("client", other.get("client"));
        return out;
    }

    /** Records the key path of every category below a list, as the client's keys_cache builds it. */
    static void walk(Map<String, Map<String, Object>> lists, Map<String, Object> list, String parent, Map<Integer, String> keys) {
        for (Object o : asList(list.get("category"))) {
            Map<String, Object> c = map(o);
            int id = num(c.get("id"));
            String path = parent + "," + c.get("key");
            if (keys.putIfAbsent(id, path) == null && lists.containsKey("version_category_" + id))
                walk(lists, lists.get("version_category_" + id), path, keys);
        }
    }

    static Map<String, Object> entry(int type, int id, String key, long modify) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("type", type);
        e.put("id", id);
        e.put("key", key);
        e.put("modify-time", modify);
        return e;
    }

    static byte[] updateZip() throws IOException {
        Map<String, Object> versionList = updateList();
        long time = lnum(versionList.get("modify-time")) * 1000;   // fixed entry times: same bytes on every request
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, "version_list.jsn", toJson(versionList).getBytes(UTF_8), time);
            Path other = resolve("otherinfos.json");
            if (other != null) put(zip, "otherinfos.jsn", Files.readAllBytes(other), time);
            Set<String> icons = new TreeSet<>();
            for (String dir : new String[] {"lists", "items"})
                for (Path p : jsonFiles(dir)) {
                    put(zip, p.getFileName().toString().replaceAll("\\.json$", ".jsn"), Files.readAllBytes(p), time);
                    if (dir.equals("lists"))
                        for (Object o : asList(map(parse(Files.readString(p, UTF_8))).get("category")))
                            for (String k : new String[] {"icon", "small-icon"})
                                if (map(o).get(k) instanceof String s && resolve(s) != null) icons.add(s);
                }
            for (String icon : icons)
                put(zip, icon, Files.readAllBytes(resolve(icon)), time);
        }
        return bytes.toByteArray();
    }

    static void put(ZipOutputStream zip, String name, byte[] body, long time) throws IOException {
        ZipEntry e = new ZipEntry(name);
        e.setTime(time);
        zip.putNextEntry(e);
        zip.write(body);
        zip.closeEntry();
    }

    // ---- data folder ----

    static Path resolve(String rel) {
        Path p = data.resolve(rel).normalize();
        return p.startsWith(data) && Files.isRegularFile(p) ? p : null;
    }

    static List<Path> jsonFiles(String dir) throws IOException {
        if (!Files.isDirectory(data.resolve(dir))) return List.of();
        try (Stream<Path> s = Files.list(data.resolve(dir))) {
            return s.filter(p -> p.toString().endsWith(".json")).sorted().collect(Collectors.toList());
        }
    }

    /** lists/*.json by base name, e.g. "version_category_0_1" or "version_category_12". */
    static Map<String, Map<String, Object>> lists() throws IOException {
        Map<String, Map<String, Object>> out = new TreeMap<>();
        for (Path p : jsonFiles("lists"))
            out.put(p.getFileName().toString().replaceAll("\\.json$", ""), map(parse(Files.readString(p, UTF_8))));
        return out;
    }

    static Map<String, Object> otherInfos() throws IOException {
        Path p = resolve("otherinfos.json");
        return p == null ? new LinkedHashMap<>() : map(parse(Files.readString(p, UTF_8)));
    }

    // ---- HTTP helpers ----

    static Reply text(int status, String s) {
        return new Reply(status, "text/plain; charset=utf-8", (s + "\n").getBytes(UTF_8), false, status == 200 ? "" : s);
    }

    static Reply json(String s) {
        return new Reply(200, "application/json; charset=utf-8", s.getBytes(UTF_8), false, "");
    }

    static Reply page(String title, String body) {
        String s = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>\n";
        return new Reply(200, "text/html; charset=utf-8", s.getBytes(UTF_8), false, "");
    }

    static void send(HttpExchange ex, Reply r) throws IOException {
        int status = r.status();
        byte[] body = r.body();
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (r.file()) {
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                long n = body.length, a, b;
                if (m.group(1).isEmpty()) {             // "bytes=-N": the last N bytes
                    a = Math.max(0, n - Long.parseLong(m.group(2)));
                    b = n - 1;
                } else {
                    a = Long.parseLong(m.group(1));
                    b = m.group(2).isEmpty() ? n - 1 : Math.min(Long.parseLong(m.group(2)), n - 1);
                }
                if (a > b) {
                    status = 416;
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + n);
                    body = new byte[0];
                } else {
                    status = 206;
                    ex.getResponseHeaders().set("Content-Range", "bytes " + a + "-" + b + "/" + n);
                    body = Arrays.copyOfRange(body, (int) a, (int) b + 1);
                }
            }
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    /** Lenient "a=1&b=2" parsing for query strings and form bodies; the first value of a name wins. */
    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            m.putIfAbsent(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
        }
        return m;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static Stream<Integer> ids(Map<String, String> q) {
        return Arrays.stream(q.getOrDefault("ids", "").split(",")).filter(s -> !s.isBlank()).map(s -> toInt(s.trim(), 0));
    }

    static String html(Object o) {
        return o == null ? "" : o.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static int toInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static int num(Object o) {
        return (int) lnum(o);
    }

    static long lnum(Object o) {
        if (o instanceof Number n) return n.longValue();
        try {
            return o == null ? 0 : Long.parseLong(o.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- minimal JSON ----

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    /** A JSON array as a list, a single object as a one-element list (the client accepts both). */
    @SuppressWarnings("unchecked")
    static List<Object> asList(Object o) {
        return o instanceof List ? (List<Object>) o : o instanceof Map ? List.of(o) : List.of();
    }

    static Object parse(String s) {
        int[] at = {0};
        Object v = value(s, at);
        skip(s, at);
        if (at[0] != s.length()) throw new IllegalArgumentException("trailing text at " + at[0]);
        return v;
    }

    static void skip(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) at[0]++;
    }

    static Object value(String s, int[] at) {
        skip(s, at);
        char c = s.charAt(at[0]);
        if (c == '{' || c == '[') {
            boolean obj = c == '{';
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            at[0]++;
            skip(s, at);
            if (s.charAt(at[0]) == (obj ? '}' : ']')) {
                at[0]++;
            } else {
                while (true) {
                    if (obj) {
                        String k = (String) value(s, at);
                        skip(s, at);
                        if (s.charAt(at[0]++) != ':') throw new IllegalArgumentException("':' expected at " + at[0]);
                        m.put(k, value(s, at));
                    } else {
                        l.add(value(s, at));
                    }
                    skip(s, at);
                    char d = s.charAt(at[0]++);
                    if (d == (obj ? '}' : ']')) break;
                    if (d != ',') throw new IllegalArgumentException("',' expected at " + at[0]);
                }
            }
            return obj ? m : l;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (at[0]++; ; ) {
                char ch = s.charAt(at[0]++);
                if (ch == '"') return b.toString();
                if (ch != '\\') { b.append(ch); continue; }
                char e = s.charAt(at[0]++);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16)); at[0] += 4; }
                    default -> b.append(e);
                }
            }
        }
        int start = at[0];
        while (at[0] < s.length() && "+-.eE0123456789truefalsn".indexOf(s.charAt(at[0])) >= 0) at[0]++;
        String w = s.substring(start, at[0]);
        switch (w) {
            case "true": return true;
            case "false": return false;
            case "null": return null;
            default:
                if (w.matches("-?\\d+")) return Long.parseLong(w);
                return Double.parseDouble(w);
        }
    }

    static String toJson(Object o) {
        if (o instanceof String s) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            return b.append('"').toString();
        }
        if (o instanceof Map<?, ?> m)
            return m.entrySet().stream().map(e -> toJson(String.valueOf(e.getKey())) + ":" + toJson(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        if (o instanceof List<?> l)
            return l.stream().map(ContentServer::toJson).collect(Collectors.joining(",", "[", "]"));
        return String.valueOf(o);   // numbers, booleans, null
    }
}
