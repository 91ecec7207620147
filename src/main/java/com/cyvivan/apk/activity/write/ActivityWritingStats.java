/*
 * Shows the writing-speed records stored in an article's mentions string as a summary line, a line
 * chart of total word counts and a list ordered newest first. The article is looked up by the uuid
 * passed in the intent, and its records are parsed into one shared list, sorted by timestamp,
 * which the adapter also reads. Tapping a chart point or a list row selects the same record index,
 * and refreshStats then redraws both views. Deleting a record rewrites the mentions JSON, marks
 * the article dirty through DataSyncManager, and refreshes.
 */
package com.cyvivan.apk.activity.write;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;

import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.ConfirmPopup;
import com.cyvivan.apk.activity.view.ExportResultPopup;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.WritingStatsModel;
import com.cyvivan.apk.model.sync.articles;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import event.MessageEvent;

public class ActivityWritingStats extends Activity_base {

    /**
     * Intent extra key that carries the uuid of the article whose stats are shown.
     */
    public static final String ARTICLE_UUID_KEY = "writing_stats_article_uuid";
    @BindView(R.id.writing_stats_title)
    TextView titleTV;
    @BindView(R.id.writing_stats_help)
    Button helpBtn;
    @BindView(R.id.writing_stats_summary)
    TextView summaryTV;
    @BindView(R.id.writing_stats_chart_container)
    FrameLayout chartContainer;
    @BindView(R.id.writing_stats_list)
    ListView statsListView;

    /**
     * Sorted ascending by timestamp, so index 0 is the oldest record; the same list object is
     * handed to StatsAdapter, so changes appear after notifyDataSetChanged.
     */
    private final List<WritingStatsModel> models = new ArrayList<>();
    private articles article;
    private WritingChartView chartView;
    private StatsAdapter statsAdapter;
    private ExportResultPopup infoPopup;
    /**
     * Index into models of the highlighted record, or -1 when nothing is selected.
     */
    private int selectedIndex = -1;
    /**
     * Kept at least one above every loaded pointID and at least the stored "n" value; written back
     * under "n" on save.
     */
    private long nextPointId = 1;

    private static long timestampOf(WritingStatsModel model) {
        return model.timestamp;
    }

    @Override
    public void getMsgDone(MessageEvent event) {
    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle inValues) {
        setContentView(R.layout.activity_writing_stats);
        // Must run before initViews, which reads article for the title and refreshStats, which
        // reads models.
        loadArticle();
        initViews();
    }

    private void loadArticle() {
        String uuid = getIntent().getStringExtra(ARTICLE_UUID_KEY);
        article = (articles) DataSyncManager.getInstance().findItemByUuid(uuid);
        // With no article found, models stays empty, the title falls back to the default text, and
        // saveMentions does nothing.
        if (article == null) return;
        models.addAll(WritingStatsModel.modelsFromMentions(article.getMentions()));
        sortModels();
        for (WritingStatsModel m : models)
            nextPointId = Math.max(nextPointId, m.pointID + 1);
        try {
            // Reads a separately stored counter from the same mentions JSON, default 1; if the
            // string is not a JSON object, the exception is dropped and the value taken from the
            // pointIDs stands.
            nextPointId = Math.max(nextPointId, new JSONObject(article.getMentions()).optLong("n", 1));
        } catch (Exception ignored) {
        }
    }

