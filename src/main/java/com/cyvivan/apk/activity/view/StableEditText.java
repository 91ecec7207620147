/*
 * An EditText variant that drops its focus whenever a touch begins on it, through a touch listener
 * registered on itself. Only the two-argument constructor, the one used for XML inflation,
 * installs the listener. Instances built in code with the other constructors behave like a plain
 * AppCompatEditText.
 */
package com.cyvivan.apk.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * 稳定的输入框
 */

public class StableEditText extends AppCompatEditText  implements View.OnTouchListener {

    public StableEditText(Context context) {
        super(context);
    }

    public StableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    public StableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    private boolean canScroll(EditText editText) {
        int scrollY = editText.getScrollY();
        int scrollRange = editText.getLayout().getHeight()
                - (editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom());
        if (scrollRange == 0) {
            return false;
        }
        return scrollY > 0 || scrollY < scrollRange - 1;
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.d("hantu","-----开始----");
        int action=event.getAction();
        if(action==event.ACTION_DOWN){
            this.clearFocus();//失去焦点
        }
        // Returning false leaves the event unconsumed, so the normal text-field handling still
        // runs after focus is cleared.
        return false;
    }


}
