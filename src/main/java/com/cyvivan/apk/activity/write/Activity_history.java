/*
 * Lists the cloud backup versions of one article and shows the text of the version the user picks.
 * setUpViewAndData reads the "article_uuid" extra, sets the title and asks DataSyncManager for the
 * version list. Results arrive later as MessageEvents in getMsgDone, which sends a list to
 * showHistoryList and a single version to showArticleBody. Tapping a row requests that version by
 * its "uuid" entry. The list pane and the body pane are switched by visibility, and both the close
 * button and the back key go from the body back to the list.
 */
package com.cyvivan.apk.activity.write;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import zenrabex.greendao.dao.gen.articlesDao;

import butterknife.BindView;
import butterknife.OnClick;

import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.articles_backup;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.utils.TOOLS;

import event.MessageEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Activity_history extends Activity_base {

    @BindView(R.id.w_history_title)
    TextView wHistoryTitle;
    @BindView(R.id.w_history_list_view)
    ListView wHistoryListView;
    @BindView(R.id.w_history_body_container)
    LinearLayout historyListContainer;
    @BindView(R.id.w_history_date_open)
    TextView wHistoryDateOpen;
    @BindView(R.id.w_history_close_btn)
    Button wHistoryCloseBtn;
    @BindView(R.id.w_history_body)
    TextView wHistoryBody;
    @BindView(R.id.w_history_body_content)
    LinearLayout wHistoryBodyContent;

    private String articleUuid;
    private HistoryAdapter historyAdapter;
    /**
     * Rows of the list; each map is read for "uuid", "created_at" and "version". Each list result
     * replaces it, and the adapter is pointed at the same instance so a tapped index matches the
     * row that was drawn.
     */
    private List<Map<String, Object>> historyItems;

    /**
     * Switches to the body pane and fills it from an articles_backup. Empty data still switches
     * panes but leaves the earlier text in place. A null or empty brief or body is replaced by a
     * placeholder line.
     */
    private void showArticleBody(Object dataObj) {

        loadingBarCancel();

        wHistoryBodyContent.setVisibility(View.VISIBLE);
        historyListContainer.setVisibility(View.GONE);

        if (!TOOLS.isNullOrEmpty(dataObj)) {
            articles_backup articlesBackup = (articles_backup) dataObj;
            wHistoryDateOpen.setText(formatTimestamp(articlesBackup.getCreated_at()));
            String brief = articlesBackup.getBrief();
            String body = articlesBackup.getBody();

            if (TOOLS.isNullOrEmpty(brief)) {
                brief = "无简介。";
            }

            if (TOOLS.isNullOrEmpty(body)) {
                body = "无正文内容...";
            }

            wHistoryBody.setText("【大纲】\n\n\n" + brief + "\n\n\n【正文】\n\n\n" + body);
            wHistoryBody.scrollBy(0, 0);
        }
    }

    /**
     * Takes a Number, or anything whose string form is a decimal long, brings it to milliseconds
     * and formats it. A value that does not parse, including null, makes Long.parseLong throw.
     */
    private String formatTimestamp(Object timestamp) {
        long value;
        if (timestamp instanceof Number) {
            value = ((Number) timestamp).longValue();
        } else {
            value = Long.parseLong(String.valueOf(timestamp));
        }
        return TOOLS.timeStampToDate(normalizeMillis(value), "yyyy年MM月dd日 HH:mm");
    }

    private void showHistoryList(Object dataObj) {

        // The adapter is given the same new list so that rows and click lookups agree; the loading
        // bar shown by setUpViewAndData or a row tap is dismissed afterwards.
        historyItems = (ArrayList) dataObj;
        historyAdapter.setItems(historyItems);
        historyAdapter.notifyDataSetChanged();

        loadingBarCancel();
    }

    // Brings timestamps given in seconds or microseconds to milliseconds.
    private long normalizeMillis(long timestamp) {
        // Values above 10^14 are taken as microseconds and divided by 1000; values below 10^11 are
        // taken as seconds and multiplied by 1000; values in between pass unchanged. For example,
        // 1,500,000,000 becomes 1,500,000,000,000. Math.abs makes negative values fall into the
        // same bands.
        long absolute = Math.abs(timestamp);
        if (absolute > 100000000000000L) {
            return timestamp / 1000L;
        }
        if (absolute < 100000000000L) {
            return timestamp * 1000L;
        }
        return timestamp;
    }

    @Override
    public void getMsgDone(MessageEvent event) {
        if (event.getCode() == R.string.notify_articleHistory_ListOK) {
            showHistoryList(event.getData());
        } else if (event.getCode() == R.string.notify_articleHistory_BodyOK) {
            showArticleBody(event.getData());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back from the body pane returns to the list and consumes the key; back from the list
        // finishes the activity and then falls through to the default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (wHistoryBodyContent.getVisibility() == View.VISIBLE) {
                wHistoryBodyContent.setVisibility(View.GONE);
                historyListContainer.setVisibility(View.VISIBLE);
                return true;
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @OnClick(R.id.w_history_close_btn)
    public void onViewClicked() {
        wHistoryBodyContent.setVisibility(View.GONE);
        historyListContainer.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_write_history);

        historyItems = new ArrayList<>();
        historyAdapter = new HistoryAdapter(getBaseContext(), historyItems);
        wHistoryListView.setAdapter(historyAdapter);
        wHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                loadingBarShow();
                // The handler reads the historyItems field at tap time, so it always indexes the
                // list most recently shown.
                DataSyncManager.getInstance().loadArticleHistory(historyItems.get(index).get("uuid").toString());
            }
        });

        articleUuid = getIntent().getStringExtra("article_uuid");

        // Looks up the local article with this uuid only for its title; limit(1) lets unique()
        // return a single row.
        articles article = DataSyncManager.getInstance().daoSession
                .getArticlesDao()
                .queryBuilder()
                .where(articlesDao.Properties.Uuid.eq(articleUuid))
                .limit(1)
                .unique();
        // Non-VIP users see an upgrade prompt in place of the title, but the history request below
        // is still made for them.
        if (!DataSyncManager.getInstance().isVip()) {
            wHistoryTitle.setText(getBaseContext().getText(R.string.str_PleaseUpgradeVIP));
        } else {
            wHistoryTitle.setText("云上备份┆" + article.getTitle());
        }
        loadingBarShow();
        DataSyncManager.getInstance().loadArticleHistory2(articleUuid);
    }

    /**
     * Maps each row to a cell showing its formatted "created_at" and its "version" count; the item
     * ID is simply the position.
     */
    public class HistoryAdapter extends BaseAdapter {

        LayoutInflater inflater;
        List<Map<String, Object>> items;

        public HistoryAdapter(Context context, List<Map<String, Object>> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        public void setItems(List<Map<String, Object>> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new cell from cell_history rather than reusing convertView.
            convertView = inflater.inflate(R.layout.cell_history, parent, false);
            TextView historyDate = (TextView) convertView.findViewById(R.id.w_histroy_date);
            historyDate.setAlpha(0.87f);
            historyDate.setText(formatTimestamp(items.get(position).get("created_at")));
            final TextView historySN = (TextView) convertView.findViewById(R.id.w_histroy_sn);
            historySN.setAlpha(0.38f);
            historySN.setText("第 " + items.get(position).get("version") + " 次备份");
            return convertView;
        }
    }
}
