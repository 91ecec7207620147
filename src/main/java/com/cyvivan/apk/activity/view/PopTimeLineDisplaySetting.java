/*
 * Lets the user pick which entry types a book's timeline shows, using four switches stored as a
 * per-book preference. setBookId must be called before the view is created, because onCreateView
 * builds the key from the book id and the switch states are read from the stored JSON map. Commit
 * writes each switch back as the presence or absence of its key, saves the map as JSON under the
 * same key, and then calls the callback. Whenever the view is destroyed, a close event is posted
 * on RxBus.
 */
package com.cyvivan.apk.activity.view;
import com.kw.rxbus.RxBus;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.gson.Gson;
import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import event.MessageEvent;

public class PopTimeLineDisplaySetting extends DialogFragment {
    Unbinder unbinder;
    private TimeLineDisplayCallback callback;
    @BindView(R.id.pop_tl_display_articles_sw)
    Switch articles_SW;
    @BindView(R.id.pop_tl_display_roles_sw)
    Switch roles_SW;
    @BindView(R.id.pop_tl_display_inspiration_sw)
    Switch inspiration_SW;
    @BindView(R.id.pop_tl_display_book_volume_sw)
    Switch bookVolume_SW;
    @BindView(R.id.pop_tl_display_cancel)
    Button cancelBtn;
    @BindView(R.id.pop_tl_display_commit)
    Button commitBtn;
    /**
     * Defaults to empty, which onCreateView treats as an error; setBookId must replace it before
     * the dialog is shown.
     */
    private String bookId = "";
    // 本书的 SP 配置 Key
    private String settingKey;
    // 已经选中的显示类型
    private Map<String, String> selectedTypes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pop_tl_display_setting, null);
        unbinder = ButterKnife.bind(this, view);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        // An empty book id shows an error toast and asks the dialog to close.
        if (TextUtils.isEmpty(bookId)) {
            DataSyncManager.getInstance().showToast("书籍ID出错", DataSyncManager.TOAST_ERROR);
            dismiss();
        }

        // The key is per book: the book id, an underscore and a shared resource string, so two
        // books never share a setting.
        settingKey = bookId + "_" + getResources().getString(R.string.HT_APPSetting_time_line_display_type);
        String displayTypes = (String) DataSyncManager.getInstance().getSpValue(settingKey, "");

        try {
            // A type is shown exactly when its key is present in the map. The stored values do not
            // matter when reading.
            selectedTypes = DataSyncManager.jsonMapper.readValue(displayTypes, Map.class);
        } catch (IOException e) {
        }
        // If parsing throws or yields nothing, an empty map is used and all four switches start
        // unchecked.
        if (selectedTypes == null) {
            selectedTypes = new HashMap<>();
        }

        articles_SW.setChecked(selectedTypes.containsKey(getResources().getString(R.string.HT_TLTB01_Articles)));
        roles_SW.setChecked(selectedTypes.containsKey(getResources().getString(R.string.HT_TLTB02_Roles)));
        inspiration_SW.setChecked(selectedTypes.containsKey(getResources().getString(R.string.HT_TLTB03_Inspirations)));
        bookVolume_SW.setChecked(selectedTypes.containsKey(getResources().getString(R.string.HT_TLTB04_BookVolumes)));

        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each switch adds its key with value "1" or removes it. Keys other than these
                // four that were already in the stored map are kept and written back unchanged.
                if (articles_SW.isChecked()) {
                    selectedTypes.put(getResources().getString(R.string.HT_TLTB01_Articles), "1");
                } else {
                    selectedTypes.remove(getResources().getString(R.string.HT_TLTB01_Articles));
                }

                if (roles_SW.isChecked()) {
                    selectedTypes.put(getResources().getString(R.string.HT_TLTB02_Roles), "1");
                } else {
                    selectedTypes.remove(getResources().getString(R.string.HT_TLTB02_Roles));
                }

                if (inspiration_SW.isChecked()) {
                    selectedTypes.put(getResources().getString(R.string.HT_TLTB03_Inspirations), "1");
                } else {
                    selectedTypes.remove(getResources().getString(R.string.HT_TLTB03_Inspirations));
                }

                if (bookVolume_SW.isChecked()) {
                    selectedTypes.put(getResources().getString(R.string.HT_TLTB04_BookVolumes), "1");
                } else {
                    selectedTypes.remove(getResources().getString(R.string.HT_TLTB04_BookVolumes));
                }

                // Saved as JSON under the same key it was read from, so the next opening of this
                // dialog for the same book restores these switch states.
                String displayTypes = new Gson().toJson(selectedTypes);
                DataSyncManager.getInstance().putSpValue(settingKey, displayTypes);
                // The argument is always 0, so the saved preference is what carries the choice.
                callback.onConfirm(0);
                dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without saving; the switches only change the map inside the commit
                // handler.
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        // The event is posted after unbinding and on every view teardown, so it fires after
        // commit, cancel and the empty-id close alike.
        RxBus.getInstance().post(new MessageEvent(R.string.notify_time_line_menu_close, null));
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        // Only the width is forced to fill the screen; the height is left as the window already
        // has it.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
    }

    public void setCallback(TimeLineDisplayCallback callback) {
        this.callback = callback;
    }

    public void setBookId(String _bookId) {
        this.bookId = _bookId;
    }

    /**
     * onConfirm receives a constant 0 from this dialog.
     */
    public interface TimeLineDisplayCallback {
        void onConfirm(int displayTypes);
    }
}
