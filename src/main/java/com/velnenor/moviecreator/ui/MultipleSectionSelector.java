/*
 * Contract for a view that holds several start-end sections on a 0-to-max scale, identified by
 * ids, and reports user drags of section in-points, out-points or both through
 * UserOperationListener.
 */
package com.velnenor.moviecreator.ui;

public interface MultipleSectionSelector {

    enum MoveType {
        IN_ONLY,
        OUT_ONLY,
        IN_OUT_BOTH
    }

    interface UserOperationListener {
        void onStartSelection(long id, int position, int dragHandlePosition, MoveType moveType);
        void onFinishSelection(long id);
        void onMoveSelection(long id, int newStartPosition, int newEndPosition, MoveType moveType);
    }

    Long addSection(int startPosition, int endPosition);
    void updateSection(long id, int startPosition, int endPosition);
    void deleteSection(long id);
    void setUserOperationListener(UserOperationListener listener);
    int getMax();
    void setMax(int max);
}
