/*
 * Shows a chart marker whose text is refreshed on every highlight and which is drawn centred above
 * the touched point. Candle entries show only their high value. Any other entry shows its optional
 * String data as a prefix, followed by its y value.
 */
package com.cyvivan.apk.activity.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.cyvivan.apk.R;

/**
 * Custom implementation of the MarkerView.
 */
@SuppressLint("ViewConstructor")
public class MyMarkerView extends MarkerView {

    /**
     * Single text view from the inflated layout; it is looked up once in the constructor and
     * rewritten on each refresh.
     */
    private final TextView valueText;

    public MyMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);

        // find your layout components
        valueText = findViewById(R.id.analyer_marker_viewtv);
    }

    // callbacks everytime the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {

        // Both branches format with no decimal digits and with thousands grouping, so 1234.6
        // prints as "1,235".
        if (e instanceof CandleEntry) {

            CandleEntry ce = (CandleEntry) e;
            valueText.setText(Utils.formatNumber(ce.getHigh(), 0, true));
        } else {
            // Non-String data, or no data, leaves the prefix empty, so only the number shows.
            String name = "";
            if(e.getData() instanceof String){
                name = e.getData().toString();
            }
            valueText.setText(name + Utils.formatNumber(e.getY(), 0, true));
        }

        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Integer halving of the width: a 121×40 marker gives the offset (-60, -40), which shifts
        // it left by half and up by its full height.
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }

}
