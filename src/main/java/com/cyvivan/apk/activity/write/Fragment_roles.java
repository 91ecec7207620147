/*
 * Shows one book's roles as a list of groups, each holding a flow of tags for its child roles, and
 * lets the user add, edit, restyle, take off stage or sort them. Each reload in onDismiss builds a
 * new RoleTree from bookUuid and hands it to the adapter, which rebuilds every row and tag;
 * expandedUuids persists across reloads and decides which tags render as large cards. A pull-down
 * gesture on the list, reported through the drag-sync listener, can start a sync; a handler loop
 * then eases the list back to the top once the sync-end event arrives or the pull is too short.
 * Dialog callbacks write through DataSyncManager, then call onDismiss so the list reflects the
 * change.
 */
package com.cyvivan.apk.activity.write;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.soldeno.droppy.DroppyClickCallbackInterface;
import com.soldeno.droppy.DroppyMenuItem;
import com.soldeno.droppy.DroppyMenuPopup;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.ConfirmPopup;
import com.cyvivan.apk.activity.view.DragSyncListView;
import com.cyvivan.apk.activity.view.ExportResultPopup;
import com.cyvivan.apk.activity.view.PopInputFragment;
import com.cyvivan.apk.activity.write.relationship.Activity_RoleRelationship;
import com.cyvivan.apk.activity.write.treeview.CornerTransform;
import com.cyvivan.apk.activity.write.treeview.RoleTree;
import com.cyvivan.apk.activity.write.treeview.TreeNodeImgSelectDialog;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.SLTimeModel;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.utils.TOOLS;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import event.MessageEvent;

/**
 * The host drives this fragment through the WritingCallback methods (onDismiss, onShow, onHide,
 * onItemSelected), and the list view reports pull gestures through onDragSync and onDragRelease.
 */
public class Fragment_roles extends Fragment implements WritingCallback, DragSyncListView.OnListDragSyncListener {
    /**
     * Kept so release() can drop the ButterKnife bindings made in onCreateView.
     */
    Unbinder unbinder;
    @BindView(R.id.w_roles_listview)
    DragSyncListView wRolesListView;
    @BindView(R.id.w_roles_drag_sync_ll)
    LinearLayout dragSyncLL;
    @BindView(R.id.w_roles_drag_sync_loading_img)
    ImageView dragSyncLoadingImg;
    @BindView(R.id.w_roles_drag_sync_title)
    TextView dragSyncTitleTV;
    @BindView(R.id.w_roles_relationship_preview)
    RoleRelationshipPreviewView relationPreviewView;

    /**
     * Adapter with one row per first-level group of the current tree; setTree swaps in a freshly
     * loaded tree, after which the caller must call notifyDataSetChanged.
     */
    public class RoleListAdapter extends BaseAdapter {
        LayoutInflater inflater;
        RoleTree tree;

        public void setTree(RoleTree tree) {
            this.tree = tree;
        }

        public RoleListAdapter(Context context, RoleTree initTree) {
            this.tree = initTree;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return tree.getGroupCount();
        }

        @Override
        public Object getItem(int i) {
            return tree.getGroups().get(i);
        }

