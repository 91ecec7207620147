/*
 * Shows a dialog where the user types a short inspiration text for a book and may link it to one
 * of that book's articles, then passes the trimmed text and the linked article uuid to a
 * registered listener. onCreateView reads the arguments, binds the views and wires every button.
 * The add-parent button switches between two modes: one opens the article list and hides the text
 * field, the other closes the list and brings the field back. Picking an article calls showParent,
 * which sets the shared parentUuid field that commit later reads. setListener must be called
 * before commit is tapped.
 */
package com.cyvivan.apk.activity.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.utils.TOOLS;

import java.util.ArrayList;
import java.util.List;

public class PopInputFragmentForInspiration extends DialogFragment {
    @BindView(R.id.pop_inspiration_cancel)
    Button cancelBtn;
    @BindView(R.id.pop_inspiration_commit)
    Button commitBtn;
    @BindView(R.id.pop_inspiration_parent_title)
    TextView parentTitle;
    @BindView(R.id.pop_inspiration_close_parent)
    Button closeParent;
    @BindView(R.id.pop_inspiration_add_parent)
    Button addParentBtn;

    @BindView(R.id.pop_inspiration_article_lv)
    ListView articleListView;

    @BindView(R.id.pop_inspiration_brief_et)
    EditText inputBriefET;

    Unbinder unbinder;

    private InspirationCommitListener listener;
    /**
     * Starts as the "brief" argument and is the baseline cancel compares against; commit
     * overwrites it with the trimmed text.
     */
    private String brief;
    /**
     * Uuid of the linked article; empty or null means no link. showParent sets it, resetParentView
     * nulls it, and commit reads it.
     */
    private String parentUuid;
    private String bookUUID;
    private book_details book;
    /**
     * Filled by showArticleList; list item clicks index into it by position, so it must match the
     * adapter's list.
     */
    private List<articles> articles;
    /**
     * When true, removing the link asks for confirmation first (see unlinkParent).
     */
    private Boolean delPIDConfirm = false;

    private ConfirmPopup confirmDialog;

    /**
     * The list always has two entries: index 0 is the trimmed brief and index 1 is the parent
     * uuid, which is "" when nothing is linked.
     */
    public interface InspirationCommitListener {
        void onInspirationCommit(List<String> briefAndParent);
    }


