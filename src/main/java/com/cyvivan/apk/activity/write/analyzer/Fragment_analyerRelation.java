/*
 * Displays a book's roles and their relationships both as a list sorted by relation count and as a
 * force-directed graph drawn on a transparent surface with label views laid over it. onPageShown
 * loads the data once and posts message 1 to uiHandler, which refreshes the list, calls initGraph
 * to build nodes, edges and labels, calls startLayout, and fades the graph in. While running,
 * layoutRunnable calls step over and over: applyRepulsion resets and fills forceX/forceY,
 * applySprings adds edge pulls, cool moves nodes during the settling window, and layoutGraph eases
 * the pan offset and places paths and labels. Touches on the frame select, drag or pan, pinch to
 * zoom, or open the relation settings activity, whose result can trigger a reload.
 */
package com.cyvivan.apk.activity.write.analyzer;
import event.MessageEvent;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.gson.Gson;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.LoadingDialog;
import com.cyvivan.apk.activity.view.RelationGraphSurfaceView;
import com.cyvivan.apk.activity.write.Activity_roles_relation_setting;
import com.cyvivan.apk.activity.write.treeview.RoleTree;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.role_edge;
import com.cyvivan.apk.model.role_node;
import com.cyvivan.apk.model.role_relationship;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.utils.CGPoint_D;
import com.cyvivan.apk.utils.TOOLS;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


