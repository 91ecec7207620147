/*
 * Lists the local draft backups, the .txt files under a folder on external storage, newest first,
 * and lets the user open one to read or clear them all. setUpViewAndData sets the layout, attaches
 * an adapter over an empty list, wires the clicks and then calls loadHistoryFiles.
 * loadHistoryFiles fills the list and also runs again after a clear. Tapping a row shows the
 * file's text in a body panel that replaces the list panel. The back key and the close button
 * switch back from the body panel to the list. The files field and the adapter's list are always
 * replaced together, so a row's position indexes the same file in both.
 */
package com.cyvivan.apk.activity.write;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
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

import butterknife.BindView;
import butterknife.OnClick;

import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.ConfirmPopup;
import event.MessageEvent;
import com.cyvivan.apk.utils.TOOLS;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Activity_history_local_cache extends Activity_base {

    @BindView(R.id.w_history_title)
    TextView wHistoryTitle;
    @BindView(R.id.w_history_brief)
    TextView wHistoryBrief;
    @BindView(R.id.w_history_clear_btn)
    TextView wHistoryClear;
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

    private HistoryAdapter adapter;
    private String cachePath;
    private List<File> files;

    @Override
    public void getMsgDone(MessageEvent msg_obj) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the body panel is open, back only returns to the list and consumes the key.
        // Otherwise the activity finishes and the key still goes on to the superclass.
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
        wHistoryTitle.setText("本机草稿箱");
        wHistoryBrief.setText("丢稿，手机死机，网络异常等，可以在这里补救。\n此处为本地存储，不会上传服务器，每5分钟记录一次。");

        // An empty list gives the adapter a non-null list to count before any files are loaded.
        files = new ArrayList<>();
        adapter = new HistoryAdapter(getBaseContext(), files);
        wHistoryListView.setAdapter(adapter);
        wHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is a direct index into files, which the adapter displays in the
                // same order.
                File file = files.get(position);
                showFileContent(file);
            }
        });
        wHistoryClear.setVisibility(View.VISIBLE);
        wHistoryClear.setAlpha(0.87f);
        wHistoryClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showClearConfirm();
            }
        });
        // Runs last, because it needs the adapter that was attached just above.
        loadHistoryFiles();
    }

    private void loadHistoryFiles() {
        String cachePath = Environment.getExternalStorageDirectory().toString() + "/云上写作" + getString(R.string.str_history_cache_dir);

        // Both the field and the adapter's list get the new list. Replacing only one would make a
        // row's position open another file than the one shown.
        files = listSortedFiles(cachePath);
        adapter.setFiles(files);
        adapter.notifyDataSetChanged();
    }

    private void showClearConfirm() {
        ViewGroup parent = (ViewGroup) getWindow().getDecorView();
        // mPopCommitWin is not declared in this class. It is kept in a field so that the click
        // handler below can dismiss the same popup.
        mPopCommitWin = new ConfirmPopup(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.pop_commit_commit:
                        // After the cache is cleared, the files are read again so that the list
                        // shows what is left on disk.
                        TOOLS.clearHistoryCacheAction(getBaseContext());
                        loadHistoryFiles();
                        mPopCommitWin.dismiss();
                        break;
                    case R.id.pop_commit_cancel:
                        // There is no break here, so control falls into default, which only
                        // breaks.
                        mPopCommitWin.dismiss();
                    default:
                        break;
                }
            }
        });

        mPopCommitWin.setMessage("清空后将无法恢复!");
        mPopCommitWin.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    /**
     * This filter also checks directory names. A subfolder is searched only if its own name ends
     * in .txt.
     */
    FilenameFilter txtFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(".txt");
        }
    };
    // 获取指定目录下以 .txt 结尾的文件，按修改时间从新到旧排序
    private List<File> listSortedFiles(String path){
        List<File> result = new ArrayList<>();
        collectFiles(path, result);
        if (result != null && result.size() > 0) {
            // Newer lastModified sorts first: files stamped 200 and 100 come out as 200, then 100.
            // Collections.sort is stable, so files with equal stamps keep the order in which they
            // were listed.
            Collections.sort(result, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    if (o1.lastModified() > o2.lastModified()) {
                        return -1;
                    } else {
                        if (o1.lastModified() == o2.lastModified()) {
                            return 0;
                        } else {
                            return 1;
                        }
                    }
                }
            });
        }
        return result;
    }

    // 从指定目录递归收集以 .txt 结尾的文件，过滤器同样作用于子目录名
    private List<File> collectFiles(String path, List<File> cs) {
        File file = new File(path);
        // A missing path or a plain file leaves cs unchanged, so the list shows no rows.
        if (file.isDirectory()){
            File[] listed = file.listFiles(txtFilter);
            // listFiles returns null when the directory can't be read, so collection stops at that
            // folder and keeps what was gathered.
            if (listed == null) {
                return cs;
            }
            for (File f : listed) {
                if (f.isDirectory()) {
                    collectFiles(f.getAbsolutePath(), cs);
                } else {
                    cs.add(f);
                }
            }
        }
        return cs;
    }


    // 去掉文件名的扩展名
    private String stripExtension(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // Cuts at the last dot, so "draft.v2.txt" gives "draft.v2". A name with no dot comes
            // back unchanged, and ".txt" gives an empty string.
            int i = fileName.lastIndexOf('.');
            if (i > -1 && i < fileName.length()) {
                return fileName.substring(0, i);
            }
        }
        return fileName;
    }

    private void showFileContent(File file) {
        // The same panel switch happens for every file. Only the body text depends on what was
        // read.
        String content = TOOLS.readTxtFile(file);
        wHistoryBodyContent.setVisibility(View.VISIBLE);
        historyListContainer.setVisibility(View.GONE);
        // With empty content the panel still switches to the body view. It shows this file's
        // name with an empty body.
        wHistoryDateOpen.setText(stripExtension(file.getName()));
        wHistoryBody.setText(content);
        if (!TOOLS.isNullOrEmpty(content)) {
            wHistoryBody.scrollBy(0, 0);
        }
    }

    /**
     * Keeps its own reference to the list. After setFiles, the caller must call
     * notifyDataSetChanged, as loadHistoryFiles does, before the rows change.
     */
    public class HistoryAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<File> files;

        public HistoryAdapter(Context context, List<File> filest) {
            this.files = filest;
            inflater = LayoutInflater.from(context);
        }

        public void setFiles(List<File> files) {
            this.files = files;
        }

        @Override
        public int getCount() {
            return this.files.size();
        }

        @Override
        public Object getItem(int position) {
            return this.files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on each call and ignores convertView, so a row never shows text
            // left over from another position.
            convertView = inflater.inflate(R.layout.cell_history, parent, false);
            TextView wHistoryDate = convertView.findViewById(R.id.w_histroy_date);
            wHistoryDate.setAlpha(0.87f);
            wHistoryDate.setText(stripExtension(files.get(position).getName()));
            TextView wHistorySn = convertView.findViewById(R.id.w_histroy_sn);
            wHistorySn.setAlpha(0.38f);
            // The number counts down from the list size. With 5 files the newest row, at position
            // 0, shows 5 and the oldest shows 1.
            wHistorySn.setText("缓存序号：" + (files.size() - position));
            return convertView;
        }
    }
}
