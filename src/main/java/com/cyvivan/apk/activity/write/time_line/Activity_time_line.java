/*
 * Shows a book's roles, articles, volumes and inspirations as nodes on a zoomable timeline drawn
 * on an SLSurfaceView by a background loop. setUpViewAndData reads the book UUID from the Intent,
 * and reloadTimeLine then loads the models allowed by the saved display filter into basicModels.
 * Those models are fed to the view one per handler tick through drawNodesTask, and the draw thread
 * is started. View callbacks (creating at a time position, node command menus, relation lists)
 * open popups, many of which stop the draw loop; their results are written through
 * DataSyncManager, then basicModels and the view are updated together so both stay in step. Bus
 * events restart drawing, apply relation changes and reload after a sync.
 */
package com.cyvivan.apk.activity.write.time_line;
import com.kw.rxbus.RxBus;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;

import butterknife.BindView;

import com.google.gson.Gson;
import com.soldeno.droppy.DroppyClickCallbackInterface;
import com.soldeno.droppy.DroppyMenuItem;
import com.soldeno.droppy.DroppyMenuPopup;
import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.ConfirmPopup;
import com.cyvivan.apk.activity.view.DroppyMenuBuilder;
import com.cyvivan.apk.activity.view.ExportResultPopup;
import com.cyvivan.apk.activity.view.PopCreateMenu;
import com.cyvivan.apk.activity.view.PopInputFragment;
import com.cyvivan.apk.activity.view.PopTimeLineDisplaySetting;
import com.cyvivan.apk.activity.view.PopTimeLineEditTimeNode;
import com.cyvivan.apk.activity.view.PopTimeLineSelectModel;
import com.cyvivan.apk.activity.write.treeview.TreeNode;
import com.cyvivan.apk.activity.write.treeview.TreeUtils;
import com.cyvivan.apk.activity.view.PopTimeLineSelectRation;
import com.cyvivan.apk.activity.view.PopTimeLineSetting;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.SLNodeInterface;
import com.cyvivan.apk.model.SLTimeModel;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.basicModel;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.book_volumes;
import com.cyvivan.apk.model.sync.inspirations;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.utils.TOOLS;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import event.MessageEvent;

/**
 * The activity implements Runnable itself, so its run() method is the body of the draw thread that
 * startRefreshThread creates.
 */
public class Activity_time_line extends Activity_base implements Runnable{
    @BindView(R.id.map_zoomAddBtn) Button zoomAddBtn;
    @BindView(R.id.map_zoomSubBtn) Button zoomSubBtn;
    @BindView(R.id.story_line_edit_more_btn) AppCompatButton editMoreBtn;
    /**
     * Set by command type 7 from the view just before the edit menu opens; every edit-menu action
     * reads it, so it must still hold the node the menu was opened for.
     */
    private String selectedNodeUuid; // 选中的Node的UUID

    @BindView(R.id.story_line_more_btn) AppCompatImageButton moreBtn;
    @BindView(R.id.story_line_display_btn) AppCompatImageButton displayFilterBtn;
    /**
     * Display filter parsed from shared preferences; only its keys are passed to the model query
     * in reloadTimeLine.
     */
    private Map<String, Object> displayTypes;
    // sp保存的key, 由bookId拼接 HT_APPSetting_time_line_display_type 而生成
    private String displaySettingKey;
    /**
     * Surface view that holds node layout and drawing; every node add, update, remove and locate
     * call in this class goes through it.
     */
    private SLSurfaceView timeLineView;

    /**
     * Written on the UI thread and polled by the draw thread on each frame, hence volatile;
     * clearing it ends the loop after the current frame.
     */
    private volatile boolean refreshing = false;
    /**
     * Identity of the one draw thread allowed to keep running; a thread that finds itself replaced
     * here leaves its loop.
     */
    private volatile Thread refreshThread;
    /**
     * Held for each frame so that a replaced draw thread cannot draw while it checks whether it is
     * still current.
     */
    private final Object drawLock = new Object();
    /**
     * Display height in pixels, recomputed on configuration change and used to place the edit-menu
     * anchor near the bottom of the screen.
     */
    private float screenHeight;

    private String bookUuid;
    /**
     * Node to center on once loading ends, taken from the Intent; cleared after use.
     */
    private String initialNodeUuid;
    /**
     * Becomes true after the first complete load; sync-end events are ignored until then.
     */
    private boolean dataLoaded = false;
    private ExportResultPopup noticePopup;
    private PopCreateMenu createPopup;
    /**
     * Models currently on the timeline. reloadTimeLine replaces the list object, which
     * drawNodesTask detects by reference to restart its index; every edit keeps this list and the
     * view in step.
     */
    List<basicModel> basicModels;

    /**
     * Created with the activity, so tasks posted here, such as drawNodesTask, run on the UI
     * thread.
     */
    Handler handler = new Handler();

    // 重新刷新时间线
    private void reloadTimeLine() {
        System.currentTimeMillis();
        // Cancels any incremental draw still in progress so it stops feeding nodes from the list
        // that is about to be replaced.
        handler.removeCallbacks(drawNodesTask);
        timeLineView.reloadSettings();
        basicModels.clear();
        // Display settings are read again on every reload, so changes confirmed in the display
        // popup take effect here.
        displayTypes = loadDisplaySettings();
        // Only model types whose names are keys in displayTypes are loaded; the new list object
        // also makes drawNodesTask start again from index 0.
        basicModels = DataSyncManager.getInstance().loadTimeLineModels(
                bookUuid, TOOLS.getMapAllKey(displayTypes)
        );
        // 说明存在数据
        if (!TOOLS.isNullOrEmpty(basicModels)) {
            // Deferred onto the view's message queue; the callback is removed again right before
            // posting so only one drawNodesTask chain runs at a time.
            timeLineView.post(new Runnable() {
                @Override
                public void run() {
                    startRefreshThread();
                    handler.removeCallbacks(drawNodesTask);
                    handler.post(drawNodesTask);
                }
            });
        } else {
            // With nothing to draw, onDataLoaded still marks loading as done, but the draw thread
            // is not started on this path.
            onDataLoaded(); // 说明没有数据,直接判断结束
        }
        // Runs on both paths; this is also what closes the loading bar shown when a manual sync
        // starts from the more menu.
        loadingBarCancel();
    }

