/*
 * Full-screen, non-cancelable dialog that summarises one date's counts from a map of history
 * items. Each of four categories gets a total and a change against the entry just before it in
 * sorted key order. The caller must call setData before the view is created. onCreateView binds
 * the views, dismisses at once if the date is empty, and otherwise wires the commit button and
 * calls refreshSummary to fill every field. onStart then stretches the window to the full screen.
 * The commit button only forwards to the listener; it does not close the dialog itself.
 */
package com.cyvivan.apk.activity.view;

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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyvivan.apk.R;
import com.cyvivan.apk.model.WordsHistoryItem;

import java.util.Arrays;
import java.util.Map;

public class PopCalendarDayFragment extends DialogFragment {

    /**
     * Views are injected by the generated binding when onCreateView calls ButterKnife.bind; they
     * are null before that and after onDestroyView.
     */
    @BindView(R.id.pop_calendar_day_info)
    TextView intro;
    @BindView(R.id.pop_calendar_day_total)
    TextView totale;

    @BindView(R.id.pop_calendar_day_at)
    TextView at;
    @BindView(R.id.pop_calendar_day_ab)
    TextView ab;
    @BindView(R.id.pop_calendar_day_ao)
    TextView ao;

    @BindView(R.id.pop_calendar_day_aTotal)
    TextView aTotal;
    @BindView(R.id.pop_calendar_day_aPrev)
    TextView aPrev;
    @BindView(R.id.pop_calendar_day_aChange)
    TextView aChange;

    @BindView(R.id.pop_calendar_day_rt)
    TextView rt;
    @BindView(R.id.pop_calendar_day_rb)
    TextView rb;

    @BindView(R.id.pop_calendar_day_rTotal)
    TextView rTotal;
    @BindView(R.id.pop_calendar_day_rPrev)
    TextView rPrev;
    @BindView(R.id.pop_calendar_day_rChange)
    TextView rChange;

    @BindView(R.id.pop_calendar_day_ib)
    TextView ib;

    @BindView(R.id.pop_calendar_day_iTotal)
    TextView iTotal;
    @BindView(R.id.pop_calendar_day_iPrev)
    TextView iPrev;
    @BindView(R.id.pop_calendar_day_iChange)
    TextView iChange;

    @BindView(R.id.pop_calendar_day_dt)
    TextView dt;
    @BindView(R.id.pop_calendar_day_db)
    TextView db;

    @BindView(R.id.pop_calendar_day_dTotal)
    TextView dTotal;
    @BindView(R.id.pop_calendar_day_dPrev)
    TextView dPrev;
    @BindView(R.id.pop_calendar_day_dChange)
    TextView dChange;

    @BindView(R.id.pop_calendar_day_commit)
    Button commitBtn;

    /**
     * Returned by ButterKnife.bind; it must be unbound exactly once, in onDestroyView.
     */
    Unbinder binding;

    /**
     * Called on a commit tap with no null check, so it must be set before the user can tap.
     */
    private CommitListener commitListener;

    /**
     * Keyed by date string; refreshSummary sorts these keys to find the preceding entry, and the
     * map is held by reference.
     */
    private Map<String, WordsHistoryItem> historyItems;
    private String date;

