/*
 * Shows writing statistics for one book: a grouped bar chart that compares each article's body
 * word count with the character length of its brief, and a list of book-wide totals. setData
 * supplies the book id, then onCreateView builds the lists, chart, adapter and handler and calls
 * loadIfNeeded, which reads the book, its articles and a RoleTree on a background thread and fills
 * the shared lists. When that thread finishes it posts message 1 to the handler, which on the UI
 * thread hides the loading dialog, appends the totals with fillInfo, builds the chart with
 * updateChart and refreshes the list. onDestroyView drops the handler and resets started, so a
 * recreated view loads again.
 */
package com.cyvivan.apk.activity.write.analyzer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import zenrabex.greendao.dao.gen.book_volumesDao;
import zenrabex.greendao.dao.gen.inspirationsDao;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.LoadingDialog;
import com.cyvivan.apk.activity.view.StableBarChart;
import com.cyvivan.apk.activity.write.treeview.RoleTree;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.inspirations;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.model.users;
import com.cyvivan.apk.utils.TOOLS;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import event.MessageEvent;

public class Fragment_analyerArticles extends Fragment implements RelationAnalyzerView, OnChartValueSelectedListener {

    Unbinder unbinder;
    @BindView(R.id.w_analyer_article_barchart) StableBarChart chart;
    @BindView(R.id.w_analyer_article_listview) ListView articleListview;

    /**
     * Filled by the background thread in loadIfNeeded and read later by fillInfo for the chapter
     * count.
     */
    private List<articles> articles;
    private String bookUuid;
    private book_details book;
    /**
     * Created in onCreateView and set to null in onDestroyView; handleMessage compares itself with
     * this field, so messages reaching an old handler after the view is gone are ignored.
     */
    private Handler handler;
    private RoleTree outlineTree ;
    private LoadingDialog loadingDialog ;
    private ArticleListAdapter adapter;
    /**
     * labels holds one multi-line x-axis label per article; infoKeys and infoValues are parallel
     * lists shared by reference with the adapter, so a row i shows infoKeys[i] with infoValues[i].
     */
    private List<String> labels, infoKeys,infoValues;
    /**
     * Raw lists of Long values, one per article in article order, that updateChart casts back to
     * Long when building bars.
     */
    private List wordCounts, briefLengths;
    /**
     * Set when a load is started and cleared only in onDestroyView, so loadIfNeeded starts at most
     * one load per view.
     */
    private boolean started = false;
    /**
     * Sum of brief lengths over all articles, reset to 0 at the start of each load and shown by
     * fillInfo.
     */
    private long totalBriefWords = 0;

    @Override
    public void onMessage(MessageEvent message) {
    }

    @Override
    public void setData(String bookUuid) {
        // Must be called before the view is created, because onCreateView passes bookUuid to
        // prepareBook and loadIfNeeded.
        this.bookUuid = bookUuid;
    }

    public Fragment_analyerArticles() {
    }