    // 选择模型保存到时间线中
    private void linkExistingNode(int modelType, SLTimeModel slTimeModel) {
        PopTimeLineSelectModel popTimeLineSelectModel = new PopTimeLineSelectModel();
        Bundle bundle = new Bundle();
        String selectType = "";
        // modelType follows the create-menu codes: 3 roles, 4 articles, 5 volumes, 6 inspirations.
        // The matching string resource goes to the picker as selectType, and any other code aborts
        // with a toast.
        if (modelType == 3) {
            selectType = getResources().getString(R.string.class_roles);
        } else if (modelType == 4) {
            selectType = getResources().getString(R.string.class_articles);
        } else if (modelType == 5) {
            selectType = getResources().getString(R.string.class_book_volumes);
        } else if (modelType == 6) {
            selectType = getResources().getString(R.string.class_inspirations);
        } else {
            DataSyncManager.getInstance().showToast("编辑数据有误", DataSyncManager.TOAST_ERROR);
            return;
        }
        bundle.putString("selectType", selectType);
        bundle.putString("bookUUID", bookUuid);

		// Drawing pauses while the picker is open.
		stopRefreshThread();
		popTimeLineSelectModel.setArguments(bundle);
        popTimeLineSelectModel.show(getSupportFragmentManager(), null);
        popTimeLineSelectModel.setOnModelSelectedListener(new PopTimeLineSelectModel.OnModelSelectedListener() {
            @Override
            public void onModelSelected(basicModel selectedModel) {
                if (selectedModel != null) {
                    // The cast requires every model the picker can return to implement
                    // SLNodeInterface.
                    SLNodeInterface slNodeInterface = (SLNodeInterface) selectedModel;
                    SLTimeModel itemSlTimeModel = slNodeInterface.loadTimeModel();

                    // 使用点击位置的时间与区域
                    itemSlTimeModel.setTimeStart(slTimeModel.getTimeStart());
                    itemSlTimeModel.setTimeEnd(slTimeModel.getTimeEnd());
                    itemSlTimeModel.setArea(slTimeModel.getArea());

                    // Flagging the model as on the timeline and marking it dirty stores the
                    // placement before the view is touched.
                    slNodeInterface.setIs_on_time_line(1L);
                    slNodeInterface.saveTimeModelToModel(itemSlTimeModel);
                    DataSyncManager.getInstance().updateDirtyModel(selectedModel, false);

                    // 判断是要修改model还是将model添加到页面中
                    basicModel existModel = findModelByUuid(basicModels, selectedModel.getUuid());
                    // A model that is already loaded gets the new time written into the list's own
                    // instance and is redrawn; otherwise the picked instance is appended and drawn
                    // as a new node.
                    if (existModel != null) {
                        ((SLNodeInterface) existModel).saveTimeModelToModel(itemSlTimeModel);
                        timeLineView.updateNode(selectedModel);
                    } else {
                        basicModels.add(selectedModel);
                        addNodeToView(selectedModel);
                    }
                }
				// Dismissed whether or not a model was picked.
				popTimeLineSelectModel.dismiss();
            }

        });

    }

    // 显示缩放按钮
    private void showZoomButtons() {
        // Called only from the notify_draft_show_zoom_btn_done bus event.
        zoomSubBtn.setVisibility(View.VISIBLE);
        zoomAddBtn.setVisibility(View.VISIBLE);
    }

    /**
     * 打开时间线设置
     */
    private void showTimeLineSetting() {
        // Drawing stops while the settings dialog is shown; a size change reloads everything,
        // which restarts drawing when there are models.
        PopTimeLineSetting popTimeLineSetting = new PopTimeLineSetting();
        popTimeLineSetting.setBookUuid(bookUuid);
        popTimeLineSetting.show(getSupportFragmentManager(), null);
        stopRefreshThread();
        popTimeLineSetting.setSizeListener(new PopTimeLineSetting.NodeSizeListener() {
            @Override
            public void onSizeChanged(int type) {
                reloadTimeLine();
            }
        });
    }

    /**
     * 传入指定格式或默认格式进行时间转换
     * 格式语法
     * y----年
     * M----月份（05）月
     * d----日期（11）日
     * H----时（0~24）
     * h----时（0~12）
     * m----分
     * s----秒
     * E----星期
     *
     * @param timestamp long型数
     * @param pattern   仅当参数个数不少于100时使用pattern[0], 否则使用默认格式:G yyyy年MM月dd日 HH:mm:ss E
     * @return 格式化后的时间
     */
    private static String formatTime(long timestamp, String... pattern) {
        SimpleDateFormat sdf = pattern.length < 100
                ? new SimpleDateFormat("G yyyy年MM月dd日 HH:mm:ss E", Locale.getDefault())
                : new SimpleDateFormat(pattern[0], Locale.getDefault());
        return sdf.format(timestamp);
    }

    // 缩放按钮处理事件,
    private void applyZoom(View view) {
        // Scales from the view's targetZoom, so repeated taps compound: from 1.0, two zoom-in taps
        // request 1.2 and then 1.44, and one zoom-out from 1.2 requests 0.96. Any other view
        // resets the zoom to 1.
        float zoom = 1f;
        if (view.equals(this.zoomAddBtn)) {
            zoom = timeLineView.targetZoom * 1.2f;
        } else if (view.equals(this.zoomSubBtn)) {
            zoom = timeLineView.targetZoom * 0.8f;
        }
        this.timeLineView.setZoom(zoom);
    }

