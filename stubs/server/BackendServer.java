/*
 * Each request goes from handle through parse, which lower-cases the Host and drops its port,
 * collects "name,value" path segments and query pairs into params (a query value wins over a path
 * value of the same name) and splits cookies, then into route, which picks a handler by host and
 * then by path. A handler returns a Reply or null; null becomes 404, a RuntimeException becomes
 * 500, and an IllegalArgumentException from parsing becomes 400. send cuts byte replies to a
 * single "bytes=from-to" range with 206, or answers 416 when the range starts at or past the end,
 * and a HEAD request gets only the length. The static paid-product set, the version and country
 * overrides and the report and request logs, each capped at LOG_LIMIT entries, are shared by all
 * request threads and the test API. The catalogue is loaded by start, or on first use by
 * checkLogin, which runs without the server.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in for the app's backend servers (list, detail, search, comments, VIP authority, user,
 * update, radar, IP area, statistics collector, image and media hosts under *.example): one small
 * HTTP server that dispatches on the Host header and path and computes every answer from
 * stubs/server/catalogue.json. The host names reach it through stubs/hosts (JVM setting
 * -Djdk.net.hosts.file); it listens on port 80 of the address pad.media.example resolves to.
 *
 * <p>Tests: KankanTestRunner starts it once per JVM ({@link #startOnce()}). Billing stays "not
 * paid" unless a test calls {@link #setProductPaid}; the blue-ray licence (/mp/auth) always
 * refuses; {@link #reset()}
 * clears what tests set. By hand: {@code java -Djdk.net.hosts.file=stubs/hosts -cp
 * target/classes:<gson.jar> server.BackendServer} from the project root.
 */
public final class BackendServer {

    /** The catalogue, relative to the project root (tests and the hand start run there). */
    public static final String CATALOGUE = "stubs/server/catalogue.json";

    /** The newest app version the update check offers; null = the catalogue's app.latestVersion. */
    public static volatile String latestAppVersion;

    /** The newest download-engine module; null = the catalogue's module.latestVersion. */
    public static volatile String latestModuleVersion;

    /** When set (e.g. "us"), every client is taken to be in this country; null = by ipAreas. */
    public static volatile String country;

    private static final Set<Integer> paidProducts = ConcurrentHashMap.newKeySet();
    /** What tests may read back; the oldest entries go beyond LOG_LIMIT. */
    private static final int LOG_LIMIT = 1000;
    private static final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    private static final Map<String, byte[]> pngCache = new ConcurrentHashMap<>();

    private static volatile Catalogue catalogue;
    private static HttpServer http;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private BackendServer() {
    }

    // ===== static API for tests and the MemberManager stand-in =====

    /**
     * Starts the server once per JVM on port 80 of pad.media.example's address. A failure is
     * printed, not thrown, so tests that need no backend still run.
     */
    public static synchronized void startOnce() {
        if (http != null) {
            return;
        }
        try {
            start(Paths.get(CATALOGUE), InetAddress.getByName("pad.media.example"), 80);
        } catch (IOException e) {
            System.err.println("BackendServer not started (is -Djdk.net.hosts.file=stubs/hosts set?): " + e);
        }
    }

