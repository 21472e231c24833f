package jp.telnotro.stickershop;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** What the tests expect to see, read from the shop server stand-in's catalog file. */
final class Catalog {

    private static JsonObject catalog;

    static synchronized JsonObject get() {
        if (catalog == null) {
            try (Reader reader = new FileReader("stubs/catalog.json")) {
                catalog = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        return catalog;
    }

    static int count(String kind) {
        return get().getAsJsonArray(kind).size();
    }

    /** The title of the n-th newest sticker (0 is the newest). */
    static String newest(int n) {
        List<JsonObject> stickers = new ArrayList<>();
        for (JsonElement e : get().getAsJsonArray("stickers")) {
            stickers.add(e.getAsJsonObject());
        }
        stickers.sort(Comparator.comparing((JsonObject s) -> s.get("date").getAsString()).reversed()
                .thenComparingInt(s -> s.get("id").getAsInt()));
        return stickers.get(n).get("title").getAsString();
    }
}
