/*
 * Serves stamp lists for list views from one shared instance, but both getItems overloads return
 * the full sticker list held in the user's my-box data. The one-argument form only forwards
 * PAGE_SIZE as the limit, and no copy of the list is made here.
 */
package jp.telnotro.stickershop.scrollutils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.telnotro.stickershop.data.Stamp;
import jp.telnotro.stickershop.data.UserData;

public class ListViewItemDao extends ItemDao {

    private static ListViewItemDao instance = new ListViewItemDao();

    public static ListViewItemDao getInstance() {
        return instance;
    }

    /**
     * Public and non-final, so other code can change the limit that getItems(int) passes on.
     */
    public static int PAGE_SIZE = 30;

    /**
     * {@link ListViewItemDao#PAGE_SIZE}の数を取得する
     * {@link ListViewItemDao#getItems(int, int)}参照
     */
    public List<Stamp> getItems(int offset) throws IOException {
        return getItems(offset, PAGE_SIZE);
    }

    // ページング引数は使わず、マイボックスのスタンプをすべて返す
    public List<Stamp> getItems(int count, int limit) throws IOException {
        ArrayList<Stamp> stickers = UserData.getInstance().getMyBoxStampData().getStickers();
        return stickers;
    }
}
