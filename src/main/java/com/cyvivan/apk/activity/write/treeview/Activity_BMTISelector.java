/*
 * Shows a popup-style activity for choosing an MBTI personality preset, either from a list of
 * types or by answering questions that each fix one letter of the type code. Data from the
 * mbti.json asset fills three maps. The shared field currentType holds the working code: the
 * question and list adapters write it, and showResult reads it. One RecyclerView switches among
 * three adapters: the type list, the question list, and the result sections built by showResult.
 * From the result view a VIP user can confirm the type, which goes back to the caller in the
 * activity result before the activity closes.
 */
package com.cyvivan.apk.activity.write.treeview;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.ConfirmPopup;
import com.cyvivan.apk.activity.view.ExportResultPopup;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.utils.TOOLS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import event.MessageEvent;

/**
 * 人格预设选择（MBTI）弹窗
 */
public class Activity_BMTISelector extends Activity_base {
    // 逻辑字段（应用状态）
    private int mode;
    /**
     * Starts as INTJ in list mode and as ESFJ in question mode. showResult reads it one character
     * at a time, so each character must be a key of mbtiTypes and the whole code must be a key of
     * typeExplains.
     */
    private String currentType;     // 当前选中的人格类型
    /**
     * Each map is one question with the keys question, select_1, select_2, their value letters
     * select_1_value and select_2_value, and explain_1 to explain_3.
     */
    private List<Map<String, String>> questions;    // 问题列表
    /**
     * Keyed by a single letter; each entry supplies the name, acting, saying and thinking texts
     * for the result sections.
     */
    private Map<String, Map<String, Object>> mbtiTypes;    // 基础的人格类型
    /**
     * Keyed by the full type code; each entry supplies the name, brief, advantage and disadvantage
     * texts.
     */
    private Map<String, Map<String, Object>> typeExplains;    // 人格预设列表

