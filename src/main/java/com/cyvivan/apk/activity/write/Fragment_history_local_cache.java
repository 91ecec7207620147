/*
 * Shows a full-screen dialog that lists the locally saved draft .txt files, newest first, and lets
 * the user open one to read it or clear them all. onCreateView binds the views, wires up the
 * adapter and list clicks, then calls reloadList. reloadList scans the draft folder through
 * listSortedFiles and collectFiles and hands the result to HistoryAdapter. The list and the body
 * panel share one layout and are switched by visibility: showFile hides the list and shows the
 * text, while the close button and handleBack switch back. historyFiles is read by both the
 * adapter and the item click listener, so it must be replaced in both together.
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

public class Fragment_history_local_cache extends BaseDialogFragment {
    /**
     * Set in onCreateView and released in onDestroy; unbinding clears every bound view field.
     */
    Unbinder unbinder;
    private String dirPath;

    @BindView(R.id.w_history_title)
    TextView wHistoryTitle;
    @BindView(R.id.w_history_brief)
    TextView wHistoryBrief;
    @BindView(R.id.w_history_clear_btn)
    TextView wHistoryClear;
    @BindView(R.id.w_history_list_view)
    ListView wHistoryListView;
    @BindView(R.id.w_history_body_container)//列表-外层容器
            LinearLayout historyListContainer;
    @BindView(R.id.w_history_date_open)
    TextView wHistoryDateOpen;
    @BindView(R.id.w_history_close_btn)
    Button wHistoryCloseBtn;
    @BindView(R.id.w_history_body)
    TextView wHistoryBody;
    @BindView(R.id.w_history_body_content)//内容内层容器
            LinearLayout wHistoryBodyContent;

    private HistoryAdapter historyAdapter;
    /**
     * Current list behind the rows. The item click listener indexes it by position, so reloadList
     * swaps it and the adapter's list at the same time.
     */
    private List<File> historyFiles;
    /**
     * Kept as a field so the popup's own click listener can dismiss it.
     */
    private ConfirmPopup confirmPopup;

    /**
     * Asks for confirmation before clearing. On confirm, the cache is cleared first, then the list
     * is reloaded so removed files disappear, then the popup closes. Cancel only closes it.
     */
    private void showClearConfirm() {
        confirmPopup = new ConfirmPopup(getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.pop_commit_cancel:
                        confirmPopup.dismiss();
                        break;
                    case R.id.pop_commit_commit:
                        TOOLS.clearHistoryCacheAction(getContext());
                        reloadList();
                        confirmPopup.dismiss();
                        break;
                    default:
                        break;
                }
            }
        });
        confirmPopup.setMessage("清空后将无法恢复!");
        // Anchored to the fragment's root view, so the view must already exist when this runs.
        confirmPopup.showAtLocation(getView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Row adapter over a list of files that callers sort newest first. It keeps the list reference
     * it is given rather than a copy.
     */
    public class HistoryAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<File> files;

        public HistoryAdapter(Context context, List<File> files) {
            this.files = files;
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Only swaps the reference; callers must follow it with notifyDataSetChanged, as
         * reloadList does.
         */
        public void setFiles(List<File> files) {
            this.files = files;
        }

        @Override
        public int getCount() {
            return this.files.size();
        }

        @Override
        public Object getItem(int index) {
            return this.files.get(index);
        }

        @Override
        public long getItemId(int index) {
            // The position doubles as the id, so an id refers to a different file after a reload.
            return index;
        }

        /**
         * File names are read as parts separated by ┆ once the extension is removed. For
         * 'A┆B┆C.txt' at index 0 of a 5-file list, the date line shows 'A┆C' and the second line
         * '稿5┆B'. With fewer than three parts, only the first part and the number are shown. The
         * number is size minus index, so with the list sorted newest first the newest file gets
         * the highest number and the oldest gets 1.
         */
        @Override
        public View getView(int index, View view, ViewGroup viewGroup) {
            View inflate = this.inflater.inflate(R.layout.cell_history, viewGroup, false);
            TextView date = (TextView) inflate.findViewById(R.id.w_histroy_date);
            date.setAlpha(0.87f);
            TextView sn = (TextView) inflate.findViewById(R.id.w_histroy_sn);
            sn.setAlpha(0.38f);
            String pureFileName = stripExtension(files.get(index).getName());
            String[] arr = pureFileName.split("┆");

            // split drops trailing empty strings, so a name made only of ┆ characters yields no
            // parts and the whole name is shown instead.
            if (arr.length >= 1) {
                date.setText(arr[0]);
            } else {
                date.setText(pureFileName);
            }
            if (arr.length >= 3) {
                date.setText(arr[0] + "┆" + arr[2]);
                sn.setText("稿" + (this.files.size() - index) + "┆" + arr[1]);//倒序计算
            } else {
                sn.setText("稿" + (this.files.size() - index));
            }
            return inflate;
        }
    }

    /**
     * The filter is applied to directories as well, so a subfolder is returned, and descended
     * into, only when its own name ends in .txt.
     */
    FilenameFilter txtFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.endsWith(".txt");
        }
    };

    /**
     * Cuts at the last dot, so 'a.b.txt' gives 'a.b'. A name without a dot, an empty string or
     * null comes back unchanged.
     */
    private String stripExtension(String str) {
        if (str != null && str.length() > 0) {
            int dot = str.lastIndexOf('.');
            if ((dot > -1) && (dot < (str.length()))) {
                return str.substring(0, dot);
            }
        }
        return str;
    }

    /**
     * Appends every matching file under path to the given list and returns that same list. A path
     * that is not a directory, or whose listing returns null, adds nothing.
     */
    private List<File> collectFiles(String path, List<File> files) {//返回当前path下所有txt文件的集合
        File file = new File(path);
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles(txtFilter);
            if (listFiles != null) {
                for (File file2 : listFiles) {
                    if (file2.isDirectory()) {
                        collectFiles(file2.getAbsolutePath(), files);
                    } else {
                        files.add(file2);
                    }
                }
            }
        }
        return files;
    }

    /**
     * Sorts by last-modified time, newest first. Equal times compare as 0, and Collections.sort is
     * stable, so ties keep the order the directory listing gave.
     */
    private List<File> listSortedFiles(String path) {
        List<File> files = new ArrayList<File>();
        files = collectFiles(path, files);
        if (files != null && files.size() > 0) {
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    if (f1.lastModified() > f2.lastModified()) {
                        return -1;
                    } else if (f1.lastModified() == f2.lastModified()) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
        }
        return files;
    }

    /**
     * Rebuilds the list from the draft folder under the SD card path. The same new list goes to
     * the adapter and into historyFiles, so click positions match the rows shown.
     */
    private void reloadList() {
        historyFiles = listSortedFiles(TOOLS.getSDCardPath(getContext()) + getString(R.string.str_history_cache_dir));
        historyAdapter.setFiles(historyFiles);
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the whole file as text and switches from the list panel to the body panel.
     */
    private void showFile(File historyFile) {
        String bodyText = TOOLS.readTxtFile(historyFile);
        wHistoryBodyContent.setVisibility(View.VISIBLE);
        historyListContainer.setVisibility(View.GONE);
        // The title always names the tapped file. When no text was read, the body is cleared.
        wHistoryDateOpen.setText(stripExtension(historyFile.getName()));
        if (!TOOLS.isNullOrEmpty(bodyText)) {
            wHistoryBody.setText(bodyText);
            wHistoryBody.scrollBy(0, 0);
        } else {
            wHistoryBody.setText("");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_write_history, null);
        unbinder = ButterKnife.bind(this, view);
        wHistoryTitle.setText("本机草稿箱");
        wHistoryBrief.setText("丢稿，手机死机，网络异常等，可以在这里补救。此处为本地存储，不会上传服务器，每5分钟记录一次。");
        // Starts empty so the adapter has a list before reloadList fills it.
        historyFiles = new ArrayList<File>();
        historyAdapter = new HistoryAdapter(getContext(), historyFiles);
        wHistoryListView.setAdapter(historyAdapter);
        wHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
                File itemFile = historyFiles.get(position);
                showFile(itemFile);
            }
        });
        wHistoryClear.setVisibility(View.VISIBLE);
        wHistoryClear.setText("清空所有草稿");
        wHistoryClear.setAlpha(0.87f);
        wHistoryClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearConfirm();
            }
        });
        reloadList();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skips unbinding when onCreateView never ran.
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    /**
     * Makes the dialog window transparent and full-screen each time it starts. getDialog() must be
     * non-null here, which holds once the dialog has been created.
     */
    @Override
    public void onStart() {
        super.onStart();
        Window dialogWindow = getDialog().getWindow();
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics d = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(d);
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        p.gravity = Gravity.CENTER;
        p.width = ViewGroup.LayoutParams.MATCH_PARENT;
        p.height = ViewGroup.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(p);
    }

    /**
     * Wired through the generated binding; returns from the file view to the list.
     */
    @OnClick(R.id.w_history_close_btn)
    public void onViewClicked() {
        wHistoryBodyContent.setVisibility(View.GONE);
        historyListContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Only the Back key is handled, read from the event rather than from keyCode. If a file is
     * open, it goes back to the list and returns true. Otherwise it dismisses the dialog and still
     * returns false. Other keys do nothing and return false.
     */
    public boolean handleBack(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (wHistoryBodyContent.getVisibility() == View.VISIBLE) {//显示的时候
                wHistoryBodyContent.setVisibility(View.GONE);
                historyListContainer.setVisibility(View.VISIBLE);
                return true;
            }
            dismiss();
        }
        return false;
    }
}
