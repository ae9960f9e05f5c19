/*
 * Fetches an image from the tertiary EEW source and hands the bitmap, with the caller's extra
 * list, to a LoadCallback. start must run before run, because run reads the host, path and
 * requestId that start stores. It overrides onLoaded and onStatusError so both results reach the
 * callback.
 */
package com.fc2.web.kyomoniex;

import com.fc2.web.kyomoniex.lib.ImageBitmap;
import com.fc2.web.kyomoniex.quake.EewSource;
import com.fc2.web.kyomoniex.quake.UrlLoader;
import com.fc2.web.kyomoniex.quake.ValueMapper;

import java.util.ArrayList;

class LoadTask extends UrlLoader implements Runnable {
    private LoadCallback callback;
    private String path;
    private long requestId;
    private ArrayList extraItems;

    /**
     * Steps the host offset back by 50 ms before reporting the error.
     */
    @Override
    protected void onStatusError(int responseCode) {
        host.addOffset(-50);
        if (callback != null) {
            callback.onError();
        }
    }

    void start(long requestId, String path, LoadCallback callback, ArrayList extra) {
        this.requestId = requestId;
        this.path = path;
        this.callback = callback;
        this.extraItems = extra;
        setHost(EewSource.getTertiary());
    }

    @Override
    protected void onLoaded(ValueMapper value) {
        if (callback != null) {
            // The value is cast to ImageBitmap; with no callback set the result is dropped.
            callback.onLoaded(((ImageBitmap) value).getBitmap(), extraItems);
        }
    }

    @Override
    public void run() {
        // The host's time offset for this request goes into the URL.
        String url = host.buildUrl(path, host.getOffsetTime(requestId));
        load(url, false);
    }
}
