/*
 * A non-cancelable dialog for editing a title. It shows the intro text and current title passed in
 * the "intro" and "title" arguments. The rename button fills the field with a generated place name
 * in the option's style, and commit passes the trimmed text to a RenameListener. ButterKnife binds
 * the views in onCreateView and clears them in onDestroyView, so the delayed keyboard and alpha
 * callbacks check their view for null first.
 */
package com.cyvivan.apk.activity.write.map.mapFun;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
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
import com.cyvivan.apk.activity.write.generator.NameGenerator;
import com.cyvivan.apk.activity.write.map.mapFun.model.MapOption;

import java.util.Timer;
import java.util.TimerTask;

public class PopMapRenameElementView extends DialogFragment {
  @BindView(R.id.pop_map_rename_ele_intro)
  TextView input_intro;
  @BindView(R.id.pop_map_rename_ele_title)
  EditText inputTitleET;
  @BindView(R.id.pop_map_rename_ele_cancel)
  Button cancelBtn;
  @BindView(R.id.pop_map_rename_ele_commit)
  Button commitBtn;
  @BindView(R.id.pop_map_rename_ele_rename_btn)
  Button renameBtn;

  /**
   * Name style source for the rename button; only the one-argument constructor sets it, so a
   * dialog built with the no-argument constructor ignores rename presses.
   */
  private MapOption option;

  private PopMapRenameElementView.RenameListener listener;

  Unbinder unbinder;

  /**
   * The fragment manager uses this constructor when it rebuilds the dialog, and such an instance
   * has neither option nor listener.
   */
  public PopMapRenameElementView(){
  }

  public PopMapRenameElementView(MapOption option){
    this.option = option;
  }

  private void fillRandomName(){
    if (option == null) return;
    // genNameStyle is cast to int and used as an index into the enum's declared order, so it must
    // lie between 0 and the number of generator types minus one; for example, 0 picks the first
    // declared type.
    NameGenerator.GeneratorType type = NameGenerator.GeneratorType.values()[(int)option.genNameStyle];
    // The blank style is swapped for the modern place style so that a press still produces a name.
    if (type == NameGenerator.GeneratorType.NAME_GENERATOR_TYPE_BLANK){
      type = NameGenerator.GeneratorType.NAME_GENERATOR_TYPE_PLACE_MODERN;
    }
    // Asks the generator for one name and takes the first element of the returned list.
    String name = (String) NameGenerator.generatePlaces(type, 1L).get(0);
    inputTitleET.setText(name);
  }

  private void showKeyboard(final EditText editText) {
    //设置可获得焦点
    editText.requestFocus();
    //请求显示键盘
    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    // Flag 1 is InputMethodManager.SHOW_IMPLICIT.
    inputManager.showSoftInput(editText,1);
  }

  private void requestInputFocus() {
    // The Handler is tied to the calling thread's looper, which is the main thread when called
    // from onCreateView. The runnable runs 200 ms later and skips a view that has been unbound or
    // hidden by then.
    new Handler().postDelayed(new Runnable() {
      public void run() {
        if (inputTitleET != null && inputTitleET.getVisibility() != View.GONE && inputTitleET.getVisibility() != View.INVISIBLE) {
            inputTitleET.requestFocus();
            InputMethodManager imm = (InputMethodManager) PopMapRenameElementView.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(inputTitleET, 1);
        }
      }
    }, 200);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated without a parent; onStart sets the window's width, height and gravity afterwards.
    View parentView = inflater.inflate(R.layout.pop_map_rename_element, null);
    unbinder = ButterKnife.bind(this, parentView);
    // Color 0 is fully transparent, so only the inflated layout's own background shows.
    getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Back presses and outside touches do not close the dialog, so only cancel, or commit without
    // a listener, dismisses it here.
    getDialog().setCancelable(false);
    getDialog().setCanceledOnTouchOutside(false);

    // Arguments must be set before the dialog is shown; a missing bundle fails at getString, while
    // missing keys fall back to empty text.
    Bundle bundle = getArguments();
    String typeIntro = bundle.getString("intro", "");
    String title = bundle.getString("title", "");

    input_intro.setText(typeIntro);
    input_intro.setAlpha(0.87f);
    inputTitleET.setText(title);
    // Fires once after 300 ms, then stops the Timer's thread and hands the work to the UI thread;
    // the null check covers a view already unbound by then.
    final Timer fouceTime = new Timer();
    final Handler uiHandler = new Handler();
    fouceTime.schedule(new TimerTask() {
      @Override
      public void run() {
        fouceTime.cancel();
        uiHandler.post(new Runnable() {
          public void run() {
            if (inputTitleET != null) {
              //开启软键盘
              InputMethodManager inputManager =
                      (InputMethodManager) inputTitleET.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);;
              inputManager.showSoftInput(inputTitleET, 0);
            }
          }
        });
      }
    }, 300);
    inputTitleET.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showKeyboard(inputTitleET);
      }
    });

    commitBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (inputTitleET != null) {
          String title = inputTitleET.getText().toString().trim();
          // setListener must be called before commit is pressed. Commit does not dismiss, so the
          // listener decides whether the dialog closes. A dialog the fragment manager rebuilt has
          // no listener, so commit only closes it.
          if (listener == null) {
            dismiss();
            return;
          }
          listener.onRename(title);
        }
      }
    });
    cancelBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    renameBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        fillRandomName();
        // Raises the button to 0.87 alpha as press feedback, then restores 0.38 after 300 ms
        // unless onDestroyView has already nulled the field.
        renameBtn.setAlpha(0.87f);
        new Handler().postDelayed(new Runnable() {
          public void run() {
            if (renameBtn != null) {
              renameBtn.setAlpha(0.38f);
            }
          }
        }, 300);
      }
    });
    requestInputFocus();
    return parentView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Nulls every bound field, which is why the delayed callbacks test their views for null.
    unbinder.unbind();
  }

  @Override
  public void onStart() {
    super.onStart();
    //调整dialog背景大小
    Window  window = getDialog().getWindow();
    window.setBackgroundDrawable(new ColorDrawable(0));
    DisplayMetrics dm = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
    WindowManager.LayoutParams windowParams = window.getAttributes();
    windowParams.gravity = Gravity.CENTER;
    windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
    windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    window.setAttributes(windowParams);
  }

  public void setListener(PopMapRenameElementView.RenameListener listener) {
    this.listener = listener;
  }

  public interface RenameListener {
    void onRename(String title);
  }
}
