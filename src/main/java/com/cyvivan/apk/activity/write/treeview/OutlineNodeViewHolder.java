/*
 * Binds one outline row to a roles record held in a TreeNode and turns typing into tree edits.
 * bindNode fills the title, brief, icon, descendant badge and depth lines from the role. The
 * listeners set up in the constructor copy typed text back into the role and mark it dirty, split
 * a node on Enter, merge it into the previous sibling on delete at the start, and toggle the brief
 * or detach the node. Focus gain records the text, and on focus loss changed text is saved as a
 * local draft. After a split or merge, scrollToNode hands off to ScrollToNodeRunnable to place the
 * cursor.
 */
package com.cyvivan.apk.activity.write.treeview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.DoubleClickButton;
import com.cyvivan.apk.activity.write.Activity_outline;
import com.cyvivan.apk.activity.write.local_draft.LocalDraftStore;
import com.cyvivan.apk.activity.write.treeview.base.NodeViewHolder;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.SLTimeModel;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.utils.TOOLS;

public class OutlineNodeViewHolder extends NodeViewHolder {


    /**
     * Set from focus gain until focus loss of the brief and title fields; titleEditing is also
     * cleared when Enter splits the node.
     */
    boolean briefEditing = false;
    boolean titleEditing = false;

    public EditText titleEdit;
    public DoubleClickButton titleButton;
    public EditText briefEdit;
    ImageView dotImage;
    ImageView briefImage;

    LinearLayout container;

    LinearLayout leftLine;
    LinearLayout leftLineBrief;
    TextView countView;
    TextView syncFlagView;

    /**
     * The node passed to the last bindNode call, which the listeners act on.
     */
    TreeNode node;

    /**
     * Pending Glide load for the rounded icon, kept so the next loadNodeIcon can cancel it before
     * the recycled row shows another node.
     */
    private CustomTarget<Bitmap> iconTarget;

    /**
     * Adapter position of node, recorded when the title or brief gains focus and used by
     * mergeWithPrevious to refresh the row above.
     */
    int nodeIndex;
    /**
     * Title and brief as they were at focus gain; focus loss saves a draft only if the text has
     * changed since.
     */
    private String originalTitle = "";
    private String originalBrief = "";

