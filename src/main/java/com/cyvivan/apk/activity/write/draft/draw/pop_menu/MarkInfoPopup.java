/*
 * Popup that shows one piece of mark text centred on a screen point. setMarkText must run before
 * showAt, because it fills the measured size that showAt uses to centre the window.
 */
package com.cyvivan.apk.activity.write.draft.draw.pop_menu;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvivan.apk.R;
import com.cyvivan.apk.utils.CGPoint;

public class MarkInfoPopup extends PopupWindow {

    private View contentView;
    private final TextView infoText;
    public int measuredWidth=0;
    public int measuredHeight=0;

    public MarkInfoPopup(Activity context) {
        contentView = LayoutInflater.from(context).inflate(R.layout.w_draft_pop_mark_info_window, null);
        infoText = contentView.findViewById(R.id.w_draft_pop_mark_info_tv);

        setContentView(contentView);
        setOutsideTouchable(true);
        setTouchable(true);

        Point point = new Point();
        Display display=context.getWindowManager().getDefaultDisplay();
        display.getSize(point);

        // 设置弹窗的宽度和高度
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public void setMarkText(String text){
        this.infoText.setText(text);

        // Zero specs mean UNSPECIFIED, so the content reports its natural size for the new text.
        contentView.measure(0,0);

        measuredWidth=contentView.getMeasuredWidth();
        measuredHeight=contentView.getMeasuredHeight();
    }

    public void showAt(View parent, CGPoint position){
        // Gravity 0 positions the top-left corner, so width 100 and height 40 at point (300, 200)
        // put the corner at (250, 180).
        showAtLocation(parent, 0, Math.round(position.x)-(measuredWidth/2), Math.round(position.y-(measuredHeight/2f)));
    }
}