    public static synchronized void start(Path catalogueFile, InetAddress address, int port) throws IOException {
        catalogue = new Catalogue(catalogueFile);
        http = HttpServer.create(new InetSocketAddress(address, port), 50);
        http.createContext("/", BackendServer::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        System.out.println("BackendServer listening on " + address.getHostAddress() + ":" + port);
    }

    public static void main(String[] args) throws IOException {
        start(Paths.get(args.length > 0 ? args[0] : CATALOGUE), InetAddress.getByName("pad.media.example"), 80);
    }

    /** Makes /vod/auth answer paid (with play URLs) for this product id, or not paid again. */
    public static void setProductPaid(int productId, boolean paid) {
        if (paid) {
            paidProducts.add(productId);
        } else {
            paidProducts.remove(productId);
        }
    }

    /** Forgets paid products and videos, the version and country settings, reports and requests. */
    public static void reset() {
        paidProducts.clear();
        latestAppVersion = null;
        latestModuleVersion = null;
        country = null;
        reports.clear();
        requests.clear();
    }

    /** The statistics collector's requests, in arrival order, as decoded parameters (u = key, u1...). */
    public static List<Map<String, String>> reports() {
        return Collections.unmodifiableList(reports);
    }

    private static <T> void log(List<T> list, T entry) {
        list.add(entry);
        if (list.size() > LOG_LIMIT) {
            list.remove(0);
        }
    }

    /** Every request received, as "host/path?query", in arrival order. */
    public static List<String> requests() {
        return Collections.unmodifiableList(requests);
    }

    /**
     * Sign-in check for the MemberManager stand-in. user is a catalogue username, md5Password the
     * lower-case hex MD5 of the password (as AccountManager keeps it). Gives the member JSON
     * {"id","username","nickName","avatar","sessionId","jumpKey"} on success, else the
     * MemberManager error code as text: "2" unknown user, "3" wrong password.
     */
    public static String checkLogin(String user, String md5Password) {
        JsonObject u = catalogue().user("username", user);
        if (u == null) {
            return "2";
        }
        if (md5Password == null || !md5Password.equalsIgnoreCase(md5(Catalogue.strOf(u, "password")
                .getBytes(StandardCharsets.UTF_8)))) {
            return "3";
        }
        JsonObject member = new JsonObject();
        for (String key : new String[] {"id", "username", "nickName", "sessionId", "jumpKey"}) {
            member.addProperty(key, Catalogue.strOf(u, key));
        }
        member.addProperty("avatar", "http://img.usercenter.example/usrimg/" + Catalogue.strOf(u, "id") + "/100x100");
        return GSON.toJson(member);
    }

    private static Catalogue catalogue() {
        if (catalogue == null) {
            try {
                catalogue = new Catalogue(Paths.get(CATALOGUE));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return catalogue;
    }

    // ===== HTTP =====

    /** A parsed request: host without port, decoded path, query and k,v/ path parameters, cookies. */
    private static final class Request {
        String method;
        String host;
        String path;
        String remote;
        String range;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> cookies = new LinkedHashMap<>();

        String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        int intParam(String name, int def) {
            try {
                return Integer.parseInt(param(name).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    private static final class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        boolean ranges;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            Request r = parse(ex);
            log(requests, r.host + ex.getRequestURI().getRawPath()
                    + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()));
            Reply reply;
            try {
                reply = route(r);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = text(500, "server error: " + e);
            }
            if (reply == null) {
                reply = text(404, "not found");
            }
            send(ex, r, reply);
        } catch (IllegalArgumentException e) {
            send(ex, null, text(400, "bad request"));
        } finally {
            ex.close();
        }
    }

    private static Request parse(HttpExchange ex) {
        Request r = new Request();
        r.method = ex.getRequestMethod();
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.toLowerCase(Locale.ROOT);
        r.host = host.replaceFirst(":\\d+$", "");
        r.path = ex.getRequestURI().getPath();
        r.remote = ex.getRemoteAddress().getAddress().getHostAddress();
        r.range = ex.getRequestHeaders().getFirst("Range");
        for (String segment : ex.getRequestURI().getRawPath().split("/")) {
            int comma = segment.indexOf(',');
            if (comma > 0) {
                r.params.put(decode(segment.substring(0, comma)), decode(segment.substring(comma + 1)));
            }
        }
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                    String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
                    r.query.put(k, v);
                    r.params.put(k, v);
                }
            }
        }
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String c : cookie.split(";")) {
                int eq = c.indexOf('=');
                if (eq > 0) {
                    r.cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
                }
            }
        }
        return r;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, Request r, Reply reply) throws IOException {
        byte[] body = reply.body;
        int status = reply.status;
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.ranges) {
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            Matcher m = r.range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(r.range.trim());
            if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                long len = body.length;
                long from;
                long to;
                if (m.group(1).isEmpty()) {
                    from = Math.max(0, len - Long.parseLong(m.group(2)));
                    to = len - 1;
                } else {
                    from = Long.parseLong(m.group(1));
                    to = m.group(2).isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(m.group(2)));
                }
                if (from >= len || from > to) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
                byte[] part = new byte[(int) (to - from + 1)];
                System.arraycopy(body, (int) from, part, 0, part.length);
                body = part;
                status = 206;
            }
        }
        if (status == 304) {
            ex.sendResponseHeaders(304, -1);
        } else if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static Reply text(int status, String text) {
        Reply reply = new Reply();
        reply.status = status;
        reply.type = "text/plain; charset=utf-8";
        reply.body = text.getBytes(StandardCharsets.UTF_8);
        return reply;
    }

    private static Reply json(JsonElement value) {
        if (value == null) {
            return null;
        }
        Reply reply = new Reply();
        reply.body = GSON.toJson(value).getBytes(StandardCharsets.UTF_8);
        return reply;
    }

    /** {"apiVersion":..,"data":X}, the wrapper the app reads as Response&lt;X&gt;. */
    private static Reply resp(JsonElement data) {
        if (data == null) {
            return null;
        }
        JsonObject o = new JsonObject();
        o.addProperty("apiVersion", catalogue.root.get("apiVersion").getAsString());
        o.add("data", data);
        return json(o);
    }

    private static Reply bytes(byte[] body, String type) {
        Reply reply = new Reply();
        reply.type = type;
        reply.body = body;
        reply.ranges = true;
        return reply;
    }

    // ===== routing =====

    private static Reply route(Request r) {
        switch (r.host) {
            case "pad.media.example":
                return pad(r);
            case "list.pad.media.example":
                return list(r);
            case "api.pad.videoapp.example":
                return api(r);
            case "data.pad.videoapp.example":
                return shortVideoEpisodes(r);
            case "ios.api.t.videoapp.example":
                return "/weibo_list_android.json".equals(r.path)
                        ? json(catalogue.comments(r.intParam("id", 0), Math.max(1, r.intParam("page", 1)),
                                Math.max(1, r.intParam("perpage", 20))))
                        : null;
            case "search.pad.media.example":
                return "/search4phone.php".equals(r.path) ? resp(Catalogue.page(
                        catalogue.search(r.param("keyword"), true), Math.max(1, r.intParam("page", 1)),
                        catalogue.num("searchPageSize"))) : null;
            case "ac.media.example":
                return "/ac4phone.php".equals(r.path)
                        ? resp(catalogue.suggestions(r.param("k"), r.intParam("limit", 5))) : null;
            case "auth.vip.media.example":
                return auth(r);
            case "busi.vip.media.example":
                return "/mobile/getUserInfo".equals(r.path) ? vipUserInfo(r) : null;
            case "svr.act.vip.media.example":
                return "/partner/getUser".equals(r.path) ? trialUser(r) : null;
            case "app11.media.example":
            case "geo.media-host.example":
            case "ip.media-host.example":
                return area(r);
            case "collector.example":
                log(reports, new LinkedHashMap<>(r.query));
                Reply reply = new Reply();
                reply.status = 304;
                return reply;
            case "images.movie.parentco.example":
            case "ipad.img.videoapp.example":
            case "img.usercenter.example":
                return bytes(png(r.path), "image/png");
            case "pubnet.media.example":
                return bytes(media(r.path, catalogue.num("mediaBytes")), "video/mp4");
            case "mp4.media.example":
                return "/getCdnresource_flv".equals(r.path) ? cdn(r) : null;
            default:
                return null;
        }
    }

    private static final Pattern HOME = Pattern.compile("/json1_0/bbg_([^/]+)\\.json");

    private static Reply pad(Request r) {
        if ("/json1_0/bbg_android_config.json".equals(r.path)) {
            return resp(catalogue.menu());
        }
        if ("/json1_0/android_extra_channels.json".equals(r.path)) {
            JsonObject data = new JsonObject();
            data.add("items", catalogue.root.getAsJsonObject("extraChannels").getAsJsonArray("items").deepCopy());
            return resp(data);
        }
        Matcher m = HOME.matcher(r.path);
        return m.matches() ? resp(catalogue.homePage(m.group(1))) : null;
    }

    private static Reply list(Request r) {
        String path = r.path;
        if (path.startsWith("/common_mobile_list/") || path.startsWith("/vip_mobile_list/")) {
            String type = r.param("type");
            switch (r.param("act")) {
                case "0":
                    String listUrl = "http://list.pad.media.example" + path.substring(0, path.indexOf('/', 1) + 1)
                            + "act,1/type," + type + "/";
                    return resp(catalogue.category(type, listUrl));
                case "1":
                    return resp(catalogue.movieList(type, r.params));
                case "2":
                    return path.startsWith("/vip_mobile_list/") ? resp(orders(r.param("uid"))) : null;
                default:
                    return null;
            }
        }
        if (path.startsWith("/android_check_version/")) {
            return resp(updateInfo(r.param("ver")));
        }
        if (path.startsWith("/android_upgrade/")) {
            return json(moduleInfo(r.param("downloadengine_version")));
        }
        if ("/radar.php".equals(path)) {
            try {
                return resp(catalogue.radar(Double.parseDouble(r.param("lat")), Double.parseDouble(r.param("long"))));
            } catch (NumberFormatException e) {
                return text(400, "bad position");
            }
        }
        Matcher apk = Pattern.compile("/download/kankan-(.+)\\.apk").matcher(path);
        if (apk.matches()) {
            return bytes(appBytes(apk.group(1)), "application/vnd.android.package-archive");
        }
        Matcher module = Pattern.compile("/download/downloadengine-(.+)\\.so").matcher(path);
        if (module.matches()) {
            return bytes(moduleBytes(module.group(1)), "application/octet-stream");
        }
        return null;
    }

    private static JsonObject orders(String uid) {
        JsonArray items = new JsonArray();
        if (catalogue.user("id", uid) != null) {
            long now = System.currentTimeMillis() / 1000;
            for (Integer productId : paidProducts) {
                for (JsonObject m : catalogue.moviesWhere(null)) {
                    if (Catalogue.intOf(m, "productId", 0) == productId) {
                        JsonObject o = new JsonObject();
                        o.add("id", m.get("id"));
                        o.add("type", m.get("type"));
                        o.add("title", m.get("title"));
                        o.addProperty("productId", productId);
                        o.addProperty("validTime", Catalogue.intOf(m, "validTime", 0));
                        o.addProperty("saleTime", Catalogue.intOf(m, "saleTime", 0));
                        o.addProperty("expiresTime", now + Math.max(Catalogue.intOf(m, "validTime", 0), 86400));
                        items.add(o);
                    }
                }
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("isVip", false);
        out.add("items", items);
        return out;
    }

    /** type 0 when ver is the latest, 3 (forced) below app.minVersion, else 2 (recommended). */
    private static JsonObject updateInfo(String ver) {
        JsonObject app = catalogue.root.getAsJsonObject("app");
        String latest = latestAppVersion != null ? latestAppVersion : app.get("latestVersion").getAsString();
        int type = compareVersions(ver, latest) >= 0 ? 0
                : compareVersions(ver, app.get("minVersion").getAsString()) < 0 ? 3 : 2;
        JsonObject out = new JsonObject();
        out.addProperty("type", type);
        out.addProperty("latestVersion", latest);
        out.add("changes", app.getAsJsonArray("changes").deepCopy());
        out.addProperty("latestUrl", "http://list.pad.media.example/download/kankan-" + latest + ".apk");
        return out;
    }

    /** update when the sent download-engine version is older than the latest; url and md5 of its bytes. */
    private static JsonObject moduleInfo(String version) {
        String latest = latestModuleVersion != null ? latestModuleVersion
                : catalogue.root.getAsJsonObject("module").get("latestVersion").getAsString();
        JsonObject out = new JsonObject();
        out.addProperty("update", compareVersions(version, latest) < 0);
        out.addProperty("url", "http://list.pad.media.example/download/downloadengine-" + latest + ".so");
        out.addProperty("md5", md5(moduleBytes(latest)));
        out.addProperty("version", latest);
        return out;
    }

    /** Dotted numeric versions; missing or non-numeric parts count as 0. */
    static int compareVersions(String a, String b) {
        String[] x = (a == null ? "" : a).split("\\.");
        String[] y = (b == null ? "" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(versionPart(x, i), versionPart(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D.*$", "")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Reply api(Request r) {
        if (!"/api.php".equals(r.path)) {
            return null;
        }
        JsonObject m = catalogue.movie(r.intParam("movieid", 0));
        if (m == null) {
            return null;
        }
        switch (r.param("mod")) {
            case "detail":
            case "vip_detail":
                return json(Catalogue.publicMovie(m));
            case "subdetail":
            case "vip_subdetail":
            case "dts":
                return json(Catalogue.episodeList(m, r.param("mod")));
            case "relate":
                return json(catalogue.related(m));
            default:
                return null;
        }
    }

    private static final Pattern SHORT = Pattern.compile("/mobile/sub_(video|music)_detail/(\\d+)/(\\d+)\\.json");

    /** News (102) and MTV (103) episodes: /mobile/sub_video_detail/&lt;id/1000&gt;/&lt;id&gt;.json. */
    private static Reply shortVideoEpisodes(Request r) {
        Matcher m = SHORT.matcher(r.path);
        if (!m.matches()) {
            return null;
        }
        int id = Integer.parseInt(m.group(3));
        JsonObject movie = catalogue.movie(id);
        int type = "video".equals(m.group(1)) ? 102 : 103;
        if (movie == null || Integer.parseInt(m.group(2)) != id / 1000 || movie.get("type").getAsInt() != type) {
            return null;
        }
        return json(Catalogue.episodeList(movie, "subdetail"));
    }

    private static JsonObject sessionUser(Request r) {
        JsonObject u = catalogue.user("id", r.cookies.get("userid"));
        return u != null && Catalogue.strOf(u, "sessionId").equals(r.cookies.get("sessionid")) ? u : null;
    }

    private static Reply auth(Request r) {
        if ("/vod/auth".equals(r.path)) {
            JsonObject out = new JsonObject();
            JsonArray products = new JsonArray();
            if (sessionUser(r) == null) {
                out.addProperty("rtn", 11);
            } else {
                out.addProperty("rtn", 0);
                for (String id : r.param("productids").split(",")) {
                    try {
                        int productId = Integer.parseInt(id.trim());
                        products.add(catalogue.productAuthority(productId, paidProducts.contains(productId)));
                    } catch (NumberFormatException e) {
                        // skipped, as an unknown product would be
                    }
                }
            }
            out.add("product", products);
            String callback = r.param("callback");
            Reply reply = json(out);
            if (!callback.isEmpty()) {
                reply.type = "application/javascript; charset=utf-8";
                reply.body = (callback + "(" + GSON.toJson(out) + ")").getBytes(StandardCharsets.UTF_8);
            }
            return reply;
        }
        if ("/mp/auth".equals(r.path)) {
            int vid = r.intParam("vid", 0);
            JsonObject m = catalogue.movieOfPart(vid);
            if (m == null) {
                return text(200, "706");
            }
            // a licence server: it always refuses ("49", not paid)
            return text(200, "49");
        }
        return null;
    }

    /** getUserInfo: rtn 0 with type 0, isVipMobile 0 (not a VIP) for a valid session cookie, else rtn 11. */
    private static Reply vipUserInfo(Request r) {
        JsonObject u = sessionUser(r);
        JsonObject out = new JsonObject();
        if (u == null) {
            out.addProperty("rtn", 11);
            return json(out);
        }
        JsonObject data = new JsonObject();
        for (String key : new String[] {"type", "isVipMobile", "isVipYear", "isXlVipYear", "isXlVip", "xlVipLevel", "vipLevel"}) {
            data.addProperty(key, 0);
        }
        data.addProperty("startDate", "");
        data.addProperty("expireDate", "");
        data.addProperty("userId", Catalogue.strOf(u, "id"));
        data.addProperty("currentTime", new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date()));
        out.addProperty("rtn", 0);
        out.add("data", data);
        return json(out);
    }

    /** partner/getUser: the trial account of this imei, or rtn 1 (no trial offered). */
    private static Reply trialUser(Request r) {
        JsonObject t = catalogue.trialUser(r.param("imei"));
        JsonObject out = new JsonObject();
        out.addProperty("rtn", t == null ? 1 : 0);
        if (t != null) {
            JsonObject data = new JsonObject();
            data.add("userName", t.get("userName"));
            data.add("loginPwd", t.get("loginPwd"));
            data.add("vipDays", t.get("vipDays"));
            out.add("data", data);
        }
        return json(out);
    }

    /** ip.js, get_status_xml.php and qb_city.php, from the client's area (ipAreas or the country setting). */
    private static Reply area(Request r) {
        JsonObject area = catalogue.area(r.remote);
        String c = country != null ? country : Catalogue.strOf(area, "country");
        String city = country != null ? "" : Catalogue.strOf(area, "city");
        switch (r.path) {
            case "/country/ip.js":
                return text(200, "var kkarea=" + ("cn".equalsIgnoreCase(c) ? 1 : 0) + ";");
            case "/tbl/get_status_xml.php":
                Reply xml = text(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<status>\n<country value=\""
                        + c + "\"/>\n<city value=\"" + city + "\"/>\n</status>\n");
                xml.type = "text/xml; charset=utf-8";
                return xml;
            case "/qb_city.php":
                JsonObject out = new JsonObject();
                boolean show = false;
                for (JsonElement e : catalogue.root.getAsJsonObject("extraChannels").getAsJsonArray("cities")) {
                    show |= e.getAsString().equals(city);
                }
                out.addProperty("canShow", show ? 1 : 0);
                out.addProperty("city", city);
                return json(out);
            default:
                return null;
        }
    }

    /** getCdnresource_flv?gcid=: [{ip:"host:port",port,path}];jsCheckOutObj={param1,param2} (bare keys). */
    private static Reply cdn(Request r) {
        String path = catalogue.mediaPathOfGcid(r.param("gcid"));
        if (path == null) {
            return text(200, "[];jsCheckOutObj={param1:0,param2:0}");
        }
        long param1 = System.currentTimeMillis() / 1000;
        long param2 = Math.abs((long) path.hashCode());
        Reply reply = text(200, "[{ip:\"pubnet.media.example:80\",port:80,path:\"" + path + "\"}];jsCheckOutObj={param1:"
                + param1 + ",param2:" + param2 + "}");
        reply.type = "application/javascript; charset=utf-8";
        return reply;
    }

    // ===== bytes: media, downloads, images =====

    /** length deterministic bytes for a media path (any bytes do; the same path gives the same file). */
    static byte[] media(String path, int length) {
        byte[] out = new byte[length];
        int seed = path.hashCode();
        for (int i = 0; i < length; i++) {
            seed = seed * 1103515245 + 12345;
            out[i] = (byte) (seed >>> 16);
        }
        return out;
    }

    static byte[] appBytes(String version) {
        return media("/apk/" + version, 64 * 1024);
    }

    static byte[] moduleBytes(String version) {
        return media("/module/" + version, 32 * 1024);
    }

    static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final Pattern SIZE = Pattern.compile("/(\\d{2,4})x(\\d{2,4})(/|$)");

    /** A one-colour placeholder PNG: WxH when the path names a size (250x188, 100x100), else 160x220. */
    static byte[] png(String path) {
        return pngCache.computeIfAbsent(path, p -> {
            Matcher m = SIZE.matcher(p);
            boolean sized = m.find();
            int w = sized ? Integer.parseInt(m.group(1)) : 160;
            int h = sized ? Integer.parseInt(m.group(2)) : 220;
            int rgb = 0x808080 | (p.hashCode() & 0x3f3f3f);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
                ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
                writeInt(ihdr, w);
                writeInt(ihdr, h);
                ihdr.write(new byte[] {8, 2, 0, 0, 0});
                chunk(out, "IHDR", ihdr.toByteArray());
                byte[] raw = new byte[h * (1 + 3 * w)];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int o = y * (1 + 3 * w) + 1 + 3 * x;
                        raw[o] = (byte) (rgb >> 16);
                        raw[o + 1] = (byte) (rgb >> 8);
                        raw[o + 2] = (byte) rgb;
                    }
                }
                Deflater deflater = new Deflater();
                deflater.setInput(raw);
                deflater.finish();
                ByteArrayOutputStream idat = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                while (!deflater.finished()) {
                    idat.write(buffer, 0, deflater.deflate(buffer));
                }
                deflater.end();
                chunk(out, "IDAT", idat.toByteArray());
                chunk(out, "IEND", new byte[0]);
                return out.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
