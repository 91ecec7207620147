/*
 * Counts how often each role's title occurs in each article body of one book and charts the counts
 * in three tabs: per-article counts as a line chart, totals per role as a bar chart sorted from
 * most to fewest, and running totals as a line chart. setData stores the book uuid. onCreateView
 * allocates the shared collections and the main-thread handler. loadIfNeeded then fills articles,
 * stageLabels, roles, seriesEntries, selectedRoles and colorMap on a worker thread and posts
 * message 1. That message installs the role list and clicks the first tab. selectTab and
 * refreshChart build chart data and post message 2, which redraws the chart and closes the loading
 * dialog. Tapping role tags edits selectedRoles and re-runs refreshChart.
 */
package com.cyvivan.apk.activity.write.analyzer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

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
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.LoadingDialog;
import com.cyvivan.apk.activity.view.MyMarkerView;
import com.cyvivan.apk.activity.view.StableBarChart;
import com.cyvivan.apk.activity.view.StableLineChart;
import com.cyvivan.apk.activity.write.treeview.RoleTree;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.utils.TOOLS;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import event.MessageEvent;

/**
 * The overridden setData, loadIfNeeded and onMessage satisfy RelationAnalyzerView, and
 * onValueSelected and onNothingSelected are the bar chart's selection callbacks.
 */
public class Fragment_analyerStage extends Fragment implements RelationAnalyzerView, OnChartValueSelectedListener {

    /**
     * Returned by ButterKnife.bind in onCreateView and released in onDestroyView, which clears the
     * bound view fields below.
     */
    Unbinder unbinder;

    /**
     * Both charts sit in the layout, but each show method hides one and shows the other, so only
     * one is visible at a time.
     */
    @BindView(R.id.w_analyer_stage_barchart) StableBarChart barChart;
    @BindView(R.id.w_analyer_stage_linechart) StableLineChart linechart;

    @BindView(R.id.w_analyer_stage_listview) ListView stageListview;

    @BindView(R.id.w_analyer_stage_showInArticleBtn) Button showInArticleBtn;
    @BindView(R.id.w_analyer_stage_showAllBtn) Button showAllBtn;
    @BindView(R.id.w_analyer_stage_showAddUpBtn) Button showAddUpBtn;

    /**
     * Records which tab is active. refreshChart and the handler pick a branch by comparing
     * identity against the three buttons, and it stays null until selectTab first runs.
     */
    private Button selectedButton;

    private String bookUuid;
    /**
     * One label per article in reading order, so list index equals the chart's x value.
     */
    private List<String> stageLabels;
    private RoleTree roleTree;
    /**
     * The flattened role tree. Index i here must match index i in seriesEntries, because every
     * chart branch reads both lists with the same index.
     */
    private List<roles> roles;
    private List<articles> articles;
    /**
     * For each role, one Entry per article, with x as the article index and y as the number of
     * times the role title occurs in that article's body.
     */
    private List<List<Entry>> seriesEntries;
    /**
     * Role uuid to chart colour, assigned once in role order from TOOLS.ColorList. Both the line
     * series and the selected tag backgrounds use it.
     */
    private Map<String, Integer> colorMap;
    /**
     * Used as a set: a role counts as selected when its uuid is a key, and every value put is 1.
     */
    private Map<String, Integer> selectedRoles;
    private RoleListAdapter adapter;
    /**
     * Makes loadIfNeeded start the worker thread only once per fragment instance, even if the view
     * is later recreated.
     */
    private boolean loadStarted = false;
    /**
     * Created with the no-argument constructor in onCreateView, so it runs on that thread's
     * looper. Message 1 means the data has finished loading, and message 2 means chart data has
     * been set.
     */
    private Handler handler;
    private LoadingDialog loadingDialog;

    // 标签栏切换 生成不同视图
    private void selectTab(Button _selectedButton) {
        // 标签栏
        showAllBtn.setAlpha(0.38f);
        showAddUpBtn.setAlpha(0.38f);
        showInArticleBtn.setAlpha(0.38f);
        showAllBtn.setTextColor(this.getContext().getResources().getColor(R.color.TEXT));
        showAddUpBtn.setTextColor(this.getContext().getResources().getColor(R.color.TEXT));
        showInArticleBtn.setTextColor(this.getContext().getResources().getColor(R.color.TEXT));
        showAllBtn.getBackground().setAlpha(0);
        showAddUpBtn.getBackground().setAlpha(0);
        showInArticleBtn.getBackground().setAlpha(0);
        // All three tabs have just been dimmed with transparent backgrounds, so only the chosen
        // one ends up with the rounded highlight and near-full opacity.
        _selectedButton.setTextColor(this.getContext().getResources().getColor(R.color.BG));
        _selectedButton.setBackground(getResources().getDrawable(R.drawable.radius_tag_for_analyer_stage));
        _selectedButton.setAlpha(0.87f);
        // This must be stored before refreshChart runs, because refreshChart decides which dataset
        // to build from this field.
        this.selectedButton = _selectedButton;
        // 图表
        if (_selectedButton == showInArticleBtn || _selectedButton == showAddUpBtn) {
            showLineChart();
        } else if (_selectedButton == showAllBtn) {
            showBarChart();
        }
        // The dialog opens before the data is built. refreshChart posts message 2 on every exit
        // path, and that message is what dismisses the dialog.
        showLoading();
        refreshChart();
    }

