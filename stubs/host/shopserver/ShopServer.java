package shopserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in for the shop's server (http://sticker-shop.example/), which can't be had: every answer
 * is computed from the catalog file stubs/catalog.json and the request. It listens on
 * 127.0.0.1:80; the run points the shop's host name there with -Djdk.net.hosts.file=stubs/hosts.
 */
public class ShopServer {

    public static final String BASE = "http://sticker-shop.example/";

    private static final int PAGE = 25;

    private static final int FEATURE_PAGE = 7;

    private final Map<Integer, JsonObject> stickers = new LinkedHashMap<>();

    private final Map<Integer, JsonObject> packs = new LinkedHashMap<>();

    private final Map<Integer, JsonObject> features = new LinkedHashMap<>();

    private final Map<Integer, String> categories = new LinkedHashMap<>();

    /** Download keys and the sticker ids each one opens. */
    private final Map<String, Set<Integer>> keys = new ConcurrentHashMap<>();

    private final Map<Integer, Integer> downloads = new ConcurrentHashMap<>();

    private final AtomicInteger serial = new AtomicInteger();

    private HttpServer server;

    public ShopServer(String catalogPath) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(catalogPath), StandardCharsets.UTF_8)) {
            JsonObject catalog = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement e : catalog.getAsJsonArray("categories")) {
                JsonObject c = e.getAsJsonObject();
                categories.put(c.get("id").getAsInt(), c.get("category_name").getAsString());
            }
            read(catalog, "stickers", stickers);
            read(catalog, "packs", packs);
            read(catalog, "features", features);
        }
        for (JsonObject s : stickers.values()) {
            downloads.put(id(s), s.get("downloads").getAsInt());
        }
    }

    private static void read(JsonObject catalog, String name, Map<Integer, JsonObject> into) {
        for (JsonElement e : catalog.getAsJsonArray(name)) {
            into.put(id(e.getAsJsonObject()), e.getAsJsonObject());
        }
    }

    private static int id(JsonObject o) {
        return o.get("id").getAsInt();
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Object answer;
        try {
            answer = answer(path, query);
        } catch (RuntimeException e) {
            answer = null;
        }
        byte[] body;
        String type;
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        } else if (answer instanceof Integer) {
            exchange.sendResponseHeaders((Integer) answer, -1);
            exchange.close();
            return;
        } else if (answer instanceof byte[]) {
            body = (byte[]) answer;
            type = "image/png";
        } else if (answer instanceof String) {
            body = ((String) answer).getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
        } else {
            body = new Gson().toJson((JsonElement) answer).getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    /** The answer: a JsonElement, a String body, PNG bytes, an error status, or null for 404. */
    private Object answer(String[] p, Map<String, String> q) {
        int page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 0;
        switch (p[0]) {
            case "new":
                return newArrivals(page);
            case "ranking":
                boolean free = "1".equals(q.get("is_free"));
                List<JsonObject> ranked = new ArrayList<>();
                for (JsonObject s : stickers.values()) {
                    if (s.get("is_free").getAsBoolean() == free) {
                        ranked.add(s);
                    }
                }
                ranked.sort(Comparator.comparingInt((JsonObject s) -> -downloads.get(id(s))).thenComparingInt(ShopServer::id));
                return rows(ranked, page, PAGE, "sticker");
            case "word_search":
                String word = q.get("word").toLowerCase(Locale.ROOT);
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject s : stickers.values()) {
                    if ((s.get("title").getAsString() + "\n" + s.get("author").getAsString())
                            .toLowerCase(Locale.ROOT).contains(word)) {
                        found.add(s);
                    }
                }
                return rows(found, page, PAGE, "sticker");
            case "categories":
                if (p.length == 1) {
                    JsonArray all = new JsonArray();
                    for (Map.Entry<Integer, String> c : categories.entrySet()) {
                        JsonObject o = new JsonObject();
                        o.addProperty("id", c.getKey());
                        o.addProperty("category_name", c.getValue());
                        all.add(o);
                    }
                    return all;
                }
                int category = Integer.parseInt(p[1]);
                if (!categories.containsKey(category) || !"pack".equals(p[2])) {
                    return null;
                }
                List<JsonObject> inCategory = new ArrayList<>();
                for (JsonObject pack : packs.values()) {
                    if (pack.get("category_id").getAsInt() == category) {
                        inCategory.add(pack);
                    }
                }
                return rows(inCategory, page, PAGE, "pack");
            case "features":
                if (p.length == 1) {
                    return rows(new ArrayList<>(features.values()), page, FEATURE_PAGE, "feature");
                }
                return item("feature", features, p, q);
            case "packs":
                return item("pack", packs, p, q);
            case "stickers":
                return item("sticker", stickers, p, q);
            case "images":
                return png(p[1], Integer.parseInt(p[2].replace(".png", "")));
            case "user_id":
                JsonObject user = new JsonObject();
                user.addProperty("user_id", "U" + System.currentTimeMillis() + "-" + serial.incrementAndGet());
                return user;
            case "user_id_expiration_date":
                // Tapjoy points are never credited here, so no membership period exists.
                return "invalid ticket";
            default:
                return null;
        }
    }

    private Object item(String kind, Map<Integer, JsonObject> items, String[] p, Map<String, String> q) {
        JsonObject o = items.get(Integer.parseInt(p[1]));
        if (o == null) {
            return null;
        }
        if (p.length == 2) {
            return "sticker".equals(kind) ? sticker(o) : detail(kind, o);
        }
        switch (p[2]) {
            case "free_dl":
                if (!o.get("is_free").getAsBoolean()) {
                    return 403;
                }
                String key = "K" + serial.incrementAndGet() + "-" + Long.toHexString(System.nanoTime());
                keys.put(key, "sticker".equals(kind) ? Set.of(id(o)) : ids(o));
                JsonObject dl = new JsonObject();
                dl.addProperty("dl_key", key);
                return dl;
            case "paying_member_dl":
                // A member's ticket can't be verified here, so paid downloads are refused.
                return 403;
            case "binary":
                Set<Integer> opens = keys.get(q.get("dl_key"));
                if (!"sticker".equals(kind) || opens == null || !opens.contains(id(o))) {
                    return 403;
                }
                downloads.merge(id(o), 1, Integer::sum);
                return png("sticker", id(o));
            default:
                return null;
        }
    }

    private static Set<Integer> ids(JsonObject o) {
        Set<Integer> ids = new HashSet<>();
        for (JsonElement e : o.getAsJsonArray("stickers")) {
            ids.add(e.getAsInt());
        }
        return ids;
    }

    private JsonArray newArrivals(int page) {
        List<JsonObject> newest = new ArrayList<>(stickers.values());
        newest.sort(Comparator.comparing((JsonObject s) -> s.get("date").getAsString()).reversed()
                .thenComparingInt(ShopServer::id));
        JsonArray slice = rows(newest, page, PAGE, "sticker");
        if (slice == null) {
            return null;
        }
        Map<String, JsonArray> byDate = new LinkedHashMap<>();
        for (JsonElement row : slice) {
            String date = stickers.get(row.getAsJsonObject().get("id").getAsInt()).get("date").getAsString();
            byDate.computeIfAbsent(date, d -> new JsonArray()).add(row);
        }
        JsonArray days = new JsonArray();
        for (Map.Entry<String, JsonArray> d : byDate.entrySet()) {
            JsonObject day = new JsonObject();
            day.addProperty("new_date", d.getKey());
            day.add("stickers", d.getValue());
            days.add(day);
        }
        return days;
    }

    /** One page of list rows, or null past the end. */
    private static JsonArray rows(List<JsonObject> items, int page, int size, String kind) {
        int from = page * size;
        if (page < 0 || from >= items.size()) {
            return null;
        }
        JsonArray rows = new JsonArray();
        for (JsonObject o : items.subList(from, Math.min(items.size(), from + size))) {
            JsonObject row = new JsonObject();
            row.addProperty("id", id(o));
            row.addProperty("title", o.get("title").getAsString());
            row.addProperty("thumbnail_url", image(kind, id(o)));
            row.addProperty("is_free", o.get("is_free").getAsBoolean());
            row.addProperty("author", o.get("author").getAsString());
            row.addProperty("description", o.get("description").getAsString());
            rows.add(row);
        }
        return rows;
    }

    private JsonObject sticker(JsonObject s) {
        JsonObject out = new JsonObject();
        int category = s.get("category_id").getAsInt();
        out.addProperty("id", id(s));
        out.addProperty("title", s.get("title").getAsString());
        out.addProperty("is_free", s.get("is_free").getAsBoolean());
        out.addProperty("is_new", true);
        out.addProperty("is_copyright", false);
        out.addProperty("thumbnail_url", image("sticker", id(s)));
        out.addProperty("description", s.get("description").getAsString());
        out.addProperty("date", s.get("date").getAsString());
        out.addProperty("author", s.get("author").getAsString());
        out.addProperty("price", s.get("is_free").getAsBoolean() ? "0" : "100");
        out.addProperty("category_id", category);
        out.addProperty("category_name", categories.get(category));
        for (JsonObject pack : packs.values()) {
            if (ids(pack).contains(id(s))) {
                out.addProperty("pack_id", id(pack));
                out.addProperty("pack_name", pack.get("title").getAsString());
                break;
            }
        }
        return out;
    }

    private JsonObject detail(String kind, JsonObject o) {
        JsonObject out = new JsonObject();
        out.addProperty("title", o.get("title").getAsString());
        out.addProperty("description", o.get("description").getAsString());
        out.addProperty("thumbnail_url", image(kind, id(o)));
        out.addProperty("author", o.get("author").getAsString());
        out.addProperty("is_free", o.get("is_free").getAsBoolean());
        out.addProperty("is_copyright", false);
        out.addProperty("price_id", kind + "_" + id(o));
        JsonArray list = new JsonArray();
        for (JsonElement e : o.getAsJsonArray("stickers")) {
            list.add(sticker(stickers.get(e.getAsInt())));
        }
        out.add("stickers", list);
        return out;
    }

    private static String image(String kind, int id) {
        return BASE + "images/" + kind + "/" + id + ".png";
    }

    /** A placeholder: a square of one solid colour, picked from the item's kind and id. */
    private Object png(String kind, int id) {
        Map<String, Map<Integer, JsonObject>> all = Map.of("sticker", stickers, "pack", packs, "feature", features);
        if (!all.containsKey(kind) || !all.get(kind).containsKey(id)) {
            return null;
        }
        int n = id * kind.length();
        int rgb = (64 + n * 53 % 192) << 16 | (64 + n * 97 % 192) << 8 | (64 + n * 151 % 192);
        return solidPng(96, 96, rgb);
    }

    private static byte[] solidPng(int width, int height, int rgb) {
        byte[] raw = new byte[(width * 3 + 1) * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int at = y * (width * 3 + 1) + 1 + x * 3;
                raw[at] = (byte) (rgb >> 16);
                raw[at + 1] = (byte) (rgb >> 8);
                raw[at + 2] = (byte) rgb;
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
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[] {0, 0, (byte) (width >> 8), (byte) width, 0, 0, (byte) (height >> 8), (byte) height, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(data.length >>> 24);
        out.write(data.length >>> 16);
        out.write(data.length >>> 8);
        out.write(data.length);
        out.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(data);
        long c = crc.getValue();
        out.write((int) (c >>> 24));
        out.write((int) (c >>> 16));
        out.write((int) (c >>> 8));
        out.write((int) c);
    }
}
