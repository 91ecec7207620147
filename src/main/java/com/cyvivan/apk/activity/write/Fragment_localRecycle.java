/*
 * Shows the local recycle bin as a full-screen dialog. It lists the .txt files under a trash
 * folder in the app's data directory, newest first, and lets the user open one to read its text or
 * empty the whole folder. onCreateView binds the views, builds the trash path and the adapter,
 * then calls refreshFiles, which lists and sorts the files and hands them to HistoryAdapter.
 * Tapping a row swaps the list panel for a reading panel; the close button or the back key
 * (through onKeyDown) swaps back.
 */
package com.cyvivan.apk.activity.write;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.BaseDialogFragment;
import com.cyvivan.apk.activity.view.ConfirmPopup;
import com.cyvivan.apk.utils.TOOLS;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 本机回收站
 */
public class Fragment_localRecycle extends BaseDialogFragment {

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
    private ConfirmPopup commitPopup;

    private String pendingText;
    Unbinder unbinder;
    private String trashDir;  //回收站地址
    /**
     * The list the adapter renders. The item click handler indexes this field by row position, so
     * it must stay the list last passed to the adapter.
     */
    private List<File> files;

    /**
     * Creates the trash folder if it is missing (one level only, through mkdir), then replaces the
     * list with a fresh sorted listing and redraws it. The new list goes into both the field and
     * the adapter, so click positions keep matching rows.
     */
    private void refreshFiles() {
        File file = new File(this.trashDir);
        if (!file.exists()) {
            file.mkdir();
        }
        files = listSortedFiles(this.trashDir);
        adapter.setFiles(files);
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads the whole file as text and switches from the list panel to the reading panel; the
     * header shows the file name without its extension.
     */
    private void showFile(File file) {
        String info = TOOLS.readTxtFile(file);
        wHistoryBodyContent.setVisibility(View.VISIBLE);
        historyListContainer.setVisibility(View.GONE);

        if (!TOOLS.isNullOrEmpty(info)) {
            wHistoryDateOpen.setText(stripExtension(file.getName()));
            wHistoryBody.setText(info);

            wHistoryBody.scrollBy(0, 0);
        }
    }

    private void showClearConfirm() {

        // A new popup is built on every call and centred over this dialog's view; only the commit
        // button deletes anything.
        commitPopup = new ConfirmPopup(getActivity(), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.pop_commit_commit: {
                        // Deletes the trash folder through TOOLS.deleteFolder. If the folder
                        // itself is removed, refreshFiles recreates it before showing the now
                        // empty list.
                        TOOLS.deleteFolder(new File(trashDir));
                        refreshFiles();

                        commitPopup.dismiss();
                    }
                    break;
                    case R.id.pop_commit_cancel: {
                        commitPopup.dismiss();
                    }
                    break;
                }
            }
        });
        commitPopup.setMessage("清空后将无法恢复!");
        commitPopup.showAtLocation(getView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Cuts a name at its last character 46 (the period), so "a.b.txt" becomes "a.b"; a name with
     * no period, or an empty name, comes back unchanged, and null stays null.
     */
    private String stripExtension(String str) {
        if (str == null) return null;
        if (str.length() > 0) {
            int pos = str.lastIndexOf(46);
            if ((pos > -1) && (pos < str.length())) {
                return str.substring(0, pos);
            }
        }
        return str;
    }

    //文件列表适配器
    public class HistoryAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<File> files;

        public HistoryAdapter(Context context, List<File> files) {
            this.files = files;
            this.inflater = LayoutInflater.from(context);
        }

        public void setFiles(List<File> files) {
            this.files = files;
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            View view = inflater.inflate(R.layout.cell_history, parent, false);

            TextView date = (TextView) view.findViewById(R.id.w_histroy_date);
            date.setAlpha(0.87f);
            TextView sn = (TextView) view.findViewById(R.id.w_histroy_sn);
            sn.setAlpha(0.38f);

            // The name is split on "┆" after the extension is removed. For "a┆b┆c.txt" the parts
            // are a, b and c, so the date line shows "a┆c" and the serial line shows "序N┆b". With
            // fewer than three parts, only the first part is shown.
            String[] dates = stripExtension(files.get(position).getName()).split("┆");//文件名解析
            if (dates.length >= 1) {
                date.setText(dates[0]);
            } else {
                date.setText(stripExtension(files.get(position).getName()));
            }
            if (dates.length >= 3) {
                date.setText(dates[0] + "┆" + dates[2]);
                // The serial counts down from the list size. With 5 files, the newest row
                // (position 0) is 序5 and the oldest is 序1.
                sn.setText("序" + (this.files.size() - position) + "┆" + dates[1]);
            } else {
                sn.setText("序" + (this.files.size() - position));
            }

            return view;
        }
    }

    /**
     * Matches by name only, so a subdirectory is returned, and then walked, only when its own name
     * ends in ".txt".
     */
    FilenameFilter txtFilter = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            return name.endsWith(".txt");
        }
    };

    /**
     * Adds every matching file under path to the given list and returns that same list, recursing
     * into matching subdirectories. A path that is not a directory, or one whose listFiles returns
     * null, leaves the list unchanged.
     */
    private List<File> collectFiles(String path, List<File> files) {
        File filesOfDir = new File(path);
        if (filesOfDir.isDirectory()) {
            File[] fs = filesOfDir.listFiles(txtFilter);
            if (fs == null) return files;
            for (File f : fs) {
                if (f.isDirectory()) {
                    collectFiles(f.getAbsolutePath(), files);
                } else {
                    //文件夹不用加
                    files.add(f);
                }
            }
        }

        return files;
    }

    //获取所有TXT文件
    private List<File> listSortedFiles(String path) {
        // Sorts newest first by last-modified time. Equal times keep their listing order, because
        // Collections.sort is stable.
        List<File> files = collectFiles(path, new ArrayList<File>());
        if (files != null) {
            if (files.size() > 0) {
                Collections.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File o1, File o2) {
                        if (o1.lastModified() > o2.lastModified()) {
                            return -1;
                        } else if (o1.lastModified() == o2.lastModified()) {
                            return 0;
                        } else {
                            return 1;
                        }
                    }
                });
            }
        }
        return files;
    }

    /**
     * On the back key, an open reading panel is closed back to the list and the key is consumed.
     * Otherwise the dialog is dismissed and false is still returned, as it is for every other key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (wHistoryBodyContent.getVisibility() == View.VISIBLE) {
                wHistoryBodyContent.setVisibility(View.GONE);
                historyListContainer.setVisibility(View.VISIBLE);
                return true;
            }
            dismiss();
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_write_history, null);

        // Binding must come first, because every view field used below is null until it is filled
        // here.
        unbinder = ButterKnife.bind(this, v);
        // The trash path is the app's data directory, followed by the str_local_trash_dir string
        // resource and a trailing slash.
        trashDir = getActivity().getApplicationInfo().dataDir + getActivity().getString(R.string.str_local_trash_dir) + "/";

        wHistoryTitle.setText("本机回收站");
        wHistoryBrief.setText("回收文章/设定/灵感，不支持恢复原始位置");

        files = new ArrayList<>();
        adapter = new HistoryAdapter(getContext(), files);
        wHistoryListView.setAdapter(adapter);
        wHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = files.get(position);
                showFile(file);
            }
        });

        wHistoryClear.setVisibility(View.VISIBLE);
        wHistoryClear.setText("清空回收站");
        wHistoryClear.setAlpha(0.87f);

        wHistoryClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showClearConfirm();
            }
        });
        // Runs last, after the adapter exists, because refreshFiles passes the new list to it.
        refreshFiles();
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears the dialog background and makes the window fill the screen width and height,
        // centred.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }

    /**
     * Close button handler, wired through the binding class; it returns from the reading panel to
     * the list.
     */
    @OnClick(R.id.w_history_close_btn)
    public void onViewClicked() {
        wHistoryBodyContent.setVisibility(View.GONE);
        historyListContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A second unbind throws, so the binder is cleared after its one use.
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }


}
