package com.velnenor.moviecreator.checker;

/**
 * Util class to check if media file has required conditions or not. <br>
 *
 */
public interface ConditionChecker extends Comparable<ConditionChecker> {

    /**
     * Get if the given media file has required conditions or not.
     *
     * @return if the given media file has required condition, return true. Or false.
     */
    boolean isValid();

    /**
     * Utility method for debugging. This message is NOT for end-user.
     *
     * @return Reason of checking-result.
     */
    String getErrorMessageForDebug();
}
