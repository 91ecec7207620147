/*
 * Shows a full-screen dialog that lists the .txt files in the app's private trash folder, newest
 * first, lets the user read one, and empties the folder on confirmation. onCreateView builds
 * trashDir from the app's data directory, and it must be set before reloadList runs. reloadList
 * creates the folder if it is missing, scans it through listSortedFiles and collectFiles, and
 * refreshes TrashAdapter. The list and body panels live in one layout and are switched by
 * visibility: showFile opens the body, and the close button or handleBack return to the list. The
 * item click listener reads trashFiles by position, so it is replaced together with the adapter's
 * list.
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

public class Fragment_trash extends BaseDialogFragment {
    /**
     * Released and nulled in onDestroyView, so a later call skips unbinding.
     */
    Unbinder unbinder;
    private String dirPath;
    /**
     * Absolute trash folder path ending in '/', set in onCreateView; showClearConfirm and
     * reloadList both depend on it.
     */
    private String trashDir;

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

    private TrashAdapter trashAdapter;
    /**
     * Backing list shared with the adapter; click positions index into it.
     */
    private List<File> trashFiles;
    /**
     * Kept as a field so its own listener can dismiss it.
     */
    private ConfirmPopup confirmPopup;

    /**
     * Asks before emptying the trash. On confirm, the whole trash folder is deleted, reloadList
     * recreates it empty and refreshes the rows, and then the popup closes. Cancel only closes it.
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
                        //删除回收站文件夹
                        TOOLS.deleteFolder(new File(trashDir));
                        reloadList();
                        confirmPopup.dismiss();
                        break;
                    default:
                        break;
                }
            }
        });
        confirmPopup.setMessage("清空后将无法恢复!");
        confirmPopup.showAtLocation(getView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Row adapter over the trash files; it keeps the list reference it is given.
     */
    public class TrashAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<File> files;

        public TrashAdapter(Context context, List<File> files) {
            this.files = files;
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Swaps the reference only; reloadList follows it with notifyDataSetChanged.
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
            return index;
        }

        /**
         * Splits the extension-free name on ┆. For 'A┆B┆C.txt' at index 1 of 3, the rows show
         * 'A┆C' above '序2┆B'. Fewer than three parts show just the first part and the number.
         * Numbers count down from the list size, so the first row, which is the newest, gets the
         * largest.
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

            // A name made only of ┆ characters splits to no parts, since split drops trailing
            // empty strings, so the raw name is shown.
            if (arr.length >= 1) {
                date.setText(arr[0]);
            } else {
                date.setText(pureFileName);
            }
            if (arr.length >= 3) {
                date.setText(arr[0] + "┆" + arr[2]);
                sn.setText("序" + (this.files.size() - index) + "┆" + arr[1]);//倒序计算
            } else {
                sn.setText("序" + (this.files.size() - index));
            }
            return inflate;
        }
    }

    /**
     * Directories pass only if their names end in .txt, so other subfolders are neither listed nor
     * searched.
     */
    FilenameFilter txtFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.endsWith(".txt");
        }
    };

    /**
     * 'x.y.txt' becomes 'x.y'; null, empty and dotless names are returned as given.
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
     * Recursively adds matching files to the given list and returns that list. A path that is not
     * a directory, or whose listing is null, adds nothing.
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
     * Orders files by newest modification time first. Ties compare as equal and keep their listing
     * order, because Collections.sort is stable.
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
     * mkdir creates only the last folder level, so the parent must already exist. If it does not,
     * mkdir returns false and the scan below finds nothing.
     */
    private void reloadList() {
        File f = new File(trashDir);
        if (!f.exists()) {
            f.mkdir();
        }
        // The same list goes to the field and to the adapter, so clicks map to the rows shown.
        trashFiles = listSortedFiles(trashDir);
        trashAdapter.setFiles(trashFiles);
        trashAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the file and switches to the body panel. The title and body are set only when some
     * text was read.
     */
    private void showFile(File historyFile) {
        String bodyText = TOOLS.readTxtFile(historyFile);
        wHistoryBodyContent.setVisibility(View.VISIBLE);
        historyListContainer.setVisibility(View.GONE);
        if (!TOOLS.isNullOrEmpty(bodyText)) {
            wHistoryDateOpen.setText(stripExtension(historyFile.getName()));
            wHistoryBody.setText(bodyText);
            wHistoryBody.scrollBy(0, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_write_history, null);
        unbinder = ButterKnife.bind(this, view);
        // Must be set before reloadList below, which reads it.
        trashDir = getActivity().getApplicationInfo().dataDir + getActivity().getString(R.string.str_local_trash_dir) + "/";
        wHistoryTitle.setText("本机回收站");
        wHistoryBrief.setText("回收文章/设定/灵感，不支持恢复原始位置");
        // Empty list so the adapter is usable before the first reload.
        trashFiles = new ArrayList<File>();
        trashAdapter = new TrashAdapter(getContext(), trashFiles);
        wHistoryListView.setAdapter(trashAdapter);
        wHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
                File itemFile = trashFiles.get(position);
                showFile(itemFile);
            }
        });
        wHistoryClear.setVisibility(View.VISIBLE);
        wHistoryClear.setText("清空回收站");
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

    /**
     * Makes the dialog window transparent and full-screen on every start; the dialog already
     * exists by this point.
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
            // Nulling the field means a repeat call skips unbind, which the binding would reject
            // with an exception.
            unbinder = null;
        }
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
     * Uses the event's key code; keyCode is not read. Back with a file open returns to the list
     * and returns true. Back otherwise dismisses the dialog and returns false. Any other key
     * returns false and changes nothing.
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
