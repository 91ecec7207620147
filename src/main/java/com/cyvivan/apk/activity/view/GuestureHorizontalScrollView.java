/*
 * Adds quick vertical-swipe detection to a horizontal scroll view. dispatchTouchEvent records the
 * starting y and, on a release within 400 ms whose vertical travel after TOOLS.px2dip exceeds 100,
 * cancels the gesture for the scroll view and reports up or down to the listener. A second pointer
 * or a cancel voids the gesture.
 */
package com.cyvivan.apk.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import androidx.annotation.Nullable;

import com.cyvivan.apk.utils.TOOLS;

public class GuestureHorizontalScrollView extends HorizontalScrollView {
    public static int DIRECTION_UP = 0;
    public static int DIRECTION_DOWN = 1;
    private float downY;
    private SwipeUpDownListener listener;
    /**
     * Set on ACTION_DOWN and cleared on cancel or a second pointer, so multi-finger gestures never
     * report a swipe.
     */
    private boolean touchActive; //用于标识手势如ACTION_UP等事件的合法性

    public GuestureHorizontalScrollView(Context context) {
        super(context);
    }

    public GuestureHorizontalScrollView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GuestureHorizontalScrollView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                //按下的时候记住初始坐标
                downY = ev.getY();
                touchActive = true;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_OUTSIDE:
                break;
            case MotionEvent.ACTION_UP:
                if (touchActive && listener != null){//如果没有按下事件就不再处理之后的手势
                    if(ev.getEventTime() - ev.getDownTime() < 400){
                        //小于多少毫秒的手势事件才判定合法
                        int yMove = TOOLS.px2dip(getContext(), ev.getY() - downY);
                        if (Math.abs(yMove) > 100) {//滑动距离超100
                            //拦截本次事件
                            MotionEvent cancel = MotionEvent.obtain(ev);
                            cancel.setAction(MotionEvent.ACTION_CANCEL);
                            super.dispatchTouchEvent(cancel);
                            cancel.recycle();
                            //回调
                            listener.onSwipe(yMove > 0 ? DIRECTION_DOWN : DIRECTION_UP);
                            return  true;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
                touchActive = false; //非法的手势
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setSwipeUpDownListener(SwipeUpDownListener listener) {
        this.listener = listener;
    }

    public interface SwipeUpDownListener {
        void onSwipe(int direction);
    }
}
