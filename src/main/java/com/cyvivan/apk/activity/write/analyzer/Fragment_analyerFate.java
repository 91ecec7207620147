/*
 * Builds a co-occurrence graph of a book's roles and shows it both as a ranked list and as an
 * animated, draggable, zoomable drawing. setData stores the book id. loadIfNeeded then counts, on
 * a background thread, how many paragraphs name each pair of roles, builds one row per role and
 * sends the rows to the main-thread handler. The handler fills the list and starts a
 * self-reposting loop. Each tick the loop eases offset and scale toward targets and passes roles,
 * counts and the selected uuid to the surface view. Drags, pinches and row taps move those
 * targets.
 */
package com.cyvivan.apk.activity.write.analyzer;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.FatesSurfaceView;
import com.cyvivan.apk.activity.view.LoadingDialog;
import com.cyvivan.apk.activity.write.treeview.RoleTree;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.utils.TOOLS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import event.MessageEvent;

public class Fragment_analyerFate extends Fragment implements RelationAnalyzerView {
    //================ View相关 ================
    Unbinder unbinder;
    @BindView(R.id.w_analyer_fate_explainTV)
    TextView explainTV;
    @BindView(R.id.w_analyer_fate_listview)
    ListView fateListview;
    @BindView(R.id.w_analyer_fate_view)
    FatesSurfaceView canvasView;

    private LoadingDialog progressDialog;//提示
    private RoleAdapter adapter;
    private Handler handler;

    //================ 数据相关 ================
    private String bookId;
    private RoleTree roleLoader;
    /**
     * Set to true as soon as the loader thread starts, so repeat calls to loadIfNeeded do nothing;
     * it is cleared again only when onCreateView builds a new view.
     */
    private boolean loaded = false;

    /**
     * Roles in flatten order; relationCounts gets one key per unordered pair, written as
     * earlierUuid_laterUuid in this order and starting at 0.
     */
    private List<roles> roleList;
    //关系次数字典
    private Map<String, Integer> relationCounts;
    //最大关系值
    private Integer maxRelationCount;

    /**
     * An empty string means no role is selected; RoleAdapter.selectItem sets it and drawFrame
     * passes it to the surface view on each frame.
     */
    private String selectedUuid;    //当前选中的人物UUID

    //绘制数据集合
    private List<Map<String, Object>> resultList;


    //================ 动画相关 ================
    //动画
    private boolean animating = false;
    //拖动和缩放
    private double originX;
    private double originY;
    /**
     * Pointer position at ACTION_DOWN; drag offsets are measured from here and added to
     * originX/originY, the view offset captured at the same moment.
     */
    private double touchStartX;
    private double touchStartY;
    /**
     * 0 before any touch, 1 for a one-finger drag, 2 once a second finger lands, -1 after release;
     * ACTION_MOVE acts only on 1 or 2.
     */
    private int touchMode = 0;
    /**
     * Finger spacing in pixels when the second pointer went down; the pinch changes scale by how
     * much the spacing has grown since then.
     */
    private float initialPinchDistance = 0f;
    /**
     * currentScale at ACTION_DOWN, the base that the pinch delta is added to.
     */
    private double startScale;
    //动画效果
    private double targetX;
    /**
     * drawFrame moves each current value a fraction of the way toward its target on every tick;
     * touch input writes both values so the view follows the finger without lag.
     */
    private double targetY;
    private double currentX;
    private double currentY;
    //缩放
    private double targetScale;
    private double currentScale;
    /**
     * Pinch results are clamped to the range from minScale to maxScale, which onCreateView sets to
     * 0.5 and 2.
     */
    private double maxScale;
    private double minScale;


