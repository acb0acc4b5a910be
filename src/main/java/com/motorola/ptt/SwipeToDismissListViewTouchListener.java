/*
 * Turns horizontal drags on list rows into a two-stage removal. ACTION_DOWN finds the touched row
 * and starts tracking if its front view is visible and canDismiss allows it. ACTION_MOVE starts a
 * swipe once the drag passes the touch slop and is mostly horizontal, then moves and fades the
 * front view, and ACTION_UP either animates the front off screen or slides it back. All gesture
 * state lives in the mDown fields and the velocity tracker, and resetTouch clears it after each
 * gesture; the row itself is removed only when the owner calls dismissItem.
 */
package com.motorola.ptt;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;


/**
 * Lets the rows of a list be swiped aside. A row has a front view (R.id.front_view) over a back
 * view (R.id.back_view, with an undo button): a swipe past half the width, or a fling, moves the
 * front away and shows the back, and the callbacks hear onDismissFrontView. The row goes for good
 * only through dismissItem, which folds it and calls onDismissItem. A swipe that falls short
 * slides back and calls onDismissCanceled.
 */
public class SwipeToDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        /**
         * The row at position is to be removed now.
         */
        void onDismissItem(ListView listView, int position);

        /**
         * The row's front view was swiped away; its back view shows.
         */
        void onDismissFrontView(ListView listView, int position);

        void onDismissCanceled(ListView listView, int position);
    }

    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    /**
     * Starts at 1 and is read from the list on the first touch after layout, since the list may
     * have no width when the listener is built; values under 2 count as not yet measured.
     */
    private int mViewWidth = 1;

    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    /**
     * The slop passed before swiping began, signed by direction; subtracting it keeps the front
     * view from jumping by the slop when dragging starts.
     */
    private int mSwipingSlop;
    private VelocityTracker mVelocityTracker;
    private int mDownPosition;
    private View mDownView;

    public SwipeToDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // The minimum fling speed is raised to 16 times the system value, so only a fast flick
        // counts as a fling.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = listView.getContext().getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallbacks = callbacks;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (mViewWidth < 2) {
            mViewWidth = mListView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                View row = findRowAt((int) motionEvent.getRawX(), (int) motionEvent.getRawY());
                if (row != null) {
                    View front = row.findViewById(R.id.front_view);
                    // A row already swiped aside shows its back view and takes no new swipe.
                    if (front != null && front.getVisibility() == View.VISIBLE) {
                        mDownPosition = mListView.getPositionForView(row);
                        // A touch between rows or on a position the callbacks refuse leaves
                        // mVelocityTracker null, so the later MOVE, UP and CANCEL events are
                        // ignored.
                        if (mDownPosition != ListView.INVALID_POSITION
                                && mCallbacks.canDismiss(mDownPosition)) {
                            mDownView = front;
                            mDownX = motionEvent.getRawX();
                            mDownY = motionEvent.getRawY();
                            mVelocityTracker = VelocityTracker.obtain();
                            mVelocityTracker.addMovement(motionEvent);
                        }
                    }
                }
                // Returns false so the list still gets the down event for its normal press
                // handling.
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    break;
                }
                if (mDownView != null && mSwiping) {
                    slideBack(mDownView);
                    mCallbacks.onDismissCanceled(mListView, mDownPosition);
                }
                resetTouch();
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }
                float deltaX = motionEvent.getRawX() - mDownX;
                mVelocityTracker.addMovement(motionEvent);
                // Velocity in pixels per second.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // For a row 800 px wide, a swipe of more than 400 px dismisses whatever the
                // velocity.
                if (Math.abs(deltaX) > mViewWidth / 2 && mSwiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
                        && absVelocityY < absVelocityX && mSwiping) {
                    // A fling counts only in the direction of the swipe.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    // The side follows the fling, and since dismiss requires it to match deltaX, a
                    // dismissed row always leaves in the drag direction.
                    dismissRight = velocityX > 0;
                }
                if (dismiss && mDownView != null) {
                    dismissFrontView(mDownView, mDownPosition, dismissRight);
                } else if (mDownView != null && mSwiping) {
                    slideBack(mDownView);
                    mCallbacks.onDismissCanceled(mListView, mDownPosition);
                }
                resetTouch();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null) {
                    break;
                }
                mVelocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - mDownX;
                float deltaY = motionEvent.getRawY() - mDownY;
                // Swiping begins once the drag is longer than the slop and less than half as steep
                // vertically: for a 40 px horizontal move, the vertical move must stay under 20
                // px.
                if (Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    mSwipingSlop = (deltaX > 0 ? mSlop : -mSlop);
                    // From here the list stops intercepting, so it does not scroll this gesture.
                    mListView.requestDisallowInterceptTouchEvent(true);

                    // Cancel the list's own handling (press, long press) of this gesture.
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL
                            | (motionEvent.getActionIndex()
                                    << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (mSwiping) {
                    // Alpha falls linearly to 0 at half the list width: a 200 px drag on an 800 px
                    // list gives 1 - 2*200/800 = 0.5.
                    mDownView.setTranslationX(deltaX - mSwipingSlop);
                    mDownView.setAlpha(Math.max(0f,
                            Math.min(1f, 1f - 2f * Math.abs(deltaX) / mViewWidth)));
                    // Returning true consumes the move, so the list neither scrolls nor presses
                    // the row.
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Folds the row away and then reports it removed; a row not on screen (null) is reported
     * at once.
     */
    public void dismissItem(final View row, final int position) {
        if (row == null) {
            mCallbacks.onDismissItem(mListView, position);
            return;
        }
        // The row's own layout params are changed in place on each frame, shrinking its height
        // over the short animation time.
        final ViewGroup.LayoutParams lp = row.getLayoutParams();
        final int originalHeight = row.getHeight();
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(mAnimationTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                row.setLayoutParams(lp);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mCallbacks.onDismissItem(mListView, position);
                // The list reuses the row for another item, so it gets its size and look back.
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                row.setLayoutParams(lp);
                resetViewState(row, false);
            }
        });
        animator.start();
    }

    /**
     * Brings the row's front view back over its back view, sliding in when animate is set.
     */
    public static void resetViewState(View row, boolean animate) {
        View front = row.findViewById(R.id.front_view);
        View back = row.findViewById(R.id.back_view);
        if (back != null) {
            back.setVisibility(View.GONE);
        }
        if (front == null) {
            return;
        }
        // Any running front animation is cancelled first so it cannot finish later and undo this
        // state.
        front.animate().cancel();
        front.setVisibility(View.VISIBLE);
        if (animate) {
            // With animate set, the front starts a full row width to the right, fully transparent,
            // and slides in.
            front.setTranslationX(row.getWidth());
            front.setAlpha(0f);
            front.animate().translationX(0).alpha(1f).setListener(null);
        } else {
            front.setTranslationX(0);
            front.setAlpha(1f);
        }
    }

    private void dismissFrontView(final View front, final int position, boolean right) {
        front.animate()
                .translationX(right ? mViewWidth : -mViewWidth)
                .alpha(0)
                .setDuration(mAnimationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The listener is cleared first because the view's animator is shared and
                        // would call it again on the next animation, such as slideBack.
                        front.animate().setListener(null);
                        front.setVisibility(View.GONE);
                        // Translation and alpha are restored while the front is gone, so it
                        // reappears in place when resetViewState shows it.
                        front.setTranslationX(0);
                        front.setAlpha(1f);
                        // The back view is looked up inside the front's parent, so both must sit
                        // within one row view.
                        View row = (View) front.getParent();
                        View back = row != null ? row.findViewById(R.id.back_view) : null;
                        if (back != null) {
                            back.setVisibility(View.VISIBLE);
                        }
                        mCallbacks.onDismissFrontView(mListView, position);
                    }
                });
    }

    private void slideBack(View front) {
        // No listener is attached, which also clears one left over from an earlier
        // dismissFrontView.
        front.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
    }

    private View findRowAt(int rawX, int rawY) {
        Rect rect = new Rect();
        int[] listViewCoords = new int[2];
        mListView.getLocationOnScreen(listViewCoords);
        // Raw screen coordinates are made relative to the list, since child hit rects are in the
        // list's coordinates.
        int x = rawX - listViewCoords[0];
        int y = rawY - listViewCoords[1];
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View child = mListView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                return child;
            }
        }
        return null;
    }

    private void resetTouch() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mDownX = 0;
        mDownY = 0;
        mDownView = null;
        mDownPosition = ListView.INVALID_POSITION;
        // mSwipingSlop is not reset here; it is set again whenever a swipe starts.
        mSwiping = false;
    }
}
