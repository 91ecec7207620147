/*
 * Custom view that first fills itself with the BG color and a faint 32-pixel grid, then draws one
 * line of info text 15dp from the left edge, centred vertically. setInfoText and
 * setSelectedBoldText change what onDraw paints and call invalidate to trigger a redraw. All three
 * constructors call initView so that onDraw actually runs.
 */
package com.cyvivan.apk.activity.write;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.cyvivan.apk.R;
import com.cyvivan.apk.utils.TOOLS;

public class RoleRelationshipPreviewView extends View {

    /**
     * Shared by grid and text drawing; each draw method sets the style, color and size it needs,
     * and drawInfoText resets alpha and fake bold afterwards.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private String infoText = "关系图谱┊已创建0条关系";

    private boolean selectedBold = false;

    public RoleRelationshipPreviewView(Context context) {
        super(context);
        initView();
    }

    private void drawInfoText(Canvas canvas){
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(TOOLS.dip2px(getContext(),15));
        paint.setFakeBoldText(selectedBold);
        paint.setColor(getResources().getColor(R.color.TEXT));
        paint.setAlpha(221);

        Paint.FontMetrics fm = paint.getFontMetrics();

        float x = TOOLS.dip2px(getContext(),15);
        // Centres the text box on the view's midline, since ascent is negative: with height 100,
        // ascent -30 and descent 8, y = 50 - (-22)/2 = 61.
        float y = getHeight()/2f - (fm.ascent + fm.descent)/2f;

        canvas.drawText(infoText, x, y, paint);

        paint.setAlpha(255);
        paint.setFakeBoldText(false);
    }

    private void drawGrid(Canvas canvas){

        canvas.drawColor(getResources().getColor(R.color.BG));

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        // An alpha of 10 out of 255 keeps the grid lines barely visible over the background.
        paint.setColor(Color.argb(10, 33, 33, 33));

        float gap = 32f;

        // The <= test also draws a line on the far edge when the size is a multiple of 32; for a
        // width of 64, lines land at 0, 32 and 64.
        for(float x = 0f; x <= getWidth(); x += gap){
            canvas.drawLine(x, 0f, x, getHeight(), paint);
        }

        for(float y = 0f; y <= getHeight(); y += gap){
            canvas.drawLine(0f, y, getWidth(), y, paint);
        }
    }

    private void initView(){
        // Clears the will-not-draw flag so the framework calls onDraw for this view.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        drawGrid(canvas);
        drawInfoText(canvas);
    }

    public void setInfoText(String text){
        // Null or empty text falls back to the same default label the field starts with, so the
        // view never draws an empty line.
        this.infoText = TextUtils.isEmpty(text) ? "关系图谱┊已创建0条关系" : text;
        invalidate();
    }

    public void setSelectedBoldText(boolean selectedBold){
        this.selectedBold = selectedBold;
        invalidate();
    }

    public RoleRelationshipPreviewView(Context context, AttributeSet attrs){
        super(context, attrs);
        initView();
    }

    public RoleRelationshipPreviewView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        initView();
    }
}