    @Override
    public void loadIfNeeded() {
        // Loads at most once per fragment view; started is set right after the thread starts,
        // not when it finishes.
        if (started) return;

        showLoading();
        Log.d("hantu", "1: 显示菊花");

        // Captures the current handler before the thread starts, so the result goes to the handler
        // of the view that started the load; onCreateView must create the handler before calling
        // this method, or target would be null.
        final Handler target = handler;
        new Thread() {
            @Override
            public void run() {
                book = DataSyncManager.getInstance().getBookDetails(bookUuid);
                articles = DataSyncManager.getInstance().getArticles(bookUuid);
                // These lists are created in onCreateView; clearing them here keeps a reload from
                // appending to old values.
                wordCounts.clear();
                briefLengths.clear();
                labels.clear();
                totalBriefWords =0;
                for (int i = 0; i < articles.size(); i++) {
                    wordCounts.add(articles.get(i).getWords());

                    long lenthOfBrief;
                    // A null brief counts as length 0; otherwise the length is its character
                    // count, so a brief "abc" adds 3 to totalBriefWords and to briefLengths.
                    if (articles.get(i).getBrief()==null) {
                        lenthOfBrief =0L;
                    }else {
                        lenthOfBrief = articles.get(i).getBrief().length();
                    }
                    totalBriefWords = totalBriefWords +lenthOfBrief;

                    briefLengths.add(lenthOfBrief);
                    String title = (TOOLS.verticalString(TOOLS.strShowLimit(articles.get(i).getTitle(), 2, "")));
                    // Builds a label such as "3\nˇ\n" plus the title text for the third article;
                    // MultiLineXAxisRenderer splits it on the newlines and draws each part on its
                    // own line.
                    labels.add((i+1) + "\n" +"ˇ"+ "\n" + title);
                }
                outlineTree = new RoleTree(bookUuid);

                // Sent only after every list and outlineTree are filled, so handleMessage on the
                // UI thread always sees a finished load.
                Message msg = new Message();
                msg.what = 1;
                target.sendMessage(msg);
            }
        }.start();

        started = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_analyer_articles, container, false);
        unbinder = ButterKnife.bind(this, view);
        // The lists must exist before setupChart, the adapter and loadIfNeeded use them; the
        // handler must exist before loadIfNeeded captures it.
        wordCounts = new ArrayList<>();
        briefLengths = new ArrayList<>();
        labels = new ArrayList<>();
        infoKeys=new ArrayList<String>();
        infoValues=new ArrayList<String>();
        setupChart();
        adapter = new ArticleListAdapter(getContext(), infoKeys, infoValues);
        articleListview.setAdapter(adapter);
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Runs fillInfo before updateChart and notifyDataSetChanged so the list and chart
                // are filled from the loaded data in one pass on the UI thread.
                if (msg.what == 1 && this == handler) {
                    dismissLoading();
                    fillInfo();
                    updateChart();
                    chart.setVisibleXRangeMaximum(10);
                    adapter.notifyDataSetChanged();
                }
            }
        };
        DataSyncManager.getInstance().prepareBook(bookUuid);
        loadIfNeeded();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes pending messages and nulls the handler so a load that finishes after the view is
        // gone does not touch unbound views.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        // Allows the next view of this fragment to load again.
        started = false;
        unbinder.unbind();
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {

    }

    @Override
    public void onNothingSelected() {

    }

    /**
     * 初化化表格
     */
    private void setupChart(){
        chart.setOnChartValueSelectedListener(this);
        // The later setExtraBottomOffset call replaces the bottom value 35 with 50, leaving room
        // below the axis for the multi-line labels.
        chart.setExtraOffsets(5, 5, 5, 35);

        chart.setAlpha(0.87f);// 透明度
        chart.setExtraBottomOffset(50.0f);
        chart.setExtraTopOffset(0f);
        chart.setNoDataText("暂无数据");

        chart.setDrawBarShadow(false); // 每条Bar是否画阴影背景色

        chart.setDrawValueAboveBar(true); // 每条数据显示在Bar的上方还是下方


        chart.getDescription().setEnabled(false);  // 设置图表说明


        chart.getAxisRight().setDrawAxisLine(false);
        chart.getAxisRight().setDrawGridLines(false);
        chart.getXAxis().setDrawAxisLine(false);
        chart.getXAxis().setDrawGridLines(false);


        // 如果启用，绘制整个图表的网格背景
        chart.setDrawGridBackground(false);
        // 设置是否绘制图表边框的线条
        chart.setDrawBorders(false);

        // 可见条目超过60个时不显示数值
        chart.setMaxVisibleValueCount(60);



        chart.getTransformer(YAxis.AxisDependency.LEFT);
        // X轴标签按换行符分多行绘制
        chart.setXAxisRenderer(new MultiLineXAxisRenderer(chart.getViewPortHandler(), chart.getXAxis(), chart.getTransformer(YAxis.AxisDependency.LEFT)));

        chart.setNoDataTextColor(getContext().getResources().getColor(R.color.TAGBG));

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setLabelCount(8, false);

        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(15f);
        leftAxis.setAxisMinimum(0f);

        leftAxis.setGridDashedLine(new DashPathEffect(new float[]{3,3},0));//把y轴设置成虚线
        leftAxis.setAxisLineWidth(0.1f);

        leftAxis.setEnabled(false); //关闭Y轴显示


        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // One x unit per article, matching the group width that groupBars produces in updateChart.
        xAxis.setGranularity(1f); // 每个章节一个间隔
        xAxis.setTextSize(14f);
        // With centered labels each label sits in the middle of a group, for example at x 2.5,
        // which the formatter in updateChart truncates to index 2.
        xAxis.setCenterAxisLabels(true);
        xAxis.setTextColor(getContext().getResources().getColor(R.color.TEXT));
        //不显示右侧Y轴
        chart.getAxisRight().setEnabled(false);

        Legend l = chart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP); // 对齐
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT); // 水平对齐方向
        l.setOrientation(Legend.LegendOrientation.VERTICAL); // 设置图例的排列，垂直排列
        l.setDrawInside(true); // 设置图例绘制在图表里面
        l.setForm(Legend.LegendForm.SQUARE);
        l.setFormSize(9f);//图例形状的尺寸
        l.setTextSize(11f);//图例名称字号
        l.setXEntrySpace(4f);//图例项之间的水平间隔

        chart.setPinchZoom(false); // 缩放
        chart.setScaleYEnabled(false);
        chart.setScaleXEnabled(true);

        chart.setDoubleTapToZoomEnabled(false);

        chart.setDragEnabled(true);
        chart.setDragDecelerationEnabled(true);
        chart.setDragDecelerationFrictionCoef(0.9f);// 拖动减速，用于惯性运动

    }
    /**
     * Builds two bar data sets, body word counts and brief lengths, with one entry per article at
     * x = index, then groups them so article i occupies x from i to i+1.
     */
    private void updateChart(){
        ArrayList<BarEntry> values1 = new ArrayList<>();
        ArrayList<BarEntry> values2 = new ArrayList<>();

        for (int i = 0; i < wordCounts.size(); i++) {
            float val = i;
            float val1 = Long.valueOf((Long) wordCounts.get(i));
            values1.add(new BarEntry(val, val1));
            float val2 = Long.valueOf((Long) briefLengths.get(i));
            values2.add(new BarEntry(val, val2));
        }

        BarDataSet set1, set2;

        set1 = new BarDataSet(values1, "正文");
        set2 = new BarDataSet(values2, "细纲");

        set1.setColor(this.getContext().getResources().getColor(R.color.TEXT));
        set1.setValueTextColor(this.getContext().getResources().getColor(R.color.TEXT));
        set2.setColor(this.getContext().getResources().getColor(R.color.BTNBGPRESSED));
        set2.setValueTextColor(this.getContext().getResources().getColor(R.color.BTNBGPRESSED));

        BarData data1 = new BarData(set1, set2);

        data1.setValueTextSize(10f); // 表格上方标签字体
        // Overridden below: the 0.4 width set after setData is the one groupBars uses.
        data1.setBarWidth(0.9f);


        //自定义表格上方标签文字
        data1.setValueFormatter(new ValueFormatter() {

            @Override
            public String getFormattedValue(float value) {

                // Truncates the value to a whole number, so 1234.0 is shown as "1234".
                return "" + (int) value;
            }

        });

        chart.setData(data1);

        chart.getXAxis().setAxisMinimum(0);
        // The axis runs from 0 to the article count, one unit per group; with 5 articles it spans
        // 0 to 5 and needs 6 label positions.
        chart.getXAxis().setAxisMaximum(labels.size());

        chart.getXAxis().setLabelCount(labels.size() + 1);
        chart.getXAxis().setTextColor(getContext().getResources().getColor(R.color.TEXT));
        //自定义X轴显示格式
        chart.getXAxis().setValueFormatter(new ValueFormatter() {

            @Override
            public String getAxisLabel(float value, AxisBase axis) {

                int index = (int) value;
                // Positions outside the label list, such as the axis ends, fall back to the
                // default formatting.
                if (index >= 0 && index < labels.size()) {
                    return labels.get(index);
                } else {
                    return super.getAxisLabel(value, axis);
                }
            }

        });
        chart.getBarData().setBarWidth(0.4f);
        // The group width is 2 × (0.4 + 0.03) + 0.14 = 1.0, so each pair of bars fills exactly one
        // x unit starting at 0, lining up with the labels.
        chart.groupBars(0, 0.14f, 0.03f);
        chart.invalidate();
    }
    public  void dismissLoading() {
        // Cancels only when a dialog has been built by showLoading.
        if (!TOOLS.isNullOrEmpty(loadingDialog))  {
            loadingDialog.cancel();
        }
    }

    public  void showLoading() {
        // Builds the dialog on first use and reuses it on later calls.
        if (TOOLS.isNullOrEmpty(loadingDialog)) {
            LoadingDialog.Builder loadBuilder = new LoadingDialog.Builder(getContext())
                    .setMessage("请稍等…")
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false);
            loadingDialog = loadBuilder.create();
        }
        loadingDialog.show();
    }

    /**
     * Appends rows to the shared key and value lists: title, user name, start date, chapters, body
     * words, brief length, and counts with word totals for inspirations, outlines and roles; it
     * reads book, articles, totalBriefWords and outlineTree, so it must run after a load has
     * finished.
     */
    public void fillInfo() {
        infoKeys.add("标题");
        infoValues.add(book.getTitle());
        infoKeys.add("作者");
        users userz = DataSyncManager.getInstance().getCurrentUser();
        infoValues.add(userz.getName());

        infoKeys.add("始于");
        String create_date = TOOLS.getFormatTimes(book.getCreated_at(),1);
        infoValues.add(create_date);

        infoKeys.add("章数");
        // With volumes the value reads like "12 章 / 共3卷", counting only volumes of this book whose
        // Is_delete is 0; otherwise it is just the article count.
        if (DataSyncManager.getInstance().hasVolumes(bookUuid)) {
            List volumes = DataSyncManager.getInstance().daoSession.getBook_volumesDao().queryBuilder().where(book_volumesDao.Properties.Is_delete.eq(0)).where(book_volumesDao.Properties.Book_uuid.eq(bookUuid)).build().list();
            infoValues.add("" + articles.size() + " 章 / 共"+volumes.size()+"卷");
        } else {
            infoValues.add("" + articles.size());
        }
        infoKeys.add("◕ 正文");
        // Groups thousands with commas, so 12345 is shown as "12,345".
        DecimalFormat decimalFormat=new DecimalFormat("#,###");
        String numAlphabetArticle = decimalFormat.format((double) book.getWords());
        infoValues.add(numAlphabetArticle+"字");

        infoKeys.add("◕ 细纲");

        String numBrief = decimalFormat.format((double) totalBriefWords);
        infoValues.add(numBrief+"字");

        // Counts only inspirations of this book whose Is_delete is 0 and sums TOOLS.countWord over
        // their briefs.
        List<inspirations> inspirations = DataSyncManager.getInstance().daoSession.getInspirationsDao().queryBuilder().where(inspirationsDao.Properties.Is_delete.eq(0)).where(inspirationsDao.Properties.Book_uuid.eq(bookUuid)).build().list();
        long numAlphabetInspiration = 0;
        for (int i = 0; i < inspirations.size(); i++) {
            numAlphabetInspiration += TOOLS.countWord(inspirations.get(i).getBrief());
        }
        String numAlphabetInspirationStr = decimalFormat.format(numAlphabetInspiration);
        infoKeys.add(getContext().getString(R.string.page_name_inspiration));
        infoValues.add(inspirations.size() + " 条 /共" + numAlphabetInspirationStr + "字");

        long numAlphabetOutline = 0;

        // Each outline contributes the word count of its title plus that of its brief.
        for (int i = 0; i < outlineTree.getOutlines().size(); i++) {
            numAlphabetOutline = numAlphabetOutline + TOOLS.countWord(((roles) outlineTree.getOutlines().get(i)).getTitle()) + TOOLS.countWord(((roles) outlineTree.getOutlines().get(i)).getBrief());
        }
        String numAlphabetOutlineStr = decimalFormat.format(numAlphabetOutline);
        infoKeys.add(getContext().getString(R.string.page_name_outline));
        infoValues.add(outlineTree.getOutlines().size() + " 条 /共" + numAlphabetOutlineStr + "字");
        long numAlphabetRole = 0;
        // Same summing as for outlines, over the role items of the tree.
        for (int i = 0; i < outlineTree.getRoles().size(); i++) {
            numAlphabetRole = numAlphabetRole + TOOLS.countWord(((roles) outlineTree.getRoles().get(i)).getTitle()) + TOOLS.countWord(((roles) outlineTree.getRoles().get(i)).getBrief());
        }
        String numAlphabetRoleStr = decimalFormat.format(numAlphabetRole);
        infoKeys.add(getContext().getString(R.string.page_name_role));
        infoValues.add(outlineTree.getRoles().size() + " 条 /共" + numAlphabetRoleStr + "字");
    }

    /**
     * Shows one row per key, reading the same lists that fillInfo fills, so notifyDataSetChanged
     * after fillInfo shows the new rows.
     */
    public class ArticleListAdapter extends BaseAdapter {
        List<String> keys;
        List<String> values;
        LayoutInflater inflater;

        public ArticleListAdapter(Context context, List<String> keys, List<String> values) {
            this.keys = keys;
            this.values = values;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return this.keys.size();
        }

        @Override
        public Object getItem(int position) {
            return this.keys.get(position);
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = this.inflater.inflate(R.layout.cell_comm, parent, false);
            LinearLayout layout = (LinearLayout) v.findViewById(R.id.cell_comm_LinearLayout);
            TextView titleView = (TextView) v.findViewById(R.id.cell_comm_title);
            titleView.setTextColor(Fragment_analyerArticles.this.getContext().getResources().getColor(R.color.TEXT));
            titleView.setAlpha(0.87f);
            // Each row is shown as "key ┊ value" in a single title line; the brief line is hidden.
            titleView.setText(keys.get(position)+" ┊ "+values.get(position));
            TextView briefView = (TextView) v.findViewById(R.id.cell_comm_brief);
            briefView.setTextColor(Fragment_analyerArticles.this.getContext().getResources().getColor(R.color.TEXT));
            briefView.setAlpha(0.38f);
            briefView.setVisibility(View.GONE);
            return v;
        }
    }
    /**
     * Draws x-axis labels that contain newlines as stacked lines instead of one line.
     */
    public class MultiLineXAxisRenderer extends XAxisRenderer {

        public MultiLineXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
            super(viewPortHandler, xAxis, trans);
        }

        @Override
        protected void drawLabel(Canvas c, String formattedLabel,
                                 float x, float y, MPPointF anchor, float angleDegrees) {

            String[] labels = formattedLabel.split("\n");
            Utils.drawXAxisValue(c, labels[0], x, y, mAxisLabelPaint, anchor, angleDegrees);
            for (int i = 1; i < labels.length; i++) {
                float px = x;
                // Each following line is moved down by one text height: for a three-part label,
                // lines are drawn at y, y + size and y + 2 × size.
                float py = y + mAxisLabelPaint.getTextSize() * i;
                Utils.drawXAxisValue(c, labels[i], px, py, mAxisLabelPaint, anchor, angleDegrees);
            }
        }

    }
}