    /**
     * 所有人物登场次数 - 柱状图
     */
    private void showBarChart() {
        // Swaps the visible chart before the bar chart is configured. The same method runs again
        // from message 2 after data is set.
        linechart.setVisibility(View.GONE);
        barChart.setVisibility(View.VISIBLE);

        // 初始化柱形图的各种属性
        barChart.setOnChartValueSelectedListener(this);
        // 边距
        barChart.setExtraOffsets(10, 5,10, 35);
        // no description text
        barChart.getLegend().setEnabled(false);
        barChart.getDescription().setEnabled(false);
        // This replaces the bottom offset of 35 passed to setExtraOffsets just above with 50,
        // making room for the multi-line x labels.
        barChart.setExtraBottomOffset(50f);//设置距离底部位置,试出来的偏移，x、y方向上都是正的，都往下或右方偏 - 与legend的位置有关
        barChart.setExtraTopOffset(0f);

        // 没有数据时提示 - 在添加数据之前改变text的设置
        barChart.setNoDataText("暂无数据");
        // 除去阴影及网格
        barChart.setDrawBarShadow(false);
        barChart.setDrawValueAboveBar(true);
        barChart.getDescription().setEnabled(false);

        barChart.getAxisRight().setDrawAxisLine(false);
        barChart.getAxisRight().setDrawGridLines(false);
        barChart.getXAxis().setDrawAxisLine(false);
        barChart.getXAxis().setDrawGridLines(false);
        barChart.getXAxis().setTextColor(this.getContext().getResources().getColor(R.color.TEXT));

        barChart.setDrawGridBackground(false);
        barChart.setDrawBorders(false);
        // if more than 60 entries are displayed in the chart, no values will be
        // drawn
        barChart.setMaxVisibleValueCount(60);
        // The custom renderer draws each newline-separated piece of a label on its own row. The
        // bar labels are built vertically by TOOLS.verticalString.
        Transformer transformer = barChart.getTransformer(YAxis.AxisDependency.LEFT);
        barChart.setXAxisRenderer(new MultiLineXAxisRenderer(barChart.getViewPortHandler(), barChart.getXAxis(), transformer));
        barChart.setNoDataTextColor(this.getContext().getResources().getColor(R.color.TAGBG));

        // 返回左侧y轴对象
        YAxis axisLeft = barChart.getAxisLeft();
        // 设置y轴的坐标点个数
        axisLeft.setLabelCount(8, false);
        axisLeft.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        axisLeft.setSpaceTop(15f);
        // Occurrence counts are never negative, so the value axis is pinned to start at zero.
        axisLeft.setAxisMinimum(0f);//设置y轴起点
        axisLeft.setGridDashedLine(new DashPathEffect(new float[]{3f, 3f}, 1f));//设置网格样式
        axisLeft.setAxisLineWidth(0.1f);
        axisLeft.setEnabled(false);

        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        //设置网格的线
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f);
        xAxis.setTextSize(14f);

        //返回右边y轴对象
        YAxis axisRight = barChart.getAxisRight();
        //是否显示右边的轴线
        axisRight.setEnabled(false);

