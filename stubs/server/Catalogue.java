package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in for the app's backend (see BackendServer): the catalogue data file and
 * every answer computed from it. Answers are gson trees in the shapes the app's phone.data
 * classes read.
 */
final class Catalogue {

    /** Movie keys that drive the answers but are not part of the Movie the app reads. */
    private static final Set<String> INTERNAL_KEYS = new HashSet<>(Arrays.asList(
            "hot", "pinyin", "parts", "profiles", "episodeTitles"));

    /** The auth server's type for profiles 1 to 4 (AuthorityData.getProfile). */
    private static final int[] AUTH_TYPES = {0, 320, 480, 720, 1080};

    final JsonObject root;
    private final List<JsonObject> movies = new ArrayList<>();

    Catalogue(Path file) throws IOException {
        root = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8))
                .getAsJsonObject();
        for (JsonElement e : root.getAsJsonArray("movies")) {
            movies.add(e.getAsJsonObject());
        }
    }

    int num(String key) {
        return root.get(key).getAsInt();
    }

    // ----- movies -----

    JsonObject movie(int id) {
        for (JsonObject m : movies) {
            if (m.get("id").getAsInt() == id) {
                return m;
            }
        }
        return null;
    }

    static int intOf(JsonObject o, String key, int def) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsInt();
    }

    static String strOf(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        JsonElement e = o.get(key);
        if (e != null && e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                out.add(x.getAsString());
            }
        } else if (e != null && !e.isJsonNull()) {
            out.add(e.getAsString());
        }
        return out;
    }

    /** A paid (VIP) title: its full play URLs come only from the charge authority. */
    static boolean isProduct(JsonObject m) {
        return intOf(m, "productId", 0) > 0;
    }

    /** The Movie the app reads: the catalogue entry without the server's own keys. */
    static JsonObject publicMovie(JsonObject m) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : m.entrySet()) {
            if (!INTERNAL_KEYS.contains(e.getKey())) {
                out.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        if (!out.has("directorName")) {
            out.addProperty("directorName", "导演");
        }
        if (!out.has("actorName")) {
            out.addProperty("actorName", "主演");
        }
        if (!out.has("downloadable")) {
            out.addProperty("downloadable", true);
        }
        return out;
    }

    static JsonArray publicMovies(List<JsonObject> list) {
        JsonArray out = new JsonArray();
        for (JsonObject m : list) {
            out.add(publicMovie(m));
        }
        return out;
    }

    /** where: {key: [allowed values]}; an array-valued movie key matches when any element does. */
    static boolean matches(JsonObject m, JsonObject where) {
        if (where == null) {
            return true;
        }
        for (Map.Entry<String, JsonElement> cond : where.entrySet()) {
            List<String> allowed = new ArrayList<>();
            for (JsonElement a : cond.getValue().getAsJsonArray()) {
                allowed.add(a.getAsString());
            }
            List<String> values = m.has(cond.getKey()) ? strings(m, cond.getKey())
                    : Arrays.asList("0");
            boolean any = false;
            for (String v : values) {
                any |= allowed.contains(v);
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    List<JsonObject> moviesWhere(JsonObject where) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : movies) {
            if (matches(m, where)) {
                out.add(m);
            }
        }
        return out;
    }

    /** Sorts by a numeric key, highest first; ties keep catalogue order. */
    static void sort(List<JsonObject> list, String key) {
        list.sort(Comparator.comparingDouble((JsonObject m) ->
                m.has(key) ? m.get(key).getAsDouble() : 0).reversed());
    }

    // ----- channels, categories and lists -----

    JsonObject channel(String type) {
        for (JsonElement e : root.getAsJsonArray("channels")) {
            if (e.getAsJsonObject().get("type").getAsString().equals(type)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The channel's movies sorted by the order value (new, hot, good). */
    List<JsonObject> channelMovies(JsonObject channel, String order) {
        List<JsonObject> list = moviesWhere(channel.getAsJsonObject("where"));
        String sortKey = "hot";
        for (JsonElement v : root.getAsJsonObject("orders").getAsJsonArray("values")) {
            if (v.getAsJsonObject().get("value").getAsString().equals(order)) {
                sortKey = v.getAsJsonObject().get("sort").getAsString();
            }
        }
        sort(list, sortKey);
        return list;
    }

    /** {orders, filters, pageLinkTemplate}; each filter offers "全部" and the values its movies have. */
    JsonObject category(String type, String listUrl) {
        JsonObject channel = channel(type);
        if (channel == null) {
            return null;
        }
        JsonObject orders = new JsonObject();
        JsonObject catOrders = root.getAsJsonObject("orders");
        orders.addProperty("name", catOrders.get("name").getAsString());
        orders.addProperty("label", catOrders.get("label").getAsString());
        JsonArray orderValues = new JsonArray();
        for (JsonElement v : catOrders.getAsJsonArray("values")) {
            JsonObject o = v.getAsJsonObject();
            orderValues.add(namedValue(o.get("label").getAsString(), o.get("value").getAsString(),
                    o.has("defaults") && o.get("defaults").getAsBoolean()));
        }
        orders.add("values", orderValues);

        List<JsonObject> members = moviesWhere(channel.getAsJsonObject("where"));
        JsonArray filters = new JsonArray();
        for (JsonElement fe : channel.getAsJsonArray("filters")) {
            JsonObject f = fe.getAsJsonObject();
            Set<String> found = new LinkedHashSet<>();
            for (JsonObject m : members) {
                found.addAll(strings(m, f.get("field").getAsString()));
            }
            found.remove("");
            List<String> sorted = new ArrayList<>(found);
            if (sorted.stream().allMatch(v -> v.matches("\\d+"))) {
                sorted.sort(Comparator.comparing(Integer::valueOf, Comparator.reverseOrder()));
            }
            JsonArray values = new JsonArray();
            values.add(namedValue("全部", "all", true));
            for (String v : sorted) {
                values.add(namedValue(v, v, false));
            }
            JsonObject filter = new JsonObject();
            filter.addProperty("name", f.get("name").getAsString());
            filter.addProperty("label", f.get("label").getAsString());
            filter.add("values", values);
            filters.add(filter);
        }
        JsonObject out = new JsonObject();
        out.add("orders", orders);
        out.add("filters", filters);
        out.addProperty("pageLinkTemplate", listUrl + "page,{page}/");
        return out;
    }

    private static JsonObject namedValue(String label, String value, boolean defaults) {
        JsonObject v = new JsonObject();
        v.addProperty("label", label);
        v.addProperty("value", value);
        v.addProperty("defaults", defaults);
        return v;
    }

    /** One page of a channel list, filtered by the channel's filters named in params ("all" = any). */
    JsonObject movieList(String type, Map<String, String> params) {
        JsonObject channel = channel(type);
        if (channel == null) {
            return null;
        }
        String orderName = root.getAsJsonObject("orders").get("name").getAsString();
        List<JsonObject> list = channelMovies(channel, params.getOrDefault(orderName, "hot"));
        for (JsonElement fe : channel.getAsJsonArray("filters")) {
            JsonObject f = fe.getAsJsonObject();
            String wanted = params.get(f.get("name").getAsString());
            if (wanted != null && !wanted.isEmpty() && !"all".equals(wanted)) {
                String field = f.get("field").getAsString();
                list.removeIf(m -> !strings(m, field).contains(wanted));
            }
        }
        return page(list, pageOf(params), num("pageSize"));
    }

    static int pageOf(Map<String, String> params) {
        try {
            return Math.max(1, Integer.parseInt(params.getOrDefault("page", "1").trim()));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    static JsonObject page(List<JsonObject> list, int page, int size) {
        int from = Math.min((page - 1) * size, list.size());
        int to = Math.min(from + size, list.size());
        JsonObject out = new JsonObject();
        out.add("items", publicMovies(list.subList(from, to)));
        out.addProperty("totalItems", list.size());
        out.addProperty("itemsPerPage", size);
        out.addProperty("pageIndex", page);
        out.addProperty("totalPages", (list.size() + size - 1) / size);
        return out;
    }

    // ----- home pages -----

    /** bbg_&lt;type&gt;.json: a page of "pages" gives a HomePage, a channel gives rows by its first filter. */
    JsonElement homePage(String type) {
        JsonObject def = root.getAsJsonObject("pages").getAsJsonObject(type);
        int rowSize = num("homeRowSize");
        if (def != null) {
            JsonObject c = def.getAsJsonObject("carousel");
            JsonObject xplay = def.getAsJsonObject("xplay");
            // DataProxy keeps the first 8 carousel entries and row 0's first 6 films for an
            // Xplay device only, and the rest for any other phone
            List<JsonObject> carousel = reserved(xplay.getAsJsonObject("carousel"), 8);
            carousel.addAll(moviesOf(c));
            JsonArray channels = new JsonArray();
            for (JsonElement re : def.getAsJsonArray("rows")) {
                JsonObject row = re.getAsJsonObject();
                if (row.has("channel")) {
                    JsonObject ch = channel(row.get("channel").getAsString());
                    List<JsonObject> list = channelMovies(ch, "hot");
                    channels.add(row(ch.get("title").getAsString(), ch.get("type").getAsString(),
                            list.subList(0, Math.min(rowSize, list.size()))));
                } else {
                    List<JsonObject> list = channels.size() == 0 ? reserved(xplay.getAsJsonObject("row"), 6)
                            : new ArrayList<>();
                    List<JsonObject> films = moviesOf(row);
                    list.addAll(films.subList(0, Math.min(rowSize, films.size())));
                    channels.add(row(row.get("title").getAsString(), row.get("type").getAsString(), list));
                }
            }
            JsonObject page = new JsonObject();
            page.add("movies", publicMovies(carousel));
            page.add("channels", channels);
            page.add("radarEnabled", def.get("radarEnabled"));
            return page;
        }
        JsonObject ch = channel(type);
        if (ch == null) {
            return null;
        }
        JsonObject first = ch.getAsJsonArray("filters").get(0).getAsJsonObject();
        String field = first.get("field").getAsString();
        List<JsonObject> all = channelMovies(ch, "hot");
        Set<String> values = new LinkedHashSet<>();
        for (JsonObject m : all) {
            values.addAll(strings(m, field));
        }
        JsonArray rows = new JsonArray();
        for (String v : values) {
            List<JsonObject> list = new ArrayList<>(all);
            list.removeIf(m -> !strings(m, field).contains(v));
            rows.add(row(v, type, list.subList(0, Math.min(rowSize, list.size()))));
        }
        return rows;
    }

    /** The movies of a page clause ({where, sort}) in its order. */
    private List<JsonObject> moviesOf(JsonObject clause) {
        List<JsonObject> list = moviesWhere(clause.getAsJsonObject("where"));
        sort(list, clause.get("sort").getAsString());
        return list;
    }

    /** Exactly count movies of a clause in its order, repeated from its start when fewer match. */
    private List<JsonObject> reserved(JsonObject clause, int count) {
        List<JsonObject> list = moviesOf(clause);
        List<JsonObject> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            out.add(list.get(i % list.size()));
        }
        return out;
    }

    private static JsonObject row(String title, String type, List<JsonObject> list) {
        JsonObject row = new JsonObject();
        row.addProperty("title", title);
        row.addProperty("type", type);
        row.add("movies", publicMovies(list));
        return row;
    }

    JsonArray menu() {
        return root.getAsJsonArray("menu").deepCopy();
    }

    // ----- episodes, play URLs, authority -----

    static int partId(int movieId, int episode, int part) {
        return movieId * 1000 + episode * 10 + part;
    }

    static String sha1(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** http://pubnet.media.example/&lt;profile&gt;/&lt;40-hex gcid&gt;/&lt;name&gt;.mp4 */
    static String playUrl(int movieId, int episode, int part, int profile, boolean dts) {
        String key = movieId + "/" + episode + "/" + part + "/" + profile + (dts ? "/dts" : "");
        return "http://pubnet.media.example/" + profile + "/" + sha1(key) + "/" + movieId + "_"
                + episode + "_" + part + (dts ? "_dts" : "") + ".mp4";
    }

    static String trailerUrl(int movieId) {
        return "http://pubnet.media.example/1/" + sha1(movieId + "/trailer") + "/" + movieId + "_trailer.mp4";
    }

    static List<Integer> profiles(JsonObject m) {
        List<Integer> out = new ArrayList<>();
        for (String p : strings(m, "profiles")) {
            out.add(Integer.parseInt(p));
        }
        if (out.isEmpty()) {
            out.add(1);
        }
        return out;
    }

    /** A movie's profiles and profile 0, the mp4 that MP4PlayerActivity plays. */
    static List<Integer> playProfiles(JsonObject m) {
        List<Integer> out = profiles(m);
        out.add(0);
        return out;
    }

    /**
     * The EpisodeList of a movie for mod subdetail, vip_subdetail or dts. A paid title (productId
     * &gt; 0) lists its episodes and parts with the trailer URL only: its full URLs come from the
     * charge authority (/vod/auth) once the product is paid.
     */
    static JsonObject episodeList(JsonObject m, String mod) {
        int id = m.get("id").getAsInt();
        int count = intOf(m, "episodeCount", 1);
        int parts = intOf(m, "parts", 1);
        boolean dts = "dts".equals(mod);
        boolean trailerOnly = isProduct(m);
        List<String> titles = strings(m, "episodeTitles");
        JsonArray episodes = new JsonArray();
        for (int e = 0; e < count; e++) {
            JsonObject ep = new JsonObject();
            ep.addProperty("index", e);
            ep.addProperty("label", count == 1 ? "" : String.valueOf(e + 1));
            ep.addProperty("title", e < titles.size() ? titles.get(e) : count == 1 ? "" : "第" + (e + 1) + "集");
            JsonArray partArray = new JsonArray();
            for (int p = 0; p < parts; p++) {
                JsonObject part = new JsonObject();
                part.addProperty("id", partId(id, e, p));
                part.addProperty("index", p);
                JsonArray urls = new JsonArray();
                if (trailerOnly) {
                    urls.add(url(1, trailerUrl(id), partId(id, e, p)));
                } else {
                    for (int profile : playProfiles(m)) {
                        urls.add(url(profile, playUrl(id, e, p, profile, dts), partId(id, e, p)));
                    }
                }
                part.add("urls", urls);
                partArray.add(part);
            }
            ep.add("parts", partArray);
            episodes.add(ep);
        }
        JsonObject list = new JsonObject();
        list.addProperty("id", id);
        list.addProperty("type", m.get("type").getAsInt());
        list.addProperty("title", strOf(m, "title"));
        list.addProperty("label", strOf(m, "updateMethod"));
        list.addProperty("productId", intOf(m, "productId", 0));
        list.addProperty("downloadable", !m.has("downloadable") || m.get("downloadable").getAsBoolean());
        list.addProperty("displayType2", intOf(m, "displayType2", 0));
        list.add("episodes", episodes);
        return list;
    }

    private static JsonObject url(int profile, String url, int videoId) {
        JsonObject u = new JsonObject();
        u.addProperty("profile", profile);
        u.addProperty("url", url);
        u.addProperty("videoid", videoId);
        return u;
    }

    /** The /vod/auth entry of one product: rtn 1 (not paid) or rtn 0 with a URL per part and profile. */
    JsonObject productAuthority(int productId, boolean paid) {
        JsonObject m = null;
        for (JsonObject x : movies) {
            if (intOf(x, "productId", 0) == productId) {
                m = x;
            }
        }
        JsonObject product = new JsonObject();
        product.addProperty("productid", productId);
        JsonArray data = new JsonArray();
        if (m == null) {
            product.addProperty("rtn", 13);
        } else if (!paid) {
            product.addProperty("rtn", 1);
        } else {
            product.addProperty("rtn", 0);
            int id = m.get("id").getAsInt();
            for (int e = 0; e < intOf(m, "episodeCount", 1); e++) {
                for (int p = 0; p < intOf(m, "parts", 1); p++) {
                    for (int profile : profiles(m)) {
                        if (profile < AUTH_TYPES.length) {
                            JsonObject d = new JsonObject();
                            d.addProperty("url", playUrl(id, e, p, profile, false));
                            d.addProperty("rtn", 0);
                            d.addProperty("subid", partId(id, e, p));
                            d.addProperty("type", AUTH_TYPES[profile]);
                            data.add(d);
                        }
                    }
                }
            }
        }
        product.add("data", data);
        return product;
    }

    /** The movie holding the part whose id (= URL videoid) is given, or null. */
    JsonObject movieOfPart(int partId) {
        JsonObject m = movie(partId / 1000);
        if (m == null) {
            return null;
        }
        int e = partId % 1000 / 10;
        int p = partId % 10;
        return e < intOf(m, "episodeCount", 1) && p < intOf(m, "parts", 1) ? m : null;
    }

    /** The path on the media host of a gcid (40 hex), or null. */
    String mediaPathOfGcid(String gcid) {
        for (JsonObject m : movies) {
            int id = m.get("id").getAsInt();
            List<String> urls = new ArrayList<>();
            urls.add(trailerUrl(id));
            for (int e = 0; e < intOf(m, "episodeCount", 1); e++) {
                for (int p = 0; p < intOf(m, "parts", 1); p++) {
                    for (int profile : playProfiles(m)) {
                        urls.add(playUrl(id, e, p, profile, false));
                        urls.add(playUrl(id, e, p, profile, true));
                    }
                }
            }
            for (String u : urls) {
                if (u.contains("/" + gcid.toLowerCase(Locale.ROOT) + "/")) {
                    return u.substring("http://pubnet.media.example/".length());
                }
            }
        }
        return null;
    }

    // ----- related, comments, search -----

    /** mod=relate: same genre, same actor, same director (the movie itself left out). */
    JsonObject related(JsonObject m) {
        List<JsonObject> byGenre = new ArrayList<>();
        List<JsonObject> byActor = new ArrayList<>();
        List<JsonObject> byDirector = new ArrayList<>();
        for (JsonObject x : movies) {
            if (x == m) {
                continue;
            }
            if (shares(m, x, "genres") && x.get("type").equals(m.get("type"))) {
                byGenre.add(x);
            }
            if (shares(m, x, "actors")) {
                byActor.add(x);
            }
            if (shares(m, x, "directors")) {
                byDirector.add(x);
            }
        }
        sort(byGenre, "hot");
        sort(byActor, "hot");
        sort(byDirector, "hot");
        JsonObject data = new JsonObject();
        data.add("items", publicMovies(byGenre));
        data.add("actor_items", publicMovies(byActor));
        data.add("director_items", publicMovies(byDirector));
        JsonObject out = new JsonObject();
        out.addProperty("title", strOf(m, "title"));
        out.addProperty("id", m.get("id").getAsInt());
        out.addProperty("total_count", byGenre.size());
        out.addProperty("total_actor_count", byActor.size());
        out.addProperty("total_director_count", byDirector.size());
        out.add("data", data);
        return out;
    }

    private static boolean shares(JsonObject a, JsonObject b, String key) {
        List<String> x = strings(a, key);
        x.retainAll(strings(b, key));
        return !x.isEmpty();
    }

    /** {data:{misc:{last_pubtime,count}, weibo:[...]}}, newest first, perPage a page. */
    JsonObject comments(int movieId, int page, int perPage) {
        List<JsonArray> all = new ArrayList<>();
        JsonArray stored = root.getAsJsonObject("comments").getAsJsonArray(String.valueOf(movieId));
        if (stored != null) {
            for (JsonElement e : stored) {
                all.add(e.getAsJsonArray());
            }
        }
        all.sort(Comparator.comparing((JsonArray c) -> c.get(2).getAsString()).reversed());
        JsonArray weibo = new JsonArray();
        for (int i = (page - 1) * perPage; i < all.size() && i < page * perPage; i++) {
            JsonArray c = all.get(i);
            JsonObject user = new JsonObject();
            user.addProperty("nickname", c.get(0).getAsString());
            JsonObject w = new JsonObject();
            w.addProperty("_id", movieId + "-" + i);
            w.addProperty("referid", movieId + "-" + i);
            w.addProperty("content", c.get(1).getAsString());
            w.addProperty("pub_time", c.get(2).getAsString());
            w.addProperty("check_status", 1);
            w.add("userinfo", user);
            weibo.add(w);
        }
        JsonObject misc = new JsonObject();
        misc.addProperty("last_pubtime", all.isEmpty() ? "" : all.get(0).get(2).getAsString());
        misc.addProperty("count", all.size());
        JsonObject data = new JsonObject();
        data.add("misc", misc);
        data.add("weibo", weibo);
        JsonObject out = new JsonObject();
        out.add("data", data);
        return out;
    }

    /**
     * A keyword matches a title (any case), its pinyin (with or without spaces) or pinyin initials;
     * wide matching also looks at actors, directors, genres and tags.
     */
    static boolean matchesKeyword(JsonObject m, String keyword, boolean wide) {
        String k = keyword.trim().toLowerCase(Locale.ROOT).replace(" ", "");
        if (k.isEmpty()) {
            return false;
        }
        String pinyin = strOf(m, "pinyin").toLowerCase(Locale.ROOT);
        StringBuilder initials = new StringBuilder();
        for (String syllable : pinyin.split(" ")) {
            if (!syllable.isEmpty()) {
                initials.append(syllable.charAt(0));
            }
        }
        if (strOf(m, "title").toLowerCase(Locale.ROOT).replace(" ", "").contains(k)
                || pinyin.replace(" ", "").contains(k) || initials.toString().startsWith(k)) {
            return true;
        }
        if (wide) {
            for (String key : new String[] {"actors", "directors", "genres", "tags"}) {
                for (String v : strings(m, key)) {
                    if (v.toLowerCase(Locale.ROOT).replace(" ", "").contains(k)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    List<JsonObject> search(String keyword, boolean wide) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : movies) {
            if (matchesKeyword(m, keyword == null ? "" : keyword, wide)) {
                out.add(m);
            }
        }
        sort(out, "hot");
        return out;
    }

    /** {items:[{type,title,id}]}: titles matching the key, at most limit. */
    JsonObject suggestions(String key, int limit) {
        JsonArray items = new JsonArray();
        for (JsonObject m : search(key, false)) {
            if (items.size() >= limit) {
                break;
            }
            JsonObject s = new JsonObject();
            s.addProperty("type", m.get("type").getAsInt());
            s.addProperty("title", strOf(m, "title"));
            s.addProperty("id", m.get("id").getAsInt());
            items.add(s);
        }
        JsonObject out = new JsonObject();
        out.add("items", items);
        return out;
    }

    // ----- users, areas, radar -----

    JsonObject user(String field, String value) {
        for (JsonElement e : root.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (value != null && value.equals(strOf(u, field))) {
                return u;
            }
        }
        return null;
    }

    JsonObject trialUser(String imei) {
        for (JsonElement e : root.getAsJsonArray("trialUsers")) {
            if (strOf(e.getAsJsonObject(), "imei").equals(imei)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** {country, city} of a client address: the first ipAreas prefix it starts with, else defaultArea. */
    JsonObject area(String address) {
        for (JsonElement e : root.getAsJsonArray("ipAreas")) {
            if (address.startsWith(strOf(e.getAsJsonObject(), "prefix"))) {
                return e.getAsJsonObject();
            }
        }
        return root.getAsJsonObject("defaultArea");
    }

    /** RadarPoints: the points within radarRadiusKm of lat/lon, nearest first, with their videos. */
    JsonObject radar(double lat, double lon) {
        List<JsonObject> near = new ArrayList<>();
        for (JsonElement e : root.getAsJsonArray("radar")) {
            JsonObject p = e.getAsJsonObject();
            if (distanceKm(lat, lon, p) <= num("radarRadiusKm")) {
                near.add(p);
            }
        }
        near.sort(Comparator.comparingDouble(p -> distanceKm(lat, lon, p)));
        JsonArray points = new JsonArray();
        for (JsonObject p : near) {
            JsonArray videos = new JsonArray();
            for (JsonElement id : p.getAsJsonArray("movies")) {
                JsonObject m = movie(id.getAsInt());
                List<Integer> profiles = profiles(m);
                int top = profiles.get(profiles.size() - 1);
                JsonObject v = new JsonObject();
                v.addProperty("id", m.get("id").getAsInt());
                v.addProperty("bitrate", top);
                v.addProperty("title", strOf(m, "title"));
                v.addProperty("url", playUrl(m.get("id").getAsInt(), 0, 0, top, false));
                v.addProperty("size", num("mediaBytes") / 1024 + "KB");
                videos.add(v);
            }
            JsonObject point = new JsonObject();
            point.add("name", p.get("name"));
            point.add("lat", p.get("lat"));
            point.add("long", p.get("long"));
            point.add("videos", videos);
            points.add(point);
        }
        JsonObject out = new JsonObject();
        out.add("points", points);
        return out;
    }

    private static double distanceKm(double lat, double lon, JsonObject p) {
        double lat2 = p.get("lat").getAsDouble();
        double lon2 = p.get("long").getAsDouble();
        double dLat = Math.toRadians(lat2 - lat);
        double dLon = Math.toRadians(lon2 - lon);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
