/*
 * Scores each article of one book for positive and negative sentiment and plots the results as a
 * line chart above a list of the articles. loadIfNeeded starts a worker thread that fetches the
 * articles in order for targetId and builds one x-axis label per article. It runs analyzeText on
 * every body, posts progress text through RxBus, then sends message 1 to the main-thread handler,
 * which closes the loading dialog, draws the chart and refreshes the list. Scoring splits
 * sentences into words with Jieba and looks each word up in seven word sets loaded from raw
 * resources. Tapping a row switches the chart between per-article totals and the selected
 * article's per-sentence scores. setData must run before loadIfNeeded.
 */
package com.cyvivan.apk.activity.write.analyzer;
import com.kw.rxbus.RxBus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.StableLineChart;
import com.cyvivan.apk.activity.view.LoadingDialog;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.utils.TOOLS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jackmego.com.jieba_android.JiebaSegmenter;


import event.MessageEvent;

public class Fragment_analyerEmo extends Fragment implements RelationAnalyzerView{
	/**
	 * Book id handed to getArticleArrInOrder; it stays null until setData is called.
	 */
	private String targetId;
	Unbinder unbinder;

	@BindView(R.id.w_analyer_emo_linechart)
	StableLineChart linechart;

	@BindView(R.id.w_analyer_emo_listview)
	ListView emoListview;

	@BindView(R.id.w_analyer_emo_explainTV)
	TextView emoExplainTV;
	
	/**
	 * Built in onCreateView with the no-argument constructor, so it handles messages on the thread
	 * that created the view. what 1 means the analysis has finished and what 2 means redraw the
	 * chart.
	 */
	private Handler handler;
	private List<Map<String, Object>> cells;
	private ArticleAdapter adapter;
	/**
	 * One multi-line axis label per article, at the same index as articles and analyses; filled by
	 * the worker thread.
	 */
	private List<String> titles;
	private List<articles> articles;
	/**
	 * One AnalysisResult per article, appended by the worker thread; the adapter and refreshChart
	 * read it by list position.
	 */
	private List<AnalysisResult> analyses;
	
	/**
	 * Makes loadIfNeeded run the analysis once per created view; onCreateView resets it.
	 */
	private boolean analysisStarted = false;
	private long startedAt = 0;
	
	/**
	 * Word sets keyed by trimmed dictionary lines with the value 1; only containsKey is used. The
	 * four modifier sets add 4, 3, 2 or -0.5 to a sentiment word's weight, and denial words flip
	 * its sign when their count is odd.
	 */
	private Map positiveWords;
	private Map negativeWords;
	private Map mostWords;
	private Map veryWords;
	private Map moreWords;
	private Map slightWords;
	private Map denialWords;
	