public class Fragment_analyerRelation extends Fragment implements AnalyzerPage {
	/**
	 * Set through setData before the page is shown; used as the key for loading data and passed on
	 * to the settings activity.
	 */
	private String bookUUID;
	private RoleTree roleTree;
	/**
	 * cool moves a node only when its squared force exceeds this value, and then by exactly its
	 * square root, so it is the per-step step length.
	 */
	private double temperature;
	private double minTemperature;
	/**
	 * Subtracted from temperature on each cooling step and grown by 0.0001 each time, so from 1.0
	 * the temperature reaches minTemperature (0.05) after roughly 136 steps.
	 */
	private double coolingStep;
	/**
	 * Size of the layout area in graph units, set to 3000 in initGraph; it drives idealLength, the
	 * outline rectangle and the pinch offset shift.
	 */
	private double graphWidth;
	private double graphHeight;
	/**
	 * Screen translation added after scaling; layoutGraph moves it one tenth of the way toward
	 * targetOffsetX/Y per step while the gap exceeds 1 px, for example 0 toward 100 gives 10, 19,
	 * 27.1.
	 */
	private double offsetX;
	private double offsetY;
	private double targetOffsetX;
	private double targetOffsetY;
	/**
	 * Index into nodes, nodeViews and relatedRoles of the node under the finger, or -1 when none
	 * is selected.
	 */
	private int selectedIndex;
	private LoadingDialog loadingDialog;
	/**
	 * 是否加载过数据
	 */
	private boolean loaded = false;
	/**
	 * True for the first 7000 ms after startLayout; step calls cool only while it holds, so nodes
	 * settle only in that window and otherwise move only by dragging.
	 */
	private boolean layoutSettling = true;
	/**
	 * 该露面的情报列表
	 */
	private List<roles> roleList, relatedRoles;
	private List<role_relationship> relationships;
	/**
	 * Each row map holds the role under "myModel" and its Long relation count under
	 * "relationCount".
	 */
	private List<Map<String, Object>> listData;
	private Fragment_analyerRelation.RelationListAdapter listAdapter;
	@BindView(R.id.w_analyer_relationlistview)
	ListView relationlistview;
	@BindView(R.id.w_analyer_explainTV)
	TextView explainTV;
	@BindView(R.id.w_analyer_relationGraphic)
	RelationGraphSurfaceView canvasView;
	@BindView(R.id.w_analyer_graphic_frameLayout)
	RelativeLayout graphicFrameLayout;
	@BindView(R.id.w_analyer_graphic_shareBtn)
	Button shareBtn;
	/**
	 * =====================布局相关=======================================
	 */
	List<role_node> nodes;
	List<role_edge> edges;
	Map<String, Double> forceX;
	Map<String, Double> forceY;
	Map<String, role_node> nodeById;
	List<LinearLayout> nodeViews;
	List<LinearLayout> edgeLabelViews;
	/**
	 * 线段理论长度
	 */
	private double idealLength;
	/**
	 * Screen pixels per graph unit; pinch keeps it within minScale..maxScale (1 to 3), and
	 * baseScale records it when a gesture begins.
	 */
	private double scale;
	private double baseScale, minScale, maxScale;
	/**
	 * Guards startLayout so layoutRunnable is never posted twice.
	 */
	private boolean running = false;
	Unbinder unbinder;
	Handler layoutHandler = new Handler();//实时绘制图形句柄
	/**
	 * Reposts itself after each step, so the simulation runs on every pass of the handler's queue
	 * until stopLayout removes it.
	 */
	Runnable layoutRunnable = new Runnable() {
		public void run() {
			step();
			layoutHandler.post(this);
		}
	};
	/**
	 * 1 during a one-finger gesture, 2 after a second finger lands, -1 once the gesture ends.
	 */
	private int pointerCount;
	private float startSpan;
	/**
	 * Stays true only while the finger has not moved 20 px, no pinch happened and the gesture was
	 * not cancelled; UP then treats the press as a tap.
	 */
	private boolean tapPending;
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			double x = event.getX();
			double y = event.getY();
			// Half-size in pixels of the square hit box around each node centre.
			int standardWidth = TOOLS.dip2px(getContext(), 30);
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					tapPending = true;
					pointerCount = event.getPointerCount();
					baseScale = scale;
					touchDownX = event.getX();
					touchDownY = event.getY();
					startOffsetX = offsetX;
					startOffsetY = offsetY;
					//根据标签位置判断点击标签
					for (int i = nodes.size() - 1; i >= 0; i--) {
						// Maps the node into screen space (graph coordinate times scale plus
						// offset) before comparing with the touch point.
						double dx = x - scaled(nodes.get(i).x) - offsetX;
						double dy = y - scaled(nodes.get(i).y) - offsetY;
						if (dx > -standardWidth
								&& dx < standardWidth
								&& dy > -standardWidth
								&& dy < standardWidth) {
							int s = i;
							selectedIndex = s;
							break;
						}
					}
					// Pager swiping is turned off while a finger is down so dragging the graph
					// does not change pages. ACTION_UP or ACTION_CANCEL turns it back on.
					FragmentActivity dad = getActivity();
					if (dad instanceof Activity_analyzer) {
						((Activity_analyzer) dad).analyerViewPage.setScrollEnabled(false);
					}
					return true;
				case MotionEvent.ACTION_UP:
					dad = getActivity();
					if (dad instanceof Activity_analyzer) {
						((Activity_analyzer) dad).analyerViewPage.setScrollEnabled(true);
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					tapPending = false;
					dad = getActivity();
					if (dad instanceof Activity_analyzer) {
						((Activity_analyzer) dad).analyerViewPage.setScrollEnabled(true);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (pointerCount == 1) {
						//拖拽结点或界面
						double dx = event.getX() - touchDownX;
						double dy = event.getY() - touchDownY;
						if (selectedIndex != -1) {//拖拽标签
							// Within 20 px the press still counts as a tap, and the node is only
							// highlighted.
							if (Math.abs(dx) < 20 && Math.abs(dy) < 20) {//为点击
								tapPending = true;
								setNodeHighlight(selectedIndex, getResources().getDrawable(R.drawable.radius_tag_small_for_relation_selected));
								return true;
							} else {//拖动结点
								tapPending = false;
								// Inverse of the screen mapping: with x 500, offsetX -1000 and
								// scale 2 the node moves to graph x 750.
								nodes.get(selectedIndex).x = (float) ((x - offsetX) / scale);
								nodes.get(selectedIndex).y = (float) ((y - offsetY) / scale);
								return true;
							}
						} else {//拖动画面
							offsetX = dx + startOffsetX;
							offsetY = dy + startOffsetY;
							// The target follows the offset so layoutGraph's easing does not pull
							// the view back while panning.
							targetOffsetX = offsetX;
							targetOffsetY = offsetY;
							return true;
						}
					} else if (pointerCount == 2) {
						//缩放画面
						try {
							float endSpan;
							float dX = event.getX(0) - event.getX(1);
							float dY = event.getY(0) - event.getY(1);
							endSpan = (float) Math.sqrt(dX * dX + dY * dY);
							int uiWidth = getContext().getResources().getDisplayMetrics().widthPixels;
							// Zoom change is the span change as a fraction of the screen width:
							// with 1080 px, a span growing from 200 to 740 gives 0.5 and scale 1.0
							// becomes 1.5.
							float chg = (endSpan - startSpan) / uiWidth;
							// Shrinking counts double, so the reverse pinch gives -1.0, which the
							// clamp below lifts to minScale.
							if (chg < 0) {
								chg = chg * 2;
							}
							double newScale = baseScale + chg;
							if (newScale > maxScale) newScale = maxScale;//设定最大值
							if (newScale < minScale) newScale = minScale;//设定最小值
							setScale(newScale);
							// The offset shifts by half the graph size times the change only while
							// the scale is strictly inside its limits; a chg of 0.5 on 3000 units
							// moves it 750 px left.
							if (newScale < maxScale && newScale > minScale) {
								offsetX = targetOffsetX = startOffsetX - graphWidth * chg / 2;
								offsetY = targetOffsetY = startOffsetY - graphHeight * chg / 2;
							}
							tapPending = false;
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						}
					}
					return true;
				// A second finger restarts the gesture: start offsets, base scale and the initial
				// span are re-recorded so zoom is measured from this moment.
				case MotionEvent.ACTION_POINTER_DOWN:
					baseScale = scale;
					touchDownX = event.getX();
					touchDownY = event.getY();
					startOffsetX = offsetX;
					startOffsetY = offsetY;
					pointerCount = 2;
					float dX = event.getX(0) - event.getX(1);
					float dY = event.getY(0) - event.getY(1);
					startSpan = (float) Math.sqrt(dX * dX + dY * dY);
					return true;
				default:
					return true;
			}
			// Reached only on UP or CANCEL. A tap opens the relation settings unless a drag,
			// pinch or cancel cleared tapPending.
			if (tapPending && selectedIndex != -1) {
				openRelationSetting(selectedIndex);
			}
			// Restores the normal node background whether or not the press was a tap.
			if (selectedIndex != -1) {
				setNodeHighlight(selectedIndex, getResources().getDrawable(R.drawable.radius_tag_small_for_relation_rolebtn));
			}
			selectedIndex = -1;//取消选中
			pointerCount = -1;
			// Rebasing here makes the next gesture start from the current zoom.
			baseScale = scale;
			return true;
		}
	};
	private double touchDownX;
	private double touchDownY;
	private double startOffsetX;
	private double startOffsetY;
	@BindView(R.id.w_analyer_unfold_img)
	ImageView unfoldImg;
	@BindView(R.id.w_analyer_unfold_ll)
	LinearLayout unfoldBtn;
	private Handler uiHandler;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_analyer_relation_graph, container, false);
		// Binding must come before any bound view is used below.
		unbinder = ButterKnife.bind(this, view);
		/**
		 * ==================================================保存变量初始化
		 */
		roleList = new ArrayList<>();
		listData = new ArrayList<>();
		relationships = new ArrayList<>();
		listAdapter = new Fragment_analyerRelation.RelationListAdapter(getContext(), listData);
		relationlistview.setAdapter(listAdapter);
		relationlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping a row that is not yet selected centres the graph on its role, provided
				// initGraph put that role in relatedRoles; tapping it again just clears the
				// selection.
				if (listAdapter.selectedPosition != position) {
					roles model = (roles) listData.get(position).get("myModel");
					if (relatedRoles.contains(model)) {
						// Centre of the graph frame in pixels.
						float vx = graphicFrameLayout.getWidth() / 2;
						float vy = graphicFrameLayout.getHeight() / 2;
						centerOnRole(model.getUuid(), vx, vy);
					} else {
						Toasty.normal(getContext(), "该情报没有建立关系", Toast.LENGTH_SHORT).show();
					}
				}
				listAdapter.toggleSelection(position);
				listAdapter.notifyDataSetInvalidated();
			}
		});
		//解释文字
		explainTV.setAlpha(0.38f);
		unfoldBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//切换显示/隐藏
				if (relationlistview.getVisibility() == View.GONE) {
					relationlistview.setVisibility(View.VISIBLE);
					unfoldImg.setImageDrawable(getResources().getDrawable(R.drawable.brief_show));
				} else if (relationlistview.getVisibility() == View.VISIBLE) {
					relationlistview.setVisibility(View.GONE);
					unfoldImg.setImageDrawable(getResources().getDrawable(R.drawable.brief_hide));
				}
			}
		});
		shareBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareRelations();
			}
		});
		// Message 1 is posted by onPageShown after loading; handling it rebuilds the graph before
		// startLayout because step reads nodes, edges and their force entries.
		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					hideLoading();
					listAdapter.setItems(listData);
					listAdapter.notifyDataSetChanged();
					explainTV.setText("共 " + roleList.size() + " 条情报，" + relationships.size() + " 条关系");
					initGraph();
					startLayout();
					// After 100 ms both graph views are shown and faded in over 500 ms.
					canvasView.postDelayed(new Runnable() {
						@Override
						public void run() {
							canvasView.setVisibility(View.VISIBLE);
							graphicFrameLayout.setVisibility(View.VISIBLE);
							Animation ani = new AlphaAnimation(0.0f, 1.0f);
							ani.setDuration(500);
							graphicFrameLayout.startAnimation(ani);
							canvasView.startAnimation(ani);
						}
					}, 100);
				}
			}
		};
		nodes = new ArrayList<>();
		edges = new ArrayList<>();
		forceX = new HashMap<>();
		forceY = new HashMap<>();
		nodeById = new HashMap<>();
		nodeViews = new ArrayList<>();
		edgeLabelViews = new ArrayList<>();
		roleList = new ArrayList<>();
		// The surface uses media-overlay z-ordering and a transparent pixel format so the drawn
		// paths sit over the frame; both graph views stay invisible until data is loaded.
		canvasView.setZOrderMediaOverlay(true);
		canvasView.getHolder().setFormat(PixelFormat.TRANSPARENT);
		canvasView.setVisibility(View.INVISIBLE);
		graphicFrameLayout.setVisibility(View.INVISIBLE);
		graphicFrameLayout.setOnTouchListener(touchListener);
		return view;
	}

	/**
	 * 切换到视图时，显示该视图
	 */
	@Override
	public void onPageShown() {
		//如果已经加载过，则不再重复加载
		if (loaded) {
			return;
		}
		// Rows from any earlier load are dropped before the rows are rebuilt.
		listData.clear();
		showLoading();
		roleTree = new RoleTree(bookUUID);
		// When the role tree is empty, message 1 is still posted so the dialog hides and the list
		// and graph are rebuilt from whatever roleList and relationships already hold.
		if (TOOLS.isNullOrEmpty(roleTree)) {
			//-------------------更新Ui
			Message message = new Message();
			message.what = 1;
			uiHandler.sendMessage(message);
			loaded = true;

			return;
		}
		roleList = roleTree.getRoles();
		relationships = DataSyncManager.getInstance().getRoleRelationships(bookUUID);//查询已存在的关系
		//封装数据
		for (int i = 0; i < roleList.size(); i++) {
			Map<String, Object> map = new HashMap<>();
			map.put("myModel", roleList.get(i));
			long rc = 0;
			for (int j = 0; j < relationships.size(); j++) {
				role_relationship tempR = relationships.get(j);
				if (tempR.getRoleUUID_1().equals(roleList.get(i).getUuid())
						|| tempR.getRoleUUID_2().equals(roleList.get(i).getUuid())) {
					rc++;
				}
			}
			map.put("relationCount", rc);
			listData.add(map);
		}
		//对list排序
		Collections.sort(listData, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> o1, Map<String, Object> o2) {
				long rc1 = (long) o1.get("relationCount");
				long rc2 = (long) o2.get("relationCount");
				return (int) (rc2 - rc1);
			}
		});
		//-------------------更新Ui
		Message message = new Message();
		message.what = 1;
		uiHandler.sendMessage(message);
		loaded = true;
	}

	@Override
	public void onBusEvent(MessageEvent event) {
		switch (event.getCode()) {
			case R.string.notify_shareCreator_RelationDone:
				String shareUUID = TOOLS.getJsonValueByKey("shareUUID", event.getData().toString());
				shareRelation(shareUUID);
				break;
		}
	}

	/**
	 * 隐藏LoadingDialog
	 */
	public void hideLoading() {
		if (!TOOLS.isNullOrEmpty(loadingDialog)) {
			loadingDialog.cancel();
		}
	}

	/**
	 * 显示LoadingDialog
	 */
	public void showLoading() {
		// The dialog is built on first use and reused afterwards.
		if (TOOLS.isNullOrEmpty(loadingDialog)) {
			loadingDialog = new LoadingDialog.Builder(getContext())
					.setMessage("请稍等…")
					.setCancelable(false)
					.setCanceledOnTouchOutside(false)
					.create();
		}
		loadingDialog.show();
	}

	/**
	 * 接收Activity_roles_relation_setting的回传信息
	 *
	 * @param requestCode 请求码
	 * @param resultCode  返回码
	 * @param data        返回数据
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a "save" result clears loaded and reloads everything; any other result keeps the
		// current graph.
		if (data != null && resultCode == 37213) {//存储页面
			String backMsg = data.getExtras().getString("result", "");
			if ("save".equals(backMsg)) {//存储情报
				loaded = false;
				onPageShown();
			}
		}
		// Restarts the simulation stopped when the settings screen was opened; the running flag
		// stops a second post if the reload's message already started it.
		startLayout();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unbinder.unbind();
		// Stops the step loop so layoutGraph is not driven after the views are unbound.
		stopLayout();
	}

	@Override
	public void setData(String uuid) {
		bookUUID = uuid;
	}

	/**
	 * Feeds the side list; each row shows a role title, its relation count and a button that opens
	 * the relation settings.
	 */
	public class RelationListAdapter extends BaseAdapter {
		/**
		 * 选中项位置
		 */
		int selectedPosition = -1;
		/**
		 * 列表数据
		 */
		List<Map<String, Object>> items;
		/**
		 * 用来导入布局
		 */
		LayoutInflater inflater;

		public RelationListAdapter(Context context, List<Map<String, Object>> item) {
			items = item;
			inflater = LayoutInflater.from(context);
		}

		public void setItems(List<Map<String, Object>> data) {
			items = data;
		}

		/**
		 * Selecting the highlighted row again clears the selection.
		 */
		public void toggleSelection(int position) {
			if (selectedPosition == position) {
				selectedPosition = -1;
			} else {
				selectedPosition = position;
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			// A fresh row view is inflated for every call, and its text comes from the fragment's
			// listData.
			View itemView = inflater.inflate(R.layout.cell_comm, viewGroup, false);
			LinearLayout itemLayout = itemView.findViewById(R.id.cell_comm_LinearLayout);
			TextView title = itemView.findViewById(R.id.cell_comm_title);
			title.setTextColor(getResources().getColor(R.color.TEXT));
			title.setAlpha(0.87F);
			// The title passes through truncateIfNotVip before display.
			title.setText(DataSyncManager.getInstance().truncateIfNotVip(((roles) listData.get(position).get("myModel")).getTitle()));
			TextView brief = itemView.findViewById(R.id.cell_comm_brief);
			brief.setTextColor(getResources().getColor(R.color.TEXT));
			brief.setAlpha(0.38F);
			brief.setText("关系 " + listData.get(position).get("relationCount") + " 条");
			//按钮
			ImageButton btn = itemView.findViewById(R.id.cell_comm_more_btn);
			btn.setVisibility(View.VISIBLE);
			btn.setAlpha(0.18f);
			btn.setColorFilter(getResources().getColor(R.color.TEXT));
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), Activity_roles_relation_setting.class);
					intent.putExtra("roleUUID_1", ((roles) listData.get(position).get("myModel")).getUuid());
					intent.putExtra("bookUUID", bookUUID);
					// Request code 1 leads back to onActivityResult; the layout is stopped while
					// the other screen is open.
					startActivityForResult(intent, 1);
					stopLayout();
				}
			});
			//选中颜色
			if (position == selectedPosition) {
				itemLayout.setBackgroundColor(getResources().getColor(R.color.TAGBG));
			}
			return itemView;
		}
	}


	/**
	 * ==============================================每个结点的斥力排斥力
	 */
	private void applyRepulsion() {
		// Pushes each node away from every other node closer than 300 units with strength
		// idealLength squared over distance times the repulsion factor; cool later caps the step,
		// so the forces mainly give direction.
		int repulsion = 600;
		// i == j 时跳过结点自身
		double dx = 0, dy = 0;
		double distance = 0;
		for (int i = 0; i < nodes.size(); i++) {
			// Resetting both entries here is what gives applySprings and cool existing keys to
			// read each step.
			forceX.put(nodes.get(i).idNum, 0.0);
			forceY.put(nodes.get(i).idNum, 0.0);
			for (int j = 0; j < nodes.size(); j++) {
				if (i != j) {
					dx = nodes.get(i).x - nodes.get(j).x;
					dy = nodes.get(i).y - nodes.get(j).y;
					distance = (float) Math.sqrt(dx * dx + dy * dy);
				} else {
					continue;
				}
				// Once any pair in this call lies under 30 units apart, the factor stays 4 for the
				// remaining pairs of the call.
				if (distance < 30) {
					repulsion = 4;
				}
				if (distance > 0 && distance < 300) {
					String idNum = nodes.get(i).idNum;
					double fx = forceX.get(idNum);
					double fy = forceY.get(idNum);
					fx += dx / distance * idealLength * idealLength / distance * repulsion;
					fy += dy / distance * idealLength * idealLength / distance * repulsion;
					forceX.put(nodes.get(i).idNum, fx);
					forceY.put(nodes.get(i).idNum, fy);
				}
			}
		}
	}

	/**
	 * 单步迭代：计算斥力与弹簧力，降温后更新构图
	 */
	private void step() {
		// Repulsion must run first because it zeroes the forces that springs then add to.
		applyRepulsion();
		applySprings();
		if (layoutSettling) {
			cool();
		}
		layoutGraph();
	}

	/**
	 * ===============================================弹簧力
	 */
	private void applySprings() {
		// Pulls both ends of every edge toward each other with strength distance squared over
		// idealLength times 6; at distance 500 and idealLength 1000 that is 1500.
		double springTension = 6;
		for (int i = 0; i < edges.size(); i++) {
			// The lookups rely on String.valueOf of each edge end matching the idNum strings built
			// in initGraph.
			String e1 = String.valueOf(edges.get(i).source);
			String e2 = String.valueOf(edges.get(i).target);
			role_node node1 = nodeById.get(e1);
			role_node node2 = nodeById.get(e2);
			double dx = node1.x - node2.x;
			double dy = node1.y - node2.y;
			double distance = (float) Math.sqrt(dx * dx + dy * dy);
			// Coincident ends are skipped, since they have no direction to pull along.
			if (dx != 0 || dy != 0) {
				double fx = forceX.get(e1);
				double fy = forceY.get(e1);
				fx -= distance * dx / idealLength * springTension;
				fy -= distance * dy / idealLength * springTension;
				forceX.put(e1, fx);
				forceY.put(e1, fy);
				fx = forceX.get(e2);
				fy = forceY.get(e2);
				fx += distance * dx / idealLength * springTension;
				fy += distance * dy / idealLength * springTension;
				forceX.put(e2, fx);
				forceY.put(e2, fy);
			}
		}
	}

	/**
	 * 设置结点标签高亮
	 */
	private void setNodeHighlight(int idx, Drawable bg) {
		LinearLayout tagLayout = nodeViews.get(idx);
		TextView tagTV = tagLayout.findViewById(R.id.role_relation_graphic_tagbtn);
		tagTV.setBackground(bg);
	}

	/**
	 * ============================动态添加关系标签
	 */
	private LinearLayout addRelationLabel(String text) {
		// The caller stores the returned view in edgeLabelViews so initGraph can remove it on the
		// next rebuild.
		LinearLayout tagLayout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.tag_small_for_relation_graph_red_btn, null, false);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		tagLayout.setLayoutParams(layoutParams);
		TextView tagTV = tagLayout.findViewById(R.id.relation_tagbtn);
		tagTV.setText(text);
		graphicFrameLayout.addView(tagLayout, layoutParams);
		return tagLayout;
	}

	/**
	 * ========================动态添加角色关系标签
	 */
	private LinearLayout addRoleNodeView(String text) {
		LinearLayout tagLayout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.tag_small_for_relation_graph_roletagbtn, null, false);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		tagLayout.setLayoutParams(layoutParams);
		TextView tagTV = tagLayout.findViewById(R.id.role_relation_graphic_tagbtn);
		// Titles are limited to 8 with "..", and for non-VIP users limited again to 1 with "*".
		text = TOOLS.strShowLimit(text, 8, "..");
		if (!DataSyncManager.getInstance().isVip()) {
			text = TOOLS.strShowLimit(text, 1, "*");
		}
		tagTV.setText(text);
		graphicFrameLayout.addView(tagLayout, layoutParams);
		return tagLayout;
	}

	/**
	 * ========================================更新构图
	 */
	private void layoutGraph() {
		// ButterKnife's unbind clears bound fields, so this stops drawing after the view is
		// destroyed.
		if (canvasView == null) {
			return;
		}
		// Paths are rebuilt from scratch on every frame.
		canvasView.resetPaths();
		if (Math.abs(offsetX - targetOffsetX) > 1) {
			if (offsetX > targetOffsetX) {
				offsetX = offsetX - (offsetX - targetOffsetX) / 10;
			}
			if (offsetX < targetOffsetX) {
				offsetX = offsetX + (targetOffsetX - offsetX) / 10;
			}
		}
		if (Math.abs(offsetY - targetOffsetY) > 1) {
			if (offsetY > targetOffsetY) {
				offsetY = offsetY - (offsetY - targetOffsetY) / 10;
			}
			if (offsetY < targetOffsetY) {
				offsetY = offsetY + (targetOffsetY - offsetY) / 10;
			}
		}
		//=============边=============
		for (int i = 0; i < edges.size(); i++) {
			int id1 = (int) edges.get(i).source;
			int id2 = (int) edges.get(i).target;
			double x1 = nodes.get(id1).x;
			double y1 = nodes.get(id1).y;
			double x2 = nodes.get(id2).x;
			double y2 = nodes.get(id2).y;
			x1 = scaled(x1) + offsetX;//缩放
			y1 = scaled(y1) + offsetY;
			x2 = scaled(x2) + offsetX;
			y2 = scaled(y2) + offsetY;
			CGPoint_D offset = new CGPoint_D(x1, y1);
			CGPoint_D targetOffset = new CGPoint_D(x2, y2);
			//--------连线
			canvasView.getLinePath().moveTo((float) (0 + offsetX), (float) (0 + offsetY));
			canvasView.getLinePath().lineTo((float) (graphWidth * scale + offsetX), (float) (0 + offsetY));
			canvasView.getLinePath().lineTo((float) (graphWidth * scale + offsetX), (float) (graphHeight * scale + offsetY));
			canvasView.getLinePath().lineTo((float) (0 + offsetX), (float) (graphHeight * scale + offsetY));
			canvasView.getLinePath().lineTo((float) (0 + offsetX), (float) (0 + offsetY));
			canvasView.getLinePath().moveTo((float) x1, (float) y1);
			canvasView.getLinePath().lineTo((float) (x2), (float) (y2));
			//--------标签
			LinearLayout tagLayout = edgeLabelViews.get(i);
			// Labels are centred on the edge midpoint using their measured size, which is 0 before
			// the first layout pass.
			int tw = tagLayout.getWidth() / 2;
			int th = tagLayout.getHeight() / 2;
			double tagX = x1 + (x2 - x1) / 2 - tw;
			double tagY = y1 + (y2 - y1) / 2 - th;
			//关系动态标签
			tagLayout.setX((float) tagX);
			tagLayout.setY((float) tagY);
			//箭头
			int len = TOOLS.dip2px(getContext(), 18);
			int dep = TOOLS.dip2px(getContext(), 12);
			// Direction 1 draws the arrow three quarters of the way toward the target: a triangle
			// pointing along +x is built around that point, then rotated by the edge angle.
			if (edges.get(i).direction == 1) {//箭头1 ->
				CGPoint_D pa = new CGPoint_D(
						x1 + (x2 - x1) * 3 / 4,
						y1 + (y2 - y1) * 3 / 4);
				double rotDegree = angleDegrees(offset, targetOffset) * (Math.PI / 180);
				CGPoint_D pb = new CGPoint_D(pa.x, pa.y - len / 2);
				CGPoint_D pc = new CGPoint_D(pa.x + dep, pa.y);
				CGPoint_D pd = new CGPoint_D(pa.x, pa.y + len / 2);
				CGPoint_D pbRot = rotatePoint(pb, pa, rotDegree);
				CGPoint_D pcRot = rotatePoint(pc, pa, rotDegree);
				CGPoint_D pdRot = rotatePoint(pd, pa, rotDegree);
				canvasView.getArrowPath().moveTo((float) pbRot.x, (float) pbRot.y);
				canvasView.getArrowPath().lineTo((float) pcRot.x, (float) pcRot.y);
				canvasView.getArrowPath().lineTo((float) pdRot.x, (float) pdRot.y);
				canvasView.getArrowPath().lineTo((float) pbRot.x, (float) pbRot.y);
			} else if (edges.get(i).direction == -1) {//箭头2 <-
				CGPoint_D pa = new CGPoint_D(
						x1 + (x2 - x1) * 1 / 4,
						y1 + (y2 - y1) * 1 / 4);
				double rotDegree = angleDegrees(offset, targetOffset) * (Math.PI / 180);
				CGPoint_D pb = new CGPoint_D(pa.x, pa.y - len / 2);
				CGPoint_D pc = new CGPoint_D(pa.x - dep, pa.y);
				CGPoint_D pd = new CGPoint_D(pa.x, pa.y + len / 2);
				CGPoint_D pbRot = rotatePoint(pb, pa, rotDegree);
				CGPoint_D pcRot = rotatePoint(pc, pa, rotDegree);
				CGPoint_D pdRot = rotatePoint(pd, pa, rotDegree);
				canvasView.getArrowPath().moveTo((float) pbRot.x, (float) pbRot.y);
				canvasView.getArrowPath().lineTo((float) pcRot.x, (float) pcRot.y);
				canvasView.getArrowPath().lineTo((float) pdRot.x, (float) pdRot.y);
				canvasView.getArrowPath().lineTo((float) pbRot.x, (float) pbRot.y);
			}
		}
		//=========角色结点============
		for (int i = 0; i < nodes.size(); i++) {
			double nX = nodes.get(i).x;
			double nY = nodes.get(i).y;
			nX = scaled(nX) + offsetX;
			nY = scaled(nY) + offsetY;
			LinearLayout tagView = nodeViews.get(i);
			int tw = tagView.getWidth() / 2;
			int th = tagView.getHeight() / 2;
			tagView.setX((float) (nX - tw));
			tagView.setY((float) (nY - th));
		}
		canvasView.redraw();
	}

	/**
	 * 终点和起点进行比较，计算角度值 / 水平右是0度
	 *
	 * @param pa
	 *            起点
	 * @param pb
	 *            终点
	 * @return 角度值
	 */
	private double angleDegrees(CGPoint_D pa, CGPoint_D pb) {
		// Uses screen coordinates with y pointing down, so (0,10) gives 90 and (0,-10) gives -90
		// shifted to 270; zero becomes 360, which is the same rotation.
		CGPoint_D d = new CGPoint_D(pb.x - pa.x, pb.y - pa.y);
		float degree = (float) ((float) Math.atan2(d.y, d.x) * (180 / Math.PI)); // 计算角度
		if (!(degree > 0)) {
			degree = (float) (degree + 360.0);
		}
		return degree;
	}

	/**
	 * 求某点绕圆心旋转后的坐标
	 * @param pa 旋转前坐标
	 * @param pr 圆心
	 * @param radian 弧度值
	 * @return 旋转后的坐标
	 */
	private CGPoint_D rotatePoint(CGPoint_D pa, CGPoint_D pr, double radian) {
		// Standard 2D rotation about pr with each result truncated to int; (10,0) rotated π/2
		// about the origin gives (0,10).
		CGPoint_D ret = new CGPoint_D(0, 0);
		ret.x = (int) ((pa.x - pr.x) * Math.cos(radian) - (pa.y - pr.y) * Math.sin(radian) + pr.x);
		ret.y = (int) ((pa.x - pr.x) * Math.sin(radian) + (pa.y - pr.y) * Math.cos(radian) + pr.y);
		return ret;
	}

	/**
	 * 初始化绘图配置
	 */
	private void initGraph() {
		// Resets zoom, selection and cooling for a fresh layout; temperature starts at 1.0, so
		// each node first moves at most 1 unit per step.
		minScale = 1.0;
		maxScale = 3.0;
		baseScale = 1.0;
		scale = 1;
		selectedIndex = -1;//无结点被按下
		temperature = 1.0;
		minTemperature = 0.05f;
		coolingStep = 0.0002f;
		graphHeight = 3000;//地图高度
		graphWidth = 3000;//地图宽度
		// Centres the graph area horizontally, e.g. a 1080 px screen gives offsetX -960, then
		// centres vertically and lifts it by a third of the frame height.
		offsetX = targetOffsetX = (getResources().getDisplayMetrics().widthPixels - (graphWidth * scale)) / 2;
		targetOffsetY = (getResources().getDisplayMetrics().heightPixels - graphHeight * scale) / 2;
		offsetY = targetOffsetY;
		targetOffsetY = targetOffsetY - graphicFrameLayout.getHeight() / 3;
		offsetY = targetOffsetY;
		nodes.clear();
		edges.clear();
		// Label views from the previous load are taken off the frame before the lists are cleared,
		// so a reload does not stack duplicates.
		for (int i = 0; i < nodeViews.size(); i++) {
			LinearLayout tagLayout = nodeViews.get(i);
			ViewGroup parent = (ViewGroup) tagLayout.getParent();
			parent.removeView(tagLayout);
		}
		for (int i = 0; i < edgeLabelViews.size(); i++) {
			LinearLayout tagLayout = edgeLabelViews.get(i);
			ViewGroup parent = (ViewGroup) tagLayout.getParent();
			parent.removeView(tagLayout);
		}
		nodeViews.clear();
		edgeLabelViews.clear();
		//先通过关系过滤出相关情报
		Map<String, roles> relatedMap = new HashMap<>();
		for (int i = 0; i < relationships.size(); i++) {
			roles role_1 = roleTree.findRoleByUuid(relationships.get(i).getRoleUUID_1());
			roles role_2 = roleTree.findRoleByUuid(relationships.get(i).getRoleUUID_2());
			if (role_1 != null && role_2 != null) {
				relatedMap.put(role_1.getUuid(), role_1);
				relatedMap.put(role_2.getUuid(), role_2);
			}
		}
		//把Map转换为List
		relatedRoles = new ArrayList<>();
		for (Map.Entry<String, roles> entry : relatedMap.entrySet()) {
			roles model = entry.getValue();
			relatedRoles.add(model);
		}
		//再配置关系
		for (int i = 0; i < relationships.size(); i++) {
			role_relationship tempR = relationships.get(i);
			int id1 = -1;
			for (int j = 0; j < relatedRoles.size(); j++) {
				if (tempR.getRoleUUID_1().equals(relatedRoles.get(j).getUuid())) {
					id1 = j;
					break;
				}
			}
			int id2 = -1;
			for (int j = 0; j < relatedRoles.size(); j++) {
				if (tempR.getRoleUUID_2().equals(relatedRoles.get(j).getUuid())) {
					id2 = j;
					break;
				}
			}
			if (id1 != -1 && id2 != -1) {
				role_edge edge = new role_edge(id1, id2, tempR.getDirection());
				edges.add(edge);
				//动态添加标签，与边一一对应
				LinearLayout tagLayout = addRelationLabel(tempR.getRelationStr());
				tagLayout.setTag(i);
				edgeLabelViews.add(tagLayout);
			}
		}
		//再配置角色结点
		for (int i = 0; i < relatedRoles.size(); i++) {
			String idNum = String.valueOf(i);
			role_node node = new role_node(idNum, relatedRoles.get(i).getUuid());
			nodes.add(node);
			nodeById.put(idNum, node);
			//动态添加标签
			LinearLayout tagLayout = addRoleNodeView(relatedRoles.get(i).getTitle());
			tagLayout.setTag(i);
			nodeViews.add(tagLayout);
		}
		if (nodes != null && edges != null) {//开始配置结点
			// Dividing the area among the nodes gives each node about one idealLength square of
			// room.
			idealLength = (float) Math.sqrt((graphWidth * graphHeight) / nodes.size());
		}
		// All nodes start within half a unit of the centre, with random jitter so pairs get a
		// nonzero distance that repulsion can act on.
		for (int i = 0; i < nodes.size(); i++) {
			float midX = (float) (graphWidth * 0.5);
			float midY = (float) (graphHeight * 0.5);
			role_node node = nodes.get(i);
			node.x = (float) (midX + (Math.random() - 0.5) * 1.0);
			node.y = (float) (midY + (Math.random() - 0.5) * 1.0);
		}

	}

	private void openRelationSetting(int idx) {
		// The layout is stopped before leaving; onActivityResult starts it again.
		stopLayout();
		Log.d("hantu", "选择了： " + relatedRoles.get(idx).getTitle());
		Intent i_role = new Intent(getActivity(), Activity_roles_relation_setting.class);
		i_role.putExtra("roleUUID_1", relatedRoles.get(idx).getUuid());
		i_role.putExtra("bookUUID", bookUUID);
		startActivityForResult(i_role, 1);
	}

	/**
	 * 按当前缩放比例换算坐标
	 */
	private double scaled(double val) {
		return val * scale;
	}

	/**
	 * 居中显示某个情报
	 *  @param id       该情报的uuid
	 * @param width    画框的中心位置
	 * @param height   画框的中心高度
	 */
	private void centerOnRole(String id, float width, float height) {
		// Sets only the target offset, so layoutGraph glides the view there; at scale 1 a node at
		// (1500,1500) on a 1000 by 800 canvas gives target (-1000,-1100).
		role_node selectedNode = null;
		for (role_node node : nodes) {
			if (node.uuid.equals(id)) {
				selectedNode = node;
				break;
			}
		}
		double nX = scaled(selectedNode.x);
		double nY = scaled(selectedNode.y);
		nX -= canvasView.getWidth() / 2;
		nY -= canvasView.getHeight() / 2;
		targetOffsetX = -nX;
		targetOffsetY = -nY;
	}

	private void setScale(double s) {
		scale = s;
	}

	public void startLayout() {
		if (!running) {
			// The first step runs after 50 ms; a separate handler ends the settling window 7000 ms
			// later, while temperature keeps the value reached so far.
			layoutHandler.postDelayed(layoutRunnable, 50);
			running = true;
			layoutSettling = true;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					layoutSettling = false;
				}
			}, 7000);
		}
	}

	public void stopLayout() {
		layoutHandler.removeCallbacks(layoutRunnable);
		running = false;
	}

	/**
	 * ===========================================应用降温，按当前温度限制每个结点的位移
	 */
	private void cool() {
		// Temperature drops by the growing coolingStep until it passes minTemperature, then is
		// pinned there.
		if (temperature > minTemperature) {
			double a = temperature - coolingStep;
			temperature = a;
			coolingStep = (float) (coolingStep + 0.0001);
		} else {
			temperature = minTemperature;
		}
		if (temperature < 0) {
			return;
		}
		for (int i = 0; i < nodes.size(); i++) {
			role_node node = nodes.get(i);
			String idNum = node.idNum;
			double fx = forceX.get(idNum);
			double fy = forceY.get(idNum);
			double d = fx * fx + fy * fy;
			// Moves the node along its net force by sqrt(temperature): with temperature 1 and
			// force (30,40) the factor is 0.02 and the move is (0.6,0.8).
			if (d > temperature) {
				double scale = Math.sqrt(temperature / d);
				node.x = node.x + fx * scale;
				node.y = node.y + fy * scale;
			}
		}
	}

	private void shareRelations() {
		// Builds a JSON request with the action, the book title limited to 30 characters and the
		// book uuid; the notify code passed along is the one onBusEvent matches.
		book_details selfBook = DataSyncManager.getInstance().getBookDetails(bookUUID);
		if (TOOLS.isNullOrEmpty(selfBook)) {
			return;
		}
		Map<String, Object> evt_map = new HashMap<>();
		evt_map.put("action", "shareRelation");
		evt_map.put("title", TOOLS.strShowLimit(selfBook.getTitle(), 30, "..."));
		evt_map.put("book_uuid", selfBook.getUuid());
		Gson gs = new Gson();
		String jsonStr = gs.toJson(evt_map);
		DataSyncManager.getInstance().requestShare(jsonStr, R.string.notify_shareCreator_RelationDone);
	}

	public void shareRelation(String shareUUID) {
		// Builds the share link from a resource string plus the share uuid and opens the share
		// window with the book's title and brief.
		book_details selfBook = DataSyncManager.getInstance().getBookDetails(bookUUID);
		if (TOOLS.isNullOrEmpty(selfBook)) {
			return;
		}
		String url = "http://www.share.example/" + getString(R.string.str_share_page_getter) + shareUUID;
		TOOLS.popShareInfoWin(
				selfBook.getTitle(),
				selfBook.getBrief(),
				url,
				getActivity());
	}
}