    /**
     * Requires date to be a key of historyItems: otherwise item is null and the first setText
     * throws. The "previous" entry is the next lower key in natural String order. Example: with
     * keys {"c","a","b"} and date "b", the sorted array is [a,b,c], index is 1, and "a" is the
     * baseline.
     */
    private void refreshSummary(){
        WordsHistoryItem item = historyItems.get(date);
        Object[] arr = historyItems.keySet().toArray();
        Arrays.sort(arr); //进行排序
        int index = -1, length = arr.length; //数组长度
        //查找当前日期的位置
        for(int i = 0; i < length; i++){
            if(arr[i].equals(date)){
                index = i;
                break;
            }
        }
        // Raw counts are shown as they are; each category total below is the sum of its own
        // getters.
        at.setText("" + item.getAt());
        ab.setText("" + item.getAb());
        ao.setText("" + item.getAo());

        long aTotalNumbetr = (item.getAt() + item.getAb() + item.getAo());
        aTotal.setText(aTotalNumbetr + "");

        rt.setText(""+item.getRt());
        rb.setText(""+item.getRb());
        long rTotalNumbetr = (item.getRt() + item.getRb());
        rTotal.setText(""+rTotalNumbetr);

        ib.setText(""+item.getIb());
        // The i category has a single component, so its total is just getIb().
        long iTotalNumbetr = item.getIb();
        iTotal.setText(""+item.getIb());

        dt.setText(""+item.getDt());
        db.setText(""+item.getDb());
        long dTotalNumbetr = (item.getDt() + item.getDb());
        dTotal.setText(""+dTotalNumbetr);

        // The lowest key has no predecessor, so the previous values show 0 and each change equals
        // the current total. Example: at=2, ab=1, ao=0 gives aTotal 3 and aChange "+3" in
        // ROLESTAGED. A zero total is shown dimmed to 18% alpha with no sign.
        if(index == 0){
            aPrev.setText("0");
            rPrev.setText("0");
            iPrev.setText("0");
            dPrev.setText("0");
            if(aTotalNumbetr > 0){
                aChange.setText("+"+aTotal.getText());
                aChange.setTextColor(getResources().getColor(R.color.ROLESTAGED));
            } else {
                aChange.setText(aTotal.getText());
                aChange.setAlpha(0.18f);
            }
            if(rTotalNumbetr > 0){
                rChange.setText("+"+rTotalNumbetr);
                rChange.setTextColor(getResources().getColor(R.color.ROLESTAGED));
            } else {
                rChange.setText(rTotal.getText());
                rChange.setAlpha(0.18f);
            }
            if(iTotalNumbetr > 0){
                iChange.setText("+"+iTotalNumbetr);
                iChange.setTextColor(getResources().getColor(R.color.ROLESTAGED));
            } else {
                iChange.setText(iTotal.getText());
                iChange.setAlpha(0.18f);
            }
            if(dTotalNumbetr > 0){
                dChange.setText("+"+dTotalNumbetr);
                dChange.setTextColor(getResources().getColor(R.color.ROLESTAGED));
            } else {
                dChange.setText(dTotal.getText());
                dChange.setAlpha(0.18f);
            }
            // Sum of all four category totals; it is shown with "+" and highlighted when positive,
            // and dimmed otherwise.
            long total = aTotalNumbetr + rTotalNumbetr + iTotalNumbetr + dTotalNumbetr;
            String prex = "";
            if(total > 0){
                totale.setTextColor(getResources().getColor(R.color.ROLESTAGED));
                prex = "+";
            } else {
                totale.setAlpha(0.18f);
            }
            totale.setText(prex + total);
        } else if(index > 0) {
            // Baseline is the entry at the preceding sorted key; its per-category totals are built
            // from the same getters as the current item's.
            WordsHistoryItem prevItem = historyItems.get(arr[index - 1]);
            long paTotalNumbetr = (prevItem.getAb() + prevItem.getAt() + prevItem.getAo());
            long prTotalNumbetr = (prevItem.getRb() + prevItem.getRt());
            long piTotalNumbetr = prevItem.getIb();
            long pdTotalNumbetr = (prevItem.getDt() + prevItem.getDb());
            String prex = "";
            aPrev.setText(paTotalNumbetr + "");
            rPrev.setText(prTotalNumbetr + "");
            iPrev.setText(piTotalNumbetr + "");
            dPrev.setText(pdTotalNumbetr + "");
            // Change is current minus previous. Example: aTotal 5 against paTotal 7 gives -2,
            // which is shown as "-2" in CELLSELECTED. A rise gets "+" and ROLESTAGED, and no
            // change shows "0" dimmed.
            long aChangeNumbetr = (aTotalNumbetr-paTotalNumbetr);
            long rChangeNumbetr = (rTotalNumbetr-prTotalNumbetr);
            long iChangeNumbetr = iTotalNumbetr-piTotalNumbetr;
            long dChangeNumbetr = dTotalNumbetr - pdTotalNumbetr;
            if(aChangeNumbetr > 0){
                aChange.setText("+"+aChangeNumbetr);
                aChange.setTextColor(getResources().getColor(R.color.ROLESTAGED));
            } else if(aChangeNumbetr < 0){
                aChange.setText(aChangeNumbetr+"");
                aChange.setTextColor(getResources().getColor(R.color.CELLSELECTED));
            } else {
                aChange.setText("0");
                aChange.setAlpha(0.18f);
            }
            if(rChangeNumbetr > 0){
                rChange.setText("+"+rChangeNumbetr);
                rChange.setTextColor(getResources().getColor(R.color.ROLESTAGED));
            } else if(rChangeNumbetr < 0){
                rChange.setText(rChangeNumbetr+"");
                rChange.setTextColor(getResources().getColor(R.color.CELLSELECTED));
            } else {
                rChange.setText("0");
                rChange.setAlpha(0.18f);
            }
            if(iChangeNumbetr > 0){
                iChange.setText("+"+iChangeNumbetr);
                iChange.setTextColor(getResources().getColor(R.color.ROLESTAGED));
            } else if(iChangeNumbetr < 0){
                iChange.setText(iChangeNumbetr+"");
                iChange.setTextColor(getResources().getColor(R.color.CELLSELECTED));
            } else {
                iChange.setText("0");
                iChange.setAlpha(0.18f);
            }
            if(dChangeNumbetr > 0){
                dChange.setText("+"+dChangeNumbetr);
                dChange.setTextColor(getResources().getColor(R.color.ROLESTAGED));
            } else if(dChangeNumbetr < 0){
                dChange.setText(dChangeNumbetr+"");
                dChange.setTextColor(getResources().getColor(R.color.CELLSELECTED));
            } else {
                dChange.setText("0");
                dChange.setAlpha(0.18f);
            }
            // Net change across all four categories, which equals the sum of the four individual
            // changes.
            long total = aTotalNumbetr + rTotalNumbetr + iTotalNumbetr + dTotalNumbetr - (paTotalNumbetr + prTotalNumbetr + piTotalNumbetr + pdTotalNumbetr);
            if(total > 0){
                prex = "+";
                totale.setText(prex + total);
                totale.setTextColor(getResources().getColor(R.color.ROLESTAGED));
            } else if(total < 0){
                totale.setText(total+"");
                totale.setTextColor(getResources().getColor(R.color.CELLSELECTED));
            } else {
                totale.setText("0");
                totale.setAlpha(0.18f);
            }
        }


    }