	// 加载对话框
	private LoadingDialog loadingDialog;
	private LoadingDialog.Builder loadingBuilder;
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_analyer_emo, container, false);
		unbinder = ButterKnife.bind(this,rootView);
		cells = new ArrayList<>();
		titles = new ArrayList<>();
		articles = new ArrayList<>();
		analyses = new ArrayList<>();
		analysisStarted = false;

		// Loaded on the main thread before any analysis starts, because the worker thread only
		// reads these maps.
		positiveWords = loadWordSet("positive");
		negativeWords = loadWordSet("negative");
		mostWords = loadWordSet("m4_most");
		veryWords = loadWordSet("m3_very");
		moreWords = loadWordSet("m2_more");
		slightWords = loadWordSet("m1_ish");
		denialWords = loadWordSet("m0_denial");

		// 加载结巴分词
		JiebaSegmenter.init(getContext());

		// 列表
		adapter = new ArticleAdapter(getContext(), articles);
		emoListview.setAdapter(adapter);
		// Toggles the selection first, because refreshChart chooses its mode from
		// adapter.selectedPosition; invalidating the list then redraws the highlight.
		emoListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.toggleSelection(position);
				refreshChart();
				adapter.notifyDataSetInvalidated();
			}
		});

		// 坐标轴
		setupChart();

		
		// 以handle传递异步数据
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					dismissLoading();
					// The worker can finish after onDestroyView has unbound the views. In that
					// case only the dialog is closed.
					if(linechart == null || emoExplainTV == null) break;
					// With no articles the chart is not given data, so it keeps showing its
					// no-data text.
					if( articles.size() > 0){
						refreshChart();
					}

					// The worker replaced the articles field with a new list, and the adapter
					// still holds the empty list from onCreateView until this call.
					adapter.setArticles(articles);
					adapter.notifyDataSetChanged();

					emoExplainTV.setAlpha(0.38f);
					emoExplainTV.setText("点击查看每句的情感得分");
					break;
				// Queued at the end of refreshChart so the chart redraws on a later pass of the
				// main loop.
				case 2:
					if(linechart != null) linechart.invalidate();
				}
			}
		};
		
		return rootView;
	}
	
	/**
	 * 设置图形规格
	 */
	private void setupChart(){
		linechart.setVisibility(View.VISIBLE);
		// setExtraOffsets sets the bottom to 35, and the next line raises it to 50 to leave room
		// for the multi-line x labels.
		linechart.setExtraOffsets(5, 5, 5, 35);
		linechart.setExtraBottomOffset(50);
		linechart.setExtraRightOffset(20);
		linechart.getLegend().setEnabled(true);
		linechart.getDescription().setEnabled(false);
		linechart.getAxisLeft().setEnabled(true);
		linechart.getAxisRight().setDrawAxisLine(false);
		linechart.getAxisRight().setDrawGridLines(false);
		linechart.getXAxis().setDrawAxisLine(false);
		linechart.getXAxis().setDrawGridLines(false);
		linechart.setDrawGridBackground(false);
		linechart.setDrawBorders(false);
		linechart.setScaleEnabled(true);
		linechart.setNoDataText("暂无数据");

		// 允许换行的标签
		linechart.setXAxisRenderer(new MultiLineAxisRenderer(linechart.getViewPortHandler(),
				linechart.getXAxis(), linechart.getTransformer(YAxis.AxisDependency.LEFT)));

		// enable scaling and dragging
		linechart.setScaleYEnabled(true);
		linechart.setScaleXEnabled(true);
		linechart.setDoubleTapToZoomEnabled(false);
		linechart.setDragEnabled(true);
		linechart.setDragDecelerationEnabled(true);
		linechart.setDragDecelerationFrictionCoef(0.9f);
		linechart.setNoDataTextColor(getResources().getColor(R.color.TAGBG));

		linechart.getAxisRight().setEnabled(false);

		Legend legend = linechart.getLegend();

		// modify the legend ...
		legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
		legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
		legend.setOrientation(Legend.LegendOrientation.VERTICAL);
		legend.setDrawInside(true);
		legend.setForm(Legend.LegendForm.SQUARE);
		legend.setFormSize(9f);
		legend.setTextSize(11f);
		legend.setXEntrySpace(4f);

		YAxis leftAxis = linechart.getAxisLeft();
		// Scores are folded to non-negative values in analyzeText, so the chart starts at 0.
		leftAxis.setAxisMinimum(0f);
		leftAxis.setInverted(false);
		leftAxis.setAxisLineWidth(0.1f);
		leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
		leftAxis.setAxisLineWidth(0.1f);
		leftAxis.setEnabled(false);
		leftAxis.setGridDashedLine(new DashPathEffect(new float[] { 3f, 3f }, 0f));
		leftAxis.setGridColor(Color.rgb(200, 200, 200));

		XAxis xAxis = linechart.getXAxis();
		xAxis.setTextSize(14f);
		// Granularity 1 keeps labels on whole x values, which are the article or sentence indices.
		xAxis.setGranularity(1f);
		xAxis.setAxisLineWidth(1f);
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setTextColor(getContext().getResources().getColor(R.color.TEXT));
	}
	
	/**
	 * 刷新图形
	 */
	private void refreshChart(){
		
		
		
		// 折线图
		List<ILineDataSet> sets = new ArrayList<>();
		// -1 means no row is selected. The chart then shows one point per article at x equal to
		// its index, using the article totals.
		if(adapter.selectedPosition == -1){
			List<Entry> positiveEntries = new ArrayList<Entry>();
			for (int i = 0; i < analyses.size(); i++) {
				positiveEntries.add(new Entry(i, analyses.get(i).positiveScore, "积极分值:"));
			}
			List<Entry> negativeEntries = new ArrayList<Entry>();
			for (int i = 0; i < analyses.size(); i++) {
				negativeEntries.add(new Entry(i, analyses.get(i).negativeScore, "消极分值:"));
			}
			LineDataSet positiveDataSet = new LineDataSet(positiveEntries, "积极情绪");
			positiveDataSet.setLineWidth(2f);
			positiveDataSet.setCircleRadius(3f);
			positiveDataSet.setCircleHoleRadius(1f);
			positiveDataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
			positiveDataSet.setColor(Color.rgb(37, 164, 28));
			positiveDataSet.setCircleColor(Color.rgb(37, 164, 28));
			positiveDataSet.setValueTextColor(Color.rgb(37, 164, 28));
			sets.add(positiveDataSet);
			LineDataSet negativeDataSet = new LineDataSet(negativeEntries, "消极情绪");
			negativeDataSet.setLineWidth(2f);
			negativeDataSet.setCircleRadius(3f);
			negativeDataSet.setCircleHoleRadius(1f);
			negativeDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
			negativeDataSet.setColor(Color.rgb(205, 0, 44));
			negativeDataSet.setCircleColor(Color.rgb(205, 0, 44));
			negativeDataSet.setValueTextColor(Color.rgb(205, 0, 44));
			sets.add(negativeDataSet);
			LineData data = new LineData(sets);
			data.setValueTextSize(12f);
			
			data.setValueFormatter(new ValueFormatter() {
				@Override
				public String getFormattedValue(float value) {
					// Point labels are truncated to an integer, so a score of 3.5 is shown as "3".
					return (int) value+"";
				}
			});
			AxisBase xAxis = linechart.getXAxis();
			xAxis.setAxisMinimum(0f);
			// One article gives a maximum of 0, equal to the minimum, so only x = 0 is shown.
			xAxis.setAxisMaximum(titles.size()-1);
			xAxis.setValueFormatter(new ValueFormatter() {
				@Override
				public String getAxisLabel(float value, AxisBase axis) {
					// Axis values are cast to an index into titles. Values outside the list fall
					// back to the default label.
					int index = (int)value;
					if(index >= 0 && index < titles.size()){
						return titles.get(index);
					}
					return super.getAxisLabel(value, axis);
				}
			});
			linechart.setData(data);
			linechart.setExtraBottomOffset(50);
		}else{
			// A row is selected, so the chart shows that article's per-sentence points from its
			// AnalysisResult.
			LineDataSet positiveDataSet = new LineDataSet(analyses.get(adapter.selectedPosition).positiveEntries, "积极情绪");
			positiveDataSet.setLineWidth(2f);
			positiveDataSet.setCircleRadius(3f);
			positiveDataSet.setCircleHoleRadius(1f);
			positiveDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
			positiveDataSet.setColor(Color.rgb(37, 164, 28));
			positiveDataSet.setCircleColor(Color.rgb(37, 164, 28));
			positiveDataSet.setValueTextColor(Color.rgb(37, 164, 28));
			sets.add(positiveDataSet);
			LineDataSet negativeDataSet = new LineDataSet(analyses.get(adapter.selectedPosition).negativeEntries, "消极情绪");
			negativeDataSet.setLineWidth(2f);
			negativeDataSet.setCircleRadius(3f);
			negativeDataSet.setCircleHoleRadius(1f);
			negativeDataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
			negativeDataSet.setColor(Color.rgb(205, 0, 44));
			negativeDataSet.setCircleColor(Color.rgb(205, 0, 44));
			negativeDataSet.setValueTextColor(Color.rgb(205, 0, 44));
			sets.add(negativeDataSet);
			LineData data = new LineData(sets);
			data.setValueTextSize(12f);
			
			data.setValueFormatter(new ValueFormatter() {
				@Override
				public String getFormattedValue(float value) {
					return (int) value+"";
				}
			});
			AxisBase xAxis = linechart.getXAxis();
			xAxis.setAxisMinimum(0f);
			// The x range covers one slot per sentence of the selected article.
			xAxis.setAxisMaximum(analyses.get(adapter.selectedPosition).labels.size()-1);
			xAxis.setValueFormatter(new ValueFormatter() {
				@Override
				public String getAxisLabel(float value, AxisBase axis) {
					int index = (int)value;
					

					if(index >= 0 && index < analyses.get(adapter.selectedPosition).labels.size()){
						return analyses.get(adapter.selectedPosition).labels.get(index);
					}
					return super.getAxisLabel(value, axis);
				}
			});

			linechart.setData(data);
			// Sentence labels pass a limit of 15 to strShowLimit, against 2 for article titles,
			// and this mode uses a bottom offset of 250 instead of 50.
			linechart.setExtraBottomOffset(250);
		}
		// Resets any zoom left from the previous data, then limits the view to at most 20 x units;
		// further points are reached by dragging.
		linechart.fitScreen();
		linechart.setVisibleXRangeMaximum(20);

		Message msg = new Message();
		msg.what = 2;
		handler.sendMessage(msg);
	}

	/**
	 * 加载词汇词典
	 */
	private Map loadWordSet(String ressetName){
		// Resolves the raw resource from the lowercased name. If no resource matches,
		// getIdentifier returns 0 and openRawResource throws.
		int wordsResId=getContext().getResources().getIdentifier(ressetName.toLowerCase(), "raw", getContext().getPackageName());
		List wordsArrList = Arrays.asList(TOOLS.getInputStreamString(getContext().getResources().openRawResource(wordsResId)).split("\n"));

		Map wordsSetMap = new HashMap();
		for(int i = 0; i < wordsArrList.size(); i++){
			// Trimming strips a trailing \r, so files with CRLF line endings still match.
			// Duplicate lines collapse into one key.
			wordsSetMap.put(((String)wordsArrList.get(i)).trim(),1);
		}

		return wordsSetMap;
	}

	/**
	 * 统一口径，分析文本
	 */
	private AnalysisResult analyzeText(String body){
		// A null body would throw here, so callers replace null with "" first. An empty body gives
		// an all-zero result.
		if(body.equals("")) return new AnalysisResult();
		
		// 分句
		String[] bodyArr = body.replace(" ", "").replace("\u3000", "").replace("\r", "").replace("\n", "").split("。");
		if(bodyArr.length == 0) return new AnalysisResult();
		
		AnalysisResult ret = new AnalysisResult();
		
		// 分句
		int li =0; // 句的序号
		for (String line : bodyArr) {
			
			// position is the index of the current word in words. start moves past each sentiment
			// word, so a modifier only counts toward the next sentiment word after it.
			int position = 0;
			int start = 0; // 修饰词的搜索起点，位于上一个情感词之后
			ArrayList<String> words = JiebaSegmenter.getJiebaSegmenterSingleton().getDividedString(line);
			
			float posAtLine = 0;
			float negAtLine = 0;
			
			for (String word : words) {
				
				// A word found in both sets counts as positive only, because this check runs
				// first.
				if (positiveWords.containsKey(word)) {
					
					float offset_1 = 0;
					int denial = 0;
					// Base weight 1; offset_1 stays 0, so multiplying by (1 + offset_1) below
					// leaves the value unchanged. Example: a very-set word then a denial-set word
					// before a positive word gives 1 + 3 = 4, and one denial makes it -4.
					float positiveOffset = 1 * (1 + offset_1);
					
					// 针对情感词向前搜索
					for(int i=start ;i< position; i++){
						
						if( mostWords.containsKey( words.get(i) ) ){
							positiveOffset =  positiveOffset + (1 + 3);
						}else if( veryWords.containsKey( words.get(i) ) ){
							positiveOffset =  positiveOffset + (1 + 2);
						}else if( moreWords.containsKey( words.get(i) ) ){
							positiveOffset =  positiveOffset + (1 + 1);
						}else if( slightWords.containsKey( words.get(i) ) ){
							positiveOffset =  (float) (positiveOffset - 0.5);
						}else if( denialWords.containsKey( words.get(i) ) ){
							denial ++ ;
						}
					}
					
					// An even denial count, including zero, keeps the sign.
					if(parity(denial).equals("odd")){
						positiveOffset =  positiveOffset * (-1);
						offset_1 = offset_1 * (-1);
					}else{
						offset_1 = offset_1 * (1);
						
					}
					
					positiveOffset = positiveOffset *(1+offset_1);
					posAtLine += 0 + positiveOffset + 0;
					start = position + 1;
					
				}else if (negativeWords.containsKey(word)) {
					
					float offset_2 = 0;
					int denial = 0;
					// Same weighting as the positive branch: base 1, modifiers add 4, 3, 2 or
					// -0.5, and an odd denial count negates the result.
					float negativeOffset = 1 * (1 + offset_2);
					
					for(int i=start ;i< position; i++){ // 针对情感词向前搜索
						
						if( mostWords.containsKey( words.get(i) ) ){
							negativeOffset =  negativeOffset + (1 + 3);
						}else if( veryWords.containsKey( words.get(i) ) ){
							negativeOffset =  negativeOffset + (1 + 2);
						}else if( moreWords.containsKey( words.get(i) ) ){
							negativeOffset =  negativeOffset + (1 + 1);
						}else if( slightWords.containsKey( words.get(i) ) ){
							negativeOffset =  (float) (negativeOffset - 0.5);
						}else if(  denialWords.containsKey( words.get(i) ) ){
							denial ++ ;
						}
					}

					if(parity(denial).equals("odd")){
						negativeOffset = negativeOffset * (-1);
						offset_2 = offset_2 * (-1);
					}else{
						offset_2 = offset_2 * (1);
					}
					
					negativeOffset = negativeOffset * (1 + offset_2);
					negAtLine += 0 + negativeOffset + 0;
					start = position + 1;
					
				}else if (word.equals("!") || word.equals("！") ){ // 感叹号
					
					// Scans back from the word before the mark to the start of the sentence,
					// ignoring start, and adds 2 to the polarity of the nearest sentiment word. If
					// no sentiment word comes earlier, nothing is added.
					for (int j = position - 1; j >= 0; j--) {
						if (positiveWords.containsKey( words.get(j) ) ) {
							posAtLine += 1 * 2;
							break;
						}
						if ( negativeWords.containsKey( words.get(j) )) {
							negAtLine += 1 * 2;
							break;
						}
					}
				}
				// Advanced for every word so that position always indexes the current word in
				// words.
				position ++ ;
			}
			

			// 负分转入另一极性
			if(posAtLine < 0 && negAtLine >= 0){
				
				negAtLine = negAtLine - posAtLine + 0;
				posAtLine = 0;
			}else if(negAtLine < 0 && posAtLine >= 0){
				
				posAtLine = posAtLine - negAtLine;
				negAtLine = 0;
			}else if(posAtLine < 0 && negAtLine < 0){
				
				negAtLine = -0.0f;
				posAtLine = 0;
			}
			// Article totals are sums of the folded sentence scores, so they are never negative.
			ret.positiveScore += posAtLine;
			ret.negativeScore += negAtLine;
			
			// 插入横轴标签
			String line_ = TOOLS.strShowLimit(line, 15, "…");
			// The label holds the sentence number, a "ˇ" line and the vertical text, separated by
			// \n, which MultiLineAxisRenderer draws as separate lines.
			StringBuilder label = new StringBuilder();
			label.append((li+1)+"");
			label.append("\n");
			label.append("ˇ");
			label.append("\n");
			label.append(TOOLS.verticalString(line_));
			ret.labels.add(label.toString());
			
			// x is the sentence index starting at 0, matching the index into labels.
			ret.positiveEntries.add(new Entry(li, posAtLine, "积极分值:"));
			ret.negativeEntries.add(new Entry(li, negAtLine, "消极分值:"));
			
			li++;
		}
		
		// 计算分析结果
		float PosSc = ret.positiveScore ;
		float NegSc = ret.negativeScore ;
		// The ratios stay 0 when both totals are 0, which avoids a division by zero. Totals of 6
		// and 2 give 75 and 25.
		if(PosSc + NegSc != 0){
			ret.positiveRatio = (100* PosSc) / (PosSc + NegSc) ;
			ret.negativeRatio = (100 * NegSc )/ (PosSc + NegSc) ;
		}
		return ret;
	}
	
	/**
	 * 求余数，偶数则签名为even
	 */
	String parity(int num){
		if(num % 2 == 0){
			return "even";
		}else{
			return "odd";
		}
	}
	
	/**
	 * 关闭Loading对话框
	 */
	public void dismissLoading(){
		// Does nothing if the dialog was never created.
		if(TOOLS.isNullOrEmpty(loadingDialog)) return;
		
		loadingDialog.cancel();
	}
	
	/**
	 * 打开Loading对话框
	 */
	public void showLoading(){
		// The dialog is built on first use and reused afterwards.
		if(TOOLS.isNullOrEmpty(loadingDialog)){
			loadingBuilder = new LoadingDialog.Builder(getContext()).setMessage("请稍等…")
					.setCancelable(false).setCanceledOnTouchOutside(false);
			loadingDialog = loadingBuilder.create();
		}
		loadingDialog.show();
	}
	
	@Override
	public void onMessage(MessageEvent message){
		switch (message.getType()) {
		// loadIfNeeded posts this type with progress text such as "3/10 title". The text is
		// ignored until the dialog exists.
		case R.string.notify_loading_bar_msg:
			String msg = (String)message.getData();
			if(TOOLS.isNullOrEmpty(loadingDialog) || TOOLS.isNullOrEmpty(loadingBuilder)) return;
			
			if(!TextUtils.isEmpty(msg)){
				loadingBuilder.updateMessage(msg);
			}
			break;
		}
	}

	@Override
	public void loadIfNeeded() {
		// analysisStarted is set on the calling thread right after the worker starts, so a second
		// call returns even while the worker is still running.
		if(analysisStarted) return;
		showLoading();
		Thread thread = new Thread(){
			@Override
			public void run() {
				startedAt = System.currentTimeMillis();
				
				titles.clear();
				// Replaces the field with the fetched list; the adapter keeps the old list until
				// the handler passes the new one.
				articles = DataSyncManager.getInstance().getArticleArrInOrder(targetId);
				
				
				// 获取章节标题
				for (int i = 0; i < articles.size() ; i++) {
					// A null title becomes "" so that strShowLimit, the progress text and the list
					// all get a string.
					if(articles.get(i).getTitle() == null) articles.get(i).setTitle("");// 标题为空，即双引号
					String title_s = TOOLS.strShowLimit( articles.get(i).getTitle(), 2, "");

					StringBuilder title = new StringBuilder();
					title.append((i+1)+"");
					title.append("\n");
					title.append("ˇ");
					title.append("\n");
					title.append(TOOLS.verticalString(title_s));
					titles.add(title.toString());
				}

				// 分析文本
				for (int i = 0; i < articles.size(); i++) {
					articles curArticle = articles.get(i);
					// TextUtils.isEmpty is also true for null, so analyzeText never receives null.
					if(TextUtils.isEmpty(curArticle.getBody())) curArticle.setBody("");
					
					analyses.add(analyzeText(curArticle.getBody()));

					// 发送广播
					RxBus.getDefault().post(new MessageEvent(R.string.notify_loading_bar_msg, (i + 1) + "/" + articles.size() + " " + articles.get(i).getTitle()));
				}

				// Handing the result to the handler moves the chart and list updates onto the main
				// thread.
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);

			}
		}; thread.start();
		analysisStarted = true;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unbinding nulls the bound views, which is why the handler checks them for null.
		unbinder.unbind();
	}

	@Override
	public void setData(String bookID) {this.targetId = bookID;
	}


	/**
	 * Lists articles with their sentiment ratios. selectedPosition is shared with refreshChart to
	 * choose the chart mode.
	 */
	public class ArticleAdapter extends BaseAdapter{

		List<articles> articles;
		LayoutInflater inflater;
		int selectedPosition = -1;

		public ArticleAdapter(Context c, List<articles> a){
			this.articles = a;
			inflater = LayoutInflater.from(c);
		}

		public void setArticles(List<articles> articles) {
			this.articles = articles;
		}

		/**
		 * Tapping the selected row again clears the selection back to -1.
		 */
		public void toggleSelection(int position){
			if(selectedPosition == position){
				selectedPosition = -1;
			}else{
				selectedPosition = position;
			}
		}

		@Override
		public int getCount() {
			return articles.size();
		}
		@Override
		public Object getItem(int position) {
			return articles.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			View comView = inflater.inflate(R.layout.cell_comm, arg2, false);
			LinearLayout rootView = (LinearLayout)comView.findViewById(R.id.cell_comm_LinearLayout);

			TextView extraView = (TextView)comView.findViewById(R.id.cell_comm_title);
			extraView.setTextColor(getResources().getColor(R.color.TEXT));
			extraView.setAlpha(0.87f);
			if(articles.get(position).getTitle() == null) articles.get(position).setTitle("");
			extraView.setText((position+1) + ". " + DataSyncManager.getInstance().truncateIfNotVip(articles.get(position).getTitle()));

			extraView = (TextView)comView.findViewById(R.id.cell_comm_brief);
			extraView.setTextColor(getResources().getColor(R.color.TEXT));
			extraView.setAlpha(0.38f);
			StringBuilder brief = new StringBuilder();
			brief.append("积极情绪：");
			// Reads analyses by row position, so analyses must hold an entry for every article
			// shown. For example, 75 is printed as "75.0".
			brief.append(String.format("%.1f", analyses.get(position).positiveRatio));
			brief.append("%");
			brief.append("  消极情绪：");
			brief.append(String.format("%.1f", analyses.get(position).negativeRatio));
			brief.append("%");
			extraView.setText(DataSyncManager.getInstance().truncateIfNotVip(brief.toString()));

			// Each row is inflated fresh, so only the selected row gets the TAGBG background and
			// the others keep the layout default.
			if(position == selectedPosition){
				rootView.setBackgroundColor(getResources().getColor(R.color.TAGBG));
			}
			return comView;
		}
	}

	// 多行标签的重绘
	public class MultiLineAxisRenderer extends XAxisRenderer{
		public MultiLineAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
			super(viewPortHandler, xAxis, trans);
		}

		@Override
		protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
			// Draws each \n-separated part of the label, placing part i one text size lower per
			// index below the first.
			String[] splitLabel = formattedLabel.split("\n");
			Utils.drawXAxisValue(c, splitLabel[0], x, y, mAxisLabelPaint, anchor, angleDegrees);
			for(int i=1; i < splitLabel.length; i++){
				Utils.drawXAxisValue(c, splitLabel[i], x, y + mAxisLabelPaint.getTextSize() * i, mAxisLabelPaint, anchor, angleDegrees);
			}
		}
	}

	/**
	 * Results for one article. labels, positiveEntries and negativeEntries hold one item per
	 * sentence, in sentence order.
	 */
	private class AnalysisResult{
		int flag = 0;
		float positiveRatio = 0;
		float negativeRatio = 0;
		float negativeScore = 0;
		float positiveScore = 0;
		List<String> labels = new ArrayList<>();
		List<Entry> positiveEntries= new ArrayList<>();
		List<Entry> negativeEntries= new ArrayList<>();
	}
}
