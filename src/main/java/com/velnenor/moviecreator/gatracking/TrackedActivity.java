package com.velnenor.moviecreator.gatracking;

import android.app.Activity;
import android.os.Bundle;

import com.velnenor.gagtmhelper.GaGtmExceptionParser;
import com.velnenor.gagtmhelper.GaGtmSubscriber;
import com.velnenor.gagtmhelper.GaGtmSystemSetting;
import com.velnenor.moviecreator.EditActivity;
import com.velnenor.moviecreator.TimeShiftVideoEditorActivity;
import com.velnenor.moviecreator.TrimVideoActivity;

/**
 * TrackedActivity has GaGtm/GAI calls for the first call when it starts
 */
public abstract class TrackedActivity extends Activity {

    private static final String TAG = TrackedActivity.class.getSimpleName();

    // Responsible for allowing this activity to subscribe on events connected to the GA setting
    private GaGtmSubscriber mGaGtmSubscriber = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Set this activity as the tracker's context.
        TrackingUtil.setContext(this);

        // Read and set the GA-activation flag
        GaGtmSystemSetting.readAndSetGaEnabled(getApplicationContext());
        // Enable GA exception parsing.
        GaGtmExceptionParser.enableExceptionParsing(getApplicationContext());
        // A new subscriber is created on every start; onStop unsubscribes it, relying on the
        // start/stop pairing of the lifecycle.
        mGaGtmSubscriber = new GaGtmSubscriber(getApplicationContext());

        // Start tracking this activity.
        TrackingUtil.trackActivityStart(this);


        // The view path depends on the concrete subclass; other subclasses send no view.
        if (this instanceof EditActivity) {
          TrackingUtil.sendView("/MC/");
        } else if (this instanceof TrimVideoActivity){
          TrackingUtil.sendView("/TrimVideo/");
        } else if(this instanceof TimeShiftVideoEditorActivity) {
          TrackingUtil.sendView("/TSV/");
        }
        // Subscribed last, after the view has been sent.
        mGaGtmSubscriber.subscribeGaSettingChanges();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stop subscribing on changes of the GA-activation flag
        mGaGtmSubscriber.unsubscribeGaSettingChanges();

        // Used in pair with the TrackingUtil.trackActivityStart method
        TrackingUtil.trackActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