    /**
     * Swaps the text field for the article list and turns the add button into a close-list button.
     * Articles are loaded only when bookUUID is non-empty, and a click at position i links
     * articles.get(i).
     */
    private void showArticleList() {
        setCloseListMode();
        inputBriefET.clearFocus();
        inputBriefET.setVisibility(View.GONE);

        hideKeyboard(getContext(), inputBriefET);

        articleListView.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(bookUUID)) {
            articles = DataSyncManager.getInstance().getArticles(bookUUID);
            ArticleListAdapter adapter = new ArticleListAdapter(getContext(), articles);
            articleListView.setAdapter(adapter);
        }
        articleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                showParent(articles.get(i).getUuid());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pop_input_inspiration, null);
        unbinder = ButterKnife.bind(this, view);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCancelable(false);//false点空白处和返回键不能取消
        getDialog().setCanceledOnTouchOutside(false);
        // Arguments must be set when the fragment is created; missing keys fall back to "" or
        // false.
        Bundle parms = getArguments();
        brief = parms.getString("brief", "");
        parentUuid = parms.getString("parent_uuid", "");
        bookUUID = parms.getString("bookUUID", "");
        delPIDConfirm = parms.getBoolean("delPIDConfirm", false);
        if (TextUtils.isEmpty(bookUUID)) {
            DataSyncManager.getInstance().showToast("缺少BookUUID", DataSyncManager.TOAST_ERROR);
            dismiss();
        }
        // The uuid is expected to resolve to a book_details record; if it does not resolve, book
        // is null and the generic hint is used.
        book = (book_details) DataSyncManager.getInstance().findItemByUuid(bookUUID);
        inputBriefET.setText(brief);
        // Opens the keyboard 300 ms after creation. The null check covers the case where the view
        // was unbound in the meantime, since unbind sets the field to null.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (inputBriefET != null) {
                    InputMethodManager imm = (InputMethodManager) inputBriefET
                            .getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(inputBriefET, 0);
                }
            }
        }, 300);
        inputBriefET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestInputFocus(inputBriefET);
            }
        });
        if (book != null) {
            List tempList = DataSyncManager.getInstance().getInspirations(book.getUuid(), (String) null);
            // The hint numbers the new entry after the existing ones: with 4 inspirations already
            // stored it reads as the 5th, followed by the book title.
            inputBriefET.setHint("第" + (tempList.size() + 1) + "条灵感…\n\n╰ " + book.getTitle());
        } else {
            inputBriefET.setHint("请输入灵感…");
        }
        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int words = TOOLS.countWord(inputBriefET.getText().toString());
                // Texts over 20000 words only show an error toast; nothing is sent and the dialog
                // stays open.
                if (words > 20000) {
                    DataSyncManager.getInstance().showToast("字数过多，请少于2万字，当前字数" + words, DataSyncManager.TOAST_ERROR);
                } else {
                    hideKeyboard(getActivity(), getView());
                    brief = inputBriefET.getText().toString().trim();
                    // clearParentUuid leaves null, so it is turned into "" here so the listener
                    // never gets a null uuid.
                    if (TextUtils.isEmpty(parentUuid)) {
                        parentUuid = "";
                    }
                    // [brief, parent uuid]
                    List<String> briefAndParent = new ArrayList<String>() {{
                        add(brief);
                        add(parentUuid);
                    }};
                    // The dialog is not dismissed here; closing it is left to the listener.
                    listener.onInspirationCommit(briefAndParent);
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(getActivity(), getView());
                String nowBrief = inputBriefET.getText().toString();
                // Compares the untrimmed current text with the baseline. If they differ, a confirm
                // popup appears, and its commit button closes both dialogs without saving.
                if (!brief.equals(nowBrief)) {
                    confirmDialog = new ConfirmPopup(getActivity(), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            switch (view.getId()) {
                                case R.id.pop_commit_cancel:
                                    confirmDialog.dismiss();
                                    break;
                                case R.id.pop_commit_commit:
                                    confirmDialog.dismiss();
                                    dismiss();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    confirmDialog.setContent("你修改了内容\n【 确定不保存吗? 】");
                    confirmDialog.showAtLocation(getView(), Gravity.CENTER, 0, 0);
                } else {
                    dismiss();
                }
            }
        });

        // Sets up the initial link row: a hidden title and a visible add button, or the linked
        // article's title.
        if (TextUtils.isEmpty(parentUuid)) {
            resetParentView();
        } else {
            showParent(parentUuid);
        }
        closeParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unlinkParent();
            }
        });
        // Runs after showParent so the add button always starts in "open list" mode.
        this.setAddParentMode();
        requestInputFocus(inputBriefET);
        return view;
    }

    /**
     * Each row shows a 1-based index with the title, then the word count and the formatted modify
     * time at reduced opacity.
     */
    public class ArticleListAdapter extends BaseAdapter {
        List<articles> articles;
        LayoutInflater inflater;

        public void setArticles(List<articles> articles) {
            this.articles = articles;
        }

        @Override
        public int getCount() {
            return articles.size();
        }

        @Override
        public Object getItem(int i) {
            return articles.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the id.
            return i;
        }

        private ArticleListAdapter(Context context, List<articles> articles) {
            this.articles = articles;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            // A new row view is inflated on every call, so the contentView passed in is never
            // reused.
            contentView = inflater.inflate(R.layout.cell_comm, parent, false);

            articles article = this.articles.get(position);

            TextView title = contentView.findViewById(R.id.cell_comm_title);
            title.setText((position + 1) + " ┊ " + article.getTitle());

            TextView brief = contentView.findViewById(R.id.cell_comm_brief);
            brief.setAlpha(0.38F);
            brief.setText(article.getWords() + "字 " + TOOLS.getFormatTimes(article.getModify_at(), 1));

            ImageButton menu = contentView.findViewById(R.id.cell_comm_more_btn);

            return contentView;
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the bound views, which is why the delayed runnables check inputBriefET for null.
        unbinder.unbind();
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        DisplayMetrics dm = new DisplayMetrics();
        //获取屏幕信息
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        Boolean setInputBriefGone = getArguments().getBoolean("setInputBriefGone", false);
        if (setInputBriefGone) {
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        } else {
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        }
        window.setAttributes(layoutParams);
    }

    /**
     * Any exception is caught and printed, including the NullPointerException a null view or
     * context would throw.
     */
    public static void hideKeyboard(Context activity, View view) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets null rather than ""; commit turns null back into "" before calling the listener.
     */
    private void clearParentUuid() {
        parentUuid = null;
    }


    /**
     * Removes the link at once, or, when delPIDConfirm is set, only after the user taps the
     * popup's commit button.
     */
    private void unlinkParent() {
        if (!delPIDConfirm) {
            resetParentView();
        } else {
            confirmDialog = new ConfirmPopup(getActivity(), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.pop_commit_cancel:
                            confirmDialog.dismiss();
                            break;
                        case R.id.pop_commit_commit:
                            resetParentView();
                            confirmDialog.dismiss();
                            break;
                        default:
                            break;
                    }
                }
            });
            confirmDialog.setContent("是否要断开关联?");
            confirmDialog.setCommitText("断开");
            confirmDialog.showAtLocation(getView(), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Goes back from the list to text entry and restores the add button's open-list behaviour.
     */
    private void showBriefInput() {
        setAddParentMode();
        articleListView.setVisibility(View.GONE);
        inputBriefET.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the linked-title row, drops the uuid and shows the add button again.
     */
    private void resetParentView() {
        closeParent.setVisibility(View.GONE);
        parentTitle.setVisibility(View.GONE);
        clearParentUuid();
        addParentBtn.setVisibility(View.VISIBLE);
    }

    private void setAddParentMode() {
        addParentBtn.setText("添加关联");
        addParentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showArticleList();
            }
        });
    }

    private void setCloseListMode() {
        addParentBtn.setText("关闭列表");
        addParentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBriefInput();
            }
        });
    }

    /**
     * Links the given article: it stores the uuid, shows the title row and close button, hides the
     * add button and returns to the text field. If the uuid is not found locally, the title shows
     * a fallback message instead.
     */
    private void showParent(String pid) {
        parentUuid = pid;
        closeParent.setVisibility(View.VISIBLE);
        parentTitle.setVisibility(View.VISIBLE);
        parentTitle.setAlpha(.87F);
        addParentBtn.setVisibility(View.GONE);
        showBriefInput();
        articles tempArticle = (articles) DataSyncManager.getInstance().findItemByUuid(parentUuid);
        if (tempArticle != null) {
            parentTitle.setText("关联┆" + tempArticle.getTitle());
        } else {
            parentTitle.setText("文章已被删除或未同步");
        }
    }

    /**
     * Must be called before commit is tapped, because the commit handler calls the listener with
     * no null check.
     */
    public void setListener(InspirationCommitListener listener) {
        this.listener = listener;
    }

    /**
     * Focuses inputBriefET at once, then after 200 ms shows the keyboard only if that field is
     * still bound and visible. For example, if the article list opened in the meantime, the field
     * is GONE and no keyboard appears.
     */
    private void requestInputFocus(EditText editText) {
        editText.requestFocus();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (inputBriefET != null && inputBriefET.getVisibility() != View.GONE &&
                        inputBriefET.getVisibility() != View.INVISIBLE) {
                    inputBriefET.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(inputBriefET, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 200);
    }
}
