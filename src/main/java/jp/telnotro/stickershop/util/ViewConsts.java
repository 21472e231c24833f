/*
 * Integer codes from 0 to 15, each used once, naming the sticker shop's view states: my box views,
 * new arrivals, free and paid rankings, search and category screens, stamp download and use, and
 * features.
 */
package jp.telnotro.stickershop.util;

/**
 * These are plain ints, so any int can be passed where a state is expected, including one outside
 * this range.
 */
public class ViewConsts {
    public static final int STATE_MYBOX_ALL              = 0;   //マイボックス全表示
    public static final int STATE_MYBOX_FAV              = 1;   //マイボックスお気に入り
    public static final int STATE_MYBOX_HISTORY          = 2;   //マイボックス購入履歴
    public static final int STATE_NEWARRIVALS            = 3;   //新着ステッカー表示
    public static final int STATE_RANKING_FREE           = 4;   //無料ランキング
    public static final int STATE_RANKING_PAID           = 5;   //有料ランキング
    public static final int STATE_SEARCH_WORD            = 6;   //検索ワード一覧
    public static final int STATE_SEARCH_CATEGORY        = 7;   //カテゴリ一覧
    public static final int STATE_SEARCH_CATEGORY_ONE    = 8;   //ステッカーカテゴリ内
    public static final int STATE_SEARCH_CATEGORY_PACK   = 9;   //カテゴリパック内
    public static final int STATE_SEARCH_CATEGORY_FEATURE= 10;  //フィーチャー内
    public static final int STATE_STAMP_DOWNLOAD_PACK    = 11;  //スタンプ購入パック
    public static final int STATE_STAMP_DOWNLOAD_FEATURE = 12;  //カテゴリ内フィーチャー
    public static final int STATE_STAMP_DOWNLOAD_BARA    = 13;  //スタンプ購入単独
    public static final int STATE_STAMP_USE              = 14;  //スタンプ使用
    /**
     * This is the highest code; a new state needs an unused value such as 16.
     */
    public static final int STATE_FEATURE_ALL            = 15;  //フィーチャー
}
