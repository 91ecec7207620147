/*
 * Shows a dialog with a line of intro text, one editable title field, and cancel and commit
 * buttons; commit hands the trimmed text to a ConfirmListener and closes the dialog. onCreateView
 * binds the views through ButterKnife, fills them from the arguments bundle and queues delayed
 * tasks that focus the field and raise the soft keyboard. onDestroyView releases the bindings, and
 * the delayed tasks null-check the field because of this. onStart stretches the dialog window to
 * full width.
 */
package com.cyvivan.apk.activity.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyvivan.apk.R;

public class PopInputFragmentOnlyTitle extends DialogFragment {

    @BindView(R.id.pop_input_only_title_intro)
    TextView input_intro;
    @BindView(R.id.pop_input_only_title_title)
    EditText inputTitleET;
    @BindView(R.id.pop_input_only_title_cancel)
    Button cancelBtn;
    @BindView(R.id.pop_input_only_title_commit)
    Button commitBtn;
    Unbinder unbinder;

    /**
     * Receives the trimmed title on commit; onCommitClicked calls it without a null check, so
     * setListener must be called before the user can press commit.
     */
    private ConfirmListener listener;
    private SelectPopup selectPopup;

    private Context context;

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    public interface ConfirmListener {
        /**
         * The title may be an empty string, since commit does not check the text.
         */
        void onConfirm(String title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent drops the root view's layout params, so onStart sizes the
        // window instead.
        View view = inflater.inflate(R.layout.pop_input_only_title, null);
        // The returned Unbinder is kept so onDestroyView can clear the four annotated fields.
        unbinder = ButterKnife.bind(this, view);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Together with the next line, this makes the dialog close only through the two buttons;
        // the back key and outside taps do nothing.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        // This default hint stays unless a non-empty titleHintStr argument replaces it below.
        inputTitleET.setHint("标题");
        // The caller must set an arguments bundle before showing the dialog; missing keys fall
        // back to empty strings. For example, a bundle holding only title "Trip" gives a blank
        // intro line, a field containing "Trip" and the default hint.
        Bundle extras = getArguments();
        String intro = extras.getString("intro", "");
        String title = extras.getString("title", "");
        String titleHint = extras.getString("titleHintStr", "");
        input_intro.setText(intro);
        inputTitleET.setText(title);
        if (!TextUtils.isEmpty(titleHint)) {
            inputTitleET.setHint(titleHint);
        }
        // These tasks run on the main thread after 300 ms. The null check skips the keyboard
        // call once unbind has cleared the field.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //打开软键盘
                if (inputTitleET != null) {
                    InputMethodManager inputManager = (InputMethodManager)inputTitleET.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(inputTitleET, 0);

                }
            }
        }, 300);
        // Tapping the field asks for focus and the keyboard again, for example after the user has
        // hidden the keyboard.
        inputTitleET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeyboard(inputTitleET);
            }
        });
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //打开软键盘
                if (inputTitleET != null) {
                    InputMethodManager inputManager = (InputMethodManager)inputTitleET.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(inputTitleET, 0);
                }
            }
        }, 300);

        commitBtn.setOnClickListener(v -> onCommitClicked(v));
        cancelBtn.setOnClickListener(v -> onCancelClicked(v));
        // This 200 ms task runs before the two 300 ms ones and is the only one that requests
        // focus, so those later calls act on an already focused field.
        focusInputDelayed();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbind nulls the bound fields, which the pending delayed tasks check; a second call
        // would throw.
        unbinder.unbind();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog window exists by onStart, so window attributes set here take effect.
        final Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so the window spans the screen width and is
        // as tall as its content.
        lp.width = -1;
        lp.height = -2;
        window.setAttributes(lp);

    }

    private void onCommitClicked(View v) {
        // Surrounding whitespace is removed, so "  Notes " becomes "Notes" and a field holding
        // only spaces gives "".
        final String title = inputTitleET.getText().toString().trim();
        listener.onConfirm(title);
        // The dialog is dismissed only after the listener has returned.
        dismiss();
    }

    private void onCancelClicked(View v) {
        dismiss();
    }

    private void showKeyboard(EditText editText) {
        editText.requestFocus();
        InputMethodManager inputManager =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not explicitly asked for by the user.
        inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void focusInputDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the work once unbinding has cleared the field or while the field is
                // hidden.
                if (inputTitleET != null && (inputTitleET.getVisibility() != View.GONE && inputTitleET.getVisibility() != View.INVISIBLE)) {
                    inputTitleET.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(inputTitleET, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 200);
    }
}