    public OutlineNodeViewHolder(View itemView) {
        super(itemView);

        syncFlagView = itemView.findViewById(R.id.outline_tree_node_item_sync_flag);
        titleEdit = itemView.findViewById(R.id.outline_tree_node_item_title);
        titleButton = itemView.findViewById(R.id.outline_tree_node_item_title_btn);
        countView = itemView.findViewById(R.id.outline_tree_node_item_count_tv);
        briefEdit = itemView.findViewById(R.id.outline_tree_node_item_brief);
        dotImage = itemView.findViewById(R.id.outline_tree_node_item_dot_img);
        container = itemView.findViewById(R.id.outline_tree_node_item_container);
        leftLine = itemView.findViewById(R.id.outline_tree_node_item_left_line);
        leftLineBrief = itemView.findViewById(R.id.outline_tree_node_item_left_line_brief);
        briefImage = itemView.findViewById(R.id.outline_tree_node_item_brief_img);

        //设置头像触摸事件
        dotImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down holds the tree's touch state; up releases it and, for a draggable node,
                // detaches it, reloads its icon and drops focus and selection; cancel only
                // releases the hold.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        treeView.setTouchHold(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        treeView.setTouchHold(false);
                        if (node.isDraggable()) {
                            treeView.detachNode(node);
                            onNodeChecked(node, node.isChecked());
                            // Focusing and then clearing the title makes its focus listener run
                            // the lose-focus branch, which ends title editing and clears the
                            // tree's focused node.
                            titleEdit.requestFocus();
                            titleEdit.clearFocus();
                            treeView.cancelSelection();
                            hideKeyboard();
                        }

                        break;
                    case MotionEvent.ACTION_CANCEL:
                        treeView.setTouchHold(false);
                        break;

                }
                // Returning true consumes each event, so the icon keeps receiving the rest of the
                // gesture after the down.
                return true;
            }
        });
        //设置键盘生成新的节点
        titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Send, an unspecified action or a hardware Enter key all split the node at the
                // cursor.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_UNSPECIFIED
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Cleared before splitting so the title changes made by the split are not
                    // copied back by the text watcher.
                    titleEditing = false;
                    // Without VIP, once the descendants of treeView.nodes number more than 100 the
                    // action is consumed and no node is added.
                    if (!DataSyncManager.getInstance().isVip() && TreeUtils.getDescendants(treeView.nodes).size() > 100) {
                        DataSyncManager.getInstance().showToast("条数已超100条，" + treeView.context.getResources().getString(R.string.str_PleaseUpgradeVIP), DataSyncManager.TOAST_ERROR);
                        return true;
                    }
                    splitNodeAtCursor((EditText) v);
                    return false;
                }
                // DONE returns false and gets the framework's default handling; any other action
                // is consumed.
                return actionId != EditorInfo.IME_ACTION_DONE;
            }
        });
        //设置键盘删除合并节点
        titleEdit.setOnKeyListener((view, keyCode, event) -> onDeleteKey(view, keyCode, event));

        //监听内容变化
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only while titleEditing is set is the typed title stored in the role and passed
                // to updateDirtyModel, with the sync flag shown; text set by bindNode or by a
                // split is skipped.
                if (titleEditing) {
                    syncFlagView.setVisibility(View.VISIBLE);
                    roles bean_role = (roles) node.getData();
                    bean_role.setTitle(s.toString());
                    DataSyncManager.getInstance().updateDirtyModel(bean_role, false);
                }
            }
        });
        //在标题后添加光标
        titleEdit.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Turning the cursor off and on again each time the recycled row is attached makes
                // the title show its cursor again.
                titleEdit.setCursorVisible(false);
                titleEdit.setCursorVisible(true);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {

            }
        });
        //标题按钮单击与双击事件
        titleButton.setOnDoubleClickListener(new DoubleClickButton.OnDoubleClickListener() {
            @Override
            public void onSingleClick(View v) {
                resetAndToggleBrief();
            }

            @Override
            public void onDoubleClick(View v) {
                // A double tap detaches the node the same way as lifting a finger off a draggable
                // icon.
                removeNode();
            }
        });

        //输入框获得/失去焦点事件
        titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Records the title at focus gain, marks the tree as editing with this node
                    // focused, and stores the row's adapter position for a later merge.
                    originalTitle = ((roles) node.getData()).getTitle();
                    titleEditing = true;
                    treeView.beginEditing();
                    treeView.setFocusedNode(node);
                    nodeIndex = treeView.getAdapter().getNodeList().indexOf(node);
                } else {
                    titleEditing = false;
                    roles bean_role = (roles) node.getData();
                    // TextUtils.equals treats two nulls as equal, so an untouched null title saves
                    // nothing.
                    if (!TextUtils.equals(originalTitle, bean_role.getTitle())) {
                        saveRole(bean_role);
                    }
                    treeView.setFocusedNode(null);
                }
            }
        });
        //简介输入框获得/失去焦点事件
        briefEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The field is refilled before briefEditing is set, so this setText is not
                    // written back; the brief is also marked as shown so it stays visible.
                    briefEdit.setText(((roles) node.getData()).getBrief());
                    originalBrief = ((roles) node.getData()).getBrief();
                    briefEditing = true;
                    treeView.beginEditing();
                    treeView.setFocusedNode(node);
                    nodeIndex = treeView.getAdapter().getNodeList().indexOf(node);
                    ((roles) node.getData()).setIs_brief_show(1L);
                } else {
                    briefEditing = false;
                    roles role = (roles) node.getData();
                    if (!TextUtils.equals(originalBrief, role.getBrief())) {
                        saveRole(role);
                    }
                    treeView.setFocusedNode(null);
                    updateBriefView((roles) node.getData());
                }
            }
        });
        //监听简介内容变化
        briefEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as the title watcher: the brief is stored and marked dirty only while
                // briefEditing is set.
                if (briefEditing) {
                    syncFlagView.setVisibility(View.VISIBLE);
                    roles bean_role = (roles) node.getData();
                    bean_role.setBrief(s.toString());
                    DataSyncManager.getInstance().updateDirtyModel(bean_role, false);
                }
            }
        });
        //简介为空时按删除键回到标题
        briefEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event != null && KeyEvent.KEYCODE_DEL == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN) {
                    EditText editText = (EditText) v;
                    // Delete in an empty brief moves the cursor to the end of the title; returning
                    // false still passes the key on.
                    if (editText.getText().length() == 0) {
                        titleEdit.requestFocus();
                        titleEdit.setSelection(titleEdit.getText().length());
                    }
                }
                return false;
            }
        });
        //监听简介的眼睛点击
        briefImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBrief();
            }
        });
    }

    /**
     * With the title button shown, the title wraps its text with 30dp right padding and the button
     * fills the rest of the row; otherwise the title takes the full width through weight 1 and the
     * button is removed from layout and disabled.
     */
    private void updateTitleLayout() {
        boolean showTitleButton = DataSyncManager.getInstance().isTitleButtonShown();
        int paddingRightInPixels = showTitleButton ? TOOLS.dip2px(treeView.getRecyclerView().getContext(), 30) : 0;

        titleEdit.setPadding(titleEdit.getPaddingLeft(),
                titleEdit.getPaddingTop(),
                paddingRightInPixels,
                titleEdit.getPaddingBottom());

        LinearLayout.LayoutParams titleLayoutParams = (LinearLayout.LayoutParams) titleEdit.getLayoutParams();
        titleLayoutParams.width = showTitleButton ? LinearLayout.LayoutParams.WRAP_CONTENT : 0;
        titleLayoutParams.weight = showTitleButton ? 0 : 1.0f;
        titleEdit.setLayoutParams(titleLayoutParams);

        LinearLayout.LayoutParams titleButtonLayoutParams = (LinearLayout.LayoutParams) titleButton.getLayoutParams();
        titleButtonLayoutParams.width = 0;
        titleButtonLayoutParams.weight = showTitleButton ? 1.0f : 0;
        titleButton.setLayoutParams(titleButtonLayoutParams);
        titleButton.setVisibility(showTitleButton ? View.VISIBLE : View.GONE);
        titleButton.setEnabled(showTitleButton);

    }


    //设置简介
    private void updateBriefView(roles role) {
        // Zero hides the brief and shows the brief_show icon at higher opacity; any other value
        // shows the brief as multi-line text with the brief_hide icon dimmed.
        if (role.getIs_brief_show() == 0) {
            briefEdit.setVisibility(View.GONE);
            briefImage.setImageDrawable(treeView.getRecyclerView().getResources().getDrawable(R.drawable.brief_show));
            briefImage.setAlpha(0.87f);
        } else {
            briefEdit.setVisibility(View.VISIBLE);
            briefEdit.setText(role.getBrief());
            briefEdit.setSingleLine(false);
            briefImage.setImageDrawable(treeView.getRecyclerView().getResources().getDrawable(R.drawable.brief_hide));
            briefImage.setAlpha(0.38f);
        }
        briefImage.setVisibility(View.VISIBLE);
    }

    //绑定图标
    private void loadNodeIcon(TreeNode node) {
        if (node == null) {
            return;
        }
        // Cancels both the pending custom-target load and any load into dotImage, so a late image
        // for the row's previous node cannot land after rebinding.
        Glide.with(treeView.getRecyclerView().getContext().getApplicationContext()).clear(iconTarget);
        iconTarget = null;
        Glide.with(treeView.getRecyclerView().getContext().getApplicationContext()).clear(dotImage);
        final String url = ((roles) node.getData()).getHead_img();
        Context context = treeView.getRecyclerView().getContext();
        if (!TextUtils.isEmpty(url)) {
            // A value containing http is loaded as given; anything else is a file name under the
            // node_icon assets folder.
            final String path = url.contains("http") ? url : "file:///android_asset/node_icon/" + url;

            // A node with children that is not checked gets a circle crop with a 3dp TEXT-colored
            // border at 100x100 and 11dp padding; other nodes get a 400x400 bitmap with 20px
            // rounded corners and 12dp padding.
            if (!node.getChildren().isEmpty() && !node.isChecked()) {
                //处理加边框的展开的人物
                RequestOptions options = new RequestOptions().centerCrop();
                RequestOptions circleCropTransform = RequestOptions.bitmapTransform(new CircleBorderTransform(TOOLS.dip2px(context, 3), treeView.getRecyclerView().getResources().getColor(R.color.TEXT))).diskCacheStrategy(DiskCacheStrategy.DATA);
                Glide.with(treeView.getRecyclerView().getContext().getApplicationContext()).load(path).circleCrop().apply(circleCropTransform).override(100, 100).into(dotImage);
                //处理展开人物显示小一点
                int padding = TOOLS.dip2px(treeView.getRecyclerView().getContext(), (float) 11.0);
                dotImage.setPadding(padding, padding, padding, padding);
            } else {
                //处理头像显示大一点
                int padding = TOOLS.dip2px(context, (float) 12.0);
                dotImage.setPadding(padding, padding, padding, padding);
                //修改头像圆角
                iconTarget = Glide.with(treeView.getRecyclerView().getContext().getApplicationContext()).asBitmap().load(path).fitCenter().apply(RequestOptions.bitmapTransform(new RoundedCorners(20))).override(400, 400).into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        dotImage.setImageBitmap(resource);
                        //导出图片
                        if (path.contains("http")) {
                            Activity_outline.saveHeadImage(resource, ((roles) node.getData()).getUuid());
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        // The bitmap goes back to Glide once cleared, so the view must stop showing it.
                        dotImage.setImageDrawable(placeholder);
                    }
                });

            }
            //设置饱和度
            if (((roles) node.getData()).getIs_staged() == 1) {
                // A staged role (is_staged 1) keeps full color; any other value renders the icon
                // in grayscale with saturation 0.
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(1);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                dotImage.setColorFilter(filter);
            } else {
                //灰色
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                dotImage.setColorFilter(filter);
            }
        } else {
            //默认图标
            int padding = TOOLS.dip2px(treeView.getRecyclerView().getContext(), (float) 6.0);
            // Without an image a built-in drawable is used: node_default for a leaf or checked
            // node, node_expand otherwise, tinted ROLESTAGED when staged and TEXT when not.
            dotImage.setPadding(padding, padding, padding, padding);
            if (node.getChildren().size() == 0 || node.isChecked()) {
                dotImage.setImageDrawable(treeView.getRecyclerView().getResources().getDrawable(R.drawable.node_default));
            } else {
                dotImage.setImageDrawable(treeView.getRecyclerView().getResources().getDrawable(R.drawable.node_expand));
            }
            if (((roles) node.getData()).getIs_staged() == 1) {
                dotImage.setColorFilter(treeView.getRecyclerView().getResources().getColor(R.color.ROLESTAGED));
            } else {
                dotImage.setColorFilter(treeView.getRecyclerView().getResources().getColor(R.color.TEXT));
            }
            dotImage.setAlpha(0.87f);
        }

        //设置子孙节点数量
        int descendants = TreeUtils.getDescendants(node).size();
        // The badge shows the size of TreeUtils.getDescendants(node) and is hidden, with its text
        // cleared, when that size is zero or the node is checked.
        if (descendants == 0 || node.isChecked()) {
            countView.setVisibility(View.GONE);
            countView.setText("");
        } else {
            countView.setVisibility(View.VISIBLE);
            countView.setText(String.valueOf(descendants));
        }
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) treeView.getRecyclerView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(treeView.getRecyclerView().getWindowToken(), 0);
    }

    /**
     * 回车节点分裂
     *
     * @param editText 焦点editText
     */
    private void splitNodeAtCursor(EditText editText) {
        roles role = null;
        // Only the selection start is used, so with a range selected the text is split at the
        // range's start and nothing is removed.
        String startString = editText.getText().toString().substring(0, editText.getSelectionStart()); //焦点之前文字
        String endString = editText.getText().toString().substring(editText.getSelectionStart(), editText.getText().toString().length());//焦点之后文字
        int selectionStart = editText.getSelectionStart();
        // The new role gets the current node's parent uuid, or none at depth 0.
        if (node.getDepth() != 0) {
            role = roles.initWithBook_uuid(treeView.bookUuid, ((roles) node.getData()).getParent_uuid());
        } else {
            role = roles.initWithBook_uuid(treeView.bookUuid, null);
        }
        TreeNode newNode = new TreeNode(role, node.getDepth());

        // Cursor inside the text: the new node takes the text before the cursor and goes above,
        // and the current node keeps the rest; for "abcd" with the cursor at 2, a new "ab" row
        // goes above and this row becomes "cd".
        if (selectionStart != editText.getText().length()) {
            role.setTitle(startString);
            ((roles) node.getData()).setTitle(endString);
            DataSyncManager.getInstance().updateDirtyModel(((roles) node.getData()), false);
            treeView.insertNodeBefore(node, newNode);
            // At position 0 the new row above is empty, so the cursor moves to it; otherwise it
            // goes to the start of the shortened current row.
            if (selectionStart == 0) {
                scrollToNode(newNode, 0);
            } else {
                scrollToNode(node, 0);
            }
        } else if (selectionStart == editText.getText().length()) {
            // Cursor at the end: endString is empty, so an empty node is added below and receives
            // the cursor.
            role.setTitle(endString);
            newNode.setData(role);
            treeView.insertNodeAfter(node, newNode);
            scrollToNode(newNode, 0);
        }
        // Both branches end by inserting and syncing the new role and running
        // TreeUtils.persistNode on the new node's parent for this book.
        DataSyncManager.getInstance().insertAndSync(role, false);
        TreeUtils.persistNode(newNode.getParent(), treeView.bookUuid);
    }

    /**
     * @param view       焦点editText
     * @param keyCode    删除键
     * @param event      键盘事件
     * @return 始终为false，不拦截按键
     */
    private boolean onDeleteKey(View view, int keyCode, KeyEvent event) {
        if (event != null && KeyEvent.KEYCODE_DEL == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN) {
            EditText editText = (EditText) view;
            //焦点位于第一个位置
            Log.d("treelog", "--- 处理 删除键 ---");
            // Merging only starts with the cursor at position 0 of a node that is not its parent's
            // first child (getIndex() != 1) and has no children; the key is never consumed.
            if (editText.getSelectionStart() == 0) {
                if (node.getIndex() != 1 && node.getChildren().size() == 0) {
                    //不是第一个节点且没有子节点
                    mergeWithPrevious();
                }
            }
        }
        return false;
    }

    //角色删除合并节点
    private void mergeWithPrevious() {
        roles bean_role = (roles) node.getData();
        if (bean_role == null) {
            return;
        }
        // With getIndex() as used here, the previous sibling sits at list position getIndex() - 2;
        // for getIndex() 3 that is position 1.
        TreeNode previousNode = (TreeNode) node.getParent().getChildren().get(node.getIndex() - 2);
        if (previousNode == null) {
            return;
        }
        // A node with a title or brief merges only when the previous sibling has no brief; the
        // titles are joined, so "ab" and "cd" give "abcd" with the cursor at 2.
        if (!TextUtils.isEmpty(bean_role.getTitle()) || !TextUtils.isEmpty(bean_role.getBrief())) {
            String brief = ((roles) previousNode.getData()).getBrief();
            if (TextUtils.isEmpty(brief)) {
                int start = ((roles) previousNode.getData()).getTitle().length();
                String merg_title = ((roles) previousNode.getData()).getTitle() + ((roles) node.getData()).getTitle();
                roles previous_role = (roles) previousNode.getData();
                // Refreshes the row above the position recorded at focus gain.
                treeView.getAdapter().notifyItemChanged(nodeIndex - 1);
                ((roles) node.getData()).setTitle(merg_title);
                // This node's role, now holding the joined title, replaces the previous node's
                // data, so the merged row keeps this role and the previous sibling's role is
                // deleted.
                previousNode.setData(node.getData());
                DataSyncManager.getInstance().updateDirtyModel(previousNode.getData(), false);
                treeView.deleteNode(node);
                DataSyncManager.getInstance().deleteOrMarkDeleted(previous_role, false);
                scrollToNode(previousNode, start);
                TreeUtils.persistNode(previousNode.getParent(), treeView.bookUuid);
            }
        } else {
            // A node with neither title nor brief is removed with its role, and the cursor goes to
            // the end of the previous title.
            treeView.deleteNode(node);
            DataSyncManager.getInstance().deleteOrMarkDeleted(node.getData(), false);
            scrollToNode(previousNode, ((roles) previousNode.getData()).getTitle().length());
            TreeUtils.persistNode(previousNode.getParent(), treeView.bookUuid);
        }
    }

    //保存
    private boolean saveRole(roles role) {
        if (role == null) {
            return false;
        }
        // Null fields count as empty; an empty title becomes a fixed placeholder in the draft
        // title, and the content is the title, a blank line and the brief, or whichever of the two
        // is non-empty.
        String currentTitle = (role.getTitle() == null ? "" : role.getTitle());
        String currentBrief = (role.getBrief() == null ? "" : role.getBrief());
        String noteTitle = (TextUtils.isEmpty(currentTitle) ? "未命名设定" : currentTitle);
        String noteContent = TextUtils.isEmpty(currentTitle)
                ? currentBrief
                : (TextUtils.isEmpty(currentBrief) ? currentTitle : currentTitle + "\n\n" + currentBrief);
        // Returns LocalDraftStore's result, storing the draft with the string "role" and the
        // role's uuid.
        return LocalDraftStore.saveTextDraft(treeView.context,
                noteTitle,
                currentBrief,
                noteContent,
                "role",
                role.getUuid());
    }

    //开关简介
    private void toggleBrief() {
        roles role = (roles) node.getData();
        if (role != null) {
            // Flips is_brief_show: 1 becomes 0, and any other value becomes 1.
            if (role.getIs_brief_show() == 1) {
                role.setIs_brief_show(0L);
            } else {
                role.setIs_brief_show(1L);
            }
            // If the brief was focused, clearing it runs the brief's lose-focus branch, which
            // saves a changed brief before the view and database are updated.
            briefEdit.clearFocus();
            updateBriefView(role);
            // Written directly through daoSession, and skipped when no session exists.
            if(DataSyncManager.getInstance().daoSession != null) DataSyncManager.getInstance().daoSession.update(role);
        }
    }

    //删除这个节点
    private void removeNode() {
        // Same steps as lifting a finger off a draggable icon, with the selection also cancelled
        // first.
        treeView.cancelSelection();
        if (node.isDraggable()) {
            treeView.detachNode(node);
            onNodeChecked(node, node.isChecked());
            titleEdit.requestFocus();
            titleEdit.clearFocus();
            treeView.cancelSelection();
            hideKeyboard();
        }
    }

    //取消选择并开关简介
    private void resetAndToggleBrief() {
        treeView.cancelSelection();
        toggleBrief();
    }

    /**
     * 定位EditText 编辑位置并弹出键盘
     *
     * @param editText 目标
     * @param selection 位置
     */
    public void focusEditText(EditText editText, int selection) {
        // selection must lie within the text length, since EditText.setSelection throws otherwise.
        if (editText != null) {
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            editText.setSelection(selection);
            showSoftKeyboard(editText);
        }
    }

    /**
     * 滚动到指定位置
     *
     * @param disNode 目标节点
     * @param selection 光标位置
     */
    public void scrollToNode(TreeNode disNode, int selection) {
        if (disNode == null) {
            return;
        }
        // The position is read from the adapter's current list, so the insert or delete must
        // already be applied; a node not in the list gives -1.
        int pos = treeView.getAdapter().getNodeList().indexOf(disNode);
        RecyclerView recyclerView = this.treeView.getRecyclerView();
        // Posting defers the scroll and focus to a later turn of the main thread, after the
        // current key or editor event has finished.
        recyclerView.post(new ScrollToNodeRunnable(this, recyclerView, pos, selection));
    }

    public void showSoftKeyboard(EditText editText) {
        InputMethodManager inputMethodManager = (InputMethodManager) this.treeView.getRecyclerView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested again inside the posted task before showSoftInput, which needs a
        // focused view; the tree is then marked as editing.
        editText.post(new Runnable() {
            @Override
            public void run() {
                editText.requestFocus();
                inputMethodManager.showSoftInput(editText, 0);
                OutlineNodeViewHolder.this.treeView.beginEditing();
            }
        });
    }


    @Override
    public void bindNode(TreeNode node) {
        roles bean_role = (roles) node.getData();
        // A dirty role (is_dirty 1) shows the unsynced flag at 0.87 opacity; others hide it.
        if (bean_role.getIs_dirty() == 1) {
            syncFlagView.setVisibility(View.VISIBLE);
            syncFlagView.setAlpha(0.87f);
        } else {
            syncFlagView.setVisibility(View.GONE);
        }
        // Depth 0 is the outline title, bold at 20sp; deeper nodes use the configured outline
        // title size.
        if (node.getDepth() == 0) {
            //大纲标题
            titleEdit.setTypeface(null, Typeface.BOLD);
            titleEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 20.0);
            titleEdit.setAlpha((float) 0.87);
        } else {
            titleEdit.setTypeface(null, Typeface.NORMAL);
            titleEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, TOOLS.getOutlineTitleSize(treeView.context));
            titleEdit.setAlpha((float) 0.8);

        }
        briefEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, TOOLS.getOutlineBriefSize(treeView.context));
        //设置标题
        titleEdit.setText(bean_role.getTitle());
        updateTitleLayout();
        //设置颜色 modeel.OutLine_titleColor
        SLTimeModel model = bean_role.loadTimeModel();
        // A custom color from the role's time model is parsed with Color.parseColor and shown at
        // full opacity, otherwise TEXT at 0.87; this alpha replaces the one set by depth above.
        if (model.hasCustomOutline_titleColor()) {
            titleEdit.setTextColor(Color.parseColor(model.getOutLine_titleColor()));
            titleEdit.setAlpha((float) 1.0);
        } else {
            titleEdit.setTextColor(treeView.getRecyclerView().getResources().getColor(R.color.TEXT));
            titleEdit.setAlpha((float) 0.87);
        }
        //TAGBG背景颜色
        if (node.isHighlighted()) {
            container.setBackgroundColor(treeView.getRecyclerView().getResources().getColor(R.color.TAGBG));
        } else {
            container.setBackgroundColor(0);
        }
        briefEdit.setAlpha((float) 0.54);
        //设置简介
        updateBriefView(bean_role);

        briefImage.setColorFilter(treeView.getRecyclerView().getResources().getColor(R.color.TEXT));
        briefImage.setAlpha((float) 0.87);


        // Uses the node argument, not the field, which is assigned only at the end of this method.
        loadNodeIcon(node);
        // 处理左侧竖线
        leftLine.removeAllViews();
        for (int index = 0; index < node.getDepth(); index++) {
            LinearLayout line = new LinearLayout(treeView.getRecyclerView().getContext());
            line.setBackgroundColor(treeView.getRecyclerView().getResources().getColor(R.color.TAGBG));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(TOOLS.dip2px(treeView.getRecyclerView().getContext(), 1f), ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(TOOLS.dip2px(treeView.getRecyclerView().getContext(), 17), 0, 0, 0);
            line.setLayoutParams(layoutParams);
            leftLine.addView(line);
        }
        // From here on the listeners act on this node; setNeedsRefresh(false) records that the row
        // now reflects it.
        this.node = node;
        node.setNeedsRefresh(false);
    }

    @Override
    public void onNodeChecked(TreeNode node, boolean checked) {
        // The icon and badge depend on isChecked, so they are reloaded, and the title loses focus.
        loadNodeIcon(node);
        titleEdit.clearFocus();
    }
}
