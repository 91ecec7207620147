/*
 * Loads a book's articles and its flattened role list on a worker thread, counts how often each
 * role title appears in each article, and draws that matrix in a HotSurfaceView that can be
 * dragged and pinch-zoomed. loadIfNeeded shows a loading dialog, fills roles and counts, then
 * sends a what == 1 message to the handler built in onCreateView. That handler closes the dialog
 * and starts a refresh loop on uiHandler that reposts itself after every tick. Each tick eases
 * offset and scale toward their targets and hands them, with the data, to the view. onDestroyView
 * stops the loop before the views are unbound.
 */
package com.cyvivan.apk.activity.write.analyzer;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.HotSurfaceView;
import com.cyvivan.apk.activity.view.LoadingDialog;
import com.cyvivan.apk.activity.write.treeview.RoleTree;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.utils.TOOLS;

import java.util.ArrayList;
import java.util.List;

import event.MessageEvent;

public class Fragment_analyerHot extends Fragment implements RelationAnalyzerView {

    @BindView(R.id.w_analyer_hot_view)
    HotSurfaceView canvasView;

    /**
     * Flattened roles in RoleTree order; row i of counts belongs to roles[i].
     */
    private List<roles> roles;
    private Boolean displayFlag;
    /**
     * offset and scale are what is drawn, and redraw eases them toward the target values; minScale
     * and maxScale bound the pinch zoom.
     */
    private double scale, targetScale, minScale, maxScale, offsetX, offsetY, targetOffsetX, targetOffsetY;
    private Handler handler;
    private String bookId;
    private boolean loaded = false;
    private LoadingDialog loadingDialog;

    /**
     * Captured at ACTION_DOWN, so a drag or pinch is measured from where the gesture began and not
     * from the previous move event.
     */
    private double touchStartX, touchStartY, startOffsetX, startOffsetY, previousScale;
    //记录屏幕触摸模式，0：无手指触摸，1:单指，2:双指
    private int touchMode = 0;
    //双指按下时两指之间的初始距离
    private float pinchStartDistance = 0;
    private String filter;

    /**
     * The refreshing flag keeps a second call from starting a second self-reposting chain; the
     * first tick runs after 50 ms.
     */
    public void startRefresh(){
        if(!this.refreshing){
            this.uiHandler.postDelayed(this.refreshTask, 50);//50毫秒后开始刷新
            this.refreshing = true;
        }
    }
    public void stopRefresh(){
        // Removing the pending post ends the chain, because refreshTask reposts itself only when
        // it runs.
        this.uiHandler.removeCallbacks(this.refreshTask);//停止刷新
        this.refreshing = false;
    }
    private boolean refreshing = false;
    //主要绘画逻辑方法，刷新时调用
    private void tick()
    {
        this.redraw();
    }
    private void redraw()
    {
        //检查是否已经初始化
        if(this.canvasView == null) return;

        // With no roles loaded, the surface is neither cleared nor drawn.
        if(roles.size() == 0){
            return;
        }

        this.canvasView.clear();

        //回调式的移动效果
        if(Math.abs(this.offsetX - this.targetOffsetX) > 1) {
            if(this.offsetX > this.targetOffsetX) this.offsetX -= (this.offsetX - this.targetOffsetX) / 10;
            if(this.offsetX < this.targetOffsetX) this.offsetX += (this.targetOffsetX - this.offsetX) / 10;
        }
        if(Math.abs(this.offsetY - this.targetOffsetY) > 1) {
            if(this.offsetY > this.targetOffsetY) this.offsetY -= (this.offsetY - this.targetOffsetY) / 10;
            if(this.offsetY < this.targetOffsetY) this.offsetY += (this.targetOffsetY - this.offsetY) / 10;
        }
        //回调式的缩放效果
        if(Math.abs(this.scale - this.targetScale) > 0.01) {
            if(this.scale > this.targetScale) this.scale -= (this.scale - this.targetScale) / 30;
            if(this.scale < this.targetScale) this.scale += (this.targetScale - this.scale) / 30;
        }

        this.canvasView.setData(this.roles, this.counts, this.filter, this.offsetX, this.offsetY, (float) this.scale,this.displayFlag);

        this.canvasView.drawFrame();
    }
    //不同数值对象应用场景缩放
    private double scaleValue(double v) { return (this.scale)*v; }
    /**
     * Setting both values makes a pinch take effect at once instead of easing.
     */
    private void setScale(double s){
        this.targetScale = s;
        this.scale = this.targetScale;
    }