        /**
         * The id is just the position, so ids are not stable across reloads that reorder groups.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Builds the row for group i: title, dirty marker, a more-menu for renaming or sorting,
         * and the tag flow of its child roles.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call, so no per-row state survives a refresh; which
            // tags are expanded is therefore kept in expandedUuids, not in the views.
            view = inflater.inflate(R.layout.cell_roles, viewGroup, false);

            final roles firstLevelRole = tree.getFirstLevelRole(i);
            List<roles> roleList = tree.getChildRoles(i);

            TextView title_tv = view.findViewById(R.id.w_role_type_title);
            title_tv.setAlpha(0.87f);
            title_tv.setText(firstLevelRole.getTitle());

            TextView syncFlagView = view.findViewById(R.id.w_role_sync_flag_for_role_type);
            // The marker shows for any non-zero is_dirty value, while the tag markers below test
            // for exactly 1.
            if (firstLevelRole.getIs_dirty() == 0) {
                syncFlagView.setVisibility(View.GONE);
            } else {
                syncFlagView.setVisibility(View.VISIBLE);
            }

            ImageButton moreBTN = view.findViewById(R.id.w_role_type_morebtn);
            moreBTN.setColorFilter(getContext().getResources().getColor(R.color.TEXT));
            moreBTN.setAlpha(0.18f);

            // The group with this fixed uuid gets no more-menu; INVISIBLE keeps the button's
            // space, so the title layout matches the other rows.
            if (firstLevelRole.getUuid().equals("3fg234swpeawef234_notype")) {
                moreBTN.setVisibility(View.INVISIBLE);
            }

            // Captured so the menu callback can still look up this group after getView returns.
            final int finalI = i;
            // Menu item ids follow insertion order: 0 renames the group, 1 opens the drag-order
            // screen for this group's roles.
            DroppyMenuPopup.Builder droppyBuilder = new DroppyMenuPopup.Builder(getContext(), moreBTN);
            droppyBuilder.addMenuItem((new DroppyMenuItem("修改分类名"))).addMenuItem(new DroppyMenuItem("情报排序")).setVerticalCenterToAnchor(true);
            droppyBuilder.setOnClick(new DroppyClickCallbackInterface() {
                @Override
                public void call(View v, int id) {
                    if (id == 0) {
                        showEditCategoryDialog(firstLevelRole.getUuid());
                    } else if (id == 1) {
                        // The intent carries the book uuid and this group's uuid, so the sort
                        // screen can load just this group's roles.
                        if (tree.getGroups().get(finalI) != null) {
                            Intent intent = new Intent(getActivity(), Activity_role_drag_order.class);
                            intent.putExtra("bookUUID", bookUuid);
                            intent.putExtra("roleTypeUuid", firstLevelRole.getUuid());
                            getActivity().startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.fade_for_history_in, 0);
                        }
                    }
                }
            });
            // Assigned to the shared field on every row build, so the field holds whichever menu
            // was built last.
            droppyMenu = droppyBuilder.build();
            droppyMenu.setOffsetX(TOOLS.dip2px(getContext(), 10));

            TagFlowLayout flowLayout = view.findViewById(R.id.w_role_flowlayout);

            // The child roles are copied, then one placeholder role titled " + " is appended; for
            // example 3 children give 4 tags, and position 3 (size - 1) is treated as the add
            // button by both the tag views and the click handler.
            List<roles> tagModels = new ArrayList<>();
            for (int t = 0; t < roleList.size(); t++) {
                tagModels.add(roleList.get(t));
            }
            //在表位加一个新增加的tag
            roles newRole = roles.initWithBook_uuid(bookUuid, firstLevelRole.getUuid());
            newRole.setTitle(" + ");
            tagModels.add(newRole);
            // Passing the row index lets the add-tag click find this group again in the tree.
            bindTagFlow(flowLayout, tagModels, i);
            return view;
        }


        /*
         * 每个FirstLevelTag中侧的tag内容绑定
         * */

