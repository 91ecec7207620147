/*
 * A dialog for editing the link between two roles: a title, and a direction that is mutual (0),
 * first role toward second (1), or second toward first (-1). onCreateView reads a
 * role_relationship from the "relation" argument, fills the title field and calls
 * refreshRelationLabels, which builds the hint, arrow and bold intro sentence from both roles'
 * titles and the current direction. The arrow button cycles the direction and refreshes the
 * labels. Commit passes the trimmed title and the direction to the listener. Delete asks for
 * confirmation and then commits an empty title with direction 0. setCommitListener must be called
 * before either button is tapped, because both handlers call the listener without a check.
 */
package com.cyvivan.apk.activity.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.role_relationship;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.utils.TOOLS;

public class PopInputFragmentForRelation extends DialogFragment {

    Unbinder unbinder;
    private OnRelationCommitListener listener;
    @BindView(R.id.pop_input_relation_direction)
    Button directionBtn;
    @BindView(R.id.pop_input_relation_title)
    EditText input_title;
    @BindView(R.id.pop_input_relation_intro)
    TextView input_intro;
    @BindView(R.id.pop_input_relation_del)
    Button delBtn;
    @BindView(R.id.pop_input_relation_commit)
    Button commitBtn;
    /**
     * Only the first refresh with direction 0 uses the longer hint that mentions the tappable
     * right side; every later refresh in the mutual state uses the short hint.
     */
    private boolean exampleHintShown = true;
    private ConfirmPopup confirmPopup;
    /**
     * The deserialized argument object; the direction button changes it in place, and commit reads
     * its direction.
     */
    private role_relationship relation;

    public interface OnRelationCommitListener {
        void onCommit(String title, long direction);
    }

    private void refreshRelationLabels() {
        // Both role UUIDs are resolved through DataSyncManager and cast to roles before their
        // titles are read, so both roles have to be findable.
        String role_title_1 = ((roles) DataSyncManager.getInstance().findItemByUuid(relation.getRoleUUID_1())).getTitle();
        String role_title_2 = ((roles) DataSyncManager.getInstance().findItemByUuid(relation.getRoleUUID_2())).getTitle();
        if (relation.getDirection() == 0) {
            input_title.setHint("例如:同事关系");
            
            if(exampleHintShown){
                input_title.setHint("例如:同事关系┊PS:右侧可点击");
                exampleHintShown=false;
            }else{
                input_title.setHint("例如:同事关系");
            }
            directionBtn.setText("—");
            // The titles are placed inside HTML bold tags, so fromHtml renders the two role names
            // in bold within the sentence.
            Spanned intro_week_str = Html.fromHtml("<strong>" + role_title_1 + "</strong> 和 <strong>" + role_title_2 + "</strong> 是");
            input_intro.setText(intro_week_str);
        } else if (relation.getDirection() == 1) {
            input_title.setHint("例如:上司");
            directionBtn.setText("→");
            Spanned intro_week_str = Html.fromHtml("<strong>" + role_title_1 + "</strong> 是 <strong>" + role_title_2 + "</strong> 的");
            input_intro.setText(intro_week_str);
        } else if (relation.getDirection() == -1) {
            input_title.setHint("例如:下属");
            directionBtn.setText("←");
            // For -1 the role order is swapped, so the second role's name comes first in the
            // sentence.
            Spanned intro_week_str = Html.fromHtml("<strong>" + role_title_2 + "</strong> 是 <strong>" + role_title_1 + "</strong> 的");
            input_intro.setText(intro_week_str);
        }
    }

    public void setCommitListener(OnRelationCommitListener commitListener) {
        listener = commitListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the dialog's width and height are set separately in onStart.
        View v = inflater.inflate(R.layout.pop_input_role_relation, null);
        unbinder = ButterKnife.bind(this, v);
        // A transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Neither the back key nor a tap outside cancels the dialog.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        Bundle b = getArguments();
        relation = (role_relationship) b.getSerializable("relation");
        input_title.setText(relation.getRelationStr());
        // A null or empty relation string means there is nothing to delete, so the delete button
        // is hidden and the commit button's end margin is set to 0.
        if (TOOLS.isNullOrEmpty(relation.getRelationStr())) {
            delBtn.setVisibility(View.GONE);
            LinearLayout.LayoutParams delBtnLP = (LinearLayout.LayoutParams) commitBtn.getLayoutParams();
            delBtnLP.setMarginEnd(0);
            commitBtn.setLayoutParams(delBtnLP);
        }
        //刷新关系
        refreshRelationLabels();

        // The 300 ms delay gives the dialog time to show before the keyboard is requested. The
        // null check covers the case where onDestroyView has already unbound the fields by the
        // time this runs.
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (input_title != null) {
                    InputMethodManager imm = (InputMethodManager) input_title.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(input_title, 0);
                    // Moves the cursor to the end of any pre-filled title, so typing continues
                    // after it.
                    if (input_title.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(input_title.getText())) {
                        input_title.setSelection(input_title.getText().length());
                    }
                }
            }
        }, 300);

        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCommit(input_title.getText().toString().trim(), relation.getDirection());
            }
        });
        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmPopup = new ConfirmPopup(getActivity(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.pop_commit_cancel:
                                confirmPopup.dismiss();
                                break;
                            case R.id.pop_commit_commit:
                                // An empty title with direction 0 is the removal signal. The
                                // confirm popup is not dismissed on this path.
                                listener.onCommit("", 0L);
                                break;
                            default:
                                break;
                        }
                    }
                });
                confirmPopup.setMessage("是否要断开关联");
                confirmPopup.showAtLocation(getView(), Gravity.CENTER, 0, 0);
            }
        });

        directionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles the direction: 0 becomes 1, 1 becomes 2 and is clamped to -1, and -1
                // becomes 0.
                relation.setDirection(relation.getDirection() + 1L);
                if (relation.getDirection() > 1L) {
                    relation.setDirection(-1L);
                }
                refreshRelationLabels();
            }
        });
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding sets the view fields to null, which the delayed keyboard runnable checks for.
        unbinder.unbind();
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams p = window.getAttributes();
        p.gravity = Gravity.CENTER;
        // Full width and content height, centred, replacing the narrower default dialog size.
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(p);
    }
}
