/*
 * Listens for updates and writes formatted times into text views: the seek position and total
 * duration come from editing presentation time, while the in, out and in-to-out length come from
 * presentation time. Microsecond values are first divided down to milliseconds and then formatted
 * with the format strings passed in. The hour-bearing format is used only once a value reaches an
 * hour.
 */
package com.velnenor.moviecreator;

import android.widget.TextView;

/**
 * This Class is responsible to control the text showing current, in, out and duration time
 */
class TimeTextController implements TimePointHolder.UpdateListener {

    private final String mFormatForHHMMSS;
    private final String mFormatForMMSS;
    private final String mFormatForSSSD;
    private final String mStringSec;
    private TextView mSeekPositionText;
    private TextView mDurationText;
    private TextView mInText;
    private TextView mOutText;
    private TextView mInOutDurationText;
    /**
     * When true, the duration text shows the in-to-out length instead of end minus start; it
     * starts out false.
     */
    private boolean mConsiderInOutAsAPresentationDuration;

    TimeTextController(String formatForHHMMSS, String formatForMMSS, String formatForSSSD, String stringSec, TextView seekPositionText, TextView durationText,TextView inText, TextView outText, TextView inOutDurationText) {
        mFormatForHHMMSS = formatForHHMMSS;
        mFormatForMMSS = formatForMMSS;
        mFormatForSSSD = formatForSSSD;
        mStringSec = stringSec;
        mSeekPositionText = seekPositionText;
        mDurationText = durationText;
        mInText = inText;
        mOutText = outText;
        mInOutDurationText = inOutDurationText;
    }
    void considerInOutAsAPresentationDuration(boolean considerInOutAsAPresentationDuration){
        mConsiderInOutAsAPresentationDuration = considerInOutAsAPresentationDuration;
    }
    @Override
    public void onUpdate(TimePointHolder timePointHolder) {

        TimePointHolder.TimePointBundle timePointBundle = timePointHolder.getCurrentTimePoints();
        TimePoint start = timePointBundle.start;
        TimePoint end = timePointBundle.end;
        TimePoint in = timePointBundle.in;
        TimePoint out = timePointBundle.out;
        TimePoint seeked = timePointBundle.seek;

        // For example, in at 2,000,000 and out at 7,500,000 editing microseconds gives 5,500,000.
        long inOutPresentationTimeUs = out.editingPresentationTimeUs - in.editingPresentationTimeUs;
        long presentationDurationTimeUs = end.editingPresentationTimeUs - start.editingPresentationTimeUs;

        if(mConsiderInOutAsAPresentationDuration){
            presentationDurationTimeUs = inOutPresentationTimeUs;
        }

        // Integer division truncates to whole milliseconds before the text is formatted.
        setDurationTextAndSeekPositionText(
                presentationDurationTimeUs / 1000,
                seeked.editingPresentationTimeUs / 1000);

        // The in/out texts use presentation time, unlike the seek and duration texts, which use
        // editing presentation time.
        setInOutTimeText(
                in.presentationTimeUs / 1000,
                out.presentationTimeUs / 1000);

    }

    /**
     * The cast applies to timeMs before dividing, so values past the int range wrap. Example:
     * 3,725,000 ms becomes 3725 s, which is 1 h, 2 min and 5 s, so the hour format is used.
     */
    private String stringForTime(long timeMs) {
        int totalSeconds = (int) timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        String ret;
        if (hours > 0) {
            ret =String.format(mFormatForHHMMSS, hours, minutes, seconds);
        } else {
            ret = String.format(mFormatForMMSS, minutes, seconds);
        }
        return ret;
    }


    /**
     * Seconds plus the tenths digit, truncated: 5,540 ms gives 5 seconds and a tenth of 5.
     */
    private String stringForFirstDecimalSecondTime(long timeMs) {
        int firstDecimalPart= (int) timeMs / 100 % 10;
        int secondPart = (int)timeMs/1000;
        return String.format(mFormatForSSSD,secondPart , firstDecimalPart);
    }

    /**
     * The choice of format depends on the duration alone, so the seek text always shows the same
     * fields as the duration text.
     */
    private void setDurationTextAndSeekPositionText(long durationTimeMs, long seekPositionTimeMs) {
        int durationTotalSeconds = (int) durationTimeMs / 1000;
        int durationSeconds = durationTotalSeconds % 60;
        int durationMinutes = (durationTotalSeconds / 60) % 60;
        int durationHours = durationTotalSeconds / 3600;

        int seekPositionTotalSeconds = (int) seekPositionTimeMs / 1000;
        int seekPositionSeconds = seekPositionTotalSeconds % 60;
        int seekPositionMinutes = (seekPositionTotalSeconds / 60) % 60;
        int seekPositionHours = seekPositionTotalSeconds / 3600;
        if (durationHours > 0) {
            mDurationText.setText(String.format(mFormatForHHMMSS, durationHours, durationMinutes, durationSeconds));
            mSeekPositionText.setText(String.format(mFormatForHHMMSS, seekPositionHours, seekPositionMinutes, seekPositionSeconds));
        } else {
            mDurationText.setText(String.format(mFormatForMMSS, durationMinutes, durationSeconds));
            mSeekPositionText.setText(String.format(mFormatForMMSS, seekPositionMinutes, seekPositionSeconds));

        }
    }

    private void setInOutTimeText(long inTimeMs, long outTimeMs) {
        // These three views are optional; if any of them is null, none of them is updated.
        if (mInText != null && mOutText != null && mInOutDurationText != null) {
            mInText.setText(stringForTime(inTimeMs));
            mOutText.setText(stringForTime(outTimeMs));
            // The in-to-out length is taken from the presentation times already reduced to
            // milliseconds.
            mInOutDurationText.setText(stringForFirstDecimalSecondTime(outTimeMs - inTimeMs));
        }
    }
}
