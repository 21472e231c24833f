/*
 * Loads the catalog JSON once and answers test expectations from it: counts, single items by kind
 * and id, free flags, sticker counts, pack titles and the newest-first order of stickers. Tests
 * compare screen text with these answers.
 */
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

    /**
     * The synchronized lazy load keeps one parsed copy for the test JVM. The path is relative to
     * the working directory, and a read failure becomes an AssertionError, so callers need not
     * declare IOException.
     */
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

    /**
     * A linear scan by id; an absent id fails with an AssertionError naming the kind and the id.
     */
    static JsonObject item(String kind, int id) {
        for (JsonElement e : get().getAsJsonArray(kind)) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError(kind + " " + id);
    }

    static boolean isFree(String kind, int id) {
        return item(kind, id).get("is_free").getAsBoolean();
    }

    static int stickersOf(String kind, int id) {
        return item(kind, id).getAsJsonArray("stickers").size();
    }

    static String sticker(int id, String field) {
        return item("stickers", id).get(field).getAsString();
    }

    /** The title of the first pack that holds the sticker. */
    static String packNameOf(int stickerId) {
        for (JsonElement e : get().getAsJsonArray("packs")) {
            for (JsonElement s : e.getAsJsonObject().getAsJsonArray("stickers")) {
                if (s.getAsInt() == stickerId) {
                    return e.getAsJsonObject().get("title").getAsString();
                }
            }
        }
        return "";
    }

    /** The id of the n-th newest sticker (0 is the newest). */
    static int newestId(int n) {
        // The list is rebuilt and re-sorted on every call rather than cached.
        List<JsonObject> stickers = new ArrayList<>();
        for (JsonElement e : get().getAsJsonArray("stickers")) {
            stickers.add(e.getAsJsonObject());
        }
        // Newest first, by comparing the date strings in reverse; ties are broken by ascending id,
        // so two stickers of one date with ids 5 and 3 order as 3, then 5.
        stickers.sort(Comparator.comparing((JsonObject s) -> s.get("date").getAsString()).reversed()
                .thenComparingInt(s -> s.get("id").getAsInt()));
        return stickers.get(n).get("id").getAsInt();
    }

    static String newest(int n) {
        return sticker(newestId(n), "title");
    }
}