    // UI 控件（视图组件）
    private Button helpBtn;
    private Button switchModeBtn;
    private Button viewResultBtn;
    private Button closeBtn;
    private RecyclerView recyclerView;
    private ExportResultPopup helpPopup;
    private QuestionAdapter questionAdapter;
    private ResultAdapter resultAdapter;
    private PresetAdapter presetAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        // 布局设置
        getWindow().getAttributes().gravity = Gravity.CENTER_VERTICAL;  // 垂直向中间
        // The transparent background and the fullscreen flag leave only the layout's own views
        // drawn over the screen.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,             // 全屏设置
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_node_question_mbti);

        // 加载 MBTI 数据
        loadMbtiData();
        // 加载控件
        mode = 2;           // 初始模式：人格类型列表
        // The preset row whose key equals this code is drawn highlighted.
        currentType = "INTJ";
        switchModeBtn = (Button) findViewById(R.id.node_preset_btn_canal);
        viewResultBtn = (Button) findViewById(R.id.node_preset_btn_commit);
        closeBtn = (Button) findViewById(R.id.node_preset_btn_close);
            closeBtn.setAlpha(0.87f);
        helpBtn = (Button) findViewById(R.id.node_preset_btn_help);
            helpBtn.setAlpha(0.87f);
        recyclerView = (RecyclerView) findViewById(R.id.node_preset_rv);
            recyclerView.setMotionEventSplittingEnabled(false);    // 关闭触摸事件分发到多个子项
            recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        // Must stay last: showTypeList reads typeExplains, and bindClickListeners uses the buttons
        // found above.
        applyMode();
    }

    /// MBTI 数据解析
    private Map<String, Object> loadMbtiData() {
        String jsonString = TOOLS.getAssetsJsonData(getBaseContext(), "mbti.json");
        // If the asset text is empty, the three data fields stay null.
        if(!TextUtils.isEmpty(jsonString)){
            Gson gson = new Gson();
            // The unchecked casts assume that question is an array of string-valued objects and
            // that both type sections are objects of objects; other shapes fail later, when the
            // values are read.
            Map<String, Object> jsonMap = (Map<String, Object>) gson.fromJson(jsonString, new TypeToken<Map<String, Object>>() {}.getType());

            questions = (List<Map<String, String>>) jsonMap.get("question");
            mbtiTypes = (Map<String, Map<String, Object>>) jsonMap.get("MBTIType");
            typeExplains = (Map<String, Map<String, Object>>) jsonMap.get("MBTITypeExplain");
        }
        return null;
    }

    /// 提示弹窗
    private void showAddPresetDialog() {
        // Supplies the display name for both the message and the toast, so currentType must be a
        // key of typeExplains.
        Map inner_map = typeExplains.get(currentType);
        mPopCommitWin = new ConfirmPopup(Activity_BMTISelector.this,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.pop_commit_cancel:
                                mPopCommitWin.dismiss();
                                break;
                            case R.id.pop_commit_commit:
                                // Confirm returns the chosen code under the extra mbtiType with
                                // result code 998866, then closes the activity; cancel only
                                // dismisses the popup.
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("mbtiType", currentType);
                                setResult(998866, returnIntent);
                                es.dmoral.toasty.Toasty.success(getBaseContext(), "已添加 " + inner_map.get("name").toString(), Toast.LENGTH_LONG).show();
                                mPopCommitWin.dismiss();
                                finish();
                                break;
                        }
                    }
                });
        mPopCommitWin.setMessage("预设『 " + inner_map.get("name").toString() + " 』");
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
        mPopCommitWin.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }
    private void showHelpPopup() {
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
        helpPopup = new ExportResultPopup(this,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.update_commit_btn:
                                helpPopup.dismiss();
                                break;
                        }
                    }
                });
        helpPopup.setTitle("帮助");
        helpPopup.setContent("人格预设理论（MBTI）基于荣格心理学，被青舟认为最适合解构人物性格的工具。人格预设通过四个维度的选择，给出16型人格中的1种，得到如下信息。\n\n"
                +"　　行为方式\n"
                +"　　说话方式\n"
                +"　　思考方式\n"
                +"　　优势劣势\n\n"
                +"获得基本信息后，作者再根据其他设定，如身世等信息纠缠，做进一步细化，最终获得一个有血有肉的人物。\n");
        helpPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }

    /// 可点击元素
    private void bindClickListeners(){
        // Restores the list-mode labels and handlers of the two bottom buttons. showResult
        // replaces both, so each list view calls this again after setting its adapter.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {close();}
        });
        helpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {showHelpPopup();}
        });
        // The label is set here rather than left to the layout, because showResult overwrites it.
        switchModeBtn.setText("切换模式");
        switchModeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {toggleMode();}
        });
        viewResultBtn.setText("查看结果");
        viewResultBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {showResult();}
        });
    }

    /**
     * Mode 1 is the question list and mode 2 the type list; any other value leaves the current
     * adapter in place.
     */
    private void applyMode(){
        if(mode == 1){
            showQuestions();
        }else if(mode == 2){
            showTypeList();
        }
    }
    /**
     * Flips between the two modes, then rebuilds the list for the new one.
     */
    private void toggleMode(){
        if(mode == 1){mode = 2;}
        else if(mode == 2){mode = 1;}

        applyMode();
    }
    // UI 监听
    private void close(){ finish(); }

    private void showQuestions(){
        // Question mode restarts from ESFJ, so a question left unanswered keeps the ESFJ letter at
        // that position.
        currentType = "ESFJ";
        questionAdapter = new QuestionAdapter(questions);
        recyclerView.setAdapter(questionAdapter);
        questionAdapter.notifyDataSetChanged();
        bindClickListeners();
    }
    /**
     * Builds six sections from currentType. The first gives the base type name plus one line per
     * letter. Then come behaviour, speech and thinking texts gathered per letter from mbtiTypes.
     * Last come the type's strengths and weaknesses from typeExplains. For INTJ, the letter
     * sections look up I, N, T and J in turn.
     */
    private void showResult(){
        Log.d("muyu", "当前类型: " + currentType);
        // 查找数据
        List<Map<String, Object>> resultData = new ArrayList<>();

        Map<String, Object> basicItem = new HashMap<String, Object>();
        // typeInner also feeds the two final sections; if currentType is not a key of
        // typeExplains, this lookup yields null.
        Map typeInner = typeExplains.get(currentType);
        basicItem.put("name", "基础人格：" + typeInner.get("name").toString());
        String basic_brief = "";
        // INTJ gives four lines, each holding one letter's name wrapped as →「…型」.
        for (int i = 0; i < currentType.length(); i++) {
            String letter = String.valueOf(currentType.charAt(i));
            basic_brief = basic_brief + "→「" + mbtiTypes.get(letter).get("name").toString() + "型」" + "\n";
        }
        basicItem.put("brief", DataSyncManager.getInstance().convertText(basic_brief));
        resultData.add(basicItem);

        Map<String, Object> behaviorItem = new HashMap<String, Object>();
        behaviorItem.put("name", "行为方式");
        String behavior_brief = "";
        for (int i = 0; i < currentType.length(); i++) {
            String letter = String.valueOf(currentType.charAt(i));
            Map typeModel = mbtiTypes.get(letter);
            behavior_brief = behavior_brief + "↓ " + typeModel.get("name").toString() + " ↓" + "\n\n"
                    + typeModel.get("acting").toString() + "\n\n"; }
        behaviorItem.put("brief", DataSyncManager.getInstance().convertText(behavior_brief));
        resultData.add(behaviorItem);
        Map<String, Object> speakingItem = new HashMap<String, Object>();
        speakingItem.put("name", "说话方式");
        String speaking_brief = "";
        for (int i = 0; i < currentType.length(); i++) {
            String letter = String.valueOf(currentType.charAt(i));
            Map typeModel = mbtiTypes.get(letter);
            speaking_brief = speaking_brief + "↓ " + typeModel.get("name").toString() + " ↓" + "\n\n"
                    + typeModel.get("saying").toString() + "\n\n"; }
        speakingItem.put("brief", DataSyncManager.getInstance().convertText(speaking_brief));
        resultData.add(speakingItem);
        Map<String, Object> thinkingItem = new HashMap<String, Object>();
        thinkingItem.put("name", "思维方式");
        String thinking_brief = "";
        for (int i = 0; i < currentType.length(); i++) {
            String letter = String.valueOf(currentType.charAt(i));
            Map typeModel = mbtiTypes.get(letter);
            thinking_brief = thinking_brief + "↓ " + typeModel.get("name").toString() + " ↓" + "\n\n"
                    + typeModel.get("thinking").toString() + "\n\n"; }
        thinkingItem.put("brief", DataSyncManager.getInstance().convertText(thinking_brief));
        resultData.add(thinkingItem);

        Map<String, Object> advantageItem = new HashMap<String, Object>();
        advantageItem.put("name", "人格优势");
        // Each 。 is followed by a blank line so every sentence of the strengths text gets its own
        // paragraph; the replacement runs after convertText.
        advantageItem.put("brief", DataSyncManager.getInstance().convertText(typeInner.get("advantage").toString()).replace("。", "。\n\n"));
        resultData.add(advantageItem);
        Map<String, Object> disadvantageItem = new HashMap<String, Object>();
        disadvantageItem.put("name", "人格劣势");
        disadvantageItem.put("brief", DataSyncManager.getInstance().convertText(typeInner.get("disadvantage").toString()).replace("。", "。\n\n"));
        resultData.add(disadvantageItem);

        resultAdapter = new ResultAdapter(resultData);
        recyclerView.setAdapter(resultAdapter);
        resultAdapter.notifyDataSetChanged();
        // In the result view both buttons change role: 重选 goes back to a list, and 加入预设 offers to
        // add the preset.
        switchModeBtn.setText("重选");
        switchModeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // showResult never changes mode, so this returns to the list the user came from.
                // In question mode it also resets currentType to ESFJ.
                applyMode();
                bindClickListeners();
            }
        });
        viewResultBtn.setText("加入预设");
        viewResultBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Non-VIP users get an error toast and stay on the result view.
                if(DataSyncManager.getInstance().isVip()) {showAddPresetDialog();}
                else{es.dmoral.toasty.Toasty.error(getBaseContext(), getResources().getString(R.string.str_PleaseUpgradeVIP), Toast.LENGTH_SHORT, true).show();}
            }
        });
    }
    /**
     * Turns each typeExplains entry into a row holding key, title and brief, in the map's
     * iteration order.
     */
    private void showTypeList(){
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : typeExplains.entrySet()) {
            System.out.println("Key = " + entry.getKey() + ", Value = " + entry.getValue());
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("key", entry.getKey());
            item.put("title", String.valueOf(entry.getValue().get("name")));
            item.put("brief", String.valueOf(entry.getValue().get("brief")));
            data.add(item);
        }
        presetAdapter = new PresetAdapter(data);
        recyclerView.setAdapter(presetAdapter);
        presetAdapter.notifyDataSetChanged();
        bindClickListeners();
    }

    // Back Button 监听
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity, and the base class then handles the key as well.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            close();
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Shows one row per question with two radio options. Picking an option writes that option's
     * value letter into currentType at the index equal to the row's position, so question 0 sets
     * the first letter. This requires no more questions than currentType has letters.
     */
    private class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.QuestionViewHolder> {
        private List questions;
        public QuestionAdapter(List data) {questions = data;}

        @Override
        public void onBindViewHolder(final QuestionViewHolder holder, final int position) {
            // position is final so that the listeners below capture the row index they were bound
            // for.
            final Map<String, Object> item = (Map<String, Object>) questions.get(position);
            String question = (String) item.get("question");
            holder.questionView.setText(question);
            holder.questionView.setAlpha(0.87f);
            // The option labels show only the first two characters of select_1 and select_2, which
            // must be at least that long; the full texts appear in the explanation.
            holder.option1.setText(((String) item.get("select_1")).substring(0, 2));
            holder.option2.setText(((String) item.get("select_2")).substring(0, 2));
            // Cleared through the group: unchecking a button directly leaves the group's checked id
            // on it, and the group would then uncheck that button again when it is next tapped.
            ((RadioGroup) holder.option1.getParent()).clearCheck();
            // Lists both options with their explanations, then the comparison from explain_3.
            String explains = "◆ " + (String) item.get("select_1") + "\n\n"
                    + (String) item.get("explain_1") + "\n\n"
                    + "◆ " + (String) item.get("select_2") + "\n\n"
                    + (String) item.get("explain_2") + "\n\n"
                    + "◆ 两者对比" + "\n\n"
                    + (String) item.get("explain_3");
            holder.explainView.setText(DataSyncManager.getInstance().convertText(explains));
            holder.explainView.setAlpha(0.54f);

            // New listeners are attached after clearCheck, so the uncheck reaches only the old
            // listener, which ignores false. A rebound row therefore writes no letter, and it also
            // shows no choice even when currentType already holds one for that position.
            holder.option1.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                    if(isChecked){
                        StringBuilder stringBuilder = new StringBuilder(currentType);
                        stringBuilder.setCharAt(position, ((String) item.get("select_1_value")).charAt(0));
                        currentType = stringBuilder.toString();
                        Log.d("muyu", currentType);
                    }
                }
            });
            holder.option2.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                    if(isChecked){
                        StringBuilder stringBuilder = new StringBuilder(currentType);
                        stringBuilder.setCharAt(position, ((String) item.get("select_2_value")).charAt(0));
                        currentType = stringBuilder.toString();
                        Log.d("muyu", currentType);
                    }
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        @Override
        public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.cell_node_mbti_question, parent, false);
            return new QuestionViewHolder(view);
        }

        @Override
        public int getItemCount() { return questions.size(); }

        public class QuestionViewHolder extends RecyclerView.ViewHolder {
            public final TextView questionView;
            public final TextView explainView;
            public final RadioButton option1;
            public final RadioButton option2;

            public QuestionViewHolder(View view) {
                super(view);
                this.questionView = (TextView) view.findViewById(R.id.cell_node_question_title);
                this.explainView = (TextView) view.findViewById(R.id.cell_node_question_brief);
                this.option1 = (RadioButton) view.findViewById(R.id.cell_node_question_rb1);
                this.option2 = (RadioButton) view.findViewById(R.id.cell_node_question_rb2);
            }
        }
    }
    /**
     * Reuses the tree cell layout for the result sections and hides its icon and sync flag; the
     * brief gets a leading newline to set it apart from the bold title.
     */
    private class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.ResultViewHolder> {
        private List<Map<String, Object>> sections;
        public ResultAdapter(List sections) { this.sections = sections; }
        @Override
        public void onBindViewHolder(ResultViewHolder holder, int position) {
            // Styling is applied on every bind because holders are reused.
            holder.titleView.setFocusable(false);
            holder.titleView.setTypeface(null, Typeface.BOLD);
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            holder.titleView.setAlpha(0.87f);
            holder.titleView.setText((String) sections.get(position).get("name"));

            holder.briefView.setFocusable(false);
            holder.briefView.setAlpha(0.54f);
            holder.briefView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            holder.briefView.setText( "\n" + (String) sections.get(position).get("brief"));

            holder.iconView.setVisibility(View.INVISIBLE);
            holder.syncFlagView.setVisibility(View.GONE);
        }
        @Override
        public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.cell_tree_item, parent, false);
            return new ResultViewHolder(view);
        }
        @Override
        public int getItemCount() { return sections.size(); }

        public class ResultViewHolder extends RecyclerView.ViewHolder {
            public final TextView titleView;
            public final TextView briefView;
            public final ImageView iconView;
            public final TextView syncFlagView;

            public ResultViewHolder(View view) {
                super(view);
                this.titleView = (TextView) view.findViewById(R.id.tree_node_item_title);
                this.briefView = (TextView) view.findViewById(R.id.tree_node_item_brief);
                this.iconView = (ImageView) view.findViewById(R.id.tree_node_item_brief_img);
                this.syncFlagView = (TextView) view.findViewById(R.id.tree_node_item_sync_flag);
            }
        }
    }
    /**
     * Lists the type presets and highlights the row whose key equals currentType.
     */
    private class PresetAdapter extends RecyclerView.Adapter<PresetAdapter.PresetViewHolder> {
        private List<Map<String, String>> items;
        public PresetAdapter(List data) { items = data; }


        @Override
        public void onBindViewHolder(@NonNull PresetViewHolder holder, final int position) {
            holder.titleView.setFocusable(false);
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            holder.titleView.setAlpha(0.87f);
            holder.titleView.setText(DataSyncManager.getInstance().convertText(items.get(position).get("title")));

            holder.briefView.setFocusable(false);
            holder.briefView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            holder.briefView.setAlpha(0.54f);
            holder.briefView.setText(DataSyncManager.getInstance().convertText(items.get(position).get("brief")));

            String key = items.get(position).get("key");
            // Every bind sets the background, so a recycled row never keeps another row's
            // highlight.
            if(currentType.equals(key)){
                holder.container.setBackgroundColor(getBaseContext().getResources().getColor(R.color.WHITEORBLACK));
            }else{
                holder.container.setBackgroundColor(getBaseContext().getResources().getColor(R.color.BG));
            }
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Selecting a row sets currentType and highlights the row at once. showResult
                    // runs 100 ms later, so the highlight shows before the adapter is swapped.
                    currentType = items.get(position).get("key");
                    view.setBackgroundColor(getBaseContext().getResources().getColor(R.color.WHITEORBLACK));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() { showResult(); }
                    }, 100);
                }
            });
        }
        @Override
        public PresetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.cell_comm, parent, false);
            return new PresetViewHolder(view);
        }

        @Override
        public int getItemCount() { return items.size(); }

        public class PresetViewHolder extends RecyclerView.ViewHolder {
            public final TextView titleView;
            public final TextView briefView;
            public final LinearLayout container;
            public PresetViewHolder(View view) {
                super(view);
                this.titleView = (TextView) view.findViewById(R.id.cell_comm_title);
                this.briefView = (TextView) view.findViewById(R.id.cell_comm_brief);
                this.container = (LinearLayout) view.findViewById(R.id.cell_comm_LinearLayout);
            }
        }
    }
    @Override
    public void getMsgDone(MessageEvent messageEvent) {}
}