    private void initViews() {
        titleTV.setText(
                article == null || article.getTitle() == null || article.getTitle().length() == 0
                        ? "码字速度" : article.getTitle());
        helpBtn.setAlpha(0.87f);
        helpBtn.setOnClickListener(v -> showHelpPopup());

        // The chart and adapter must be created before refreshStats, which calls into both.
        chartView = new WritingChartView(this);
        chartView.setListener(this::selectModel);
        chartContainer.addView(chartView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        statsAdapter = new StatsAdapter(this, models);
        statsListView.setAdapter(statsAdapter);
        // List rows are newest first, so row position p maps to model index size - 1 - p; with 5
        // records, row 0 selects index 4.
        statsListView.setOnItemClickListener((parent, view, position, id) -> selectModel(models.size() - 1 - position));
        refreshStats();
    }

    /**
     * Recomputes the totals over every record on each call. The average is net words per active
     * second scaled to an hour: 600 net words over 1200 active seconds gives round(600 / 1200 ×
     * 3600) = 1800. It stays 0 when either total is not positive, so negative net output shows no
     * average. The peak is the largest per-record speed, floored at 0.
     */
    private void refreshStats() {
        long totalNet = 0;
        long totalActive = 0;
        long peak = 0;
        for (WritingStatsModel m : models) {
            totalNet += m.netWords();
            totalActive += m.activeSeconds;
            peak = Math.max(peak, m.speedPerHour());
        }
        long average = totalActive > 0 && totalNet > 0
                ? Math.round(totalNet / (double) totalActive * 3600.0) : 0;
        // Models are sorted, so the last entry holds the latest timestamp; an empty list passes 0,
        // which formatTime shows as "--".
        long latest = models.isEmpty() ? 0 : models.get(models.size() - 1).timestamp;
        summaryTV.setText("最后统计时间 " + formatTime(latest, "yyyy-MM-dd HH:mm")
                + "\n净增" + totalNet + "字"
                + "┊平均" + average + "字/时"
                + "┊有效" + (totalActive / 60) + "分" + (totalActive % 60) + "秒"
                + "┊峰值" + peak + "字/时"
                + "┊统计节点" + models.size() + "个");
        chartView.setData(models, selectedIndex);
        statsAdapter.notifyDataSetChanged();
    }

    private void selectModel(int index) {
        // Ignores out-of-range indices, so a chart tap on stale data cannot select a missing
        // record.
        if (index < 0 || index >= models.size()) return;
        selectedIndex = index;
        refreshStats();
        // Scrolls to the list row for this index, converting back with the same newest-first
        // mapping.
        statsListView.smoothScrollToPosition(models.size() - 1 - index);
    }

    private void showHelpPopup() {
        infoPopup = new ExportResultPopup(this, v -> infoPopup.dismiss());
        infoPopup.setTitle("说明");
        infoPopup.setContent("平均字速 =（新增字数 − 删除字数 − 粘贴字数）÷ 有效输入秒数 × 3600\n\n"
                + "有效输入时间：每次正常输入或删除后，最多计算 5 秒；5 秒没有继续输入就暂停计时。离开正文、进入后台时也会立即暂停。避免了泡茶时间也算输入时间。\n\n"
                + "新增字数、删除字数、粘贴字数、意义同文。\n\n"
                + "写作段：连续 5 分钟没有正常输入后，再次输入会视为新的写作段，避免长时间离开页面拉低速度。");
        infoPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    private void showDeleteConfirm(int index) {
        if (index < 0 || index >= models.size()) return;
        // The popup callback fires for any button, and onDeleteConfirmed checks which one. The
        // index is captured now, so it refers to the model order at the time the popup opened.
        mPopCommitWin = new ConfirmPopup(this, v -> onDeleteConfirmed(index, v));
        mPopCommitWin.setContent("仅删除这分钟的码字记录，不会修改正文。");
        mPopCommitWin.setCommitText("删除");
        mPopCommitWin.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    private void onDeleteConfirmed(int index, View v) {
        if (v.getId() == R.id.pop_commit_commit) {
            deleteModel(index);
        }
        // Dismisses for every button, but only the commit button deletes.
        mPopCommitWin.dismiss();
    }

    private void deleteModel(int index) {
        if (index < 0 || index >= models.size()) return;
        models.remove(index);
        // Keeps the selection on the same record after removal: with selection 3 and index 1
        // deleted, selection becomes 2; deleting the selected record clears it.
        if (selectedIndex == index) selectedIndex = -1;
        else if (selectedIndex > index) selectedIndex--;
        saveMentions();
        refreshStats();
    }

    private void sortModels() {
        Collections.sort(models, Comparator.comparingLong(ActivityWritingStats::timestampOf));
    }

    /**
     * A null result means serialization failed, and the stored mentions are left unchanged.
     */
    private void saveMentions() {
        if (article == null) return;
        String mentions = serializeStats();
        if (mentions == null) return;
        article.setMentions(mentions);
        DataSyncManager.getInstance().updateDirtyModel(article, false);
    }

    private String serializeStats() {
        // With no records left, an empty string is returned, so saveMentions stores "" and
        // deleting the last record clears the stored stats.
        if (models.isEmpty()) return "";
        try {
            // Sorting first guarantees that models.get(0) holds the smallest timestamp used as the
            // base.
            sortModels();
            // Timestamps are in seconds; the base is the earliest one floored to a whole minute,
            // e.g. 125 becomes 120, and each point is written relative to it.
            long base = models.get(0).timestamp / 60 * 60;
            JSONArray array = new JSONArray();
            for (WritingStatsModel model : models)
                array.put(model.toJSONPoint(base));

            JSONObject object = new JSONObject();
            object.put("k", "ws");
            object.put("v", 2);
            object.put("b", base);
            object.put("d", getDeviceCode());
            object.put("n", nextPointId);
            object.put("p", array);
            return object.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Generated once and then reused from the "writing_stats" preferences: the current millisecond
     * time in hex, cut to its last four characters.
     */
    private String getDeviceCode() {
        SharedPreferences prefs = getSharedPreferences("writing_stats", MODE_PRIVATE);
        String code = prefs.getString("device_code", "");
        if (code.length() > 0) return code;
        code = Long.toHexString(System.currentTimeMillis());
        if (code.length() > 4) code = code.substring(code.length() - 4);
        prefs.edit().putString("device_code", code).apply();
        return code;
    }

    private String formatTime(long timestamp, String pattern) {
        // Timestamps are in seconds, so they are scaled to milliseconds for Date; zero or negative
        // values show as "--".
        if (timestamp <= 0) return "--";
        return new SimpleDateFormat(pattern, Locale.getDefault())
                .format(new Date(timestamp * 1000));
    }

    /**
     * Reads the activity's models list directly and reverses the order, so the newest record is
     * row 0.
     */
    private class StatsAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final List<WritingStatsModel> models;

        StatsAdapter(Context context, List<WritingStatsModel> models) {
            this.inflater = LayoutInflater.from(context);
            this.models = models;
        }

        @Override
        public int getCount() {
            return models.size();
        }

        @Override
        public Object getItem(int position) {
            return models.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated for every call rather than reusing convertView.
            View view = inflater.inflate(R.layout.cell_comm, parent, false);
            // The list shows the newest record first
            final int displayIndex = models.size() - 1 - position;
            WritingStatsModel model = models.get(displayIndex);
            TextView titleView = view.findViewById(R.id.cell_comm_title);
            TextView briefView = view.findViewById(R.id.cell_comm_brief);
            ImageButton delete = view.findViewById(R.id.cell_comm_more_btn);

            titleView.setAlpha(0.87f);
            titleView.setText(model.totalWords + "字┊"
                    + formatTime(model.timestamp, "MM-dd HH:mm"));
            briefView.setAlpha(0.54f);
            briefView.setSingleLine(true);
            briefView.setMaxLines(1);
            briefView.setText("速度" + model.speedPerHour() + "字/时"
                    + "┊新增" + model.insertWords
                    + "┊删除" + model.deleteWords
                    + "┊粘贴" + model.pasteWords
                    + "┊有效" + model.activeSeconds + "秒");
            // The row is highlighted when its model index, not its list position, equals
            // selectedIndex.
            view.setBackgroundColor(getColor(displayIndex == selectedIndex
                    ? R.color.CELLEXPORTBG : R.color.BG));
            delete.setVisibility(View.VISIBLE);
            delete.setAlpha(0.38f);
            delete.setColorFilter(getColor(R.color.TEXT));
            delete.setImageResource(R.drawable.ic_close);
            // Passes the model index, so the delete popup targets the right record despite the
            // reversed order.
            delete.setOnClickListener(v -> showDeleteConfirm(displayIndex));
            return view;
        }
    }

    /**
     * Plots each record's totalWords as a point, spaced evenly by index rather than by time,
     * joined by a line, and reports taps as the index of the nearest point.
     */
    private static class WritingChartView extends View {
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final List<WritingStatsModel> points = new ArrayList<>();
        private OnPointSelectListener listener;
        private int selectedPoint = -1;

        WritingChartView(Context context) {
            super(context);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
            fillPaint.setStyle(Paint.Style.FILL);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
        }

        void setListener(OnPointSelectListener listener) {
            this.listener = listener;
        }

        /**
         * Copies the values into its own list, so later edits to the activity's list show only
         * after the next setData call.
         */
        void setData(List<WritingStatsModel> values, int selectedIndex) {
            points.clear();
            points.addAll(values);
            selectedPoint = selectedIndex;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (points.isEmpty()) return;
            float density = getResources().getDisplayMetrics().density;
            // The same 20dp inset is used again in onTouchEvent, so the tap positions match the
            // drawn points.
            float inset = 20 * density;
            float endX = getWidth() - inset;
            float endY = getHeight() - inset;
            long min = points.get(0).totalWords;
            long max = min;
            for (WritingStatsModel model : points) {
                min = Math.min(min, model.totalWords);
                max = Math.max(max, model.totalWords);
            }
            // Widens a flat range by one so the y formula never divides by zero; with every value
            // equal, all points sit on the bottom edge.
            if (max == min) max++;

            strokePaint.setColor(getResources().getColor(R.color.ROLESTAGED));
            strokePaint.setAlpha(221);
            Path line = new Path();
            for (int i = 0; i < points.size(); i++) {
                float x = xForIndex(i, inset, endX);
                // Maps totalWords linearly from [min, max] onto [endY, inset], so larger counts
                // are drawn higher: with min 100 and max 300, a value of 200 lands halfway.
                float y = endY - (points.get(i).totalWords - min) * (endY - inset) / (max - min);
                if (i == 0) line.moveTo(x, y);
                else line.lineTo(x, y);
            }
            canvas.drawPath(line, strokePaint);

            for (int i = 0; i < points.size(); i++) {
                float x = xForIndex(i, inset, endX);
                float y = endY - (points.get(i).totalWords - min) * (endY - inset) / (max - min);
                fillPaint.setColor(getResources().getColor(i == selectedPoint ? R.color.CELLSELECTED : R.color.ROLESTAGED));
                fillPaint.setAlpha(221);
                // The selected point is drawn larger, at 5dp instead of 3dp, and in a different
                // color.
                canvas.drawCircle(x, y, (i == selectedPoint ? 5f : 3f) * density, fillPaint);
            }
            drawSelectedLabel(canvas, min, max, inset, endX, inset, endY, density);
        }

        private void drawSelectedLabel(Canvas canvas,
                                       long min,
                                       long max,
                                       float startX,
                                       float endX,
                                       float startY,
                                       float endY,
                                       float density) {
            if (selectedPoint < 0 || selectedPoint >= points.size()) return;
            WritingStatsModel point = points.get(selectedPoint);
            float x = xForIndex(selectedPoint, startX, endX);
            float y = endY - (point.totalWords - min) * (endY - startY) / (max - min);
            String text = String.valueOf(point.totalWords);
            textPaint.setColor(getResources().getColor(R.color.TEXT));
            textPaint.setAlpha(221);
            float textWidth = textPaint.measureText(text);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            float textHeight = metrics.descent - metrics.ascent;
            float margin = 4 * density;
            // Centers the label over the point but clamps it to lie between the left margin and
            // the right margin minus the text width.
            float labelX = Math.max(margin, Math.min(x - textWidth / 2, getWidth() - margin - textWidth));
            float labelY = y - textHeight - 8 * density;
            // Places the label 8dp above the point, or 8dp below it when that would go past the
            // top, then keeps it from running off the bottom.
            if (labelY < 0) labelY = y + 8 * density;
            labelY = Math.min(labelY, getHeight() - textHeight);
            // drawText takes a baseline, so subtracting the negative ascent moves the text top to
            // labelY.
            canvas.drawText(text, labelX, labelY - metrics.ascent, textPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Chooses a point only when the finger lifts, picking the one whose x is closest to
            // the tap; the y distance is ignored.
            if (event.getAction() == MotionEvent.ACTION_UP && !points.isEmpty()) {
                float density = getResources().getDisplayMetrics().density;
                int nearest = 0;
                float best = Float.MAX_VALUE;
                for (int i = 0; i < points.size(); i++) {
                    float inset = 20 * density;
                    float x = xForIndex(i, inset, getWidth() - inset);
                    float distance = Math.abs(event.getX() - x);
                    if (distance < best) {
                        best = distance;
                        nearest = i;
                    }
                }
                if (listener != null) listener.onPointSelected(nearest);
            }
            // Always consuming the event is needed for the view to go on receiving the gesture
            // through ACTION_UP.
            return true;
        }

        private float xForIndex(int index, float startX, float endX) {
            // A single point is centered; otherwise points span the range evenly, e.g. a start of
            // 20, an end of 320 and 4 points put index 1 at 20 + 300 × 1 / 3 = 120.
            if (points.size() <= 1) return (startX + endX) / 2f;
            return startX + (endX - startX) * index / (points.size() - 1f);
        }

        interface OnPointSelectListener {
            void onPointSelected(int index);
        }
    }
}
