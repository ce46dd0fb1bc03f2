/*
 * Turns a finger drag across the page into a month step for the listener while leaving other
 * touches to the children. Intercept and touch callbacks feed the same tracker. It remembers where
 * the finger went down and sets a shared swiping flag once the move is mostly sideways. From then
 * on intercept returns true, so this view takes the rest of the gesture. Without a listener, a
 * swipe is tracked but reaches no one.
 */
package com.quatenor.wnl.cc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Root of the calendar page. A horizontal swipe moves one month (left +1, right -1); taps and
 * vertical scrolling stay with the children until the finger clearly moves sideways.
 */
public final class CalendarPage extends FrameLayout {

    public interface MonthSwipe {
        void onSwipe(int step);
    }

    private final int touchSlop;
    private final float swipeDistance;
    private MonthSwipe monthSwipe;
    private float downX;
    private float downY;
    private boolean swiping;

    public CalendarPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Uses the platform's touch slop, so a small wobble during a tap never counts as sideways
        // motion.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // This is 48 dp in pixels. A recognised swipe still needs this much horizontal travel at
        // lift to step a month; at density 2 that is 96 px.
        swipeDistance = 48 * getResources().getDisplayMetrics().density;
    }

    public void setMonthSwipe(MonthSwipe listener) {
        monthSwipe = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return track(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        track(event);
        // Always consumes the event, so once intercept has taken over, the rest of the gesture
        // keeps arriving here, including the UP that fires the step.
        return true;
    }

    /** Follows one gesture; true once it has become a sideways swipe. */
    private boolean track(MotionEvent event) {
        // Computed before the switch. On DOWN it uses the previous gesture's start, but that case
        // ignores it.
        float dx = event.getX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A move counts as sideways only once horizontal travel passes the slop and is
                // more than twice the vertical. With a slop of 16, dx 30 and dy 12 qualifies,
                // while dx 30 and dy 20 does not.
                if (!swiping && Math.abs(dx) > touchSlop
                        && Math.abs(dx) > 2 * Math.abs(event.getY() - downY)) {
                    swiping = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                boolean swiped = swiping;
                swiping = false;
                if (swiped && Math.abs(dx) > swipeDistance && monthSwipe != null) {
                    // A lift to the left (negative dx) asks for the next month; a lift to the
                    // right asks for the previous one.
                    monthSwipe.onSwipe(dx < 0 ? 1 : -1);
                }
                // Returns the flag read before clearing, so intercept still claims the UP of a
                // swipe.
                return swiped;
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                break;
        }
        return swiping;
    }
}
