package com.velnenor.moviecreator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.velnenor.moviecreator.util.LayoutUtil;
import com.velnenor.moviecreator.util.LogUtil;

/**
 * A {@code MultiWindowCoverActivity} class is for notifying the user when in multi-window mode.
 */
public class MultiWindowCoverActivity extends Activity {
    private static final String TAG = "MultiWindowCoverActivity";

    /**
     * MultiWindowCoverActivity's static start method to launch when the user switches from single
     * window mode to multi-window mode
     *
     * @param activity the activity to start from.
     */
    public static void startActivity(Activity activity) {
        Intent intent = new Intent(activity, MultiWindowCoverActivity.class);
        // REORDER_TO_FRONT brings an existing cover forward instead of stacking another copy each
        // time multi-window starts. With CLEAR_TOP it would be ignored.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logD(TAG,"onCreate---- <in>");
        setContentView(R.layout.multi_window_cover_main);

        TextView text = (TextView) findViewById(R.id.multiWindowAlertMessage);
        // The application name fills the message's format argument.
        text.setText(getString(R.string.movie_creator_strings_multi_window_not_support_txt,
                  getString( R.string.movie_creator_strings_new_application_name_txt)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.logD(TAG,"onResume---- <in>");
        // check user changed multi-window mode to single mode or user leaved this activity
        // then just finish this activity.
        if (!LayoutUtil.isInMultiWindowMode(this) && !isFinishing()) {
            finish();
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        LogUtil.logD(TAG,"onMultiWindowModeChanged---- <in>");
        // Leaving multi-window removes the cover at once.
        if (!isInMultiWindowMode && !isFinishing()) {
            finish();
        }
    }

    /**
     * Back is swallowed in multi-window, so the cover stays until the window mode changes.
     */
    @Override
    public void onBackPressed() {
        // if it is in normal mode, call onBackPressed.
        if (!LayoutUtil.isInMultiWindowMode(this)) {
            super.onBackPressed();
        }
    }
}