    public void setCommitListener(CommitListener commitListener) {
        this.commitListener = commitListener;
    }

    /**
     * Inflated without a parent, then bound before anything else so that the injected views exist.
     * Because the dialog is non-cancelable and ignores outside touches, the back key and taps
     * outside do not close it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.pop_calendar_day, null);
        binding = ButterKnife.bind(this, root);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        getArguments();
        // Without a date there is nothing to look up, so the dialog closes and the unfilled root
        // is returned; refreshSummary is never reached.
        if(TextUtils.isEmpty(date)){
            dismiss();
            return root;
        }

        intro.setText(date);
        intro.setAlpha(0.87f);
        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both arguments are always empty strings here.
                commitListener.onCommit("", "");
            }
        });

        // Must run after binding, because it writes into the injected views.
        refreshSummary();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the injected views; calling unbind a second time would throw
        // IllegalStateException.
        binding.unbind();
    }

    /**
     * Runs after the dialog window exists, so its layout parameters can be changed here: the
     * window is centred and set to fill both the width and the height.
     */
    @Override
    public void onStart() {
        super.onStart();


        Window dialogWindow = getDialog().getWindow();
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics d = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(d); // 获取屏幕宽、高用
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.gravity = Gravity.CENTER;
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        p.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(p);
    }

    /**
     * Must be called before the dialog is shown, because onCreateView reads date and
     * refreshSummary reads both values.
     */
    public void setData(Map<String, WordsHistoryItem> historyItems, String date) {
        this.date = date;
        this.historyItems = historyItems;
    }

    /**
     * Callback fired when the commit button is tapped.
     */
    public static interface CommitListener {
        void onCommit(String fid, String formatId);
    }
}
