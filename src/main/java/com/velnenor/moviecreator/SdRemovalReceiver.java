/*
 * Listens for storage media being removed, ejected or unmounted and reports any of them to one
 * listener through onSdRemoved. startReceiving registers this receiver on the given context and
 * stopReceiving unregisters it, so they are called in pairs; unregistering without a prior
 * register throws IllegalArgumentException.
 */
package com.velnenor.moviecreator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class SdRemovalReceiver extends BroadcastReceiver {

    private SdRemovalListener mListener;
    private Context mContext;

    SdRemovalReceiver(Context context) {
        mContext = context;
    }

    public void setListener(SdRemovalListener listener) {
        mListener = listener;
    }

    public void startReceiving() {
        IntentFilter filterForSd = new IntentFilter(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filterForSd.addAction(Intent.ACTION_MEDIA_REMOVED);
        filterForSd.addAction(Intent.ACTION_MEDIA_EJECT);
        filterForSd.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry a file: URI, and a filter without a data scheme wouldn't match
        // them.
        filterForSd.addDataScheme("file");

        mContext.registerReceiver(this, filterForSd);
    }


    public void stopReceiving() {
        mContext.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Which of the four actions arrived isn't checked; with no listener set, the broadcast is
        // ignored.
        if (mListener != null) {
            mListener.onSdRemoved();
        }
    }

    public interface SdRemovalListener {
        /**
         * callback for the event when user removes sdcard during activity
         */
        void onSdRemoved();
    }
}
