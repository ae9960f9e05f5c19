package com.fc2.web.kyomoniex;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * 画像読み込み完了後のコールバック
 */
interface LoadCallback {
    /**
     * 画像が読み込めた
     *
     * @param bitmap 画像インスタンス
     */
    void onLoaded(Bitmap bitmap, ArrayList arrayList);

    /**
     * 読み込み中にエラーが発生
     */
    void onError();
}
