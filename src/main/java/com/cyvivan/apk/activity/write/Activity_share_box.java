/*
 * Shows the user's shares in a list, opens a share's link popup on tap, and revokes one or all
 * shares after a confirmation popup. setUpViewAndData wires the adapter and starts a load. Results
 * come back through getMsgDone, which parses them into shareItems and refreshes the list. A
 * delete-done event starts a fresh load, so rows are never removed locally. shareItems is the
 * shared state: the adapter, item clicks and both confirm popups read rows from it by position,
 * and each load replaces it.
 */
package com.cyvivan.apk.activity.write;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.ConfirmPopup;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.users;
import com.cyvivan.apk.utils.TOOLS;

import event.MessageEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Activity_share_box extends Activity_base {

    @BindView(R.id.w_share_box_list_view)
    ListView shareBoxListView;
    /**
     * Created once and kept; each load only swaps its backing list through setItems.
     */
    private ShareBoxAdapter shareBoxAdapter ;
    /**
     * Rows are maps read with keys uuid, json_data, visited_count and created_at, where json_data
     * is a JSON object holding title and action. The whole list is reassigned on each load, so
     * code reads it at use time rather than caching it.
     */
    private List<Map<String,String>> shareItems;
    @BindView(R.id.w_share_box_clear_all_btn)
    Button clearAllBtn;

    /**
     * Handles the results of loading and deleting shares
     */
    @Override
    public void getMsgDone(MessageEvent event){
        // Every branch hides the loading bar shown by requestShareList; error events redraw
        // nothing, so the current rows stay on screen.
        if(event.getMsgId() == R.string.notify_shareBox_listDone ){
            loadingBarCancel();
            showShareList(event.getData());
        }
        else if(event.getMsgId() == R.string.notify_shareBox_listErr ){
            loadingBarCancel();
        }
        else if(event.getMsgId() == R.string.notify_shareBox_delDone ){
            // After a revoke the list is fetched again instead of edited in place, so the adapter
            // matches the latest loaded result.
            loadingBarCancel();
            requestShareList();
        }
        else if(event.getMsgId() == R.string.notify_shareBox_delErr ){
            loadingBarCancel();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_write_share_box);

        shareItems = new ArrayList<Map<String, String>>();
        shareBoxAdapter = new ShareBoxAdapter(getBaseContext(),shareItems);
        shareBoxListView.setAdapter(shareBoxAdapter);
        shareBoxListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onShareItemClick(position);
            }
        });

        clearAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearAllConfirm();
            }
        });


        // Loading starts only after the list and adapter are wired, because the result handler
        // updates that adapter.
        requestShareList();

    }

    /** Shows the loading bar and requests the share list */
    private void requestShareList() {
        loadingBarShow();
        DataSyncManager.getInstance().loadShareBoxList();
    }
    private void showShareList(Object result) {
        /** Parses "shareContents" from the result into shareItems and refreshes the adapter */
        String jsonStr = result.toString();
        try {
           // The result text is parsed as a JSON object and its shareContents value is cast to the
           // row list, so {"shareContents":[{"uuid":"a"}]} gives one row. On IOException
           // shareItems keeps its previous list and the old rows are redrawn.
           shareItems= (List<Map<String, String>>) DataSyncManager.getInstance().jsonMapper.readValue(jsonStr,Map.class).get("shareContents");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Needed because parsing assigned a new list object; without it the adapter would keep
        // drawing the old one.
        shareBoxAdapter.setItems(shareItems);
        shareBoxAdapter.notifyDataSetChanged();
    }

    /** Label for the kind of share */
    private String getActionLabel(String action){
        // Maps a share's action value to a fixed prefix shown before its title, and any unlisted
        // action gets the fallback label. action must be non-null, since equals is called on it.
        if(action.equals("shareRoleAllSet")){
            return "设定【全】：";
        }else if(action.equals("shareRoleOneSet")){
            return "设定：";
        }else if(action.equals("shareArticle")){
            return "文章：";
        } else if(action.equals("shareBook")){
            return "书籍：";
        } else if(action.equals("shareBookBrief")){
            return "细纲：";
        }else if(action.equals("shareRelation")){
            return "关系：";
        }else if(action.equals("shareBookVolume")){
            return "分卷：";
        }else if(action.equals("shareRoleRelationship")){
            return "图谱：";
        }else{
            return "未知";
        }
    }
    /** Shows the share info of the clicked item */
    private void onShareItemClick(int position) {
        String rUUID = shareItems.get(position).get("uuid");
        String str = shareItems.get(position).get("json_data");
        Gson gson = new Gson();
        Map<String,String> rMap = gson.fromJson(str,new TypeToken<Map<String, String>>(){}.getType());
        users currentUser = DataSyncManager.getInstance().getCurrentUser();

        // A row without a uuid shows no popup, because the share link is built from it.
        if(TOOLS.isNullOrEmpty(rUUID)){
            return;
        }
        // The title is passed to strShowLimit with 30 and an ellipsis. The link joins a fixed
        // host, the share-page string resource and the uuid, and then goes through
        // DataSyncManager.serverUrl.
        TOOLS.popShareInfoWin(TOOLS.strShowLimit(rMap.get("title"),30, "…"),
                "来自 " + currentUser.getName() + " 的分享盒子。",
                DataSyncManager.serverUrl("http://www.share.example/"+ getString(R.string.str_share_page_getter)+ rUUID),this);
    }


    /** Asks before revoking all shares */
    private void showClearAllConfirm() {
        // Both confirm dialogs reuse the single mPopCommitWin field, so creating one replaces the
        // reference that the click handler dismisses.
        mPopCommitWin = new ConfirmPopup(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.pop_commit_cancel:
                        mPopCommitWin.dismiss();
                        break;
                    case R.id.pop_commit_commit:
                        // The uuids are collected when commit is tapped, so the request covers
                        // whatever list is loaded at that moment.
                        List<String> ruuids =new ArrayList<>();
                        for(int i=0;i<shareItems.size();i++){
                           ruuids.add(shareItems.get(i).get("uuid"));
                        }
                        DataSyncManager.getInstance().revokeShares(ruuids);
                        mPopCommitWin.dismiss();
                        break;
                    default:
                        break;
                }
            }
        });
                mPopCommitWin.setMessage("是否清空所有分享");

        ViewGroup root = (ViewGroup) getWindow().getDecorView();
        mPopCommitWin.showAtLocation(root, Gravity.CENTER, 0, 0);
    }

    /** Asks before revoking a single share */
    private void showDeleteConfirm(int position){
        mPopCommitWin = new ConfirmPopup(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.pop_commit_cancel:
                        mPopCommitWin.dismiss();
                        break;
                    case R.id.pop_commit_commit:
                        // The row is looked up by the captured position when commit is tapped, not
                        // when the popup opens.
                        String ruuid = shareItems.get(position).get("uuid");
                        List<String> ruuids =new ArrayList<>();
                        ruuids.add(ruuid);
                        DataSyncManager.getInstance().revokeShares(ruuids);
                        mPopCommitWin.dismiss();
                        break;
                    default:
                        break;
                }
            }
        });
        String str = shareItems.get(position).get("json_data");
        Gson gson = new Gson();
        Map<String,String> rMap = gson.fromJson(str,new TypeToken<Map<String, String>>(){}.getType());
        String rTitle = rMap.get("title");
        mPopCommitWin.setMessage(rTitle + "\n【 删除后该分享将失效 】");

        ViewGroup root = (ViewGroup) getWindow().getDecorView();
        mPopCommitWin.showAtLocation(root, Gravity.CENTER, 0, 0);
    }



    /** Back key closes the activity */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // finish is called, and the key still goes to the base handler, whose result is returned.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    /** List adapter of the share box; each row has a delete button */
    public class ShareBoxAdapter extends BaseAdapter{
        List<Map<String,String>> items;
        LayoutInflater inflater;
        public void setItems(List<Map<String,String>> items){
            this.items = items;
        }
        @Override
        public int getCount(){
            return items.size();
        }
        @Override
        public Object getItem(int position){
            return items.get(position);
        }
        @Override
        public long getItemId(int position){
            return position;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent){
            // A new row view is inflated on every call and convertView is ignored, so each row is
            // bound from scratch.
            View itemView =inflater.inflate(R.layout.cell_comm,parent,false);
            /** String -> Map */
            String str = items.get(position).get("json_data");
            Gson gson = new Gson();
            Map<String,String> rMap = gson.fromJson(str,new TypeToken<Map<String, String>>(){}.getType());


            TextView title = (TextView) itemView.findViewById(R.id.cell_comm_title);
            title.setAlpha((float)0.87);
            // The action prefix comes first: action shareBook with title X shows the book prefix
            // followed by X.
            title.setText(getActionLabel(rMap.get("action")) + rMap.get("title"));

            TextView brief = (TextView) itemView.findViewById(R.id.cell_comm_brief);
            brief.setAlpha((float)0.38);
            // visited_count goes through String.valueOf, so a missing value prints as null instead
            // of failing.
            brief.setText("访问："+ String.valueOf(items.get(position).get("visited_count")) +
                    " 创建："+items.get(position).get("created_at"));

            ImageButton deleteBtn = (ImageButton) itemView.findViewById(R.id.cell_comm_more_btn);
            deleteBtn.setVisibility(View.VISIBLE);
            // The generic cell button is turned into a faint close icon that opens the delete
            // confirm for this row's position.
            deleteBtn.setAlpha((float)0.18);
            deleteBtn.setColorFilter(getColor(R.color.TEXT));
            deleteBtn.setImageResource(R.drawable.ic_close);
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteConfirm(position);
                }
            });
            return itemView;
        }


        private ShareBoxAdapter(Context context, List<Map<String,String>> items){
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }
    }
}
