/*
 * Lets the user choose a background colour for the writing screen and saves it as an app setting.
 * init reads the saved colour and shows it in the indicator and status bar. It then wires the
 * picker and the three buttons. The picker only updates selectedColor and the indicator; nothing
 * is saved until commit or default. Commit saves only for VIP users, while default saves
 * Color.TRANSPARENT for anyone. Each save posts an RxBus event keyed by the same setting resource
 * id so that other listeners can reload, then closes with a fade.
 */
package com.cyvivan.apk.activity.write;
import com.kw.rxbus.RxBus;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import butterknife.BindView;

import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.colorpickerview.ColorChangeListener;
import com.cyvivan.apk.activity.view.colorpickerview.ColorPickerView;
import com.cyvivan.apk.db.DataSyncManager;

import event.MessageEvent;
import es.dmoral.toasty.Toasty;

public class Activity_color_picker extends Activity_base {

    @BindView(R.id.color_picker_view)
    ColorPickerView colorPicker;
    @BindView(R.id.color_picker_indicator)
    LinearLayout colorIndicator;
    @BindView(R.id.color_picker_briefTV)
    TextView briefTV;
    @BindView(R.id.color_picker_cancel_btn)
    Button colorCancelBtn;
    @BindView(R.id.color_picker_commit_btn)
    Button colorCommitBtn;
    @BindView(R.id.color_picker_default_btn)
    Button colorDefaultBtn;

    /**
     * The colour that commit will save. It is replaced by the saved setting in init and by every
     * picker change, and stays transparent if neither happens.
     */
    private int selectedColor = Color.TRANSPARENT;

    private void init() {
        // The default button is dimmed to 54% opacity.
        this.colorDefaultBtn.setAlpha(0.54f);

        // The stored setting is cast to int, with 0 passed as the fallback. Color.TRANSPARENT is
        // also 0, so a colour reset by the default button looks like no saved colour on the next
        // load.
        int currentColor = (int) DataSyncManager.getInstance().getSetting(this.getBaseContext().getString(R.string.HT_APPSetting_WRITE_BG_MAP), 0);
        // With no saved colour, selectedColor stays transparent and the indicator and status bar
        // keep their layout defaults.
        if (currentColor != 0) {
            selectedColor = currentColor;
            colorIndicator.setBackgroundColor(currentColor);
            setStatusBarColor(selectedColor);
        }

        briefTV.setAlpha(0.87f);
        // Non-VIP users see an upgrade prompt in place of the layout's brief text.
        if (!DataSyncManager.getInstance().isVip()) {
            briefTV.setText(this.getBaseContext().getString(R.string.str_PleaseUpgradeVIP));
        }

        // Picker drags only change local state; nothing is saved here.
        colorPicker.setOnColorChangeListener(new ColorChangeListener() {
            @Override
            public void onColorChanged(int color) {
                selectedColor = color;
                colorIndicator.setBackgroundColor(color);
            }
        });
        colorCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithAnimation();
            }
        });
        colorCommitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The VIP check runs again at commit time rather than relying on the label set in
                // init.
                if (DataSyncManager.getInstance().isVip()) {
                    saveColorAndClose(selectedColor);
                } else {
                    Toasty.error(Activity_color_picker.this.getBaseContext(), Activity_color_picker.this.getBaseContext().getString(R.string.str_PleaseUpgradeVIP), Toast.LENGTH_SHORT, true).show();
                }
            }
        });
        colorDefaultBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting skips the VIP check and stores 0 (transparent), which marks the
                // setting as having no colour.
                saveColorAndClose(Color.TRANSPARENT);
            }
        });
    }

    /**
     * Closes this screen with no enter animation for the screen below and a fade-out for this one.
     */
    private void finishWithAnimation() {
        finish();
        overridePendingTransition(0, R.anim.fade_for_history_out);
    }

    private void saveColorAndClose(int color) {
        // This key is the same one init reads, so the saved colour is loaded the next time the
        // screen opens.
        DataSyncManager.getInstance().saveSetting(this.getBaseContext().getString(R.string.HT_APPSetting_WRITE_BG_MAP), color);
        // The event carries only the setting's resource id with no payload, so receivers must read
        // the new value from DataSyncManager.
        RxBus.getDefault().post(new MessageEvent(R.string.HT_APPSetting_WRITE_BG_MAP, null));
        finishWithAnimation();
    }

    /**
     * This screen ignores bus messages.
     */
    @Override
    public void getMsgDone(MessageEvent messageEvent) {

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes with the fade animation, and the key event is still passed on to the
        // superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finishWithAnimation();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        // init reads views from this layout, so it must run after setContentView.
        setContentView(R.layout.activity_color_picker);
        init();
    }
}
