package com.velnenor.gagtmhelper;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

/**
 * Follows changes of the GA setting while subscribed, so that a change made while a screen shows
 * takes effect at once.
 */
public class GaGtmSubscriber {

    private final Context mContext;
    private final ContentObserver mObserver;

    public GaGtmSubscriber(Context context) {
        mContext = context;
        mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                GaGtmSystemSetting.readAndSetGaEnabled(mContext);
            }
        };
    }

    public void subscribeGaSettingChanges() {
        mContext.getContentResolver().registerContentObserver(
                GaGtmSystemSetting.getUri(), false, mObserver);
    }

    public void unsubscribeGaSettingChanges() {
        mContext.getContentResolver().unregisterContentObserver(mObserver);
    }
}
