/*
 * Lets the user pick a node icon and a title colour for one role and hands them back to the
 * caller. setUpViewAndData loads the role's current icon and colour into headImg and titleColor,
 * then builds the colour swatches and the icon grid. Every tap updates one of those two fields and
 * calls showChoice to redraw the marks, and commit returns both. The upload path opens an image
 * picker, sends the file through DataSyncManager and waits for getMsgDone, which on success puts
 * the uploaded URL in headImg and commits.
 */
package com.cyvivan.apk.activity.write.treeview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.image_uploader.GetAvatarActivity;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.utils.TOOLS;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import es.dmoral.toasty.Toasty;
import event.MessageEvent;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Picks the icon (a file name under the assets folder node_icon, or none) and the title colour of
 * the role given by "role_uuid". Confirming returns result code 889977 with the icon under the key
 * "", the colour under "outline_titleColor" (empty for the default colour) and "role_uuid".
 * "上传图片" (VIP) uploads a picked image as the role's image and returns its URL the same way.
 */
public class TreeNodeImgSelectDialog extends Activity_base {

    /**
     * The empty first entry is the default colour. Swatches are created in this order, so
     * showChoice can pair swatch child i with entry i.
     */
    private static final String[] TITLE_COLORS = {"", "#E53935", "#FB8C00", "#FDD835", "#43A047", "#1E88E5", "#8E24AA"};

