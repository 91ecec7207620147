/*
 * Shows a pickable list of preset entries read from a JSON asset and hands the chosen one back to
 * the calling screen. setUpViewAndData reads the "jsonFileName" and "helpStr" extras, fills the
 * shared items list through loadStoryData, then wires the buttons and gives that same list to
 * CommAdapter. The adapter draws group header rows and entry rows, and a tap on an entry row
 * stores its index in selectedPosition and redraws. The commit button reads that index: VIP users
 * confirm in a popup and the entry's title and brief go back through setResult, while others get
 * an error toast.
 */
package com.cyvivan.apk.activity.write.treeview;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.ConfirmPopup;
import com.cyvivan.apk.activity.view.ExportResultPopup;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.utils.TOOLS;
import es.dmoral.toasty.Toasty;
import event.MessageEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Activity_presetComm extends Activity_base {

    @BindView(R.id.node_preset_story_btn_help)
    Button helpBtn;

    @BindView(R.id.node_preset_story_btn_close)
    Button closeBtn;

    @BindView(R.id.node_preset_story_top_ll)
    LinearLayout nodePresetStoryTopLl;

    @BindView(R.id.node_preset_story_rv)
    RecyclerView storyRecyclerView;

    @BindView(R.id.node_preset_story_btn_commit)
    Button commitBtn;

    private CommAdapter adapter;
    /**
     * Flat list of rows built by loadStoryData; each map holds a title, a type of "type" (group
     * header) or "sub" (entry), and an optional brief.
     */
    private List<Map> items;
    /**
     * Text shown by showHelpPopup, taken from the helpStr extra, or the empty string when that
     * extra is absent.
     */
    private String helpStr;
    private String jsonFileName;
    private ExportResultPopup helpPopup;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle bundle) {
        setContentView(R.layout.activity_perset_story);

        Bundle extras = getIntent().getExtras();
        // An absent key gives the empty string, which the check below treats the same as a missing
        // name.
        jsonFileName = extras.getString("jsonFileName", "");

        helpStr = extras.getString("helpStr", "");

        if (TextUtils.isEmpty(jsonFileName)) {
            DataSyncManager.getInstance().showToast("请提供jsonFileName", DataSyncManager.TOAST_ERROR);
            Activity_presetComm.this.finish();
        }

        // Must run before the adapter is created below, because the adapter keeps a reference to
        // the items list this call builds.
        loadStoryData(jsonFileName);

        commitBtn.setText("加入预设");
        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proForCommitPreset();

                // Every commit click also re-applies the button and list setup
                closeBtn.setAlpha((float) 0.87);
                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finishWithTransition();
                    }
                });

                helpBtn.setAlpha((float) 0.87);
                helpBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showHelpPopup();
                    }
                });

                storyRecyclerView.setMotionEventSplittingEnabled(false);
                storyRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                adapter = new CommAdapter(items);
                storyRecyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        });

        closeBtn.setAlpha((float) 0.87);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithTransition();
            }
        });

        helpBtn.setAlpha((float) 0.87);
        helpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHelpPopup();
            }
        });

        // With splitting off, a touch is not split across rows, so two rows cannot be pressed at
        // the same time.
        storyRecyclerView.setMotionEventSplittingEnabled(false);
        storyRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        adapter = new CommAdapter(items);
        storyRecyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Index into items of the highlighted entry row. It starts at 1, the first entry of the first
     * group when that group has one, since index 0 is that group's header; only taps on entry rows
     * change it.
     */
    private int selectedPosition = 1;

    /**
     * The confirm popup's listener captures the row read here, so the committed entry is the one
     * selected when the popup opened.
     */
    private void proForCommitPreset() {
        if (DataSyncManager.getInstance().isVip()) {
            Map item = items.get(selectedPosition);
            mPopCommitWin =new ConfirmPopup(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.pop_commit_commit:
                            Intent intent = new Intent();
                            // presetTitle is always sent and presetBrief only when the entry has a
                            // brief, so the caller must allow the brief to be missing.
                            intent.putExtra("presetTitle", item.get("title").toString());
                            if(item.containsKey("brief")){
                                intent.putExtra("presetBrief", item.get("brief").toString());
                            }
                            // The calling screen has to check for this exact result code to read
                            // the extras.
                            setResult(998855, intent);
                            Toasty.success(getBaseContext(), "已添加到设定", Toast.LENGTH_SHORT).show();
                            mPopCommitWin.dismiss();
                            // Finishing after setResult delivers the result to the calling
                            // activity.
                            finish();
                            break;
                        case R.id.pop_commit_cancel:
                            mPopCommitWin.dismiss();
                            break;
                    }
                }
            });

            // An entry titled X gives the popup title 添加『 X 』.
            String tl = "添加『 " + item.get("title").toString() + " 』";

            mPopCommitWin.setTitle(tl);

            ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
            mPopCommitWin.showAtLocation(rootView, Gravity.CENTER, 0, 0);

        }else {
            Toasty.error(
                    getBaseContext(),
                    getResources().getString(R.string.str_PleaseUpgradeVIP),
                    Toast.LENGTH_SHORT,
                    true
            ).show();
        }
    }

    // Flattens the grouped JSON into header rows ("type") followed by their entry rows ("sub")
    private Map<String, Object> loadStoryData(String jsonFileName) {
        // Replaces items with a new list on each call. The JSON is an array of groups, each with a
        // type name, an optional brief and a data array of arrays of entry objects. For example,
        // [{"type":"A","data":[[{"title":"x"},{"title":"y"}]]}] becomes the rows
        // {title:A,type:type}, {title:x,type:sub}, {title:y,type:sub}.
        items = new ArrayList<>();
        String jsonData = TOOLS.getAssetsJsonData(getBaseContext(), jsonFileName);
        // Empty or missing asset text leaves items empty, and the list shows no rows.
        if (!TextUtils.isEmpty(jsonData)) {
            java.lang.reflect.Type type = new TypeToken<List<Map>>() {
            }.getType();
            Gson gson = new Gson();
            // Gson turns each JSON object into a Map, so entries keep their other keys, such as
            // brief, which the adapter and the commit step read.
            List<Map> list = gson.fromJson(jsonData, type);
            for (int i = 0; i < list.size(); i++) {
                List childList = (List) list.get(i).get("data");
                Map mapForType = new HashMap();
                mapForType.put("title", list.get(i).get("type"));
                mapForType.put("type", "type");
                if (list.get(i).get("brief") != null) {
                    mapForType.put("brief", list.get(i).get("brief"));
                }
                items.add(mapForType);
                // The inner arrays are flattened in order, so their nesting does not appear in the
                // rows.
                for (int b = 0; b < childList.size(); b++) {
                    List childList2 = (List) childList.get(b);
                    for (int c = 0; c < childList2.size(); c++) {
                        Map mapForOne = (Map) childList2.get(c);
                        mapForOne.put("title", mapForOne.get("title"));
                        // Entry maps are tagged in place and added as they are, not copied.
                        mapForOne.put("type", "sub");
                        items.add(mapForOne);
                    }
                }
            }
            Log.d("hantu", list.toString());
        }
        // Callers use items rather than the return value, which is null.
        return null;
    }

    /**
     * Builds a new popup on each call and shows helpStr in it, centred on the window; its one
     * handled button dismisses it.
     */
    private void showHelpPopup() {
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
        helpPopup = new ExportResultPopup(Activity_presetComm.this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.update_commit_btn:
                        helpPopup.dismiss();
                        break;
                }
            }
        });
        String title = "帮助";
        String content = helpStr;
        helpPopup.setTitle(title);
        helpPopup.setContent(content);
        helpPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }

    /**
     * Renders items as rows and shares both that list and selectedPosition with the activity.
     */
    private class CommAdapter extends RecyclerView.Adapter<CommAdapter.CommViewHolder> {
        private List<Map> items;

        public CommAdapter(List items) {
            this.items = items;
        }


        public class CommViewHolder extends RecyclerView.ViewHolder {
            public final TextView titleView;
            public final TextView briefView;
            public final LinearLayout container;

            public CommViewHolder(View view) {
                super(view);
                titleView = (TextView) view.findViewById(R.id.cell_comm_title);
                briefView = (TextView) view.findViewById(R.id.cell_comm_brief);
                container = (LinearLayout) view.findViewById(R.id.cell_comm_LinearLayout);
            }
        }

        @Override
        public void onBindViewHolder(CommViewHolder holder, final int position) {
            final Map item = items.get(position);
            holder.titleView.setFocusable(false);
            holder.titleView.setAlpha((float) 0.87);
            if (item.get("type").equals("type")) {
                holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                holder.titleView.setGravity(Gravity.CENTER);
                holder.titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                holder.titleView.setText(item.get("title").toString());
                holder.titleView.setPadding(0, 30, 0, 0);
            } else {
                holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                holder.titleView.setGravity(Gravity.LEFT);
                holder.titleView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                // Entry titles pass through truncateIfNotVip and header titles do not; the briefs
                // of both kinds of row pass through it below.
                holder.titleView.setText(DataSyncManager.getInstance().truncateIfNotVip(item.get("title").toString()));
                holder.titleView.setPadding(0, 0, 0, 0);
            }

            if (item.containsKey("brief")) {
                holder.briefView.setVisibility(View.VISIBLE);
                holder.briefView.setAlpha((float) 0.38);
                holder.briefView.setFocusable(false);
                holder.briefView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                holder.briefView.setAlpha((float) 0.54);
                holder.briefView.setText(DataSyncManager.getInstance().truncateIfNotVip(item.get("brief").toString()));
                if (item.get("type").equals("type")) {
                    holder.briefView.setGravity(Gravity.CENTER);
                } else {
                    holder.briefView.setGravity(Gravity.LEFT);
                }
            } else {
                holder.briefView.setVisibility(View.GONE);
            }

            // Only an entry row at the selected index is highlighted, so a header at that index
            // keeps the normal background.
            if (selectedPosition == position && item.get("type").equals("sub")) {
                holder.container.setBackgroundColor(getBaseContext().getResources().getColor(R.color.WHITEORBLACK));
            } else {
                holder.container.setBackgroundColor(getBaseContext().getResources().getColor(R.color.BG));
            }
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Header taps are ignored. The listener captures the position from this bind,
                    // and notifyDataSetChanged redraws every row so the previous highlight is
                    // cleared.
                    if (item.get("type").equals("sub")) {
                        selectedPosition = position;
                        adapter.notifyDataSetChanged();
                    }
                }
            });

        }

        @Override
        public CommViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_comm, parent, false);
            return new CommViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with the fade-out animation, and the event is then still passed to the
        // superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finishWithTransition();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Message events are ignored on this screen.
     */
    @Override
    public void getMsgDone(MessageEvent ev) {
    }

    /**
     * The exit animation is set right after finish so it replaces the default transition; 0 means
     * no enter animation for the screen shown next.
     */
    private void finishWithTransition() {
        finish();
        overridePendingTransition(0, R.anim.fade_for_history_out);
    }
}
