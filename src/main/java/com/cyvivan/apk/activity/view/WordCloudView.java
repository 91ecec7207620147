/*
 * Places each word once, when it is added: it is measured with the shared paint and moved outward
 * from the view centre along a flattened spiral until its padded box overlaps no earlier box.
 * Boxes are stored relative to the centre, so onDraw only shifts them by half the view size and
 * the layout survives resizes. Placement depends on the order of addWord calls, since earlier
 * words take the spots nearest the centre. Drawing fades low-weight words and paints the
 * highlighted word red at full opacity.
 */
package com.cyvivan.apk.activity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cyvivan.apk.R;
import com.cyvivan.apk.utils.TOOLS;

import java.util.ArrayList;
import java.util.List;

/**
 * 词云：按权重（0-50）决定字号，从中心沿螺线向外寻找不与已放置词重叠的位置。
 * setWordsColor 高亮某个词，再次传入同一个词取消高亮。
 */
public class WordCloudView extends View {

    private static class Word {
        String text;
        int weight;
        float textSize;
        /** 相对于视图中心的外框 */
        RectF box;
    }

    private final List<Word> words = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String highlighted = null;

    public WordCloudView(Context context) {
        super(context);
    }

    public WordCloudView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WordCloudView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 添加一个词；weight 越大字越大，位置从中心向外螺旋寻找空位。
     */
    public void addWord(String text, int weight) {
        if (text == null || text.isEmpty()) {
            return;
        }
        Word word = new Word();
        word.text = text;
        // Clamped into 0..50 so the size and alpha formulas stay in range: weight -5 becomes 0,
        // weight 80 becomes 50.
        word.weight = Math.max(0, Math.min(50, weight));
        // 12sp 到 40sp
        word.textSize = TOOLS.sp2px(getContext(), 12 + 28 * word.weight / 50f);
        // The measurements just below depend on this size; onDraw sets each word's size again
        // before it draws.
        paint.setTextSize(word.textSize);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float w = paint.measureText(text);
        float h = fm.descent - fm.ascent;
        // Padding is 15% of the text size on every side, so a 20 px word keeps 3 px clear around
        // it.
        float pad = word.textSize * 0.15f;
        // 阿基米德螺线 r = a·θ，θ 每步 0.25 弧度
        double theta = 0;
        RectF box = new RectF();
        // Up to 4000 positions are tried; the loop stops at the first free one, and box keeps the
        // last position it was set to.
        for (int step = 0; step < 4000; step++) {
            // The radius grows 1 px per 0.25 rad step: theta 0 is the centre, and theta 1 (step 4)
            // is 4 px out.
            float r = (float) (4 * theta);
            float cx = (float) (r * Math.cos(theta));
            // Vertical offsets are squeezed to 70%, so the spiral is an ellipse wider than it is
            // tall.
            float cy = (float) (r * Math.sin(theta)) * 0.7f;
            box.set(cx - w / 2 - pad, cy - h / 2 - pad, cx + w / 2 + pad, cy + h / 2 + pad);
            // The first word always lands at the centre, because there are no boxes yet to
            // overlap.
            if (!overlaps(box)) {
                break;
            }
            theta += 0.25;
        }
        word.box = box;
        words.add(word);
        invalidate();
    }

    /**
     * Linear scan over every placed word, so each tried position costs one intersection test per
     * earlier word.
     */
    private boolean overlaps(RectF box) {
        for (Word w : words) {
            if (RectF.intersects(w.box, box)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 高亮该词；已高亮的词再次传入则取消。
     */
    public void setWordsColor(String text) {
        // A null argument always clears the highlight; any other word simply moves the highlight
        // to it.
        if (text != null && text.equals(highlighted)) {
            highlighted = null;
        } else {
            highlighted = text;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        int textColor = getResources().getColor(R.color.TEXT);
        paint.setTextAlign(Paint.Align.CENTER);
        for (Word w : words) {
            paint.setTextSize(w.textSize);
            // Matching is by text, so several words with the same text all light up together.
            boolean hl = highlighted != null && highlighted.equals(w.text);
            paint.setColor(hl ? Color.rgb(229, 57, 53) : textColor);
            // 权重小的词更淡
            paint.setAlpha(hl ? 255 : (int) (255 * (0.38f + 0.49f * w.weight / 50f)));
            Paint.FontMetrics fm = paint.getFontMetrics();
            // The box centre is stored as the middle of the glyphs, so the baseline is moved down
            // by half of ascent plus descent to centre the text vertically.
            float baseline = centerY + w.box.centerY() - (fm.ascent + fm.descent) / 2;
            canvas.drawText(w.text, centerX + w.box.centerX(), baseline, paint);
        }
    }
}
