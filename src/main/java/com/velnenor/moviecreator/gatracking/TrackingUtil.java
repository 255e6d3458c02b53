/*
 * Records app usage through one shared Google Analytics tracker. setContext must run first,
 * because it creates the tracker and tags it with the device build and model; every other sender
 * uses that tracker and throws NullPointerException while it is still null. View and event hits go
 * out at once. Edit operations such as undo, trim, speed and capture are only counted in a static
 * map, and those counts are sent as events when trackActivityStop runs. trackActivityStop also
 * asks the library to send locally queued hits, at most once per DISPATCH_INTERVAL days, and keeps
 * the last dispatch time in shared preferences.
 */
package com.velnenor.moviecreator.gatracking;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Pair;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.velnenor.moviecreator.R;
import com.velnenor.moviecreator.editor.SpeedChangeInterval;
import com.velnenor.moviecreator.interval.IInterval;
import com.velnenor.moviecreator.interval.IntervalType;
import com.velnenor.moviecreator.util.LogUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TrackingUtil {

    private static final String TAG = "TrackingUtil";

    private static final String SHARED_PREFS_NAME = "movie_creator_analytics_tracker";

    private static final String SHARED_PREFS_KEY_LAST_TIME_DISPATCH = "last-time-dispatch";

    /**
     * Minimum gap between forced dispatches, added with Calendar.DATE in dispatch.
     */
    private static final int DISPATCH_INTERVAL = 7; // [day]

    /**
     * Custom-dimension slots 1 to 5 passed to setCustomDimension; each setter below writes its
     * value into one slot on an app-view hit.
     */
    private static final int CUSTOM_DIMENSION_IND_BUILD = 1;

    private static final int CUSTOM_DIMENSION_IND_MODEL = 2;

    private static final int CUSTOM_DIMENSION_IND_SAMPLERATE = 3;

    /**
     * Every content-info setter writes to this slot, so each later call replaces the value the
     * previous one sent.
     */
    private static final int CUSTOM_DIMENSION_IND_CONTENT_INFO = 4;

    private static final int CUSTOM_DIMENSION_IND_ENTRYPOINT = 5;

    /**
     * Created once by setContext and null until then.
     */
    private static Tracker sTracker = null;

    /**
     * Sends an app-view hit carrying the build id in its dimension; setContext calls it right
     * after the tracker exists.
     */
    private static void setBuild(String buildId) {
        if (buildId == null) {
            throw new IllegalArgumentException("buildId is null");
        }
        sTracker.send(new HitBuilders.AppViewBuilder()
                .setCustomDimension(CUSTOM_DIMENSION_IND_BUILD, buildId)
                .build());
    }

    private static void setModel(String buildModel) {
        if (buildModel == null) {
            throw new IllegalArgumentException("buildModel is null");
        }
        sTracker.send(new HitBuilders.AppViewBuilder()
                .setCustomDimension(CUSTOM_DIMENSION_IND_MODEL, buildModel)
                .build());
    }

    public static void setLaunchFactor(String launcher) {
        if (launcher == null) {
            throw new IllegalArgumentException("launcher is null");
        }
        sTracker.send(new HitBuilders.AppViewBuilder()
                .setCustomDimension(CUSTOM_DIMENSION_IND_ENTRYPOINT, launcher)
                .build());
    }

    private static void setSampleRate(String sampleRate) {
        if (sampleRate == null) {
            throw new IllegalArgumentException("sampleRate is null");
        }
        sTracker.send(new HitBuilders.AppViewBuilder()
                .setCustomDimension(CUSTOM_DIMENSION_IND_SAMPLERATE, sampleRate)
                .build());
    }

    /**
     * Chooses the bucket scale by fromTSV, so 25000 with fromTSV true gives "TSV:21-30[sec]".
     */
    public static void setOriginalContentInfo(long duration, boolean fromTSV) {
        String s = fromTSV ? "TSV:" + getContentLengthStringForTSV(duration) : "MC:" + getContentLengthStringForMC(duration);
        sTracker.send(new HitBuilders.AppViewBuilder()
                .setCustomDimension(CUSTOM_DIMENSION_IND_CONTENT_INFO, s)
                .build());
    }

    public static void setOriginalContentInfoForTrimVideo(long duration) {
        String s = "TrimVideo:"+ getContentLengthStringForMC(duration);
        sTracker.send(new HitBuilders.AppViewBuilder()
                .setCustomDimension(CUSTOM_DIMENSION_IND_CONTENT_INFO, s)
                .build());
    }

    /**
     * Sends the given text without bucketing, under the same prefix as the duration overload.
     */
    public static void setOriginalContentInfo(String info, boolean fromTSV) {
        if (info == null) {
            throw new IllegalArgumentException("info is null");
        }
        sTracker.send(new HitBuilders.AppViewBuilder()
                .setCustomDimension(CUSTOM_DIMENSION_IND_CONTENT_INFO, (fromTSV ? "TSV:" : "MC:") + info)
                .build());
    }

    public static void setOriginalContentInfoForTrimVideo(String info) {
        if (info == null) {
            throw new IllegalArgumentException("info is null");
        }
        sTracker.send(new HitBuilders.AppViewBuilder()
                .setCustomDimension(CUSTOM_DIMENSION_IND_CONTENT_INFO, "TrimVideo:" + info)
                .build());
    }

    /**
     * Buckets both durations with the same scale, so 45000 and 15000 with fromTSV false and
     * isShare true give "Share@MC:From=41-60[sec]->To=1-20[sec]".
     */
    public static void setContentInfo(long durationBefore, long durationAfter, boolean fromTSV, boolean isShare) {
        String strBefore;
        if (fromTSV) {
            strBefore = getContentLengthStringForTSV(durationBefore);
        } else {
            strBefore = getContentLengthStringForMC(durationBefore);
        }
        String strAfter;
        if (fromTSV) {
            strAfter = getContentLengthStringForTSV(durationAfter);
        } else {
            strAfter = getContentLengthStringForMC(durationAfter);
        }
        sTracker.send(new HitBuilders.AppViewBuilder()
                .setCustomDimension(CUSTOM_DIMENSION_IND_CONTENT_INFO, (isShare ? "Share@" : "Save@") + (fromTSV ?  "TSV" : "MC") +":From=" + strBefore + "->To=" + strAfter)
                .build());
    }

    public static void setContentInfoForTrimVideo(long durationBefore, long durationAfter) {
        String strBefore = getContentLengthStringForMC(durationBefore);
        String strAfter = getContentLengthStringForMC(durationAfter);
        sTracker.send(new HitBuilders.AppViewBuilder()
                .setCustomDimension(CUSTOM_DIMENSION_IND_CONTENT_INFO, "Save@" + "TrimVideo" +":From=" + strBefore + "->To=" + strAfter)
                .build());
    }

    /**
     * In this form the error text takes the place of the bucketed result length, and errorReason
     * is not checked for null.
     */
    public static void setContentInfo(long durationBefore, String errorReason, boolean fromTSV, boolean isShare) {
        String strBefore;
        if (fromTSV) {
            strBefore = getContentLengthStringForTSV(durationBefore);
        } else {
            strBefore = getContentLengthStringForMC(durationBefore);
        }
        sTracker.send(new HitBuilders.AppViewBuilder()
                .setCustomDimension(CUSTOM_DIMENSION_IND_CONTENT_INFO, (isShare ? "Share@" : "Save@") + (fromTSV ?  "TSV" : "MC") + ":From=" + strBefore + "->To=" + errorReason)
                .build());
    }

    public static void setContentInfoForTrimVideo(long durationBefore, String errorReason) {
        String strBefore = getContentLengthStringForMC(durationBefore);
        sTracker.send(new HitBuilders.AppViewBuilder()
                .setCustomDimension(CUSTOM_DIMENSION_IND_CONTENT_INFO, "Save@" + "TrimVideo" + ":From=" + strBefore + "->To=" + errorReason)
                .build());
    }

    public static void setContentInfoForCapture(String errorReason) {
        sTracker.send(new HitBuilders.AppViewBuilder()
                .setCustomDimension(CUSTOM_DIMENSION_IND_CONTENT_INFO, "Save@" + "PhotoCapture" +":->To=" + errorReason)
                .build());
    }


    /**
     * Integer-divides by 1000 and matches the quotient against second ranges: 20999 gives 20 and
     * "1-20[sec]", and 45000 gives "41-60[sec]". Zero and negative input land in the first band,
     * and any quotient above 600 lands in "10[min]-".
     */
    private static String getContentLengthStringForMC(long aDuration) {
        String ret;
        long l = aDuration / 1000;
        if (l <= 20) {
            ret = "1-20[sec]";
        } else if (20 < l && l <= 40) {
            ret = "21-40[sec]";
        } else if (40 < l && l <= 60) {
            ret = "41-60[sec]";
        } else if (60 < l && l <= 120) {
            ret = "1-2[min]";
        } else if (120 < l && l <= 300) {
            ret = "2-5[min]";
        } else if (300 < l && l <= 600) {
            ret = "5-10[min]";
        } else {
            ret = "10[min]-";
        }
        return ret;
    }

    /**
     * Uses ten-second bands up to a minute: 35000 gives 35 and "31-40[sec]", and any quotient
     * above 60 becomes "1[min]-".
     */
    private static String getContentLengthStringForTSV(long aDuration) {
        String ret;
        long l = aDuration / 1000;
        if (l <= 10) {
            ret = "1-10[sec]";
        } else if (10 < l && l <= 20) {
            ret = "11-20[sec]";
        } else if (20 < l && l <= 30) {
            ret = "21-30[sec]";
        } else if (30 < l && l <= 40) {
            ret = "31-40[sec]";
        } else if (40 < l && l <= 50) {
            ret = "41-50[sec]";
        } else if (50 < l && l <= 60) {
            ret = "51-60[sec]";
        } else {
            ret = "1[min]-";
        }
        return ret;
    }

    static void trackActivityStart(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("activity is null");
        }
        GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
    }

    /**
     * Sends the edit counters as one "Edit" event per (action, label) key, with the count as
     * value. This happens before the stop is reported and before dispatch, so those events are
     * queued ahead of any dispatch. The map is cleared last, so counts cover only what happened
     * since the previous stop.
     */
    static void trackActivityStop(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("activity is null");
        }
        Set<Pair<String, String>> set = sEditedHistory.keySet();
        for (Pair<String, String> info : set) {
            sendEvent("Edit", info.first, info.second, sEditedHistory.get(info));
        }

        GoogleAnalytics.getInstance(activity).reportActivityStop(activity);

        dispatch(activity);
        sEditedHistory.clear();
    }

    /**
     * Forces queued hits out once at least DISPATCH_INTERVAL days have passed since the stored
     * time. With nothing stored, the default 0 plus seven days is long past, so the first call
     * always dispatches. After a dispatch on day 0, calls before day 7 do nothing.
     */
    private static void dispatch(Context context) {
        Calendar current_time = Calendar.getInstance();
        Calendar last_time = Calendar.getInstance();
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        last_time.setTimeInMillis(sharedPrefs.getLong(SHARED_PREFS_KEY_LAST_TIME_DISPATCH, 0));
        last_time.add(Calendar.DATE, DISPATCH_INTERVAL);
        if (last_time.getTimeInMillis() <= current_time.getTimeInMillis()) {

            GoogleAnalytics.getInstance(context).dispatchLocalHits();

            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putLong(SHARED_PREFS_KEY_LAST_TIME_DISPATCH, current_time.getTimeInMillis());
            // apply writes asynchronously; the stored time only matters to the next call.
            editor.apply();
        }
    }

    /**
     * Synchronized so that concurrent first calls create a single tracker; build and model are
     * sent again on every call, not only the first.
     */
    public synchronized static void setContext(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (sTracker == null) {
            sTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.analytics);
        }
        setBuild(Build.ID);
        setModel(Build.MODEL);
    }

    /**
     * The screen name stays set on the shared tracker, so later hits from it carry this screen
     * until the next sendView.
     */
    public static void sendView(String pageName) {
        if (pageName == null) {
            throw new IllegalArgumentException("pageName is null");
        }
        LogUtil.logD(TAG, "sendView : pageName=" + pageName);
        sTracker.setScreenName(pageName);
        sTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * label may be null; only category and action are required.
     */
    public static void sendEvent(String category, String action, String label, long value) {
        if (category == null) {
            throw new IllegalArgumentException("category is null");
        }
        if (action == null) {
            throw new IllegalArgumentException("action is null");
        }
        String format = "sendEvent : category=%s, action=%s, label=%s, value=%d";
        LogUtil.logD(TAG, String.format(format, category, action, label, value));
        sTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }

    // Edit counts per (action, label), sent as events when the activity stops.
    static Map<Pair<String, String>, Integer> sEditedHistory = new HashMap<>();

    /**
     * Undo, redo and reset are counted under a null label, so all undos share one counter.
     */
    public static void trackUndo() {
        putEditInfo("Undo", null);
    }

    public static void trackRedo() {
        putEditInfo("Redo", null);
    }

    public static void trackReset() {
        putEditInfo("Reset", null);
    }

    /**
     * The operation is appended to the action name, so "Trim" becomes "CancelTrim".
     */
    public static void trackCancel(String operation) {
        putEditInfo("Cancel" + operation, null);
    }

    /**
     * Sends a view such as "/TSV/Save/" at once; unlike edits, it is not counted.
     */
    public static void trackSave(boolean fromTSV) {
        String pageName = (fromTSV ? "/TSV" : "/MC") + "/Save/";
        sendView(pageName);
    }

    public static void trackSaveForTrimVideo() {
        String pageName = "/TrimVideo/Save/";
        sendView(pageName);
    }

    public static void trackShare() {
        String pageName = "/MC/Share/";
        sendView(pageName);
    }

    /**
     * intervalInfo must be non-null. Only TrimInterval takes the trim path and every other type is
     * treated as a speed change. The view is sent even when trackSpeed records nothing.
     */
    public static void trackApply(IInterval intervalInfo) {
        StringBuffer pageName = new StringBuffer("/MC/Apply-");
        if (intervalInfo.getType() == IntervalType.TrimInterval) {
            pageName.append("trim/");
            trackTrim(intervalInfo);
        } else {
            pageName.append("speed/");
            trackSpeed(intervalInfo);
        }
        sendView(pageName.toString());
    }

    private static void trackTrim(IInterval intervalInfo) {
        putEditInfo("Trim", getTrimDurationString(intervalInfo));
    }

    /**
     * Records nothing when no label comes back, which happens for non-positive durations or for
     * speeds not above 1.
     */
    private static void trackSpeed(IInterval intervalInfo) {
        String label = getSpeedScaleString(intervalInfo);
        if (label != null) {
            putEditInfo("Speed", label);
        }
    }

    /**
     * Counts the capture under "4K" or "other" and also sends a view at once.
     */
    public static void trackCapture(boolean is4k) {
        String resolution = "other";
        if (is4k) {
            resolution = "4K";
        }
        putEditInfo("Capture", resolution);
        sendView("/MC/Capture/");
    }

    /**
     * Divides the presentation duration by 1000000 and casts to int, so 7500000 gives 7 and
     * "6-10[sec]", while exactly 5000000 gives 5 and "0-5[sec]".
     */
    private static String getTrimDurationString(IInterval intervalInfo) {
        String ret;
        int d = (int) (intervalInfo.getPresentationDuration() / 1000000);
        if (d <= 5) {
            ret = "0-5[sec]";
        } else if (5 < d && d <= 10) {
            ret = "6-10[sec]";
        } else if (10 < d && d <= 30) {
            ret = "11-30[sec]";
        } else if (30 < d && d <= 60) {
            ret = "31-60[sec]";
        } else {
            ret = "1[min]-";
        }
        return ret;
    }

    /**
     * Returns null unless both durations are positive and the interval is a SpeedChangeInterval
     * with speed above 1; any other interval keeps speed 1.0 and yields null. Otherwise the label
     * is x followed by the reciprocal, so speed 2.0 gives "x0.5" and 4.0 gives "x0.25".
     */
    private static String getSpeedScaleString(IInterval intervalInfo) {
        String ret = null;
        if (intervalInfo.getPresentationDuration() > 0 && intervalInfo.getOriginalDuration() > 0) {
            float speed = 1.0f;
            if (intervalInfo instanceof SpeedChangeInterval) {
                speed = ((SpeedChangeInterval) intervalInfo).getSpeed();
            }
            if (speed <= 1.0f) {
                ret = null;
            } else {
                ret = "x" + Double.toString(1.0f / speed);
            }
        }
        return ret;
    }

    /**
     * Pair keys compare both members by equality, so repeated (action, label) pairs, including
     * ones with a null label, add to one counter that starts at 1.
     */
    private static void putEditInfo(String action, String label) {
        Pair<String, String> key = new Pair<>(action, label);
        if (!sEditedHistory.containsKey(key)) {
            sEditedHistory.put(key, 1);
        } else {
            sEditedHistory.put(key, (sEditedHistory.get(key)) + 1);
        }
    }
}
