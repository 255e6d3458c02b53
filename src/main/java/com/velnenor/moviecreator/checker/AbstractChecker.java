package com.velnenor.moviecreator.checker;

import android.content.Context;
import android.net.Uri;

/**
 * Abstract checker of capabilities of media files.
 *
 */
public abstract class AbstractChecker implements ConditionChecker {

    /** Uri to check. */
    protected Uri mUri;

    /** Context. */
    protected Context mContext;

    /**
     * Order of checkers.
     * A smaller value is sorted first.
     */
    int mPriority = 0;

    /**
     * Constructor.
     * @param priority Order of this checker.
     * @param context Context.
     * @param uri Uri to be checked.
     */
    public AbstractChecker(int priority, Context context, Uri uri) {
        mPriority = priority;
        mContext = context;
        mUri = uri;
    }

    @Override
    public int compareTo(ConditionChecker another) {
        if (another instanceof AbstractChecker) {
            // Sorts by ascending priority: a checker with priority 1 comes before one with
            // priority 3 (1 - 3 = -2).
            return mPriority - ((AbstractChecker) another).mPriority;
        } else {
            // Only AbstractChecker instances can be ordered; any other ConditionChecker throws
            // here.
            throw new IllegalArgumentException("Abnormal comparing use-case is coming!");
        }
    }

}