    // 数据加载完成后的处理
    private void onDataLoaded() {
        // The view is told loading finished before dataLoaded is set, so sync-end events trigger
        // reloads only from this point on.
        this.timeLineView.onLoadComplete();
        dataLoaded = true;
        // 需要定位到选定的节点
        if (!TextUtils.isEmpty(initialNodeUuid)) {
            // The lookup runs 300 ms later on the view's queue rather than immediately.
            timeLineView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    timeLineView.locateNode(initialNodeUuid);
                    // Cleared after locating so that a later reload does not jump back to this
                    // node.
                    initialNodeUuid = "";
                }
            }, 300);
        }
    }

    // 在界面中添加节点
    private void addNodeToView(basicModel model) {
        // The single model is wrapped in a one-element list because the view's add call takes a
        // list.
        this.timeLineView.addNodes(new ArrayList<basicModel>() {{
            add(model);
        }});
        // After 200 ms the node is refreshed and selected by its UUID, so a just created or linked
        // node ends up selected.
        this.timeLineView.postDelayed(new Runnable() {
            @Override
            public void run() {
                timeLineView.updateNode(model);
                timeLineView.selectNodeByUuid(model.getUuid());
            }
        }, 200);
    }

    // 将两个模型进行连接
    private void linkNodes(basicModel parentModel, String childUUID, List<basicModel> basicModels) {
        // The child is looked up before the self-link check; a child UUID equal to the parent's
        // returns without changing either model.
        basicModel childModel = findModelByUuid(basicModels, childUUID);
        if (childUUID.equals(parentModel.getUuid())) {
            Log.d("hantu", "禁止链接自己");
            return;
        }
        // 处理父节点
        SLNodeInterface parentInterface = (SLNodeInterface) parentModel;
        // The link is recorded on both sides: the parent gains childUUID in its next events and
        // the child gains the parent in its previous events, each written back through
        // saveTimeModelToModel. Nothing is persisted or redrawn here.
        SLTimeModel parentTimeModel = parentInterface.loadTimeModel();
        parentTimeModel.addNextEventUUID(childUUID);
        parentInterface.saveTimeModelToModel(parentTimeModel);

        // 处理子节点
        SLNodeInterface childInterface = (SLNodeInterface) childModel;
        SLTimeModel childTimeModel = childInterface.loadTimeModel();
        childTimeModel.addPrevEventUUID(parentModel.getUuid());
        childInterface.saveTimeModelToModel(childTimeModel);
    }

    // 释放资源, 目前无需处理
    private void releaseResources() {

    }

    // 创建模型
    private void createNode(int modelType, SLTimeModel currentSlTimeModel)  {
        // Starts as a plain Object so that an unknown modelType falls through to the error toast
        // below.
        Object createModel = new Object();
        switch (modelType) {
            case 3:
                // Each case only builds a model bound to this book; nothing is inserted until
                // onCommit calls insertAndSync.
                createModel = roles.initWithBook_uuid(bookUuid, null);
                break;
            case 4:
                createModel = articles.initWithBook_uuid(bookUuid);
                break;
            case 5:
                createModel = book_volumes.initWithBook_uuid(bookUuid);
                break;
            case 6:
                createModel = inspirations.initWithBook_uuid(bookUuid);
                break;
        }
        PopInputFragment popInputFragment = new PopInputFragment();
        Bundle bundle = new Bundle();
        if (createModel instanceof roles) {
            bundle.putString("intro", "+ 新建设定");
        } else if (createModel instanceof articles) {
            bundle.putString("intro", "+ 新建文章");
        } else if (createModel instanceof book_volumes) {
            bundle.putString("intro", "+ 新建卷");
        } else if (createModel instanceof inspirations) {
            bundle.putString("intro", "+ 新建灵感");
            bundle.putBoolean("setInputTitleGone", true); // 灵感不需要标题
        } else {
            DataSyncManager.getInstance().showToast("新建数据有误", DataSyncManager.TOAST_ERROR);
            return;
        }
        popInputFragment.setArguments(bundle);
        popInputFragment.show(getSupportFragmentManager(), null);
        // The commit listener captures this instance, and that same instance is saved, added to
        // the list and drawn.
        basicModel newModel = (basicModel) createModel;
        popInputFragment.setCommitListener(new PopInputFragment.CommitListener() {
            @Override
            public void onCommit(String title, String brief) {
                // Inspirations need a brief and every other type needs a title; when the check
                // fails, the method returns before dismiss, so the dialog stays open.
                if (newModel instanceof inspirations) {
                    if (TOOLS.isNullOrEmpty(brief)) {
                        DataSyncManager.getInstance().showToast("请填写内容", DataSyncManager.TOAST_ERROR);
                        return;
                    }
                } else {
                    if (TOOLS.isNullOrEmpty(title)) {
                        DataSyncManager.getInstance().showToast("请填写标题", DataSyncManager.TOAST_ERROR);
                        return;
                    }
                }
                // 保存标题与内容
                newModel.setTitle(title);
                newModel.setBrief(brief);
                ((SLNodeInterface) newModel).setIs_on_time_line(1L);
                ((SLNodeInterface) newModel).saveTimeModelToModel(currentSlTimeModel);

                // Articles are appended to a reading order and volumes get an index before
                // insertAndSync, so a new volume already carries its index when it is inserted.
                if (newModel instanceof articles) {
                    appendArticleToOrder((articles) newModel);
                } else if (newModel instanceof book_volumes) {
                    updateVolumeIndex((book_volumes) newModel);
                }

                DataSyncManager.getInstance().insertAndSync(newModel, false);

                // The list and the view are updated only after the insert.
                basicModels.add(newModel);
                addNodeToView(newModel);

                popInputFragment.dismiss();
            }
        });
    }

    /**
     * 删除节点
     * 有子设定的设定、有文章的卷不允许删除
     */
    private void confirmDeleteNode(final String uuid) {
        // 是否能删除的判断
        final basicModel model = findModelByUuid(basicModels, uuid);
        // count feeds the blocking message: child settings for a role, articles for a volume.
        int count = 0;
        boolean canNotDelete = false;
        if (model instanceof roles) {
            // 需要将树重新构筑，确认是否有子节点
            TreeNode root = TreeNode.createRoot();
            // The whole role tree for the book is rebuilt on each delete attempt to find out
            // whether this role has children.
            root = DataSyncManager.getInstance().buildRoleTree(root, bookUuid);
            TreeNode destination = TreeUtils.findNode(root, model.getUuid());
            // A role that is not found in the tree is treated as deletable.
            if (destination != null && destination.hasChildren()) {
                canNotDelete = true;
                count = destination.getChildren().size();
            }
        } else if (model instanceof book_volumes) {
            // 禁止删除有文章的卷
            book_volumes volumes = (book_volumes) model;

            // articles_order is a comma-separated UUID list; for example, three UUIDs give count 3
            // and block the delete.
            String artUuids = volumes.getArticles_order();
            if (!TextUtils.isEmpty(artUuids)) {
                String[] articlesArray = artUuids.split(",");
                count = articlesArray.length;
                canNotDelete = true;
            }
        }
        // Both final copies hold canNotDelete so the anonymous listener can read it.
        final boolean finalNeedConfirm = canNotDelete;
        final boolean finalCanNotDelete1 = canNotDelete;
        mPopCommitWin = new ConfirmPopup(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.pop_commit_cancel:
                        mPopCommitWin.dismiss();
                        break;
                    case R.id.pop_commit_commit:
                        // When the delete is blocked, confirming only closes the popup.
                        if (!finalCanNotDelete1) {
                            // The model is removed from the list, then the view, then storage, and
                            // success is reported.
                            basicModels.remove(model);
                            timeLineView.removeNode(model.getUuid());
                            DataSyncManager.getInstance().deleteOrMarkDeleted(model, false);
                            DataSyncManager.getInstance().showToast("删除成功", DataSyncManager.MSG_TYPE_SUCCESS);
                        }
                        mPopCommitWin.dismiss();
                        break;
                }
            }
        });
        // The title is passed to TOOLS.strShowLimit with a limit of 10 and an ellipsis before the
        // message is built.
        String modelTitle = TOOLS.strShowLimit(model.getTitle(), 10, "...");
        String msg = modelTitle + "\n【删除后将无法恢复!】";
        // A blocked delete replaces the warning with the count and the name of the page where the
        // user has to act instead.
        if (finalNeedConfirm) {
            if (model instanceof book_volumes) {
                msg = modelTitle + "\n【 无法删除! 】\n该卷下有 " + count + " 篇文章\n请在『"
                        + getResources().getString(R.string.page_name_book_volumes) + "』中操作";
            } else {
                msg = modelTitle + "\n【 无法删除! 】\n该设定下有 " + count + " 条子设定\n请在『"
                        + getResources().getString(R.string.page_name_outline) + "』中操作";
            }
        }
        mPopCommitWin.setMessage(msg);
        mPopCommitWin.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    // 找不到时返回null
    private basicModel findModelByUuid(List<basicModel> basicModels, String uuid) {
        // Linear scan that returns the first model whose UUID matches, or null when none does.
        basicModel modelItem = null;
        for (basicModel model : basicModels) {
            if (model.getUuid().equals(uuid)) {
                modelItem = model;
                break;
            }
        }
        return modelItem;
    }

    // 显示重要的提示
    private void showImportantNotice() {
        ViewGroup root = (ViewGroup) getWindow().getDecorView();
        // Only a click on update_commit_btn dismisses; the footer is hidden, so the popup shows
        // just the title and content.
        noticePopup = new ExportResultPopup(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.update_commit_btn:
                        noticePopup.dismiss();
                        break;
                }
            }
        });
        noticePopup.setTitle("重要提示!");
        noticePopup.footerView.setVisibility(View.GONE);
        noticePopup.setContent("选择 [删除] 将永久删除内容。\n\n如果仍想保留内容，请使用 [离场]。\n\n误删的内容在网页版 [废纸篓]。");
        noticePopup.showAtLocation(root, Gravity.CENTER, 0, 0);
    }

    // 将文章加入书籍或最后一卷的文章排序中
    private void appendArticleToOrder(articles newArticle) {
        // Without volumes, the article goes into the book's own order. With volumes, it is
        // appended to the last entry of the list from getBookVolumesByBookUUID. The changed book
        // or volume is marked dirty.
        if (!DataSyncManager.getInstance().hasBookVolumes(bookUuid)) {
            // 没有分卷
            book_details bookDetail = (book_details) DataSyncManager.getInstance()
                    .findItemByUuid(bookUuid);
            bookDetail.addArticleToOrder(newArticle.getUuid());
            DataSyncManager.getInstance().updateDirtyModel(bookDetail, false);
        } else {
            List<book_volumes> volumesList = DataSyncManager.getInstance().getBookVolumesByBookUUID(bookUuid);
            int lastVolumeIndex = volumesList.size() - 1; // 取出最后一个volumes。
            book_volumes volumes = volumesList.get(lastVolumeIndex);
            volumes.addArticleToOrder(newArticle.getUuid());
            DataSyncManager.getInstance().updateDirtyModel(volumes, false);
        }
    }

    // 新建卷时设定卷的序号
    private void updateVolumeIndex(book_volumes newVolume) {
        // The new index equals the number of existing volumes, so three volumes give index 3; with
        // no volumes, the index is left as the model was created.
        if (DataSyncManager.getInstance().hasBookVolumes(bookUuid)) {
            List<book_volumes> volumesList = DataSyncManager.getInstance().getBookVolumesByBookUUID(bookUuid);
            int newIndex = volumesList.size();
            newVolume.setVolume_index(newIndex);
        }
    }

    // 初始化编辑菜单
    private void initEditMenu() {
        // The anchor button is invisible; command type 7 moves it and clicks it in code to open
        // this menu.
        editMoreBtn.setVisibility(View.INVISIBLE);
        DroppyMenuBuilder builder = new DroppyMenuBuilder(this, editMoreBtn);
        builder.addMenuItem(new DroppyMenuItem("内容编辑"))
                .addMenuItem(new DroppyMenuItem("节点编辑"))
                .addMenuItem(new DroppyMenuItem("离场")).setXOffset(-TOOLS.dip2px(this, 25.0f));
        builder.setOnClick(new DroppyClickCallbackInterface() {
            @Override
            public void call(View v, int id) {
                // ids follow the order the items were added: 0 edits title and brief, 1 edits the
                // time, 2 takes the node off the timeline. All of them act on selectedNodeUuid.
                if (id == 0) {
                    editNode(selectedNodeUuid);
                } else if (id == 1) {
                    editTimeNode(selectedNodeUuid);
                } else if (id == 2) {
                    removeFromTimeLine(selectedNodeUuid);
                }
            }
        });
        builder.build();
    }

    // 更新屏幕高度
    private void updateScreenHeight() {
        // The default display's size is read; its y value is the height in the current
        // orientation.
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        screenHeight = point.y;
    }

    // 使用时间模型保存数据
    private void saveNodeTime(basicModel modelItem, SLTimeModel itemSlTimeModel) {
        ((SLNodeInterface) modelItem).saveTimeModelToModel(itemSlTimeModel);
        // 标记下
        DataSyncManager.getInstance().updateDirtyModel(modelItem, false);
        // The model is marked dirty before the node is redrawn with its new time.
        timeLineView.updateNode(modelItem);
    }

    // 放大按钮点击
    private void onZoomInClick(View view) {
        // Both zoom handlers delegate to applyZoom, which tells them apart by the clicked view.
        applyZoom(view);
    }

    // 缩小按钮点击
    private void onZoomOutClick(View view) {
        applyZoom(view);
    }

    //region 各种事件处理

    /**
     * 初始化 [更多] 菜单
     */
    public void initMoreMenu() {
        moreBtn.setAlpha(0.87f);
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("hantu", "更多按钮");
            }
        });

        displayFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDisplaySettings();
            }
        });

        // Items map to ids 0 to 3 in the order they are added.
        DroppyMenuPopup.Builder builder = new DroppyMenuPopup.Builder(this, moreBtn);
        builder.addMenuItem(new DroppyMenuItem("＋新节点"))
                .addMenuItem(new DroppyMenuItem("场景设置"))
                .addMenuItem(new DroppyMenuItem("立即同步"))
                .addMenuItem(new DroppyMenuItem("关闭"))
                .setXOffset(-TOOLS.dip2px(this, 25.0f));
        // After any item is handled, the whole menu is built again by a recursive call to
        // initMoreMenu.
        builder.setOnClick(new DroppyClickCallbackInterface() {
            @Override
            public void call(View v, int id) {
                // id 0 is tested apart from the chain below; it centers the view.
                if (id == 0) {
                    timeLineView.focusCenter();
                }
                if (id == 1) {
                    showTimeLineSetting();
                } else if (id == 2) {
                    // The loading bar stays up until the sync-end event reaches reloadTimeLine,
                    // which cancels it; that happens only once dataLoaded is true.
                    loadingBarShow();
                    DataSyncManager.getInstance().startSync();
                } else if (id == 3) {
                    onBackPressed();
                }
                // 重新构建菜单
                initMoreMenu();
            }
        });
        builder.build();
    }

    /**
     * Starts at most one draw loop: while refreshing is true, a second call returns. Each start
     * stores a new thread in refreshThread, so an older thread still finishing its last frame sees
     * the mismatch and exits.
     */
    public void startRefreshThread() {
        if (refreshing) {
            return;
        }
        refreshing = true;
        refreshThread = new Thread(this);
        refreshThread.start();
    }

    /**
     * Only clears the flag; the thread is not joined and leaves its loop after the frame it is
     * drawing.
     */
    public void stopRefreshThread(){
        refreshing = false;
    }

    // 处理新建菜单的点击事件
    private void onCreateMenuClick(int modelType, SLTimeModel slTimeModel, View currentClicked) {
        // Non-VIP users are blocked once more than 10 models are loaded. With 11 loaded, even the
        // cancel button shows the toast and closes the popup; with 10, the click goes ahead.
        if (!DataSyncManager.getInstance().isVip()) { // 非VIP节点超过10条时不允许新建
            List<basicModel> nodes = basicModels;
            if (nodes.size() > 10) {
                DataSyncManager.getInstance().showToast("条数已超10条，" + getResources().getString(R.string.str_PleaseUpgradeVIP), DataSyncManager.TOAST_ERROR);
                createPopup.dismiss();
                return;
            }
        }
        // The clicked view's id chooses between cancelling, creating a new model, and linking an
        // existing one at the same time position.
        switch (currentClicked.getId()) {
            case R.id.pop_sl_create_cancel:
                createPopup.dismiss();
                break;
            case R.id.pop_sl_create_new:
                createNode(modelType, slTimeModel);
                createPopup.dismiss();
                break;
            case R.id.pop_sl_create_select:
                linkExistingNode(modelType, slTimeModel);
                createPopup.dismiss();
                break;
        }
    }

    /**
     * 显示新建菜单
     * @param modelType 模型类型 (3设定 4文章 5分卷 6灵感)
     * @param slTimeModel 新节点使用的时间信息
     */
    private void showCreateMenu(int modelType, SLTimeModel slTimeModel) {
        // The lambda captures modelType and slTimeModel, so the popup's click reaches
        // onCreateMenuClick with the time the view reported.
        createPopup = new PopCreateMenu(this, view -> onCreateMenuClick(modelType, slTimeModel, view));
        String title = "数据";
        // Unknown types keep the generic title.
        switch (modelType) {
            case 3:
                title = "设定";
                break;
            case 4:
                title = "文章";
                break;
            case 5:
                title = "分卷";
                break;
            case 6:
                title = "灵感";
                break;
        }
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        createPopup.setTitle("新建" + title);
        createPopup.showAtLocation(decorView, Gravity.CENTER, 0, 0);
    }

    // 显示选择添加模型
    private void showLinkNodeSelect() {
        PopTimeLineSelectModel popTimeLineSelectModel = new PopTimeLineSelectModel();
        Bundle bundle = new Bundle();
        // LIST_ALL_MODEL_TYPE together with the view's current nodes lets the user pick any node
        // on the timeline; picking one locates it in the view.
        bundle.putString("selectType", PopTimeLineSelectModel.LIST_ALL_MODEL_TYPE);
        bundle.putString("bookUUID", bookUuid);
        popTimeLineSelectModel.setArguments(bundle);
        popTimeLineSelectModel.addSortedTimeLineItems(timeLineView.nodes);
        popTimeLineSelectModel.show(getSupportFragmentManager(), null);
        stopRefreshThread();
        popTimeLineSelectModel.setOnModelSelectedListener(new PopTimeLineSelectModel.OnModelSelectedListener() {
            @Override
            public void onModelSelected(basicModel selectedModel) {
                if (selectedModel != null) {
                    timeLineView.locateNode(selectedModel.getUuid());
                }
				popTimeLineSelectModel.dismiss();
            }
        });
    }

    /**
     * 读取显示设置, 为空时写入并保存默认值
     * @return Map
     */
    private Map<String, Object> loadDisplaySettings() {
        // Reads the JSON saved under this book's own key.
        String settings = (String) DataSyncManager.getInstance().getSpValue(displaySettingKey, "");
        Map<String, Object> map = new HashMap<>();
        try {
            map = DataSyncManager.jsonMapper.readValue(settings, Map.class);
        } catch (IOException e) {

        }
        // If the read throws, map keeps its empty HashMap, so a failed parse and an empty saved
        // map both get the defaults: all four types set to "1" and written back as JSON for the
        // next load.
        if (map == null || map.size() == 0) {
            map = new HashMap<>();
            map.put(getResources().getString(R.string.HT_TLTB01_Articles), "1");
            map.put(getResources().getString(R.string.HT_TLTB02_Roles), "1");
            map.put(getResources().getString(R.string.HT_TLTB03_Inspirations), "1");
            map.put(getResources().getString(R.string.HT_TLTB04_BookVolumes), "1");
            String newValue = new Gson().toJson(map);
            DataSyncManager.getInstance().setSpValue(displaySettingKey, newValue);
        }
        return map;
    }

    // 编辑标题与内容
    private void editNode(String uuid) {
        // Same dialog as createNode, prefilled with the model's current title and brief.
        final basicModel modelItem = findModelByUuid(basicModels, uuid);
        PopInputFragment popInputFragment = new PopInputFragment();
        Bundle bundle = new Bundle();
        if (modelItem instanceof roles) {
            bundle.putString("intro", "- 编辑设定");
        } else if (modelItem instanceof articles) {
            bundle.putString("intro", "- 编辑文章");
        } else if (modelItem instanceof book_volumes) {
            bundle.putString("intro", "- 编辑卷");
        } else if (modelItem instanceof inspirations) {
            bundle.putString("intro", "- 编辑灵感");
            bundle.putBoolean("setInputTitleGone", true); // 灵感不需要标题
        } else {
            DataSyncManager.getInstance().showToast("编辑数据有误", DataSyncManager.TOAST_ERROR);
            return;
        }
        bundle.putString("title", modelItem.getTitle());
        bundle.putString("brief", modelItem.getBrief());
        popInputFragment.setArguments(bundle);
        popInputFragment.show(getSupportFragmentManager(), null);
        // 保存执行
        popInputFragment.setCommitListener(new PopInputFragment.CommitListener() {
            @Override
            public void onCommit(String title, String brief) {
                // Validation matches createNode; a failed check keeps the dialog open.
                if (modelItem instanceof inspirations) {
                    if (TOOLS.isNullOrEmpty(brief)) {
                        DataSyncManager.getInstance().showToast("请填写内容", DataSyncManager.TOAST_ERROR);
                        return;
                    }
                } else {
                    if (TOOLS.isNullOrEmpty(title)) {
                        DataSyncManager.getInstance().showToast("请填写标题", DataSyncManager.TOAST_ERROR);
                        return;
                    }
                }
                modelItem.setTitle(title);
                modelItem.setBrief(brief);
                // The list already holds this instance, so only the dirty mark and a redraw are
                // needed.
                DataSyncManager.getInstance().updateDirtyModel(modelItem, false);
                timeLineView.updateNode(modelItem);

                popInputFragment.dismiss();
            }
        });
    }

    // [离场]
    private void removeFromTimeLine(final String uuid) {
        // Takes the node off the timeline without deleting it: the flag is set to 0, the model is
        // marked dirty and dropped from the list and the view, and the stored record is kept.
        final basicModel modelItem = findModelByUuid(basicModels, uuid);
        mPopCommitWin = new ConfirmPopup(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.pop_commit_cancel:
                        mPopCommitWin.dismiss();
                        break;
                    case R.id.pop_commit_commit:
                        // 标记为不在时间线上
                        ((SLNodeInterface) modelItem).setIs_on_time_line(0L);
                        DataSyncManager.getInstance().updateDirtyModel(modelItem, false);
                        // 从界面上清空
                        basicModels.remove(modelItem);
                        timeLineView.removeNode(uuid);

                        mPopCommitWin.dismiss();
                        DataSyncManager.getInstance().showToast("资料已离场", DataSyncManager.MSG_TYPE_SUCCESS);
                        break;
                }
            }
        });
        String modelTitle = TOOLS.strShowLimit(modelItem.getTitle(), 10, "...");
        String msg = modelTitle + "\n将离开『时间线』\n【 但保留在 " + TOOLS.getModelCNName(modelItem, 2) + " 中 】";
        mPopCommitWin.setMessage(msg);
        mPopCommitWin.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    // 编辑时间点;
    private void editTimeNode(String uuid) {
        final basicModel modelItem = findModelByUuid(basicModels, uuid);
        PopTimeLineEditTimeNode popTimeLineEditTimeNode = new PopTimeLineEditTimeNode();
        popTimeLineEditTimeNode.show(getSupportFragmentManager(), null);
        Bundle bundle = new Bundle();
        bundle.putString("modelUUID", modelItem.getUuid());
        bundle.putString("bookUUID", bookUuid);
        popTimeLineEditTimeNode.setArguments(bundle);
        // Drawing pauses while the time editor is open.
        stopRefreshThread();
        // The popup hands back the new time model, which saveNodeTime writes into the model, marks
        // dirty and redraws.
        popTimeLineEditTimeNode.setListener(timeModel -> saveNodeTime(modelItem, timeModel));
    }

    // 当节点关系发生变化
    private void onNodeRelationChanged(Map<String, String> objNode) {
        // Both models are fetched again from DataSyncManager using the UUIDs stored under
        // modifyModelUUID and relationModelUUID in the event map.
        final basicModel modifyBasicModel = (basicModel) DataSyncManager.getInstance()
                .findItemByUuid(objNode.get("modifyModelUUID"));
        basicModel relationBasicModel = (basicModel) DataSyncManager.getInstance()
                .findItemByUuid(objNode.get("relationModelUUID"));

        // 更新链表
        for (int i = 0; i < basicModels.size(); i++) {
            // The fresh instances are swapped into the list so later lookups see the new relation
            // data.
            if (basicModels.get(i).getUuid().equals(modifyBasicModel.getUuid())) {
                basicModels.set(i, modifyBasicModel);
            } else if (basicModels.get(i).getUuid().equals(relationBasicModel.getUuid())) {
                basicModels.set(i, relationBasicModel);
            }
        }
        // 更新控件
        timeLineView.updateNode(relationBasicModel);
        // Both nodes are redrawn, since a relation change touches the event lists on each side.
        timeLineView.updateNode(modifyBasicModel);
    }

    // 显示 模型关系
    private void showRelationRatio(String modelUuid) {
        final basicModel modelItem = findModelByUuid(basicModels, modelUuid);
        // Previous and next events are stored as comma-separated UUIDs; each is resolved against
        // the loaded list, and UUIDs not found there are skipped, so a pair where one model is
        // filtered out lists only the other.
        String prevEvents = ((SLNodeInterface) modelItem).loadTimeModel().getPrevEventStr();
        String[] prevStrs = new String[0];
        if (!TextUtils.isEmpty(prevEvents)) {
            prevStrs = prevEvents.split(",");
        }
        List<basicModel> prevModels = new ArrayList<>();
        for (int i = 0; i < prevStrs.length; i++) {
            basicModel _basicModel = findModelByUuid(basicModels, prevStrs[i]);
            if (_basicModel != null) {
                prevModels.add(_basicModel);
            }
        }

        String[] nextStrs = new String[0];
        String nextEvents = ((SLNodeInterface) modelItem).loadTimeModel().getNextEventStr();
        if (!TextUtils.isEmpty(nextEvents)) {
            nextStrs = nextEvents.split(",");
        }
        List<basicModel> nextModels = new ArrayList<>();
        for (int i = 0; i < nextStrs.length; i++) {
            basicModel _basicModel = findModelByUuid(basicModels, nextStrs[i]);
            if (_basicModel != null) {
                nextModels.add(_basicModel);
            }
        }
        PopTimeLineSelectRation popTimeLineSelectRation = new PopTimeLineSelectRation();
        Bundle bundle = new Bundle();
        bundle.putString("modelUUID", modelItem.getUuid());
        popTimeLineSelectRation.setArguments(bundle);
        // Drawing pauses while the relation popup is open.
        stopRefreshThread();
        popTimeLineSelectRation.fillRelationLists(prevModels, nextModels);
        popTimeLineSelectRation.show(getSupportFragmentManager(), null);

        popTimeLineSelectRation.setSelectListener(new PopTimeLineSelectRation.NodeSelectListener() {
            @Override
            public void onNodeSelected(basicModel selectedModel) {
                if (selectedModel != null) {
                    timeLineView.locateNode(selectedModel.getUuid());
                }
                popTimeLineSelectRation.dismiss();
            }
        });
        // A step from the popup puts the view into link mode with that step value and closes the
        // popup.
        popTimeLineSelectRation.setStepListener(new PopTimeLineSelectRation.StepListener() {
            @Override
            public void onStep(int step) {
                timeLineView.setLinkMode(step);
                popTimeLineSelectRation.dismiss();
            }
        });
    }

    // 显示时间线的显示设置
    private void showDisplaySettings() {
        PopTimeLineDisplaySetting popTimeLineDisplaySetting = new PopTimeLineDisplaySetting();
        popTimeLineDisplaySetting.setBookId(bookUuid);
        popTimeLineDisplaySetting.show(getSupportFragmentManager(), null);
        // Confirming the dialog reloads the timeline with the new filter.
        stopRefreshThread();
        popTimeLineDisplaySetting.setCallback(new PopTimeLineDisplaySetting.TimeLineDisplayCallback() {
            @Override
            public void onConfirm(int type) {
                reloadTimeLine();
            }
        });
    }

    /**
     * Builds 1000 roles with times and areas, each linked to a parent by the loop below.
     */
    private List<basicModel> createTestData() {
        List<basicModel> list = new ArrayList<>();
        for (int i = 0; i < 1000; i++) {
            // rand is 1 or 2; a value of 2 maps to area -1.
            int rand = (int) (Math.random() * 2) + 1;
            int area = 1;
            if (rand != 1) {
                area = -1;
            }
            SLTimeModel timeModel = new SLTimeModel();
            long timeStart = 1194400000 * i * area + 1587744000000L;
            timeModel.setTimeStart(timeStart);
            timeModel.setTimeEnd(timeStart);
            timeModel.setTimeStartStr("自定义开始时间");
            timeModel.setTimeStartStr("结束时间");
            timeModel.setArea(area);

            roles role = roles.initWithBook_uuid("df", "");
            role.setTitle("设暗线时间点," + "end" + i);
            role.setBrief("超人是氪星人,超级..");
            role.setHead_img("http://www.sample-images.example/test/img/" + "r_" + i + ".jpg");

            role.saveTimeModelToModel(timeModel);
            list.add(role);
        }
        // Model i becomes a child of model i % 3. For i = 0, 1 and 2 the parent is the model
        // itself, which linkNodes skips; for i = 4 the parent is model 1.
        for (int i = 0; i < list.size(); i++) {
            basicModel modelItem = list.get(i);
            basicModel parent = list.get(i % 3);
            linkNodes(parent, modelItem.getUuid(), list);
            if (i == 0) {
                modelItem.getUuid();
            }
        }
        return list;
    }
    //endregion

    //region 回调
    // 传入初始选中节点UUID所用的Intent key
    public static String defaultSelectedModelKey = "DEFAULT_SELECTED_MODEL";
    // 外部消息的回调与传值
    @Override
    public void getMsgDone(MessageEvent event){
        // notify_time_line_menu_close restarts the draw loop that the popup-opening methods stop.
        if (event.getType() == R.string.notify_time_line_menu_close) { // 说明返回的是菜单
            startRefreshThread();
        } else if (event.getType() == R.string.notify_modify_node_relation) { // 处理数据
            // The event data is cast to a String map that holds the two model UUIDs.
            onNodeRelationChanged((Map<String, String>) event.getData());
        } else if (event.getType() == R.string.notify_syncEnd) {
            // A sync that ends before the first load completes is ignored here.
            if (dataLoaded) { // 同步成功后需要重新加载
                reloadTimeLine();
                DataSyncManager.getInstance().showToast("同步成功", DataSyncManager.MSG_TYPE_SUCCESS);
            }
        } else if (event.getType() == R.string.notify_draft_show_zoom_btn_done) {
            showZoomButtons();
        }
    }

    @Override
    public void onBackPressed(){
        // Stops drawing, announces on RxBus that the timeline closed, and starts a sync before
        // finishing with the drop animation.
        super.onBackPressed();
        stopRefreshThread();
        RxBus.getInstance().post(new MessageEvent(R.string.notify_time_line_activity_close, null));
        DataSyncManager.getInstance().startSync();
        finish();
        overridePendingTransition(R.anim.stable, R.anim.drop_to_top);
    }
    //endregion

    //region onSystem
    // 逐个将节点添加到时间线中
    Runnable drawNodesTask = new Runnable() {
        // Adds one model per run, with runs 1 ms apart, so the node list reaches the view
        // gradually instead of in one call.
        private int index = 0;
        private List<basicModel> drawnModels;
        @Override
        public void run() {
            // A reference change, as after reloadTimeLine assigns a new list, restarts the index
            // at 0.
            if (drawnModels != basicModels) {
                drawnModels = basicModels;
                index = 0;
            }
            // For 3 models the runs add subList(0,1), (1,2) and (2,3); after the third run index
            // equals size, so it is reset to 0 and onDataLoaded runs.
            timeLineView.addNodes(basicModels.subList(this.getIndex(), index + 1));
            index += 1;
            if (this.getIndex() < basicModels.size()) {
                handler.postDelayed(this, 1);
            } else {
                setIndex(0);
                onDataLoaded();
            }
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        // 屏幕配置变化时重新计算屏幕高度
        super.onConfigurationChanged(newConfig);
        updateScreenHeight();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // 释放
        releaseResources();
    }
    @Override
    protected void onPause(){
        super.onPause();
        // releaseResources runs only when the activity is finishing, while drawing stops on every
        // pause.
        if (isFinishing()) {
            releaseResources();
        }
        stopRefreshThread();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // The start is posted to the view, so it runs on the UI thread after onResume returns.
        this.timeLineView.post(new Runnable() {
            @Override
            public void run() {
                startRefreshThread();
            }
        });
        // 允许转屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
    //endregion

    //region run()
    // 绘制线程
    @Override
    public void run() {
        // Draws frames back to back with no sleep until stopRefreshThread clears the flag or a
        // newer thread replaces this one.
        Thread self = Thread.currentThread();
        while (refreshing && self == refreshThread) {
            synchronized (drawLock) {
                // Checked again under the lock so a replaced thread exits without drawing one more
                // frame.
                if (self != refreshThread) {
                    break;
                }
                timeLineView.drawFrame();
            }
        }
    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_write_time_line);
        // 设置图标颜色
        moreBtn.setColorFilter(getBaseContext().getResources().getColor(R.color.TEXT));
        displayFilterBtn.setColorFilter(getBaseContext().getResources().getColor(R.color.TEXT));

        Intent intent = getIntent();
        // book_uuid is required: without it, the activity shows a toast and finishes before any
        // view setup.
        bookUuid = intent.getStringExtra("book_uuid");
        initialNodeUuid = intent.getStringExtra(defaultSelectedModelKey);

        if (TextUtils.isEmpty(bookUuid)) {
            DataSyncManager.getInstance().showToast("缺少书籍ID", DataSyncManager.TOAST_ERROR);
            finish();
            return;
        }
        // The key joins the book UUID, an underscore and a resource string, so each book keeps its
        // own display filter.
        displaySettingKey = this.bookUuid + "_" + getResources().getString(R.string.HT_APPSetting_time_line_display_type);
        this.timeLineView = findViewById(R.id.story_line_time_line_view);
        this.timeLineView.init(bookUuid);
        this.timeLineView.setZOrderMediaOverlay(true);
        this.timeLineView.getHolder().setFormat(PixelFormat.TRANSPARENT); // TRANSPARENT透明

        // Must exist before reloadTimeLine runs, because that method clears the list first.
        basicModels = new ArrayList<>();
        updateScreenHeight(); // 计算屏幕高度
        reloadTimeLine();
        initEditMenu();
        initMoreMenu();

        zoomAddBtn.setOnClickListener(view -> onZoomInClick(view));
        zoomSubBtn.setOnClickListener(view -> onZoomOutClick(view));

        // The view reports a model type and a time model, which open the create menu for that
        // position.
        timeLineView.setTimeModelListener((modelType, slTimeModel) -> showCreateMenu(modelType, slTimeModel));
        timeLineView.setCommandListener(new SLSurfaceView.CommandListener() {
            @Override
            public void onCommand(int type, String position) {
                // Command types: 7 opens the node edit menu, 11 shows the node's relations, 12
                // opens the jump-to-node picker; position carries the node UUID for 7 and 11.
                if (type == 7) { // event的菜单
                    // 设定x坐标
                    float maxWidth = getResources().getDisplayMetrics().widthPixels;
                    // Example: a 1080-pixel width, a tool button size of 100 and a button width of
                    // 60 give x = 540 - 250 + 30 = 320.
                    float x = maxWidth / 2 - timeLineView.toolButtonSize * 2.5f + (editMoreBtn.getWidth()/2);
                    editMoreBtn.setX(x);
                    // Example: a screen height of 1920, a tool button size of 100 and a button
                    // height of 60 give y = 1920 - 100 - 40 = 1780.
                    editMoreBtn.setY(screenHeight - timeLineView.toolButtonSize - (editMoreBtn.getHeight()/1.5f));
                    selectedNodeUuid = position; // 编辑菜单用的
                    // The programmatic click opens the edit menu that initEditMenu built against
                    // this button, after the UUID above has been stored.
                    editMoreBtn.performClick();
                } else if (type == 11) {
                    showRelationRatio(position);
                } else if (type == 12) {
                    showLinkNodeSelect();
                }
            }
        });

    }
    //endregion
}