    //待处理任务标志
    private boolean pendingFlag = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_analyer_fate, container, false);
        unbinder = ButterKnife.bind(this, view);

        roleList = new ArrayList<>();
        relationCounts = new HashMap<>();
        resultList = new ArrayList<>();
        // A new view needs a fresh load, so the flag is cleared together with the new collections.
        loaded = false;

        //初始化
        targetY = 0;
        targetX = 0;
        currentY = 0;
        currentX = 0;
        // Starting below the target scale of 1 makes the drawing grow into place, by a thirtieth
        // of the remaining gap per tick, once animation starts.
        currentScale = 0.8;
        targetScale = 1;
        minScale = 0.5f;
        maxScale = 2f;
        maxRelationCount = 0;
        selectedUuid = "";

        // The adapter is given resultList itself, so rows the handler adds to it later show up
        // after notifyDataSetChanged.
        adapter = new RoleAdapter(getContext(), resultList);
        fateListview.setAdapter(adapter);
        fateListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                //若切换选中状态，就调整缩放和偏移
                if (adapter.selectedPosition != position) {
                    // Picking a different row recenters the drawing on the canvas center at scale
                    // 1, and drawFrame eases it there; tapping the selected row again only
                    // deselects it and leaves the view where it is.
                    targetX = canvasView.getWidth() / 2;
                    targetY = canvasView.getHeight() / 2;
                    targetScale = 1;
                }
                // selectItem toggles the selection; invalidating rebuilds every row so the
                // highlight moves to the new row.
                adapter.selectItem(position);
                adapter.notifyDataSetInvalidated();
            }
        });

        canvasView.setOnTouchListener(this.touchListener);
        canvasView.setZOrderMediaOverlay(true);// 设置画布 背景透明
        canvasView.getHolder().setFormat(PixelFormat.TRANSPARENT);

        //处理子线程的返回消息
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The Handler is created in onCreateView, so this runs on the main thread; message
                // code 1 carries the row list that loadIfNeeded built.
                super.handleMessage(msg);
                //——————————————分配子线程局部变量的返回值——————————————
                if (msg.what == 1) {
                    dismissProgress();
                    // The view may have been unbound while the thread ran, leaving canvasView
                    // null; an empty role list leaves nothing to draw, so the list stays empty and
                    // the loop does not start.
                    if (canvasView == null) return;
                    if (roleList.size() == 0) return;
                    resultList.addAll((List<Map<String, Object>>) msg.obj);
                    //初始化一些坐标
                    currentX = targetX = canvasView.getWidth()/2;
                    currentY = targetY = canvasView.getHeight()/2;
                    // The offset already starts at the canvas center, so on the first frames only
                    // the scale animates.
                    startAnimation();
                    //绘制数据
                    canvasView.setVisibility(View.VISIBLE);
                    adapter.setItems(resultList);
                    adapter.notifyDataSetChanged();
                }
            }
        };
        return view;
    }

    @Override
    public void onMessage(MessageEvent msg) {

    }

    //开始动画
    public void startAnimation() {
        //是否已经在播放动画
        //这一段代码实现了判断计时器是否已经开始运行，防止冗余
        if (!animating) {
            // The first tick is posted 50 ms later, after which animRunnable reposts itself; the
            // animating flag stops a second call from starting a parallel chain of posts.
            animHandler.postDelayed(animRunnable, 50);
            animating = true;
        }
    }

    //结束动画
    public void stopAnimation() {
        // Removing the pending post ends the self-reposting chain; onDestroyView calls this.
        animHandler.removeCallbacks(animRunnable);
        animating = false;
    }


    //加载数据
    @Override
    public void loadIfNeeded() {
        // bookId must already be set through setData, because RoleTree and getArticleArrInOrder
        // both read it.
        if (loaded) {
            return;
        }
        showProgress();
        new Thread() {
            @Override
            public void run() {
                // Stays empty when no role tree is found, and the handler then shows nothing.
                List<Map<String, Object>> loadedList = new ArrayList<>();
                roleLoader = new RoleTree(bookId);

                if (!TOOLS.isNullOrEmpty(roleLoader)) {
                    //注释代码1：检测角色出现关系就建立人物关系字典、规范化字典
                    relationCounts.clear();
                    // relationCounts is refilled with 0 for every pair: roles A, B and C give the
                    // keys A_B, A_C and B_C.
                    roleList = roleLoader.flatten();
                    //初始化关系字典
                    for (int i = 0; i < roleList.size(); i++) {
                        roles model1 = roleList.get(i);
                        // The last role has no later partner, so it gets no inner loop.
                        if (i != roleList.size() - 1) {
                            for (int i2 = i + 1; i2 < roleList.size(); i2++) {
                                roles model2 = roleList.get(i2);
                                String key_1 = model1.getUuid() + "_" + model2.getUuid();
                                //初始化关系字典
                                relationCounts.put(key_1, 0);
                            }
                        }
                    }
                    //2.遍历所有文章
                    List<articles> articleArr = DataSyncManager.getInstance().getArticleArrInOrder(bookId);
                    // Articles are scanned in the order the sync manager returns them; empty
                    // bodies are skipped, and each remaining body is split into paragraphs on
                    // newlines.
                    for (articles articleItem : articleArr) {
                        if (TOOLS.isNullOrEmpty(articleItem.getBody())) {
                            continue;
                        }
                        //3.遍历这一篇文章的每段内容
                        String[] bodyArr = articleItem.getBody().split("\n");
                        for (String body : bodyArr) {
                            // Empty paragraphs, such as those between consecutive line breaks, add
                            // nothing.
                            if ("".equals(body)) continue;
                            //此段内容中出现的所有角色都要建立关联
                            List<roles> contentArr = new ArrayList<>();
                            //4.遍历所有人物判断人物名称有无在内容中出现
                            for (roles roleItem : roleList) {
                                String title = roleItem.getTitle();
                                // A plain substring test: the role counts as present if its title
                                // appears anywhere in the paragraph, and it is added once however
                                // often it is named.
                                if (body.contains(title)) {
                                    contentArr.add(roleItem);
                                }
                            }
                            //出现了多个角色名称，则视为这几个人（超过两个则多选）之间有关联
                            if (contentArr.size() > 1) {
                                // Every pair among the named roles gains 1, so a paragraph naming
                                // A, B and C adds 1 to A_B, A_C and B_C. The forward key is tried
                                // first, then the reversed one, and a pair with neither key is not
                                // counted.
                                for (int i = 0; i < contentArr.size(); i++) {
                                    roles model1 = contentArr.get(i);
                                    if (i != contentArr.size() - 1) {
                                        for (int i2 = i + 1; i2 < contentArr.size(); i2++) {
                                            roles model2 = contentArr.get(i2);
                                            String key_1 = model1.getUuid() + "_" + model2.getUuid();
                                            String key_2 = model2.getUuid() + "_" + model1.getUuid();
                                            //已经存在互为倒数的字典键
                                            if (relationCounts.containsKey(key_1)) {
                                                // maxRelationCount, the largest pair count, goes to
                                                // the surface view on each frame; only onCreateView
                                                // sets it back to 0.
                                                int count = relationCounts.get(key_1) + 1;
                                                relationCounts.put(key_1, count);
                                                //记录关系值的最大值
                                                if (count > maxRelationCount) maxRelationCount = count;
                                            } else if (relationCounts.containsKey(key_2)) {
                                                int count = relationCounts.get(key_2) + 1;
                                                relationCounts.put(key_2, count);
                                                //记录关系值的最大值
                                                if (count > maxRelationCount) maxRelationCount = count;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    //注释代码2：拼接规范化数据集合，用于UI展示
                    //5：拼接每条数据，一个角色为一条数据
                    for (int i = 0; i < roleList.size(); i++) {
                        // One row per role: each pair key containing this role's uuid adds its
                        // count to totalCount and a key_1/key_2/value entry to the row, including
                        // pairs whose count is 0.
                        roles model = roleList.get(i);
                        //初次拼接该角色的关系出现字典
                        List<Map<String, Object>> relationDicArrTmp = new ArrayList<>();
                        //该角色和他人的关系出现总值
                        int totalCount = 0;
                        //6：遍历总关系表，拼接数据
                        //分割出两个key_uuid
                        for (Map.Entry<String, Integer> entry : relationCounts.entrySet()) {
                            // keyArr[0] and keyArr[1] are the two uuids only as long as neither
                            // uuid contains an underscore.
                            String[] keyArr = entry.getKey().split("_");
                            String key_1 = keyArr[0];
                            String key_2 = keyArr[1];
                            //第二层筛选，key_1或者key_2之一包含该元素的uuid即可（一个人物的所有微观关系）
                            if (key_1.equals(model.getUuid()) || key_2.equals(model.getUuid())) {
                                //拼接所有关系出现总值
                                totalCount += entry.getValue();
                                //单个关系词典由一对uuid+值组成
                                Map<String, Object> dic = new HashMap<>();
                                dic.put("key_1", key_1);
                                dic.put("key_2", key_2);
                                dic.put("value", entry.getValue());
                                relationDicArrTmp.add(dic);
                            }
                        }
                        //倒序排 关系出现的总值
                        Collections.sort(relationDicArrTmp, new Comparator<Map<String, Object>>() {
                            @Override
                            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                                // Sorts by value, highest first, so the strongest partners lead;
                                // getView depends on this order because it looks at only the first
                                // ten entries.
                                int sort_1 = (int) o1.get("value");
                                int sort_2 = (int) o2.get("value");
                                return sort_2 - sort_1;
                            }
                        });
                        //一条数据需要包含完整的人物+当前角色的关系值总表
                        Map<String, Object> maps = new HashMap<>();
                        // The adapter reads back these keys: totalCount, relationDicArr and
                        // myModel, which is the role itself.
                        maps.put("totalCount", totalCount);
                        maps.put("relationDicArr", relationDicArrTmp);
                        maps.put("myModel", model);
                        loadedList.add(maps);
                    }
                    //倒序排 某个人的关系出现的 总值（所有关系之和值）
                    Collections.sort(loadedList, new Comparator<Map<String, Object>>() {
                        @Override
                        public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                            // Rows are ordered by totalCount, highest first, so the most connected
                            // role heads the list; for example, totals 5, 0 and 9 become 9, 5 and
                            // 0.
                            int sort_1 = (int) o1.get("totalCount");
                            int sort_2 = (int) o2.get("totalCount");
                            return sort_2 - sort_1;
                        }
                    });
                }
                //——————————————通知主线程数据已加载——————————————
                Message msg = new Message();
                // Code 1 is the only one handleMessage acts on; the list is sent even when it is
                // empty.
                msg.what = 1;
                msg.obj = loadedList;
                handler.sendMessage(msg);
            }
        }.start();
        // Set on the calling thread right after start, before the background work finishes.
        loaded = true;
    }

    //销毁
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unbind nulls the bound views, so a message that arrives later sees canvasView as null
        // and returns.
        unbinder.unbind();
        // Without this call the reposting runnable would keep ticking after the view is gone.
        stopAnimation();
    }

    //宿主的表回调
    @Override
    public void setData(String id) {
        // Only stores the id; loadIfNeeded depends on it, so this call must come first.
        bookId = id;
    }

    //关闭提示框
    public void dismissProgress() {
        if (!TOOLS.isNullOrEmpty(progressDialog)) {
            progressDialog.cancel();
        }
    }

    //显示提示框
    public void showProgress() {
        // The dialog is built once, cannot be cancelled, and is reused by later calls.
        if (TOOLS.isNullOrEmpty(progressDialog)) {
            LoadingDialog.Builder mbuilder = new LoadingDialog.Builder(getContext())
                    .setMessage("请稍等…")
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false);
            progressDialog = mbuilder.create();
        }
        progressDialog.show();
    }

    //======================== 画线部分 ========================//
    //执行动态线
    Handler animHandler = new Handler();

    /**
     * Each run draws one frame and posts itself again with no delay, so frames follow as fast as
     * the main looper reaches them until stopAnimation removes the post.
     */
    Runnable animRunnable = new Runnable() {

        @Override
        public void run() {
            // 被调度执行，并安排下一次执行
            Fragment_analyerFate.this.onAnimationTick();
            animHandler.post(this);
        }
    };

    //每次定时执行会来到这里
    private void onAnimationTick() {
        drawFrame();
    }

    //画线
    private void drawFrame() {
        // Ticks do nothing until data arrives, and nothing after the view has been unbound.
        if (canvasView == null) return;
        if (roleList.size() == 0) return;

        // The previous frame's lines are cleared before redrawing.
        canvasView.clearPath();

        //偏移动画
        if (Math.abs(currentX - targetX) > 1) {
            // Each axis moves a tenth of the remaining gap per tick and stops within 1 pixel;
            // going from 0 toward 100, x becomes 10, then 19, then 27.1.
            if (currentX > targetX) {
                currentX = currentX - (currentX - targetX) / 10;
            }
            if (currentX < targetX) {
                currentX = currentX + (targetX - currentX) / 10;
            }
        }
        if (Math.abs(currentY - targetY) > 1) {
            if (currentY > targetY) {
                currentY = currentY - (currentY - targetY) / 10;
            }
            if (currentY < targetY) {
                currentY = currentY + (targetY - currentY) / 10;
            }
        }

        //缩放动画
        if (Math.abs(currentScale - targetScale) > 0.01) {
            // Scale moves a thirtieth of the gap per tick until it is within 0.01; going from the
            // initial 0.8 toward 1, the first tick gives about 0.8067.
            if (currentScale > targetScale) {
                currentScale = currentScale - (currentScale - targetScale) / 30;
            }
            if (currentScale < targetScale) {
                currentScale = currentScale + (targetScale - currentScale) / 30;
            }
        }

        //向子View传递数据和动画参数
        canvasView.setData(roleList, currentX, currentY, (float) currentScale, relationCounts, maxRelationCount, selectedUuid);
        //控制子view画线
        canvasView.drawFrame();
    }

    //放大效果
    private double applyScale(double x) {
        return x * currentScale;
    }

    //赋值缩放
    private void setScale(double scale) {
        // Writing both values applies the pinch at once instead of easing toward it.
        targetScale = scale;
        currentScale = scale;
    }

    //手势处理
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            double tapX = event.getX();
            double tapY = event.getY();
            // Masking removes the pointer index, so ACTION_POINTER_DOWN is recognised whichever
            // finger comes second.
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // A one-finger touch gives mode 1; the drag origin and the starting scale are
                    // captured here.
                    touchMode = event.getPointerCount();
                    startScale = currentScale;
                    touchStartX = event.getX();
                    touchStartY = event.getY();
                    originX = currentX;
                    originY = currentY;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    touchMode = 2;
                    float x = event.getX(0) - event.getX(1);
                    float y = event.getY(0) - event.getY(1);
                    // Distance between the first two pointers, computed with Pythagoras.
                    initialPinchDistance = (float) Math.sqrt(x * x + y * y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    //偏移
                    double offsetX = event.getX() - touchStartX;
                    double offsetY = event.getY() - touchStartY;
                    //移动
                    if (touchMode == 1) {
                        // The finger's offset from its start is added to the view offset saved at
                        // touch start; both current and target are written, so drawFrame makes no
                        // easing step.
                        currentX = targetX = originX + offsetX;
                        currentY = targetY = originY + offsetY;
                        //缩放
                    } else if (touchMode == 2) {
                        try {
                            // On a screen 1080 pixels wide, spreading the fingers 540 pixels
                            // further apart adds 0.5 to the start scale; pinching them 540 closer
                            // gives -0.5, doubled to -1, and the result is clamped to minScale.
                            float dx = event.getX(0) - event.getX(1);
                            float dy = event.getY(0) - event.getY(1);
                            float distance = (float) Math.sqrt(dx * dx + dy * dy);

                            float w = getContext().getResources().getDisplayMetrics().widthPixels;
                            float indy = ((float) (distance - initialPinchDistance)) / w;

                            // Shrinking is doubled, so pinching in zooms out twice as fast as
                            // spreading zooms in.
                            if (indy < 0) {
                                indy = indy * 2;
                            }

                            double scale = startScale + indy;
                            if (scale > maxScale) {
                                scale = maxScale;
                            }
                            if (scale < minScale) {
                                scale = minScale;
                            }

                            setScale(scale);

                        } catch (IllegalArgumentException e) {
                            // While touchMode is still 2, a move with only one pointer left can
                            // make getX(1) throw; that move is skipped.
                            e.printStackTrace();
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // -1 makes later moves do nothing until the next ACTION_DOWN; lifting just one
                    // finger leaves the mode at 2.
                    touchMode = -1;
                    break;
                default:
                    break;
            }
            // Returning true consumes every event, so the rest of the gesture keeps coming to this
            // listener.
            return true;
        }
    };

    //角色适配器
    public class RoleAdapter extends BaseAdapter {
        /**
         * The same list object as resultList; getView and selectItem read resultList directly.
         */
        List<Map<String, Object>> items;
        LayoutInflater inflater;
        /**
         * -1 means no row is selected; this value changes together with the fragment's
         * selectedUuid.
         */
        int selectedPosition = -1;

        public RoleAdapter(Context ctx, List<Map<String, Object>> data) {
            items = data;
            inflater = LayoutInflater.from(ctx);
        }

        public void setItems(List<Map<String, Object>> myItems) {
            this.items = myItems;
        }

        //刷新选中位置，以及选中UUID
        public void selectItem(int position) {
            // A second tap on the selected row clears both values; otherwise the uuid is read from
            // the row's myModel entry.
            if (selectedPosition == position) {
                selectedPosition = -1;
                selectedUuid = "";
            } else {
                selectedPosition = position;
                Map<String, Object> maps = resultList.get(position);
                roles myModel = (roles) maps.get("myModel");
                selectedUuid = myModel.getUuid();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every call inflates a fresh row view; convertView is not reused.
            View rootView = inflater.inflate(R.layout.cell_comm, parent, false);
            LinearLayout linearLayout = rootView.findViewById(R.id.cell_comm_LinearLayout);
            //1级关系 总视图
            //初始化当前行
            Map<String, Object> maps = resultList.get(position);
            //取出其中一列人物信息
            roles myModel = (roles) maps.get("myModel");
            //展示人物的title
            TextView title = rootView.findViewById(R.id.cell_comm_title);
            title.setTextColor(getResources().getColor(R.color.TEXT));
            title.setAlpha(0.87f);
            title.setText(DataSyncManager.getInstance().truncateIfNotVip(myModel.getTitle()));

            //重点，2级关系处理 分类展示所有关系人物和关系出现的值，从高到低排好序，在最初处理数据集合的时候已经ok了
            //获取关系总表
            List<Map<String, Object>> arr = (List<Map<String, Object>>) maps.get("relationDicArr");
            String relationStr = "";
            for (int index = 0; index < arr.size(); index++) {
                // Only entries at index 0 to 9 are examined; since they are sorted by count, these
                // are the top ten partners, and entries with count 0 are skipped, so fewer than
                // ten names can appear.
                if (index <= 9) {
                    Map<String, Object> dic = arr.get(index);
                    String key_1 = (String) dic.get("key_1");
                    String key_2 = (String) dic.get("key_2");
                    Integer value = (Integer) dic.get("value");
                    //关系值为0的不显示
                    if (value == 0) continue;
                    //遍历所有关系，找到当前行人物出现的关系字典
                    if (key_1.equals(myModel.getUuid()) || key_2.equals(myModel.getUuid())) {
                        //key_2才是该参数关系人物的uuid
                        if (key_2.equals(myModel.getUuid())) {
                            // Each entry has this role's uuid on one side; after the swap, key_2
                            // holds the partner's uuid.
                            key_2 = key_1;
                        }
                        //得到关系人物model
                        roles roleModel = null;
                        // Linear search of roleList for the partner; a uuid that is not found adds
                        // nothing to the text.
                        for (int i = 0; i < roleList.size(); i++) {
                            if (key_2.equals(roleList.get(i).getUuid())) {
                                roleModel = roleList.get(i);
                                break;
                            }
                        }
                        //拼接关系词
                        if (roleModel != null) {
                            String roleTitle = roleModel.getTitle();
                            // Builds text such as "B/3  C/1  ", giving each partner's title and
                            // shared-paragraph count.
                            relationStr = relationStr + roleTitle + "/" + value + "  ";
                        }
                    }
                } else {
                    break;
                }
            }
            //展示人物的关系信息
            TextView brief = rootView.findViewById(R.id.cell_comm_brief);
            brief.setTextColor(getResources().getColor(R.color.TEXT));
            brief.setAlpha(0.38f);
            brief.setText(DataSyncManager.getInstance().truncateIfNotVip(relationStr));
            //选中状态
            if (position == selectedPosition) {
                // Only the selected row gets the highlight; every other row keeps the layout's
                // background because rows are inflated fresh each time.
                linearLayout.setBackgroundColor(getResources().getColor(R.color.TAGBG));
            }
            return rootView;
        }
    }
}