    private List<List<Integer>> counts;

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            double x = e.getX(), y = e.getY();
            // Masking strips the pointer-index bits, so ACTION_POINTER_DOWN matches whichever
            // finger went down second.
            switch(e.getAction() & MotionEvent.ACTION_MASK) {//使用位操作的方式，可以将一个多点触摸的事件转化成单点事件
                case MotionEvent.ACTION_DOWN://单点触听
                    //触点个数
                    touchMode = e.getPointerCount();
                    //记录缩放初始比例
                    previousScale = scale;
                    //记录触听坐标，即手指按下去的位置坐标
                    touchStartX = e.getX();
                    touchStartY = e.getY();
                    //记录滚动条的起始位置
                    startOffsetX = offsetX;
                    startOffsetY = offsetY;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN://多点触听
                    //当有两个手指按在屏幕上时，计算两指之间的距离
                    //触点个数
                    touchMode = 2;
                    // The distance between the first two pointers is the baseline that later pinch
                    // moves are compared against.
                    float x0 = e.getX(0) - e.getX(1);
                    float y0 = e.getY(0) - e.getY(1);
                    pinchStartDistance = (float) Math.sqrt(x0 * x0 + y0 * y0);
                    break;
                case MotionEvent.ACTION_MOVE://滑动时的事件
                    // The new offset is the start offset plus how far the finger has moved, e.g.
                    // start (100,100) moved to (130,90) from offset (0,0) gives offset (30,-10).
                    double scrollX = e.getX() - touchStartX;//移动的距离
                    double scrollY = e.getY() - touchStartY;
                    if(touchMode == 1) {//单指移动，拖动画布
                        offsetX = targetOffsetX = scrollX + startOffsetX;
                        offsetY = targetOffsetY = scrollY + startOffsetY;
                    }
                    else if(touchMode == 2) {//双指移动，缩放画布
                        // getX(1) throws IllegalArgumentException when the event has no second
                        // pointer, and that is caught here.
                        try {
                            //同样还是获取两指之间的距离
                            float x1 = e.getX(0) - e.getX(1);
                            float y1 = e.getY(0) - e.getY(1);
                            float pointerDistance = (float) Math.sqrt(x1 * x1 + y1 * y1);
                            float screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
                            // Change in finger distance as a fraction of screen width, doubled
                            // when pinching in. E.g. width 1080, start 300, now 570: 1 + 0.25 =
                            // 1.25. At 30 apart the change is -0.25, doubled to -0.5, giving 0.5.
                            // The result is then clamped to 0.3..2.
                            float diffScale = (pointerDistance - pinchStartDistance) / screenWidth;
                            if(diffScale < 0) diffScale *= 2;//双指收缩的速度更快

                            double newScale = previousScale + diffScale;//缩放比例

                            if(newScale > maxScale) newScale = maxScale;
                            if(newScale < minScale) newScale = minScale;
                            setScale(newScale);

                        } catch(IllegalArgumentException ex) { ex.printStackTrace(); }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // -1 matches neither move branch, so moves after a lift do nothing until the
                    // next ACTION_DOWN.
                    touchMode = -1;
                    break;
            }
            // Consuming every event keeps the rest of the gesture coming to this listener.
            return true;
        }
    };
    public void dismissLoading() {
        if(!TOOLS.isNullOrEmpty(this.loadingDialog)) {
            this.loadingDialog.cancel();
        }
    }

    /**
     * The dialog is created on first use and reused by later calls.
     */
    public void showLoading() {
        if(TOOLS.isNullOrEmpty(this.loadingDialog)) {
            //即时创建加载对话框
            LoadingDialog.Builder builder = new LoadingDialog.Builder(this.getContext())
                    .setMessage("请稍等…")
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false);
            this.loadingDialog = builder.create();
        }
        this.loadingDialog.show();
    }

    @Override
    public void onMessage(MessageEvent event) {

    }

    public Fragment_analyerHot(){
    }

    /**
     * loaded is set as soon as the worker starts, so repeat calls during loading return early. The
     * worker reads bookId and sends to handler, so setData and onCreateView must both come first.
     */
    @Override
    public void loadIfNeeded(){
        if(this.loaded) {
            return;
        }
        this.showLoading();

        new Thread() {
            @Override
            public void run() {
                //本地获取文章结构
                articleList = DataSyncManager.getInstance().getArticleArrInOrder(bookId);

                roleLoader = new RoleTree(bookId);
                if(!TOOLS.isNullOrEmpty(roleLoader))
                {
                    roles = roleLoader.flatten();

                    // counts[i][j] is the number of times role i's title occurs in article j's
                    // body; 2 roles and 3 articles give 2 rows of 3.
                    for (int i = 0; i < roles.size(); i++) {
                        List<Integer> temp = new ArrayList<>();
                        for (int j = 0; j < articleList.size(); j++) {
                            temp.add(TOOLS.appearNumber(articleList.get(j).getBody(),roles.get(i).getTitle()));
                        }
                        counts.add(temp);
                    }
                }

                // Hands the result back to the main thread, where handler's what == 1 branch shows
                // it.
                Message m = new Message();
                m.what = 1;
                handler.sendMessage(m);

            }
        }.start();

        this.loaded = true;
    }
    private RoleTree roleLoader;
    private List<articles> articleList;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_analyer_hot, container, false);
        unbinder = ButterKnife.bind(this, rootView);

        // View state is reset each time the view is created, but loaded data is kept. A recreated view
        // therefore gets no reload and redraws what was loaded.
        if(this.roles == null) this.roles = new ArrayList<>();
        // The VIP flag is read again on each view creation and passed to the surface view on every
        // frame.
        this.displayFlag = DataSyncManager.getInstance().isVip();
        if(this.counts == null) this.counts = new ArrayList<>();
        this.targetOffsetY = 0;
        this.targetOffsetX = 0;
        this.offsetY = 0;
        this.offsetX = 0;
        this.scale = 1;
        this.targetScale = 1;
        this.minScale = 0.3;
        this.maxScale = 2;
        this.filter = "";
        this.canvasView.setOnTouchListener(touchListener);
        // Puts the surface in the media-overlay layer with a transparent pixel format, so its
        // undrawn areas show what lies behind it.
        this.canvasView.setZOrderMediaOverlay(true);
        this.canvasView.getHolder().setFormat(PixelFormat.TRANSPARENT);

        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if(msg.what == 1){
                    dismissLoading();
                    // Without roles, or once the view is unbound, the refresh loop is not started.
                    if(roles.size() == 0 || canvasView == null){
                        return;
                    }
                    Log.d("hantu","handler");

                    startRefresh();
                    canvasView.setVisibility(View.VISIBLE);
                }
            }
        };

        // counts having one row per role means the worker finished before this view was made, so
        // the view starts drawing without waiting for a message.
        if(this.loaded && this.roles.size() > 0 && this.counts.size() == this.roles.size()){
            startRefresh();
            this.canvasView.setVisibility(View.VISIBLE);
        }

        return rootView;

    }
    Unbinder unbinder;
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopRefresh();
        //绑定解除
        unbinder.unbind();
    }

    /**
     * Stores the book id that the loader's worker reads.
     */
    @Override
    public void setData(String bookId) {
        this.bookId = bookId;
    }
    //动图计数器
    Handler uiHandler = new Handler();
    /**
     * Reposting right after each tick redraws continuously at the main looper's pace until
     * stopRefresh removes it.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            tick();
            uiHandler.post(this);
        }
    };
}