        //图例设置
        Legend l = barChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);   //设置方向，垂直排列
        l.setDrawInside(true);  //在图表内绘制
        l.setForm(Legend.LegendForm.SQUARE);// 设置图例的形状
        l.setFormSize(9f);// 设置图例的大小
        l.setTextSize(11f);// 设置每个图例实体中标签的字体大小
        l.setXEntrySpace(4f);//设置图例之间的空间

        // Zoom is limited to the x direction so that many bars can be stretched and dragged
        // horizontally while bar heights keep their scale.
        barChart.setPinchZoom(false);
        // if disabled, scaling can be done on x- and y-axis separately
        //禁止手势缩放y轴数值
        barChart.setScaleYEnabled(false);
        //允许手势缩放x轴坐标
        barChart.setScaleXEnabled(true);
        // 不启用双击缩放
        barChart.setDoubleTapToZoomEnabled(false);
        // 启用拖动
        barChart.setDragEnabled(true);
        // 拖拽后惯性滚动
        barChart.setDragDecelerationEnabled(true);
        // 拖拽（滚动）减速摩擦系数
        barChart.setDragDecelerationFrictionCoef(0.9f);// 值在0和1之间
    }

    /**
     * 角色登场阶段 - 折线图（含累计）
     */
    private void showLineChart() {
        // Mirror of showBarChart: the line chart takes the shared space, and this whole setup is
        // applied again after each refresh by message 2.
        barChart.setVisibility(View.GONE);
        linechart.setVisibility(View.VISIBLE);

        // 边距
        linechart.setExtraOffsets(5, 5,5, 35);
        linechart.setExtraBottomOffset(50f);//设置距离底部位置,试出来的偏移，x、y方向上都是正的，都往下或右方偏 - 与legend的位置有关
        linechart.setExtraRightOffset(20f);

        // 隐藏描述labels and legend
        linechart.getLegend().setEnabled(false);
        linechart.getDescription().setEnabled(false);
        linechart.getAxisLeft().setEnabled(true);
        linechart.getAxisRight().setDrawAxisLine(false);
        linechart.getAxisRight().setDrawGridLines(false);

        linechart.getXAxis().setDrawAxisLine(false);
        linechart.getXAxis().setDrawGridLines(false);
        linechart.setDrawGridBackground(false);
        linechart.setDrawBorders(false);  //是否在折线图上添加边框
        linechart.setScaleEnabled(true); //是否能缩放
        linechart.setNoDataText("暂无数据");
        // Markers start off on every call. Because message 2 calls this method after each refresh,
        // the bubble stays hidden until a point is tapped again.
        linechart.setDrawMarkers(false);
        // The first selection turns markers on, so the MyMarkerView set at the end of this method
        // only appears after a point has been tapped.
        linechart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                linechart.setDrawMarkers(true);
            }

            @Override
            public void onNothingSelected() {
            }
        });

        Transformer transformer = linechart.getTransformer(YAxis.AxisDependency.LEFT);
        // Same multi-line renderer as the bar chart. The stage labels have three lines each, built
        // in loadIfNeeded.
        linechart.setXAxisRenderer(new MultiLineXAxisRenderer(linechart.getViewPortHandler(),linechart.getXAxis(),transformer  ));
        linechart.setScaleYEnabled(true);
        linechart.setScaleXEnabled(true);
        // 不启用双击缩放
        linechart.setDoubleTapToZoomEnabled(false);
        // 启用拖动
        linechart.setDragEnabled(true);
        // 拖拽后惯性滚动
        linechart.setDragDecelerationEnabled(true);
        // 拖拽（滚动）减速摩擦系数
        linechart.setDragDecelerationFrictionCoef(0.9f);// 值在0和1之间
        linechart.setNoDataTextColor(this.getContext().getResources().getColor(R.color.TAGBG));

        //################ 右侧 ################
        // disable dual axis (only use LEFT axis)
        YAxis rightAxis = linechart.getAxisRight();
        rightAxis.setEnabled(false);

        //################ 左侧 ################
        YAxis leftAxis = linechart.getAxisLeft();
        // The y axis starts at zero because both the per-article counts and the running totals are
        // non-negative.
        leftAxis.setAxisMinimum(0f); // start at zero
        leftAxis.setInverted(false);
        leftAxis.setAxisLineWidth(0.1f);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);

        leftAxis.setEnabled(false);//隐藏左侧Y轴
        leftAxis.setGridDashedLine(new DashPathEffect(new float[]{3f, 3f}, 0f));// 设置虚线样式的网格线
        leftAxis.setGridColor(Color.rgb(200, 200, 200));// 网格颜色

        //########## 设置X轴 ############
        XAxis xAxis = linechart.getXAxis();
        xAxis.setDrawLabels(true);
        xAxis.setTextSize(14f);
        // A granularity of 1 keeps one tick per article index, so the formatter in refreshChart
        // never receives a fractional index between two stages.
        xAxis.setGranularity(1f);
        xAxis.setAxisLineWidth(1f);//设置X轴线宽
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(this.getContext().getResources().getColor(R.color.TEXT));//X轴文字颜色


        /// 背景气泡
        MyMarkerView mv = new MyMarkerView(getContext(), R.layout.analyer_custom_marker_view);
        // set the marker to the chart
        mv.setChartView(linechart);
        linechart.setMarker(mv);
    }

    private void refreshChart() {
        // Only the two line-chart branches fill this list. The bar branch builds its own dataset.
        List<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();

        // 出场阶段
        if (selectedButton == showInArticleBtn) {
            // Walks roles and reads seriesEntries with the same index, which relies on the loader
            // having appended both lists in the same order.
            for (int i = 0; i < roles.size(); i++) {
                // Presence of the uuid key is the only test. A missing key gives null, which maps
                // to "not selected".
                int isSelected = selectedRoles.get(roles.get(i).getUuid()) == null ? 0 : 1;
                if (isSelected == 0) {
                    continue;
                }
                // create a dataset and give it a type
                LineDataSet dataAtPoint = new LineDataSet(seriesEntries.get(i), roles.get(i).getTitle());
                dataAtPoint.setLineWidth(2f);// 设置线宽
                dataAtPoint.setCircleRadius(3f);// 设置焦点圆心的大小
                dataAtPoint.setCircleHoleRadius(1f);////设置节点半径
                // The curve is smoothed between per-article points. The cumulative branch uses
                // straight segments instead.
                dataAtPoint.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                // Unboxes the colour stored for this uuid in loadIfNeeded. Each role in roles
                // received one there.
                int color = colorMap.get(roles.get(i).getUuid());

                //折线属性
                dataAtPoint.setColor(color); //折线颜色
                dataAtPoint.setCircleColor(color);  // 焦点圆心的颜色
                dataAtPoint.setValueTextColor(color);// 字体颜色

                dataSets.add(dataAtPoint);

            }

            // With every role deselected, clearing the data makes the chart show its "暂无数据" text.
            // Message 2 is still posted so the loading dialog closes.
            if (TOOLS.isNullOrEmpty(dataSets)) {
                linechart.setData(null);
                Message message = new Message();
                message.what = 2;
                handler.sendMessage(message);
                return;
            }

            LineData lineData = new LineData(dataSets);
            lineData.setValueTextSize(12f);
            // Counts are whole numbers, so the point labels drop the decimal part.
            lineData.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // 改变数据样式
                    return "" + (int) value;
                }
            });

            XAxis xAxis = linechart.getXAxis();
            xAxis.setAxisMinimum(0.0f);
            // With n articles the points sit at x = 0 to n-1. For example, 5 articles give an axis
            // from 0 to 4 with one tick each.
            xAxis.setAxisMaximum(stageLabels.size()-1);//即线点数量为n个时，间隔个数为n-1
            // Maps an integer x back to its stage label. Values outside the label range fall back
            // to the default numeric text.
            xAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getAxisLabel(float value, AxisBase axis) {
                    int idx = (int) value;
                    if (idx >= 0 && idx < stageLabels.size()) {
                        return stageLabels.get(idx);
                    }
                    return super.getAxisLabel(value, axis);
                }
            });

            linechart.setData(lineData);
        }
        else if (selectedButton == showAllBtn) {
            // 柱状图
            List<Map<String, Object>> dataset = new ArrayList<Map<String, Object>>();
            // 计算 角色登场总数
            for (int i = 0; i < seriesEntries.size(); i++) {
                // The loop bound is seriesEntries.size() but roles is indexed too, since both
                // lists have one element per role.
                int isSelected = selectedRoles.get(roles.get(i).getUuid()) == null ? 0 : 1;
                if (isSelected == 0) {
                    continue;
                }
                List<Entry> seriesEntry = seriesEntries.get(i);
                // The total is the sum of the role's per-article counts. For example, counts 2, 0
                // and 3 give 5.
                double totalShow = 0;
                for (int j = 0; j < seriesEntry.size(); j++) {
                    totalShow += seriesEntry.get(j).getY();
                }
                // Each row keeps the uuid under "UUID" and the total under "totalShow" as a
                // Double, which the comparator casts back.
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("UUID", roles.get(i).getUuid());
                map.put("totalShow", totalShow);
                dataset.add(map);
            }
            if (TOOLS.isNullOrEmpty(dataset)) {
                barChart.setData(null);
                Message message = new Message();
                message.what = 2;
                handler.sendMessage(message);
                return;
            }
            // 按登场总数从高到低排序
            Collections.sort(dataset, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                    Double value1 = (Double) o1.get("totalShow");
                    double value2 = (Double) o2.get("totalShow");
                    int maxLength = (int) (value2 - value1);
                    return maxLength;
                }
            });

            ArrayList<BarEntry> entries = new ArrayList<>();
            for (int i = 0; i < dataset.size(); i++) {
                double totalShow = (double) dataset.get(i).get("totalShow");
                // The x value is the rank after sorting, so bar 0 is the role with the highest
                // total. The total is truncated to a whole number for the bar height.
                entries.add(new BarEntry(i, (long) totalShow, i));
            }

            BarDataSet dataSets2 = new BarDataSet(entries, "登场次数");
            dataSets2.setColor(Color.rgb(65,65,65));
            dataSets2.setValueTextColor(Color.rgb(65,65,65));
            dataSets2.setDrawValues(true);//是否显示具体数值
            dataSets2.setHighlightEnabled(false); // 点击后会盖一个半透明灰色遮蔽

            List<Integer> cs = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            // Labels and colours are built in the same sorted order as the entries, so bar i gets
            // the title and colour of the role ranked i.
            for (int i = 0; i < dataset.size(); i++) {
                String uuid = dataset.get(i).get("UUID").toString();
                String label = "";
                for(int j=0; j<roles.size(); j++) {
                    if(roles.get(j).getUuid() == uuid) {
                        label = roles.get(j).getTitle();
                        break;
                    }
                }
                // The title is turned into vertical form so that the multi-line renderer stacks
                // its characters under the bar.
                labels.add(TOOLS.verticalString(label));
                Integer color = colorMap.get(uuid);
                cs.add(color);
            }
            dataSets2.setColors(cs);

            BarData barData = new BarData(dataSets2);
            // Each bar fills 90% of the spacing between x positions.
            barData.setBarWidth(0.9f);//bar宽度占x轴间隔的比例 <= 1f
            barData.setValueTextSize(12f);
            // 要用int显示
            barData.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // 改变数据样式
                    return "" + (int) value;
                }
            });

            XAxis xAxis = barChart.getXAxis();
            xAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getAxisLabel(float value, AxisBase axis) {
                    int idx = (int) value;
                    if (idx >= 0 && idx < labels.size()) {
                        return labels.get(idx);
                    }
                    return super.getAxisLabel(value, axis);
                }
            });

            barChart.setData(barData);

            // Caps the visible window at 12 bars, with the rest reachable by dragging. Message 2
            // later sets this to 10 after re-running showBarChart.
            barChart.setVisibleXRangeMaximum(12);

        }
        // 累积
        else if (selectedButton == showAddUpBtn) {
            // Running totals are built for every role, selected or not, so entryList.get(i) lines
            // up with roles.get(i) in the loop below.
            List<List<Entry>> entryList = new ArrayList<List<Entry>>();
            for (int i = 0; i < seriesEntries.size(); i++) {
                List<Entry> entrys = new ArrayList<Entry>();
                // seriesEntries holds one Entry per article, so indexing it with j up to
                // articles.size() - 1 stays in range.
                for (int j = 0; j < articles.size(); j++) {
                    List<Entry> seriesEntry = seriesEntries.get(i);
                    double collectForIndex = 0;
                    // Prefix sum over articles 0 to j. For example, per-article counts 2, 0 and 3
                    // become 2, 2 and 5.
                    for (int w = 0; w <= j; w++) {
                        collectForIndex += seriesEntry.get(w).getY();
                    }
                    // BarEntry is a subclass of Entry, so it can feed a LineDataSet. Only x and
                    // the running total y are used for drawing here.
                    BarEntry newPoint = new BarEntry(j, (int) collectForIndex, roles.get(i).getTitle() + " ");
                    entrys.add(newPoint);
                }
                entryList.add(entrys);
            }
            for (int i = 0; i < roles.size(); i++) {
                int isSelected = selectedRoles.get(roles.get(i).getUuid()) == null ? 0 : 1;
                if (isSelected == 0) {
                    continue;
                }
                // create a dataset and give it a type
                LineDataSet dataAtPoint = new LineDataSet(entryList.get(i), roles.get(i).getTitle());
                dataAtPoint.setLineWidth(2f);// 设置线宽
                dataAtPoint.setCircleRadius(3f);// 设置焦点圆心的大小
                dataAtPoint.setCircleHoleRadius(1f);////设置节点半径
                dataAtPoint.setMode(LineDataSet.Mode.LINEAR);
                int color = colorMap.get(roles.get(i).getUuid());

                //折线属性
                dataAtPoint.setColor(color); //折线颜色
                dataAtPoint.setCircleColor(color);  // 焦点圆心的颜色
                dataAtPoint.setValueTextColor(color);// 字体颜色

                dataSets.add(dataAtPoint);

            }

            // Same empty case as the per-article branch: no selected roles means no data, and the
            // dialog is still closed through message 2.
            if (dataSets.size() == 0) {
                linechart.setData(null);
                Message message = new Message();
                message.what = 2;
                handler.sendMessage(message);
                return;
            }

            LineData lineData = new LineData(dataSets);
            lineData.setValueTextSize(12f);
            lineData.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // 改变数据样式
                    return "" + (int) value;
                }
            });

            XAxis xAxis = linechart.getXAxis();
            xAxis.setAxisMinimum(0.0f);
            xAxis.setAxisMaximum(stageLabels.size()-1);//即线点数量为n个时，间隔个数为n-1
            xAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getAxisLabel(float value, AxisBase axis) {
                    int idx = (int) value;
                    if (idx >= 0 && idx < stageLabels.size()) {
                        return stageLabels.get(idx);
                    }
                    return super.getAxisLabel(value, axis);
                }
            });

            linechart.setData(lineData);
        }

        // Reached only when a branch actually set data, or when no tab is selected. The empty
        // branches post their own message 2 and return early.
        Message message = new Message();
        message.what = 2;
        handler.sendMessage(message);
    }

    /**
     * 关闭loading
     */
    public void dismissLoading() {
        if (!TOOLS.isNullOrEmpty(this.loadingDialog)) {
            this.loadingDialog.cancel();
        }
    }

    /**
     * 显示loading
     */
    public void showLoading() {
        // The dialog is built once and reused. It cannot be dismissed by the back key or an
        // outside touch, so it stays open until dismissLoading runs.
        if (TOOLS.isNullOrEmpty(this.loadingDialog)) {
            this.loadingDialog = new LoadingDialog.Builder(this.getContext())
                    .setMessage("请稍等…")
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false)
                    .create();
        }
        this.loadingDialog.show();
    }

    @Override
    public void onMessage(MessageEvent messageEvent) {
    }

    @Override
    public void loadIfNeeded() {
        // The flag is set right after the thread starts, on the calling thread, so a second call
        // made before loading finishes also returns here.
        if (loadStarted) {
            return;
        }
        showLoading();
        // Reading articles, building the role tree and counting occurrences run off the UI thread.
        // Results are only handed to the views through message 1 on the handler.
        new Thread() {
            public void run() {
                articles = DataSyncManager.getInstance().getArticleArrInOrder(bookUuid);
                // Cleared before refilling so the labels always match the articles list loaded on
                // the line above.
                stageLabels.clear();
                for (int i = 0; i < articles.size(); i++) {
                    String title = TOOLS.strShowLimit(articles.get(i).getTitle(), 2, "");
                    // Each label has three lines: the 1-based article number, a caret mark, and
                    // the shortened title in vertical form. For the first article it begins with
                    // "1\nˇ\n".
                    String label = (i + 1) + "\n" + "ˇ" + "\n" + TOOLS.verticalString(title);
                    stageLabels.add(label);
                }
                // bookUuid must already be set through setData, because both the article list and
                // the role tree are read for it here.
                roleTree = new RoleTree(bookUuid);
                if (!TOOLS.isNullOrEmpty(roleTree)) {
                    roles = roleTree.flatten();
                    for (int i = 0; i < roles.size(); i++) {
                        List<Entry> seriesEntry = new ArrayList<Entry>();
                        for (int j = 0; j < articles.size(); j++) {
                            String body = articles.get(j).getBody();
                            // y is the number of times the role title occurs in this article's
                            // body. The entry's data text is shown with the value by the marker
                            // view.
                            int appearNumber = TOOLS.appearNumber(body, roles.get(i).getTitle());
                            Entry newPoint = new Entry(j, appearNumber, roles.get(i).getTitle() + " 登场数:");
                            seriesEntry.add(newPoint);
                        }
                        seriesEntries.add(seriesEntry);
                        // Every role starts selected, so the first chart shows all of them.
                        selectedRoles.put(roles.get(i).getUuid(), 1);// 默认全选
                    }
                    // The list holds one colour per role, and colours are handed out by role index
                    // so each uuid keeps the same colour across tabs.
                    List<Integer> colors = TOOLS.ColorList(roles.size());
                    for (int i = 0; i < roles.size(); i++) {
                        colorMap.put(roles.get(i).getUuid(), colors.get(i));
                    }
                }
                // Message 1 is posted even when the role branch was skipped, so the UI always
                // leaves its waiting state.
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        }.start();
        loadStarted = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_analyer_stage, container, false);
        unbinder = ButterKnife.bind(this, view);

        // The collections are created only the first time a view is made. Fields of the fragment
        // instance outlive view recreation, so loaded data is kept.
        if (stageLabels == null) {
            stageLabels = new ArrayList<>();
            roles = new ArrayList<>();
            seriesEntries = new ArrayList<>();
            colorMap = new HashMap<String, Integer>();
            selectedRoles = new HashMap<String, Integer>();
        }

        // listener
        showInArticleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(showInArticleBtn);
            }
        });
        showAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(showAllBtn);
            }
        });
        showAddUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(showAddUpBtn);
            }
        });

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // After onDestroyView, unbind has cleared the bound views, so a late message only
                // closes the dialog and touches nothing else.
                if (stageListview == null) {
                    dismissLoading();
                    return;
                }
                if (msg.what == 1) {
                    // 加载角色列表
                    if (adapter == null) {
                        // The adapter is created on the first load. Later loads only notify it,
                        // because it reads roleTree and selectedRoles live.
                        adapter = new RoleListAdapter(getContext(), roleTree);
                        stageListview.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    // Posting the click makes selectTab run after the current message, so the
                    // per-article tab is the default view once data arrives.
                    showInArticleBtn.post(new Runnable() {
                        @Override
                        public void run() {
                            showInArticleBtn.performClick();
                        }
                    });
                } else if (msg.what == 2) {
                    // 加载完图表 销毁loading
                    if (selectedButton == showAllBtn) {
                        // Applies the chart setup again before drawing, because refreshChart only
                        // sets data.
                        showBarChart();
                        barChart.invalidate();
                        // Called after showBarChart, so the visible bar window here is 10 rather
                        // than the 12 set in refreshChart.
                        barChart.setVisibleXRangeMaximum(10);
                    } else {
                        showLineChart();
                        linechart.invalidate();
                    }

                    dismissLoading();
                }
            }
        };
        // On a recreated view with data already loaded, the existing adapter is reattached and
        // message 1 is replayed, which clicks the first tab again.
        if (adapter != null) {
            stageListview.setAdapter(adapter);
            handler.sendEmptyMessage(1);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the ButterKnife fields, which is what the handler's null check on stageListview
        // relies on.
        unbinder.unbind();
    }

    /**
     * Lists one row per top-level role group. Each row shows the group's child roles as toggleable
     * tags followed by a select-all tag.
     */
    public class RoleListAdapter extends BaseAdapter {
        RoleTree roleTree;
        LayoutInflater inflater;
        public RoleListAdapter(Context ctx, RoleTree roleTree) {
            this.roleTree = roleTree;
            inflater = LayoutInflater.from(ctx);
        }
        @Override
        public int getCount() {
            // One row per group of the tree, not per flattened role.
            return this.roleTree.getGroupCount();
        }
        @Override
        public Object getItem(int position) {
            return this.roleTree.getGroups().get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A fresh row is inflated on every call, so each notifyDataSetChanged rebuilds the
            // tags from the current selectedRoles.
            View view = inflater.inflate(R.layout.cell_roles, parent, false);
            roles firstLevelRole = this.roleTree.getFirstLevelRole(position);
            List<roles> list = this.roleTree.getChildRoles(position);

            TextView typeTitle = view.findViewById(R.id.w_role_type_title);
            typeTitle.setAlpha((float) 0.38);
            typeTitle.setTextColor(getContext().getResources().getColor(R.color.TEXT));
            typeTitle.setText(firstLevelRole.getTitle());
            typeTitle.setTextSize(13);

            TextView syncSmbol = view.findViewById(R.id.w_role_sync_flag_for_role_type);
            // The group's sync flag is shown whenever its is_dirty value is not zero.
            if (firstLevelRole.getIs_dirty() == 0L) {
                syncSmbol.setVisibility(View.GONE);
            } else {
                syncSmbol.setVisibility(View.VISIBLE);
            }

            ImageButton moreButton = view.findViewById(R.id.w_role_type_morebtn);
            int size = TOOLS.dip2px(getContext(), 20f);
            moreButton.getLayoutParams().height = size;
            moreButton.getLayoutParams().width = size;
            // The button is still sized to 20dp but made invisible, so it keeps its space in the
            // row without being usable.
            moreButton.setVisibility(View.INVISIBLE);//不显示更多按钮（删除/修改）

            TagFlowLayout flowLayout = view.findViewById(R.id.w_role_flowlayout);
            // The children are copied into a new list so that appending the select-all tag below
            // leaves the tree's own child list untouched.
            List<roles> children = new ArrayList<roles>();
            for (int i = 0; i < list.size(); i++) {
                children.add(list.get(i));
            }

            // 加一个全选
            roles all = com.cyvivan.apk.model.sync.roles.initWithBook_uuid(bookUuid, firstLevelRole.getUuid());
            all.setTitle(" 全选 ");
            children.add(all);

            this.bindTags(flowLayout, children, position);
            return view;
        }

        private boolean onTagClick(final List<roles> list, int position, View view, int i, FlowLayout flowLayout) {
            // The last tag is the select-all tag, so it toggles the whole group instead of one
            // uuid.
            if (i == list.size() - 1) {
                // 拿到这一类
                toggleGroup(position);
            } else {
                roles r = list.get(i);
                String uuid = r.getUuid();
                // Toggles a single role. A duplicate tap removes the uuid again, since presence of
                // the key is the selection.
                if (selectedRoles.containsKey(uuid)) {
                    // 已经选过
                    selectedRoles.remove(uuid);
                } else {
                    selectedRoles.put(uuid, 1);
                }
                // 刷新数据+图表
                refreshChart();
            }
            // tab栏 刷新 选中态
            this.notifyDataSetChanged();
            return true;
        }

        /**
         * If every child is selected, all are cleared. Otherwise all are selected: a group with 2
         * of 3 selected becomes fully selected. An empty group counts as all selected and nothing
         * changes.
         */
        private void toggleGroup(int groupPosition) {
            // 若全部都是选中状态 则全部取消选中，否则全部选中
            List<roles> list = Fragment_analyerStage.this.roleTree.getChildRoles(groupPosition);
            boolean allSelected = true;
            for (int j = 0; j < list.size(); j++) {
                int isSelected2 = selectedRoles.get(list.get(j).getUuid()) == null ? 0 : 1;
                if (isSelected2 == 0) {
                    allSelected = false;
                    break;
                }
            }
            if (allSelected) {
                // 一个个遍历都取消选中
                for (int j = 0; j < list.size(); j++) {
                    String uuid2 = list.get(j).getUuid();
                    selectedRoles.remove(uuid2);
                }
            } else {
                for (int j = 0; j < list.size(); j++) {
                    String uuid2 = list.get(j).getUuid();
                    selectedRoles.put(uuid2, 1);
                }
            }
            // Rows are redrawn here and the chart is then rebuilt with the changed selection.
            adapter.notifyDataSetChanged();
            refreshChart();
        }

        private void bindTags(TagFlowLayout parent, final List<roles> list, int position) {
            final LayoutInflater mInflater = LayoutInflater.from(getContext());
            // Selected roles get a filled rounded pill in the role's colour with light text.
            // Unselected roles get dimmed text on a transparent background.
            parent.setAdapter(new TagAdapter<roles>(list) {
                @Override
                public View getView(FlowLayout flowLayout, int position, roles o) {
                    // The position parameter of getView is the tag index within this row. It
                    // shadows the row position passed to bindTags.
                    String uuid = o.getUuid();
                    View view;
                    if (selectedRoles.containsKey(uuid)) {

                        view = (ConstraintLayout) mInflater.inflate(R.layout.tag_small_role, parent, false);

                        //内部文字
                        TextView tv = view.findViewById(R.id.w_role_stag_title);
                        tv.setAlpha((float) 0.87);
                        // Only the selected form passes the title through truncateIfNotVip. The
                        // unselected form shows the full title.
                        tv.setText(DataSyncManager.getInstance().truncateIfNotVip(o.getTitle()));
                        tv.setTextColor(getContext().getResources().getColor(R.color.BG));

                        /////选中的背景色
                        GradientDrawable backgroudNormal = new GradientDrawable();
                        backgroudNormal.setColor(colorMap.get(o.getUuid())); //实心
                        backgroudNormal.setCornerRadius(25);
                        tv.setBackground(backgroudNormal);

                        TextView tv2 = view.findViewById(R.id.w_role_sync_flag_for_small_tag);
                        // 若新建了全选，则不展示 is_dirty +
                        if (o.getIs_dirty() == 1L && position != list.size() -1) {
                            tv2.setVisibility(View.VISIBLE);
                        } else {
                            tv2.setVisibility(View.GONE);
                        }
                    } else {
                        view = (ConstraintLayout) mInflater.inflate(R.layout.tag_small_role, parent, false);
                        TextView tv = view.findViewById(R.id.w_role_stag_title);
                        tv.setAlpha((float) 0.38);
                        tv.setText(o.getTitle());
                        //美观背景 选中有背景 未选中面色透明
                        tv.getBackground().setAlpha(0);
                        tv.setTextColor(getContext().getResources().getColor(R.color.TEXT));

                        TextView tv2 = view.findViewById(R.id.w_role_sync_flag_for_small_tag);
                        // 若新建了全选，则不展示 is_dirty +
                        if (o.getIs_dirty() == 1L && position != list.size() -1) {
                            tv2.setVisibility(View.VISIBLE);
                        } else {
                            tv2.setVisibility(View.GONE);
                        }
                    }
                    return view;
                }
            });

            RoleListAdapter self = this;
            // The listener receives the tag index i and forwards it together with the row position
            // captured from bindTags, which toggleGroup needs.
            parent.setOnTagClickListener((TagFlowLayout.OnTagClickListener) (view, i, flowLayout) -> self.onTagClick(list, position, view, i, flowLayout));
        }

        public void setRoleTree(RoleTree roleTree) {
            // Only swaps the reference. The caller has to notify the adapter for the rows to
            // reflect the new tree.
            this.roleTree = roleTree;
        }
    }


    @Override
    public void onNothingSelected() {

    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // Bar selection only logs, since highlighting is disabled on the bar dataset in
        // refreshChart.
        Log.d("devuser", "onValueSelected");
    }

    @Override
    public void setData(String bookUuid) {
        // Must be called before loadIfNeeded, since the worker thread reads this uuid to load
        // articles and roles.
        this.bookUuid = bookUuid;
    }

    /**
     *  折线图/柱状图 多行显示title用
     *
     */
    public class MultiLineXAxisRenderer extends XAxisRenderer {
        public MultiLineXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
            super(viewPortHandler, xAxis, trans);
        }
        @Override
        protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
            // The first line is drawn at y, and line i at y plus i times the label text size. A
            // three-line stage label therefore occupies y, y + size and y + 2·size.
            String[] lines = formattedLabel.split("\n");
            Utils.drawXAxisValue(c, lines[0], x, y, mAxisLabelPaint, anchor,angleDegrees);
            for (int i = 1; i < lines.length; i++) {
                Utils.drawXAxisValue(c, lines[i], x, y+ mAxisLabelPaint.getTextSize()*i, mAxisLabelPaint, anchor,angleDegrees);
            }
        }
    }


}