    private String roleUuid;
    /**
     * An empty headImg means no icon, and an empty titleColor means the default colour. Both start
     * empty and stay so when the role is not found.
     */
    private String headImg = "";
    private String titleColor = "";
    private final List<String> icons = new ArrayList<>();
    private IconAdapter iconAdapter;
    private LinearLayout colorsLayout;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_tree_node_img_select);

        roleUuid = getIntent().getStringExtra("role_uuid");
        roles role = (roles) DataSyncManager.getInstance().findItemByUuid(roleUuid);
        if (role != null) {
            headImg = role.getHead_img() == null ? "" : role.getHead_img();
            String color = role.loadTimeModel().getOutLine_titleColor();
            titleColor = color == null ? "" : color;
        }

        // The empty entry leads the grid as the no-icon choice, drawn with the default node image.
        // If listing the assets fails, it is the only choice.
        icons.add("");
        try {
            String[] files = getAssets().list("node_icon");
            if (files != null) {
                icons.addAll(Arrays.asList(files));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        titleView = findViewById(R.id.tree_node_img_select_title);
        titleView.setText(role == null ? "" : role.getTitle());

        colorsLayout = findViewById(R.id.tree_node_img_select_colors);
        for (String color : TITLE_COLORS) {
            TextView swatch = new TextView(this);
            swatch.setGravity(android.view.Gravity.CENTER);
            swatch.setText(TextUtils.isEmpty(color) ? "默认" : "A");
            swatch.setTextColor(TextUtils.isEmpty(color) ? getResources().getColor(R.color.TEXT) : Color.parseColor(color));
            // The lambda captures this swatch's own colour, so a tap stores exactly that entry,
            // which is empty for the default.
            swatch.setOnClickListener(v -> {
                titleColor = color;
                showChoice();
            });
            // Zero width with weight 1 gives every swatch an equal share of the row.
            colorsLayout.addView(swatch, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }

        GridView grid = findViewById(R.id.tree_node_img_select_grid);
        iconAdapter = new IconAdapter();
        grid.setAdapter(iconAdapter);
        grid.setOnItemClickListener((parent, view, position, id) -> {
            // Grid positions index icons directly, so position 0 clears the icon.
            headImg = icons.get(position);
            showChoice();
        });

        Button closeBtn = findViewById(R.id.tree_node_img_select_close);
        // Closing sets no result, so the caller receives a cancelled result.
        closeBtn.setOnClickListener(v -> finishWithTransition());

        Button commitBtn = findViewById(R.id.tree_node_img_select_commit);
        commitBtn.setOnClickListener(v -> commit());

        Button uploadBtn = findViewById(R.id.tree_node_img_select_upload);
        uploadBtn.setOnClickListener(v -> {
            // As the role editor's avatar: image changes are limited to VIP accounts.
            if (DataSyncManager.getInstance().isVip()) {
                Intent intent = new Intent(this, GetAvatarActivity.class);
                intent.putExtra("input-type", 0);
                pickImageLauncher.launch(intent);
            } else {
                Toasty.error(this, getString(R.string.str_PleaseUpgradeVIP)).show();
            }
        });

        showChoice();
    }

    private void commit() {
        Intent intent = new Intent();
        intent.putExtra("", headImg);
        intent.putExtra("outline_titleColor", titleColor);
        intent.putExtra("role_uuid", roleUuid);
        setResult(889977, intent);
        finishWithTransition();
    }

    /**
     * Registered as a field initializer so that registration happens before the activity starts,
     * which the Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> pickImageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            // The picker returns the image as a file path under "data-url". A cancelled pick or
            // missing data does nothing.
            uploadRoleImage(new File(result.getData().getStringExtra("data-url")));
        }
    });

    /** Uploads the picked image for this role: the role uuid as its own part, the image as "role_img". */
    private void uploadRoleImage(File file) {
        // The loading bar stays up until getMsgDone hears the upload's done or error message.
        loadingBarShow();
        RequestBody requestBody = RequestBody.create(roleUuid, MediaType.parse("multipart/form-data"));
        MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("role_img", file.getName(), RequestBody.create(file, MediaType.parse("image/*")));
        // The call returns before the upload finishes; the outcome arrives later as a
        // MessageEvent.
        DataSyncManager.getInstance().uploadRoleImg(requestBody, fileToUpload);
    }

    /**
     * The title shows in the chosen colour; the chosen icon is marked in the grid.
     */
    private void showChoice() {
        // An empty colour falls back to the TEXT colour, the same one the default swatch uses.
        titleView.setTextColor(TextUtils.isEmpty(titleColor) ? getResources().getColor(R.color.TEXT) : Color.parseColor(titleColor));
        for (int i = 0; i < colorsLayout.getChildCount(); i++) {
            // Marks the swatch whose entry equals titleColor; a stored colour that is not in the
            // list marks none.
            colorsLayout.getChildAt(i).setBackgroundColor(TITLE_COLORS[i].equals(titleColor) ? getResources().getColor(R.color.TAGBG) : Color.TRANSPARENT);
        }
        // Redraws the grid so that getView re-marks the cell matching headImg.
        iconAdapter.notifyDataSetChanged();
    }

    private void finishWithTransition() {
        finish();
        overridePendingTransition(0, R.anim.fade_for_history_out);
    }

    @Override
    public void getMsgDone(MessageEvent messageEvent) {
        if (messageEvent.getCode() == R.string.notify_uploadRoleImgDone) {
            loadingBarCancel();
            // The uploaded image's URL replaces the chosen icon and is returned at once through
            // commit, which also closes the dialog.
            headImg = String.valueOf(((Map<?, ?>) messageEvent.getData()).get("storage_url"));
            commit();
        } else if (messageEvent.getCode() == R.string.notify_uploadRoleImgErr) {
            // On failure the dialog stays open with the earlier choice.
            loadingBarCancel();
            DataSyncManager.getInstance().showMsg("上传图片失败", DataSyncManager.MSG_WARNING);
        }
    }

    private class IconAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return icons.size();
        }

        @Override
        public Object getItem(int position) {
            return icons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled cell when it is an ImageView.
            ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(TreeNodeImgSelectDialog.this);
            int size = TOOLS.dip2px(TreeNodeImgSelectDialog.this, 56);
            int padding = TOOLS.dip2px(TreeNodeImgSelectDialog.this, 8);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            imageView.setPadding(padding, padding, padding, padding);
            String icon = icons.get(position);
            if (TextUtils.isEmpty(icon)) {
                // Clearing first cancels any Glide load still pending for a recycled view, which
                // could otherwise replace the default image.
                Glide.with(TreeNodeImgSelectDialog.this).clear(imageView);
                imageView.setImageResource(R.drawable.node_default);
            } else {
                Glide.with(TreeNodeImgSelectDialog.this).load("file:///android_asset/node_icon/" + icon).into(imageView);
            }
            // An uploaded URL in headImg matches no cell, so in that case no icon is marked.
            imageView.setBackgroundColor(icon.equals(headImg) ? getResources().getColor(R.color.TAGBG) : Color.TRANSPARENT);
            return imageView;
        }
    }
}
