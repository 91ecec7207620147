/*
 * Edits the relations between one role, taken from the "roleUUID_1" extra, and the other roles of
 * the book named in "bookUUID". loadRelations fills the role list and splits the book's relation
 * map into relations touching this role, turned so this role comes first, and the rest. Tapping a
 * row opens a dialog whose commit adds, replaces or removes one relation. drawRelationLines draws
 * a curve from the role button to each related row, moves a text label to the curve's end and adds
 * a direction arrow. Saving writes both maps back to the book as one JSON array.
 */
package com.cyvivan.apk.activity.write;
import event.MessageEvent;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;


import butterknife.BindView;

import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.PopInputFragmentForRelation;
import com.cyvivan.apk.activity.view.RelationSetSurfaceView;
import com.cyvivan.apk.activity.write.treeview.RoleTree;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.role_relationship;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.utils.TOOLS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_roles_relation_setting extends Activity_base {

    @BindView(R.id.role_relation_save_btn)
    Button roleRelationSaveBtn;
    @BindView(R.id.role_relation_role_model_1)
    Button roleTagBtn_1;
    @BindView(R.id.role_relation_list_view)
    ListView tableView_2;
    @BindView(R.id.role_relation_lineLayer)
    RelationSetSurfaceView lineLayer;
    @BindView(R.id.role_relation_frameLayout)
    RelativeLayout tagBtnFrameLayout;

    /**
     * Result code passed to setResult after a save, together with the extra "result" set to
     * "save".
     */
    public final static int RESULT_CODE_SAVE = 37213;
    /**
     * Row height in pixels, read from the first laid-out related row that drawRelationLines finds.
     * While it is 0, every curve ends at y = minus the scroll offset.
     */
    private float itemHeight = 0;

    //for data
    private String bookUUID;
    private roles role;
    private RoleTree roleTree;
    private RoleListAdapter adapter;
    /**
     * Relations between this role and one other, keyed by this role's uuid followed by the
     * other's. Once loadRelations has run, this role is always roleUUID_1.
     */
    private Map<String, role_relationship> relations;
    /**
     * Every fetched relation that loadRelations did not move into relations. It is left untouched
     * here and written back on save.
     */
    private Map<String, role_relationship> otherRelations;
    /**
     * Label view for each key of relations, created lazily when lines are drawn or selections are
     * restored.
     */
    private Map<String, LinearLayout> tagViews;
    /**
     * The book's other roles in list-row order, so a row position is also an index into this list.
     */
    private List<roles> roles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_write_role_relationship);

        roles = new ArrayList<>();
        relations = new HashMap<>();
        otherRelations = new HashMap<>();
        tagViews = new HashMap<>();
        tableView_2.setAlpha(0.87f);

        Intent inIntent = getIntent();
        String roleUUID  = inIntent.getStringExtra("roleUUID_1");
        bookUUID  = inIntent.getStringExtra("bookUUID");

        // Without a role id there is nothing to edit, so the activity closes before the list and
        // buttons are wired.
        if (!TOOLS.isNullOrEmpty(roleUUID)) {
            role = (roles) DataSyncManager.getInstance().findItemByUuid(roleUUID);
        } else {
            finish();
            return;
        }

        this.roleTagBtn_1.setText(TOOLS.strShowLimit(role.getTitle(), 4, "..."));

        tableView_2.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        tableView_2.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                // The list toggles a row's check on tap. Resetting it to whether a relation
                // already exists keeps the mark tied to stored data until the dialog commits.
                tableView_2.setItemChecked(pos, relations.containsKey(role.getUuid() + roles.get(pos).getUuid()));
                showRelationDialog(roles.get(pos), pos);
            }});
        tableView_2.setOnScrollListener(scrollListener);
        roleRelationSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRelations();
            }
        });

        lineLayer.setZOrderMediaOverlay(true);
        lineLayer.getHolder().setFormat(PixelFormat.TRANSPARENT);

        loadRelations();

        // Deferred 200 ms because the curves use view widths, heights and positions, which read as
        // 0 before the first layout pass.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                drawRelationLines();
            }
        }, 200);
    }

    /**
     * Inflates a relation label, adds it to the label container at wrap-content size and returns
     * it. Its position is set later by drawRelationLines.
     */
    private LinearLayout createTagView(String title) {
        LinearLayout tagView = (LinearLayout) getLayoutInflater().inflate(R.layout.tag_small_for_relation_graph_red_btn, null, false);
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tagView.setLayoutParams(layout);
        TextView tagText = (TextView) tagView.findViewById(R.id.relation_tagbtn);
        tagText.setText(title);
        tagBtnFrameLayout.addView(tagView, layout);
        return tagView;
    }

    private void restoreSelections(Map<String, role_relationship> relations) {
        // The other role's uuid is the key with this role's uuid removed. For role A and key "AB"
        // that gives "B", which is then looked up among the rows so the matching row can be
        // checked.
        for (String key : relations.keySet()) {
            String toUUID = key.replace(role.getUuid(), "");
            int index = -1;
            for (int i = 0; i < roles.size(); i++) {
                if (roles.get(i).getUuid().equals(toUUID)) {
                    index = i;
                    break;
                }
            }
            tableView_2.setItemChecked(index, true);
            adapter.notifyDataSetChanged();
            // A label is made here only for keys that have none, so repeated calls do not stack
            // labels.
            LinearLayout tagView = (LinearLayout) tagViews.get(key);
            if (tagView == null) {
                tagView = createTagView(relations.get(key).getRelationStr());
                tagViews.put(key, tagView);
            }
        }
    }

    private void showRelationDialog(roles role, int index) {
        // Same key shape as the relations map: this role's uuid followed by the tapped role's.
        String uuid = this.role.getUuid() + role.getUuid();
        role_relationship relation = relations.get(uuid);
        final PopInputFragmentForRelation inputFragment = new PopInputFragmentForRelation();
        Bundle args = new Bundle();
        if (relation != null) {
            args.putSerializable("relation", relation);
        } else {
            // With no stored relation, the dialog starts from an empty one with direction 0, which
            // draws no arrow.
            relation = new role_relationship(this.role.getUuid(), role.getUuid(), "", 0);
            args.putSerializable("relation", relation);
        }
        args.putBoolean("setInputBriefGone", true);
        inputFragment.setArguments(args);
        inputFragment.show(getSupportFragmentManager(), null);
        inputFragment.setCommitListener(new PopInputFragmentForRelation.OnRelationCommitListener() {
            @Override
            public void onCommit(String text, long dir) {
                // An empty text removes the relation
                if (TOOLS.isNullOrEmpty(text)) {
                    removeRelation(role.getUuid());
                    tableView_2.setItemChecked(index, false);
                } else {
                    putRelation(role.getUuid(), text, dir);
                    tableView_2.setItemChecked(index, true);
                }
                // putRelation and removeRelation already redraw the lines. Notifying the adapter
                // here also re-renders the row backgrounds from the new check state.
                inputFragment.dismiss();
                adapter.notifyDataSetChanged();
                drawRelationLines();
            }
        });
    }

    /**
     * Replaces any stored relation for this pair with a new object oriented from this role. An
     * existing label only gets its text updated; a missing one is created by the drawRelationLines
     * call at the end.
     */
    private void putRelation(String uuid,String text, long dir) {
        role_relationship relation = new role_relationship(role.getUuid(), uuid,text, dir);
        String key = role.getUuid() + uuid;
        relations.put(key,relation);
        LinearLayout tagView = (LinearLayout) tagViews.get(key);
        if (TOOLS.isNullOrEmpty(tagView)) {
        } else {
            TextView tagText = (TextView) tagView.findViewById(R.id.relation_tagbtn);
            tagText.setText(text);
        }
        drawRelationLines();
    }

    /**
     * Drops the relation and detaches its label from whatever parent holds it, so no stale label
     * stays on screen after the redraw.
     */
    private void removeRelation(String uuid) {
        String key = role.getUuid() + uuid;
        relations.remove(key);
        LinearLayout tagView = (LinearLayout) tagViews.get(key);
        if (!TOOLS.isNullOrEmpty(tagView)) {
            ViewGroup parent = (ViewGroup) tagView.getParent();
            parent.removeView(tagView);
        }
        tagViews.remove(key);
        drawRelationLines();
    }

    /**
     * Rebuilds all paths on each call and returns early once lineLayer has been unbound. For every
     * relation it finds the other role's row, draws a cubic curve from the role button's right
     * edge to the list edge at that row's centre, places the label left of the curve's end and
     * adds an arrow by direction. It then asks the surface to redraw once.
     */
    private void drawRelationLines() {
        if (lineLayer == null) return;

        lineLayer.resetPaths();

        for (String key : relations.keySet()) {
            role_relationship roleRelation = relations.get(key);
            String toUUID = key.replace(this.role.getUuid(), "");
            int index = -1;
            for (int i = 0; i < roles.size(); i++) {
                if (roles.get(i).getUuid().equals(toUUID)) {
                    index = i;
                    break;
                }
            }
            // The height is measured only if the related row is on screen. getChildAt takes a
            // position relative to the first visible row and yields null otherwise.
            if (itemHeight==0) {
                View itemview = tableView_2.getChildAt(index - tableView_2.getFirstVisiblePosition());
                if(itemview != null){
                    itemHeight = itemview.getHeight();
                }
            }
            int[] outLocation=new int[2];
            tableView_2.getLocationOnScreen(outLocation);
            float start_x = roleTagBtn_1.getWidth();
            float start_y = roleTagBtn_1.getY()+roleTagBtn_1.getHeight()/2;
            float stop_x = outLocation[0]-5;
            // Worked example: row 2 with itemHeight 100 and a scroll offset of 50 gives stop_y =
            // 200 + 50 - 50 = 200. On a 1080-px-wide screen, the second control point sits 360 px
            // left of stop_x.
            float stop_y = index*itemHeight+itemHeight/2- getListScrollOffset();
            float control_x = stop_x-(getResources().getDisplayMetrics().widthPixels/3);

            lineLayer.getLinePath().moveTo(start_x, start_y);
            // The control points (start_x+40, start_y) and (control_x, stop_y) make the curve
            // leave the button and meet the row horizontally.
            lineLayer.getLinePath().cubicTo(start_x+40, start_y,
                    control_x, stop_y,
                    stop_x, stop_y);

            float tagBtnMarginRight = TOOLS.dip2px(this, 3);
            float arrowWidth = TOOLS.dip2px(this, 8);
            float arrowHeight = TOOLS.dip2px(this, 7);
            LinearLayout tagView = (LinearLayout) tagViews.get(key);
            if (tagView == null) {
                tagView = createTagView(roleRelation.getRelationStr());
                tagViews.put(key, tagView);
            }
            // The label is right-aligned 3 dp before the curve's end and centred on it vertically.
            // It is shifted by the line layer's top so it matches the curve drawn in that layer's
            // own coordinates.
            float tag_x = stop_x-tagView.getWidth()-tagBtnMarginRight;
            float tag_y = lineLayer.getTop()+stop_y-tagView.getHeight()/2;
            // Direction 1 moves the label a further arrow width plus margin to the left, leaving
            // room for the arrow that points at the row.
            if (roleRelation.getDirection() == 1) {
                tag_x -= arrowWidth+tagBtnMarginRight;
            }
            tagView.setX(tag_x);
            tagView.setY(tag_y);

            if (roleRelation.getDirection() == 1) {
                // Direction 1 draws a triangle with its tip at the curve's end, its base
                // arrowWidth plus margin to the left, and a height of 2 × arrowHeight.
                float tri_x_1 = stop_x - arrowWidth - tagBtnMarginRight;
                float tri_y_1 = stop_y - arrowHeight;
                lineLayer.getRArrowPath().moveTo(tri_x_1, tri_y_1);
                lineLayer.getRArrowPath().lineTo(stop_x, stop_y);
                lineLayer.getRArrowPath().lineTo(tri_x_1, stop_y + arrowHeight);
                lineLayer.getRArrowPath().lineTo(tri_x_1, tri_y_1);
            } else if (roleRelation.getDirection() == -1) {
                // Direction -1 draws a triangle left of the label, pointing away from the row. Its
                // tip is at stop_x - 2·arrowWidth - margin - label width and its base at stop_x -
                // arrowWidth - label width. Any other direction gets no arrow.
                float tri_x_1 = stop_x - arrowWidth;
                float tri_x_2 = tri_x_1 - tagView.getWidth();
                float tri_y_1 = stop_y - arrowHeight;
                float tri_x_3 = stop_x - arrowWidth * 2 - tagBtnMarginRight - tagView.getWidth();
                float tri_x_4 = tri_x_1 - tagView.getWidth();
                float tri_y_4 = stop_y + arrowHeight;
                lineLayer.getLArrowPath().moveTo(tri_x_2, tri_y_1);
                lineLayer.getLArrowPath().lineTo(tri_x_3, stop_y);
                lineLayer.getLArrowPath().lineTo(tri_x_4, tri_y_4);
                lineLayer.getLArrowPath().lineTo(tri_x_2, tri_y_1);
            }

        }
        lineLayer.redraw();
    }

    /**
     * Needs role to be set first. Reloads the roles via RoleTree, drops the edited role, binds or
     * refreshes the adapter, then partitions the book's relation map by whether each entry links
     * this role to a listed role.
     */
    private void loadRelations() {
        roleTree = new RoleTree(bookUUID);
        roles = roleTree.getRoles();
        roles.remove(role);

        // With no other roles, no adapter is set and both relation maps stay the empty ones made
        // in setup.
        if (!TOOLS.isNullOrEmpty(roles)) {
            if (TOOLS.isNullOrEmpty(adapter)) {
                adapter = new RoleListAdapter(getBaseContext(), roles);
                tableView_2.setAdapter(adapter);
            } else {
                adapter.setRoles(roles);
            }


            relations = DataSyncManager.getInstance().getRoleRelationshipMap(bookUUID);
            Map<String, role_relationship> temp_relations = new HashMap<>();
            for (int i = 0; i < roles.size(); i++) {
                roles role = roles.get(i);
                // For role A and row B, "AB" moves over as it is. "BA" is turned into A→B with its
                // direction negated (1 becomes -1) and stored under "AB"; if both exist, the
                // turned one replaces the other.
                String rKey_1 = this.role.getUuid() + role.getUuid();
                String rKey_2 = role.getUuid() + this.role.getUuid();
                if (relations.containsKey(rKey_1) || relations.containsKey(rKey_2)) {
                    if (relations.containsKey(rKey_1)) {
                        temp_relations.put(rKey_1, relations.get(rKey_1));
                        relations.remove(rKey_1);
                    }
                    // A relation stored from the other role's side is flipped to this role's side
                    if (relations.containsKey(rKey_2)) {
                        String uuid = relations.get(rKey_2).getRoleUUID_1();
                        relations.get(rKey_2).setRoleUUID_1(relations.get(rKey_2).getRoleUUID_2());
                        relations.get(rKey_2).setRoleUUID_2(uuid);
                        relations.get(rKey_2).setDirection(-relations.get(rKey_2).getDirection());
                        temp_relations.put(rKey_1, relations.get(rKey_2));
                        relations.remove(rKey_2);
                    }
                }
            }

            // Whatever is left in the fetched map is kept apart and only merged back on save.
            otherRelations = relations;
            relations = temp_relations;
            restoreSelections(relations);
        }
    }

    /**
     * Serializes the edited relations, then otherRelations, into one JSON array of objects with
     * roleUUID_1, roleUUID_2, relationStr and direction. It replaces the book's relationship
     * string with this array and marks the book dirty through updateDirtyModel. A JSONException is
     * only logged, and the possibly partial object is still added.
     */
    private void saveRelations() {
        JSONArray result = new JSONArray();

        for (String key : relations.keySet()) {
            role_relationship relation = relations.get(key);
            JSONObject relationItem = new JSONObject();
            try {
                relationItem.put("roleUUID_1", relation.getRoleUUID_1());
                relationItem.put("roleUUID_2", relation.getRoleUUID_2());
                relationItem.put("relationStr", relation.getRelationStr());
                relationItem.put("direction", relation.getDirection());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result.put(relationItem);
        }

        for (String key : otherRelations.keySet()) {
            role_relationship relation = otherRelations.get(key);
            JSONObject relationItem = new JSONObject();
            try {
                relationItem.put("roleUUID_1", relation.getRoleUUID_1());
                relationItem.put("roleUUID_2", relation.getRoleUUID_2());
                relationItem.put("relationStr", relation.getRelationStr());
                relationItem.put("direction", relation.getDirection());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result.put(relationItem);
        }

        String resultStr = result.toString();
        book_details details  = (book_details) DataSyncManager.getInstance().findItemByUuid(bookUUID);
        details.setRole_relationship(resultStr);
        DataSyncManager.getInstance().updateDirtyModel(details, true);

        // Returns the save result and closes 200 ms after the model update.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("result", "save");
                setResult(RESULT_CODE_SAVE, intent);
                finish();
            }
        }, 200);
    }

    /**
     * Estimates pixels scrolled, assuming every row is as tall as the top visible one. First
     * visible row 3, row height 100 and top at -40 give 3 × 100 + 40 = 340. Returns 0 when the
     * list has no rows.
     */
    public int getListScrollOffset() {
        final View topChild = tableView_2.getChildAt(0);
        return topChild == null ? 0 : tableView_2.getFirstVisiblePosition() * topChild.getHeight() - topChild.getTop();
    }

    /**
     * Each scroll callback redraws the curves so their ends follow the rows.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
        @Override
        public void onScroll(AbsListView view,
                             int arg1, int arg2, int arg3) {
            drawRelationLines();
        }
    };

    /**
     * One row per other role. A row's background and text colour follow the list's check state,
     * which is why notifyDataSetChanged is called after checks change.
     */
    public class RoleListAdapter extends BaseAdapter {

        List<roles> roles;
        LayoutInflater inflater;

        public RoleListAdapter(Context context, List<roles> roles) {
            this.roles = roles;
            inflater = LayoutInflater.from(context);
        }

        public void setRoles(List<roles> roles) {
            this.roles = roles;
        }

        @Override
        public int getCount() {
            return roles.size();
        }
        @Override
        public Object getItem(int i) {
            return roles.get(i);
        }
        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call instead of reusing convertView.
            View convertView2 = inflater.inflate(R.layout.cell_role_relation, parent, false);

            TextView titleLabel = (TextView) convertView2.findViewById(R.id.cell_role_relation_title);
            titleLabel.setAlpha(0.87f);
            titleLabel.setText(roles.get(position).getTitle());
            LinearLayout bkg = (LinearLayout) convertView2.findViewById(R.id.cell_role_relation_title_bg);
            bkg.setAlpha(0.87f);

            // tableView_2 is the enclosing activity's field, which is null once the bindings are
            // cleared.
            if (tableView_2 != null) {
                if (tableView_2.isItemChecked(position)) {
                    bkg.setBackground(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.radius_tag_small_for_relation_selected, null));
                    titleLabel.setTextColor(getResources().getColor(R.color.BG));
                } else {
                    bkg.setBackgroundColor(Color.TRANSPARENT);
                    titleLabel.setTextColor(getResources().getColor(R.color.TEXT));
                }
            }

            if (itemHeight==0) {
                itemHeight = convertView2.getHeight();
            }
            return convertView2;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void getMsgDone(MessageEvent msg) {
    }
}