        private void bindTagFlow(TagFlowLayout tagFlowLayout, List<roles> tagModels, final int index) {
            // The TagAdapter closes over tagModels and index, so each row's flow layout keeps its
            // own list, including the trailing placeholder.
            final LayoutInflater childInflater = LayoutInflater.from(getContext());
            final TagAdapter<roles> tagAdapter = new TagAdapter<roles>(tagModels) {
                @Override
                public View getView(FlowLayout parent, final int position, final roles model) {
                    final String uuid = model.getUuid();
                    // Tags whose uuid is in expandedUuids render as large cards with image, brief
                    // and menu; all others render as small title chips.
                    if (expandedUuids.containsKey(uuid)) {
                        //返回大号 tag
                        LinearLayout bigTagLL = (LinearLayout) childInflater.inflate(R.layout.tag_big_role, tagFlowLayout, false);

                        if (!TextUtils.isEmpty(model.getHead_img())) {
                            bigTagLL.setVisibility(View.INVISIBLE);
                        }
                        bigTagLL.setVisibility(View.VISIBLE);
                        //头图 ,本地默认为ImageView，远端图片为reuseView
                        String headImg = model.getHead_img();

                        // A head image value with no "http" in it is treated as a file name under
                        // the app's node_icon asset folder; any value containing "http" is loaded
                        // as a remote URL.
                        if (!TextUtils.isEmpty(headImg)) {
                            if (headImg.indexOf("http") == -1) {
                                //本地 ImageView
                                ImageView videoImg = bigTagLL.findViewById(R.id.w_role_big_tag_head_img_local);
                                videoImg.setVisibility(View.VISIBLE);

                                String headImgName = "file:///android_asset/node_icon/" + headImg;

                                Glide.with(getContext().getApplicationContext())
                                        .load(headImgName)
                                        .into(videoImg);
                            } else {
                                //远程 ReuseView
                                View reuseView = bigTagLL.findViewById(R.id.w_role_big_tag_head_img_upload_box);
                                // Remote images are center-cropped and rounded with a 10dp corner
                                // on all sides, and Glide caches them on disk with
                                // DiskCacheStrategy.ALL.
                                ImageView img = bigTagLL.findViewById(R.id.w_role_big_tag_head_img_upload);
                                ImageButton previewBTN = bigTagLL.findViewById(R.id.w_role_big_tag_head_img_preview_btn);
                                reuseView.setVisibility(View.VISIBLE);
                                img.setVisibility(View.VISIBLE);
                                previewBTN.setAlpha(0.54f);

                                RequestOptions requestOptions = new RequestOptions().transforms(new CenterCrop(), new CornerTransform(TOOLS.dip2px(getContext(), 10), 0, CornerTransform.CornerType.ALL));
                                Glide.with(getContext().getApplicationContext()).load(headImg).apply(requestOptions)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .into(img);

                                // Tapping the image of an expanded card collapses it again,
                                // because the uuid leaves the map and every row is rebuilt.
                                img.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        expandedUuids.remove(model.getUuid());
                                        RoleListAdapter.this.notifyDataSetChanged();
                                    }
                                });

                                // The button is lit to full alpha for 100ms as touch feedback,
                                // then the image detail screen opens with the URL and title and
                                // the alpha drops back to 0.54.
                                previewBTN.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View view) {
                                        view.setAlpha(1f);
                                        view.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent(getActivity(), ActivityImageDetail.class);
                                                intent.putExtra("imgURL", model.getHead_img());
                                                intent.putExtra("imageTitle", model.getTitle());
                                                getActivity().startActivity(intent);
                                                getActivity().overridePendingTransition(android.R.anim.fade_in, 0);
                                                view.setAlpha(0.54f);
                                            }
                                        }, 100);
                                    }
                                });
                            }

                        }
                        //更新的标记
                        TextView sync_mark_stag_tv = bigTagLL.findViewById(R.id.w_role_sync_flag_for_big_tag);
                        // The sync marker shows only when is_dirty is exactly 1.
                        if (model.getIs_dirty() == 1) {
                            sync_mark_stag_tv.setVisibility(View.VISIBLE);
                        } else {
                            sync_mark_stag_tv.setVisibility(View.GONE);
                        }

                        TextView bigTagTitle = bigTagLL.findViewById(R.id.w_role_btag_title);
                        bigTagTitle.setText(model.getTitle());

                        //拿到自定义style
                        SLTimeModel reCustomStyleModel = model.loadTimeModel();
                        // A custom outline title colour from the role's style model overrides the
                        // theme text colour; Color.parseColor throws IllegalArgumentException if
                        // the stored string is not a colour it can parse.
                        if (reCustomStyleModel.hasCustomOutline_titleColor()){
                            bigTagTitle.setTextColor(Color.parseColor(reCustomStyleModel.getOutLine_titleColor()));
                            bigTagTitle.setAlpha(1f);
                        }else {
                            bigTagTitle.setTextColor(getResources().getColor(R.color.TEXT));
                            bigTagTitle.setAlpha(0.87f);
                        }

                        //extra
                        TextView bigTagExtra = bigTagLL.findViewById(R.id.w_role_btag_brief);
                        // Brief text goes straight into the card; only the small chips limit title
                        // length.
                        bigTagExtra.setAlpha(0.8f);
                        bigTagExtra.setText(model.getBrief());

                        ImageButton moreBTN = bigTagLL.findViewById(R.id.w_role_btag_more_btn);
                        moreBTN.setAlpha(0.38f);
                        moreBTN.setColorFilter(getContext().getResources().getColor(R.color.TEXT));
                        // Menu ids: 0 edits title and brief, 1 opens the head-image and style
                        // picker, 2 asks before taking the role off stage.
                        DroppyMenuPopup.Builder droppyBuilder = new DroppyMenuPopup.Builder(getContext(), moreBTN);
                        droppyBuilder.addMenuItem(new DroppyMenuItem("编辑内容"))
                                .addMenuItem(new DroppyMenuItem("样式"))
                                .addMenuItem(new DroppyMenuItem("离场")).setVerticalCenterToAnchor(true);
                        droppyBuilder.setOnClick(new DroppyClickCallbackInterface() {
                            @Override
                            public void call(View v, int id) {
                                if (id == 0) {
                                    showEditRoleDialog(model.getUuid());
                                } else if (id == 1) {
                                    openHeadImgSelect(model.getUuid());
                                } else if (id == 2) {
                                    showLeaveStageDialog(model.getUuid());
                                }
                            }
                        });
                        droppyMenu = droppyBuilder.build();

                        return bigTagLL;
                    } else {
                        //返回小号 tag
                        ConstraintLayout smallTagCL = (ConstraintLayout) childInflater.inflate(R.layout.tag_small_role, tagFlowLayout, false);
                        // Chip titles are limited to 15 characters by TOOLS.strShowLimit, with "…"
                        // as the marker.
                        TextView stag = (TextView) smallTagCL.findViewById(R.id.w_role_stag_title);
                        stag.setText(TOOLS.strShowLimit(model.getTitle(), 15, "…"));

                        //配置不同的颜色值
                        if (DataSyncManager.getInstance().isNightMode()) {
                            // Night mode swaps in a separate drawable; day mode calls mutate()
                            // before setAlpha(25) so the faded alpha stays on this chip's drawable
                            // and is not shared by other views that use the same drawable
                            // resource.
                            stag.setBackground(getContext().getDrawable(R.drawable.radius_tag_small));
                        } else {
                            stag.getBackground().mutate().setAlpha(25);
                        }

                        //更新的标记
                        TextView sync_mark_stag_tv = (TextView) smallTagCL.findViewById(R.id.w_role_sync_flag_for_small_tag);
                        // The position test keeps the marker off the trailing " + " placeholder,
                        // which is a new unsaved role.
                        if (model.getIs_dirty() == 1 && position != tagModels.size() - 1) {
                            sync_mark_stag_tv.setVisibility(View.VISIBLE);
                        } else {
                            sync_mark_stag_tv.setVisibility(View.GONE);
                        }

                        return smallTagCL;
                    }

                }
            };

            // The add button and the expand toggle both end in notifyDataSetChanged, so the flow
            // layouts are rebuilt from the updated state.
            tagFlowLayout.setAdapter(tagAdapter);
            tagFlowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
                @Override
                public boolean onTagClick(View view, int position, FlowLayout parent) {

                    // The last position is always the placeholder; the fixed-uuid group opens the
                    // dialog for a role with no parent, every other group opens the dialog for a
                    // child of that group.
                    if (position == tagModels.size() - 1) {
                        //打开添加二级标签的方法
                        if (tree.getFirstLevelRole(index).getUuid().equals("3fg234swpeawef234_notype")) {
                            showCreateRoleDialog();
                        } else {
                            roles firstRole = tree.getFirstLevelRole(index);
                            showAddChildRoleDialog(firstRole.getUuid());
                        }

                    } else {
                        String uuid = tagModels.get(position).getUuid();
                        // Any other tag toggles its uuid in expandedUuids, switching between chip
                        // and card on the rebuild below.
                        if (expandedUuids.containsKey(uuid)) {
                            expandedUuids.remove(uuid);
                        } else {
                            expandedUuids.put(uuid, "1");
                        }
                    }
                    RoleListAdapter.this.notifyDataSetChanged();
                    return true;
                }
            });
        }

    }

    /**
     * Used as a set of expanded tag uuids; only the keys are read, the stored "1" value is never
     * looked at. It is created only when a valid book uuid arrives.
     */
    private Map<String, String> expandedUuids; //标记那些是被扩展的

    private PopInputFragment inputDialog;
    private ConfirmPopup confirmPopup;
    private roles currentRole;
    private ExportResultPopup updateDialog;
    private DroppyMenuPopup droppyMenu;

    private String bookUuid;

    private RoleListAdapter listAdapter;
    private RoleTree roleTree;
    private ObjectAnimator loadingAnimator;

    private boolean released = false;
    private boolean relationNavPending = false;
    /**
     * Set when a pull starts a sync; cleared only by resetRunnable once the list is back near the
     * top, and it blocks new pulls until then.
     */
    private Boolean syncing = false; //标记是否正在同步
    /**
     * Set when a pull begins during any sync and held for the rest of that gesture; onDragRelease
     * clears it, so a blocked drag cannot start a sync even if syncing ends mid-gesture.
     */
    private Boolean dragBlocked = false; //标记本次拖动是否被阻止


    /**
     * Created on the main thread with the fragment, so resetRunnable runs on the UI thread and may
     * move views.
     */
    private Handler handler = new Handler();
    private boolean polling = false;
    /**
     * Pull distance after TOOLS.px2sp conversion; a release at or beyond it starts a sync.
     */
    private int dragThreshold = 130;

    /**
     * Needs a non-empty "bookUUID" argument; without it the fragment shows an error toast and
     * finishes the host activity. The list adapter is not set here but on the first onDismiss.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_w_roles, container, false);
        unbinder = ButterKnife.bind(this, view);

        if (getArguments() != null) {
            bookUuid = getArguments().getString("bookUUID", "");
            if (!TextUtils.isEmpty(bookUuid)) {

                //tag的是否扩展标记
                expandedUuids = new HashMap<>();
                // Done only on the valid-book branch, since the relation count and the
                // relationship screen both need bookUuid.
                relationPreviewView.setOnClickListener(this::onRelationPreviewClick);
                updateRelationInfoText();

                // A blank 60dp footer adds space below the last group row.
                TextView footerView = new TextView(getContext());
                footerView.setHeight(TOOLS.dip2px(getContext(), 60));
                wRolesListView.addFooterView(footerView);
                wRolesListView.setDragSyncListener(this);
            } else {
                DataSyncManager.getInstance().showToast("Fragment 书籍ID出错", DataSyncManager.TOAST_ERROR);
                getActivity().finish();
            }
        } else {
            DataSyncManager.getInstance().showToast("Fragment 无Bundle", DataSyncManager.TOAST_ERROR);
            getActivity().finish();
        }
        return view;
    }

    /**
     * The pending flag ignores repeat taps during the 200ms bold highlight, so one tap opens the
     * relationship screen at most once.
     */
    private void startRelationPreview() {
        if (relationNavPending) {
            return;
        }

        relationNavPending = true;
        relationPreviewView.setSelectedBoldText(true);
        relationPreviewView.postDelayed(this::finishRelationPreview, 200);
    }

    /**
     * An empty selected uuid opens the relationship graph without a preselected role.
     */
    private void finishRelationPreview() {
        relationPreviewView.setSelectedBoldText(false);
        relationNavPending = false;
        openRelationshipActivity(bookUuid, "");
    }

    private void onRelationPreviewClick(View view) {
        startRelationPreview();
    }


    //新建角色类别方法
    private void showCreateRoleDialog() {

        // The new role has a null parent uuid and is staged (is_staged 1); a blank title shows an
        // error toast and leaves the dialog open.
        inputDialog = new PopInputFragment();
        Bundle args = new Bundle();
        args.putString("intro", "未分类情报，可在『设』进行分类");
        inputDialog.setArguments(args);
        inputDialog.show(getActivity().getSupportFragmentManager(), null);
        inputDialog.setCommitListener(new PopInputFragment.CommitListener() {
            @Override
            public void onCommit(String theTitle, String theIntro) {
                if (!TOOLS.isNullOrEmpty(theTitle)) {

                    roles newRole = roles.initWithBook_uuid(bookUuid, null);
                    newRole.setTitle(theTitle);
                    newRole.setBrief(theIntro);
                    newRole.setIs_staged(1L);

                    DataSyncManager.getInstance().insertAndSync(newRole, true);
                    onDismiss();
                    // After the reload, the list scrolls to the last group row.
                    wRolesListView.setSelection(listAdapter.getCount() - 1);
                    inputDialog.dismiss();
                } else {
                    DataSyncManager.getInstance().showToast("请填写标题", DataSyncManager.TOAST_ERROR);
                }
            }
        });
    }

    //新建 设定方法
    private void showAddChildRoleDialog(String category_uuid) {
        // The category is kept in currentRole so the commit callback can use its uuid as the new
        // role's parent; the role is created staged.
        currentRole = roleTree.findRoleByUuid(category_uuid);
        inputDialog = new PopInputFragment();
        Bundle args = new Bundle();
        args.putString("intro", "新增 " + currentRole.getTitle());
        inputDialog.setArguments(args);
        inputDialog.show(getActivity().getSupportFragmentManager(), null);
        inputDialog.setCommitListener(new PopInputFragment.CommitListener() {
            @Override
            public void onCommit(String theTitle, String theIntro) {
                if (!TOOLS.isNullOrEmpty(theTitle)) {
                    roles newRole = roles.initWithBook_uuid(bookUuid, currentRole.getUuid());
                    newRole.setTitle(theTitle);
                    newRole.setBrief(theIntro);
                    newRole.setIs_staged(1L);
                    DataSyncManager.getInstance().insertAndSync(newRole, true);
                    onDismiss();
                    inputDialog.dismiss();
                } else {
                    Toasty.error(getContext(), "请填写标题", Toast.LENGTH_SHORT, true).show();
                }
            }
        });
    }

    //删除 Role的 提示
    private void showDeleteRoleDialog(String uuid) {
        // A role with children can't be deleted here: both buttons just close the popup. A role
        // without children is deleted by deleteOrMarkDeleted on confirm, then the list reloads.
        currentRole = roleTree.findRoleByUuid(uuid);
        if (roleTree.hasChildren(currentRole)) {
            //显示无法删除
            confirmPopup = new ConfirmPopup(this.getActivity(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    switch (id) {
                        case R.id.pop_commit_cancel:
                            confirmPopup.dismiss();
                            break;
                        case R.id.pop_commit_commit:
                            confirmPopup.dismiss();
                            break;
                    }
                }
            });
            // The message directs the user to the outline page, named by the page_name_outline
            // string.
            confirmPopup.setContent("【 无法删除! 】\n该情报下有多个设定\n" +
                    "为了防止误删，请在『" + getContext().getString(R.string.page_name_outline) + "』中操作");
            confirmPopup.showAtLocation(this.getView(), Gravity.CENTER, 0, 0);
        } else {
            confirmPopup = new ConfirmPopup(this.getActivity(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    switch (id) {
                        case R.id.pop_commit_cancel:
                            confirmPopup.dismiss();
                            break;
                        case R.id.pop_commit_commit:
                            //执行删除
                            DataSyncManager.getInstance().deleteOrMarkDeleted(currentRole, true);
                            // Reloads before the popup closes, so the deleted role is gone from
                            // the list by the time the success toast shows.
                            onDismiss();
                            confirmPopup.dismiss();
                            Toasty.success(getContext(), "删除成功", Toast.LENGTH_SHORT, true).show();
                            break;
                    }
                }
            });
            confirmPopup.setContent(TOOLS.strShowLimit(currentRole.getTitle(), 10, "...") + "\n【删除后将无法恢复!】");
            confirmPopup.showAtLocation(this.getView(), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Only the sync-end message is handled: the tree reloads with synced data, then polling eases
     * the pulled-down list back to the top and clears syncing.
     */
    @Override
    public void onItemSelected(MessageEvent event) {
        if (event.getMessageId() == R.string.notify_syncEnd) {
            onDismiss();
            //同步结束，列表复位
            startSyncPolling();
        }
    }

    /**
     * Main reload path, called by the host and after every edit here: rebuilds RoleTree from the
     * database for bookUuid, creates the adapter on first use, otherwise swaps its tree, then
     * refreshes the relation count.
     */
    @Override
    public void onDismiss() {
        roleTree = new RoleTree(bookUuid);
        if (!TOOLS.isNullOrEmpty(roleTree)) {
            if (TOOLS.isNullOrEmpty(listAdapter)) {
                listAdapter = new RoleListAdapter(getContext(), roleTree);
                wRolesListView.setAdapter(listAdapter);
            } else {
                listAdapter.setTree(roleTree);
            }
            listAdapter.notifyDataSetChanged();
        }

        updateRelationInfoText();
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onHide() {
        // Assumes the host is Activity_write_index; the cast throws ClassCastException under any
        // other activity.
        final Activity_write_index mActivity = (Activity_write_index) getActivity();
        LinearLayout topbarRightLL = mActivity.findViewById(R.id.outline_top_menu_right_layout);
        topbarRightLL.removeAllViews();
        // The button is added to the LinearLayout before its layout params are read, so
        // getLayoutParams returns LinearLayout params rather than null and the cast that follows
        // works.
        final ImageButton jumpBTN = new ImageButton(mActivity);
        topbarRightLL.addView(jumpBTN);
        jumpBTN.setImageResource(R.mipmap.ic_more_horiz_3);
        jumpBTN.setBackgroundColor(Color.TRANSPARENT);
        jumpBTN.setColorFilter(getContext().getResources().getColor(R.color.TEXT));

        jumpBTN.setAlpha(0.87f);

        // Button is 46dp square, with a 4dp right margin and 8.8dp padding on every side.
        LinearLayout.LayoutParams btnLL = (LinearLayout.LayoutParams) jumpBTN.getLayoutParams();
        btnLL.height = TOOLS.dip2px(getContext(), 46);
        btnLL.width = TOOLS.dip2px(getContext(), 46);
        btnLL.rightMargin = TOOLS.dip2px(getContext(), 4);

        jumpBTN.setPadding(TOOLS.dip2px(getContext(), 8.8f),
                TOOLS.dip2px(getContext(), 8.8f),
                TOOLS.dip2px(getContext(), 8.8f),
                TOOLS.dip2px(getContext(), 8.8f));
        jumpBTN.setLayoutParams(btnLL);
        jumpBTN.setScaleType(ImageView.ScaleType.FIT_XY);

        // Top-bar menu ids: 0 starts a new uncategorised role, 1 opens the relationship graph.
        DroppyMenuPopup.Builder droppyBuilder = new DroppyMenuPopup.Builder(getContext(), jumpBTN);
        droppyBuilder.addMenuItem(new DroppyMenuItem("＋新情报"))
                .addMenuItem(new DroppyMenuItem("关系图谱")).setXOffset(-TOOLS.dip2px(getContext(), 25));
        droppyBuilder.setOnClick(new DroppyClickCallbackInterface() {
            @Override
            public void call(View v, int id) {
                if (id == 0) {
                    showCreateRoleDialog
                            ();
                } else if (id == 1) {
                openRelationshipActivity(bookUuid, "");
                }
            }
        });
        droppyBuilder.build();

    }

    /**
     * Handles the result of the head-image picker started in openHeadImgSelect; only result code
     * 889977 is acted on, and requestCode is not checked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 889977) {

            String headImg = data.getStringExtra("");
            String outLine_titleColor = data.getStringExtra("outline_titleColor");
            String roleUUID = data.getStringExtra("role_uuid");

            // Without a role uuid nothing is changed; otherwise the head image and the outline
            // title colour are stored on the role, which is written back and the list reloaded.
            if (!TextUtils.isEmpty(roleUUID)) {
                currentRole = roleTree.findRoleByUuid(roleUUID);
                currentRole.setHead_img(headImg);
                SLTimeModel reCustomStyleModel = currentRole.loadTimeModel();
                reCustomStyleModel.setOutLine_titleColor(outLine_titleColor);
                currentRole.saveTimeModelToModel(reCustomStyleModel);

                DataSyncManager.getInstance().updateDirtyModel(currentRole, false);
                onDismiss();
            }
        }
    }

    /**
     * Together with onPause, cleanup runs when the activity is finishing or the fragment is
     * destroyed; release() runs its body only the first time.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity().isFinishing()) {
            release();
        }
    }

    /**
     * Stops a running spring-back loop, the loading spin and the view bindings; the released flag
     * makes later calls do nothing.
     */
    private void release() {
        if (released) {
            return;
        }
        released = true;
        handler.removeCallbacks(resetRunnable);
        if (loadingAnimator != null) {
            loadingAnimator.cancel();
        }
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    //离场对话框
    private void showLeaveStageDialog(String uuid) {
        // Leaving the stage sets is_staged to 0 but keeps the role; the message says it stays
        // under the 设定 page.
        currentRole = roleTree.findRoleByUuid(uuid);
        confirmPopup = new ConfirmPopup(this.getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                switch (id) {
                    case R.id.pop_commit_cancel:
                        confirmPopup.dismiss();
                        break;
                    case R.id.pop_commit_commit:
                        //执行离场
                        currentRole.setIs_staged(0l);
                        // Reloads before the popup closes, so the role is already gone from this
                        // list when the toast shows.
                        DataSyncManager.getInstance().updateDirtyModel(currentRole, true);
                        onDismiss();
                        confirmPopup.dismiss();
                        DataSyncManager.getInstance().showToast("资料已离场", DataSyncManager.MSG_TYPE_SUCCESS);
                        break;
                }
            }
        });
        confirmPopup.setContent(TOOLS.strShowLimit(currentRole.getTitle(), 10, "...") + "\n将离开『" + getContext().getString(R.string.page_name_role) + "』\n【它仍保留在 设定 中】");
        confirmPopup.showAtLocation(this.getView(), Gravity.CENTER, 0, 0);
    }

    //编辑 Role方法
    private void showEditRoleDialog(String uuid) {
        // The dialog opens pre-filled with the current title and brief; a commit with a non-empty
        // title writes only if the title or brief differs, and the dialog closes either way.
        currentRole = roleTree.findRoleByUuid(uuid);
        inputDialog = new PopInputFragment();
        Bundle args = new Bundle();
        args.putString("intro", "编辑");
        args.putString("title", currentRole.getTitle());
        args.putString("brief", currentRole.getBrief());
        inputDialog.setArguments(args);
        inputDialog.show(getActivity().getSupportFragmentManager(), null);
        inputDialog.setCommitListener(new PopInputFragment.CommitListener() {
            @Override
            public void onCommit(String theTitle, String theIntro) {
                if (!TOOLS.isNullOrEmpty(theTitle)) {
                    if ((!TOOLS.isNullOrEmpty(theTitle) && !theTitle.equals(currentRole.getTitle())) ||
                            !theIntro.equals(currentRole.getBrief())) {
                        currentRole.setTitle(theTitle);
                        currentRole.setBrief(theIntro);
                        DataSyncManager.getInstance().updateDirtyModel(currentRole, false);
                        onDismiss();
                    }
                    inputDialog.dismiss();
                } else {
                    Toasty.error(getContext(), "请填写标题", Toast.LENGTH_SHORT, true).show();
                }
            }
        });
    }

    /*
     * 修改角色类别名的方法
     * */
    private void showEditCategoryDialog(String uuid) {
        // Same flow as editing a role, but the brief field is hidden via setInputBriefGone, so in
        // practice only the group title changes.
        currentRole = roleTree.findRoleByUuid(uuid);
        inputDialog = new PopInputFragment();
        Bundle args = new Bundle();
        args.putString("intro", "修改类别");
        args.putString("title", currentRole.getTitle());
        args.putString("brief", currentRole.getBrief());
        args.putBoolean("setInputBriefGone", true);
        inputDialog.setArguments(args);
        inputDialog.show(getActivity().getSupportFragmentManager(), null);
        inputDialog.setCommitListener(new PopInputFragment.CommitListener() {
            @Override
            public void onCommit(String theTitle, String theIntro) {
                if (!TOOLS.isNullOrEmpty(theTitle)) {
                    if ((!TOOLS.isNullOrEmpty(theTitle) && !theTitle.equals(currentRole.getTitle())) ||
                            !theIntro.equals(currentRole.getBrief())) {
                        currentRole.setTitle(theTitle);
                        currentRole.setBrief(theIntro);
                        DataSyncManager.getInstance().updateDirtyModel(currentRole, false);
                        onDismiss();
                    }
                    inputDialog.dismiss();
                } else {
                    Toasty.error(getContext(), "请填写标题", Toast.LENGTH_SHORT, true).show();
                }
            }
        });
    }

    //打开关系图谱Activity
    private void openRelationshipActivity(String currentBookUUID, String roleUUID) {
        // The graph screen gets the book uuid and a role uuid to preselect; both callers here pass
        // an empty one.
        Intent intent = new Intent(getActivity(), Activity_RoleRelationship.class);
        intent.putExtra("book_uuid", currentBookUUID);
        intent.putExtra("selectedUUID", roleUUID);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.move_left_to_right, R.anim.stable);
    }

    /**
     * One-button notice explaining delete versus leave stage; it closes only on the
     * update_commit_btn click.
     */
    private void showImportantNotice() {
        ViewGroup decorView = (ViewGroup) getActivity().getWindow().getDecorView();
        updateDialog = new ExportResultPopup(getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.update_commit_btn) {
                    updateDialog.dismiss();
                }

            }
        });
        updateDialog.setTitle("重要提示!");
        updateDialog.extraView.setVisibility(View.GONE);
        updateDialog.setContent("选择 [删除] 将永久删除内容。\n\n如果仍想保留内容，请使用 [离场]。\n\n误删的内容在网页版 [废纸篓]。");
        updateDialog.showAtLocation(decorView, Gravity.CENTER, 0, 0);
    }


    private void stopSyncPolling() {
        polling = false;
    }

    /**
     * The guard keeps only one resetRunnable loop posted at a time, even if both a release and a
     * sync-end event start polling.
     */
    private void startSyncPolling() {
        if (!polling) {
            polling = true;
            handler.post(resetRunnable);
        }
    }

    //重置列表位置
    private Runnable resetRunnable = new Runnable() {
        // Each pass moves the list a fifth of the way to the top and fades the sync banner by 0.3,
        // then reposts itself while polling is true. From Y=100 the list steps 80, 64, 51.2 … and
        // stops after about 15 passes, once Y is 5 or less.
        @Override
        public void run() {
            // At the stop point the list snaps to exactly 0, the banner and spinner are hidden,
            // and syncing is cleared so a new pull can start.
            if (wRolesListView.getY() <= 5) {
                //结束轮询
                stopSyncPolling();
                wRolesListView.setY(0);
                dragSyncLL.setAlpha(0f);
                dragSyncLoadingImg.setVisibility(View.GONE);
                if (null != loadingAnimator) {
                    loadingAnimator.cancel();
                }
                syncing = false;
            } else {
                wRolesListView.setY(wRolesListView.getY() - (wRolesListView.getY() / 5));
                if (dragSyncLL.getAlpha() > 0) {
                    dragSyncLL.setAlpha(dragSyncLL.getAlpha() - 0.3f);
                }
            }

            if (polling) {
                handler.post(this);
            }
        }
    };

    /**
     * Returns early when the bound view is missing, as before binding or after release().
     */
    private void updateRelationInfoText() {
        if (relationPreviewView == null) {
            return;
        }
        int relationCount = DataSyncManager.getInstance().getRelationCount(bookUuid);
        relationPreviewView.setInfoText("关系图谱┊已创建 " + relationCount + " 条关系 点击查看");
    }

    /**
     * Called while the list is being pulled; dragY is converted with TOOLS.px2sp and compared with
     * dragThreshold.
     */
    @Override
    public void onDragSync(float dragY) {
        float dragDP = TOOLS.px2sp(getContext(), dragY);

        // A pull during the manager's own sync or this fragment's sync only marks the gesture
        // blocked, so no visuals change and onDragRelease won't start a sync.
        if (DataSyncManager.getInstance().isSyncing()) {
            dragBlocked = true;
            return;
        }

        if (syncing) {
            dragBlocked = true;
            return;
        }

        if (dragBlocked) {
            return;
        }

        // The banner fades in as the pull grows: a pull of 65 gives alpha 0.5, and at 130 or more
        // it is fully opaque.
        dragSyncLL.setAlpha(dragDP / dragThreshold);

        // The banner follows at a third of the distance and stops moving at 80 (threshold minus
        // 50), e.g. Y=20 at a pull of 60.
        if (dragDP < dragThreshold - 50) {
            dragSyncLL.setY(dragDP / 3);
        }

        // The arrow switches from ↓ to ↑ once the pull reaches the threshold, showing that letting
        // go will sync.
        if (dragDP < dragThreshold) {
            dragSyncTitleTV.setText("↓");
        } else {
            dragSyncTitleTV.setText("↑");
        }

        // Past the threshold the list stays where it was last moved, instead of following the
        // finger further.
        if (dragDP < dragThreshold) {
            wRolesListView.setY(dragDP);
        }
    }

    /**
     * Ends a pull: at or past the threshold and not blocked, it starts the spinner and a sync and
     * leaves the list pulled down until the sync-end event; otherwise it only starts the
     * spring-back.
     */
    @Override
    public void onDragRelease(float dragY) {

        float dragDP = TOOLS.px2sp(getContext(), dragY);

        if (dragDP >= dragThreshold && !dragBlocked) {
            //开始同步
            syncing = true;
            dragSyncTitleTV.setText("");
            dragSyncLoadingImg.setVisibility(View.VISIBLE);
            // The animator is built once and reused: a linear 360-degree turn every 1000ms,
            // repeating forever until cancelled in resetRunnable or release().
            if (null == loadingAnimator) {
                loadingAnimator = ObjectAnimator.ofFloat(dragSyncLoadingImg, "rotation", 0f, 360f);
                loadingAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                loadingAnimator.setRepeatMode(ObjectAnimator.RESTART);
                loadingAnimator.setInterpolator(new LinearInterpolator());
                loadingAnimator.setDuration(1000);
            }
            loadingAnimator.start();
            DataSyncManager.getInstance().startSync();
        } else {
            //取消同步
            startSyncPolling();
        }

        // Reset for every gesture, so a block lasts only for the drag it was set in.
        dragBlocked = false;
    }

    //选择头图 方法
    private void openHeadImgSelect(String uuid) {
        // Roles with USN 0 only get a warning to sync first, so the picker opens only for roles
        // with a non-zero USN.
        currentRole = roleTree.findRoleByUuid(uuid);
        if (currentRole.getUSN() == 0) {
            Toasty.warning(getContext(), "请先同步", Toast.LENGTH_SHORT).show();

        } else {
            // Started from the fragment with request code 1000 so the result comes back to this
            // fragment's onActivityResult.
            Intent intent = new Intent(getContext(), TreeNodeImgSelectDialog.class);
            intent.putExtra("role_uuid", currentRole.getUuid());
            intent.putExtra("bookUUID", bookUuid);
            startActivityForResult(intent, 1000);
        }
    }


}
