/*
 * Shows a dialog with a title field, a brief field and a horizontal row of classify buttons, in
 * one of three modes read from its arguments: books, inspirations of one book, or drafts of one
 * book. onCreateView reads the arguments, hides the field the mode does not use, loads that mode's
 * items and builds one button per classify name; the last button acts as the add-classify button.
 * Tapping a name toggles it as the selected tag, and the add button opens a nested
 * PopInputFragment whose accepted name is prepended as a placeholder item before the menu is
 * rebuilt. Commit hands title, brief and tag to the listener set through setOnCommitListener, and
 * cancel asks for confirmation through ConfirmPopup when either text changed.
 */
package com.cyvivan.apk.activity.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyvivan.apk.MainActivity;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.Activity_inspiration;
import com.cyvivan.apk.activity.write.draft.ActivityNoteList;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.BookSetting;
import com.cyvivan.apk.model.sync.basicModel;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.book_draft_rts;
import com.cyvivan.apk.model.sync.book_drafts;
import com.cyvivan.apk.model.sync.inspirations;
import com.cyvivan.apk.utils.TOOLS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PopInputFragment_WithClassifyView extends DialogFragment
{
    /**
     * Receives the trimmed title, trimmed brief and selected tag when commit is pressed.
     */
    private OnCommitListener listener;

    /**
     * The scroll view that holds menuCV; scrollMenuToItem moves it so the selected button is
     * visible.
     */
    @BindView(R.id.pop_inspiration_indicator_sv)                 HorizontalScrollView menuHSV;
    @BindView(R.id.pop_inspiration_indicator_layout)             LinearLayout         classifyMenuCVLayout;
    @BindView(R.id.pop_inspiration_indicator_ll)                 LinearLayout         menuCV;

    @BindView(R.id.pop_inspiration_title_et)                     EditText  inputTitleET;
    @BindView(R.id.pop_inspiration_brief_et)                     EditText  inputBriefET;

    @BindView(R.id.pop_inspiration_cancel)                       Button    cancelBtn;
    @BindView(R.id.pop_inspiration_commit)                       Button    commitBtn;


    Unbinder            unbinder;
    /**
     * Starts as the argument text; onCancelClick compares the live field text against it, and
     * onCommitClick replaces it with the trimmed text.
     */
    private String      title        = "";
    private String      brief        = "";
    /**
     * The highlighted classify name, or "" for none; it is matched to menuNames by string
     * equality, not by index.
     */
    private String      selectedTag  = "";
    /**
     * Required in inspiration and draft modes to load that book's items.
     */
    private String      bookUUID;

    /**
     * Classify names in button order; index i here always matches index i in menuButtons, because
     * both are rebuilt together.
     */
    private List<String>   menuNames;
    private List<Button>   menuButtons;

    /**
     * Package-visible so ConfirmPopupClickListener can dismiss it; it is created only when cancel
     * detects an edit.
     */
    ConfirmPopup confirmPopup;
    /**
     * Kept so onNewClassifyConfirmed can close the nested dialog after handling its input.
     */
    private PopInputFragment inputFragment;

    private final int textSizeSp = 16;
    private final int menuButtonHeightDp = 31;
    /**
     * Width in pixels, filled in onStart and used by scrollMenuToItem.
     */
    private int screenWidth;           //屏幕宽度

    /**
     * -1 means the argument was missing; otherwise one of the TYPE_ constants, and it picks both
     * the loader and the placeholder type.
     */
    private int menuType = -1;
    public final int TYPE_BOOK        = 0;
    public final int TYPE_INSPIRATION = 1;
    public final int TYPE_DRAFT       = 2;


    private book_details book;
    /**
     * The list behind the current menu: book_details, inspirations, or root drafts followed by
     * draft rts, depending on menuType; onNewClassifyConfirmed casts it back the same way and
     * prepends to it.
     */
    private Object dataList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.pop_input_inspiration, null);

        unbinder  = ButterKnife.bind(this, view);

        // A transparent window background so only the layout's own shape is visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside taps cannot close the dialog, so every exit passes through the commit
        // or cancel handlers.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        Bundle bundle = getArguments();
        // Without arguments the dialog asks to be dismissed and returns the bare view, skipping
        // all field and menu setup.
        if(bundle == null) {
            DataSyncManager.getInstance().showToast("缺少bundle", DataSyncManager.TOAST_ERROR);
            dismiss();
            return view;
        }

        this.title = bundle.getString("title", "");
        this.brief = bundle.getString("brief", "");
        this.selectedTag = bundle.getString("defaultSelectTag", "");

        // book car draft 不同处理
        this.bookUUID = bundle.getString("bookUUID", "");
        this.menuType = bundle.getInt("menuType", - 1);
        // Here dismiss() is not followed by a return; with -1 none of the mode branches below
        // matches, so no menu is built.
        if(menuType == -1) {
            DataSyncManager.getInstance().showToast("缺少menuType", DataSyncManager.TOAST_ERROR);
            dismiss();
        }

        menuNames = new ArrayList<>();
        menuButtons = new ArrayList<>();


        inputTitleET.setText(this.title);
        inputBriefET.setText(this.brief);
        if(menuType == TYPE_INSPIRATION)
        {
            if(TextUtils.isEmpty(bookUUID)){
                DataSyncManager.getInstance().showToast("缺少bookUUID", DataSyncManager.TOAST_ERROR);
                dismiss();
            }

            // If the lookup returns null, the generic hint below is used and no book title is
            // shown.
            this.book = (book_details) DataSyncManager.getInstance().findItemByUuid(bookUUID);

            if(book != null) {
                final List<inspirations> inspirationsList = DataSyncManager.getInstance().getInspirationsByBookUuid(book.getUuid(), null);
                // Example: a book with 4 inspirations gives the hint "第5条灵感…", then a blank line
                // and the book title.
                inputBriefET.setHint("第"+(inspirationsList.size()+1)+"条灵感…" + "\n\n╰ " + book.getTitle());
            } else {
                inputBriefET.setHint("请输入灵感…");
            }

            focusEditTextDelayed(inputBriefET);

            // Inspiration mode shows only the brief; the committed title is the argument text,
            // trimmed.
            inputTitleET.setVisibility(View.GONE);
            loadInspirationList();
        }
        else if(menuType == TYPE_BOOK)
        {

            // Book mode keeps both fields and focuses the title first.
            focusEditTextDelayed(inputTitleET);

            inputBriefET.setHint("书籍简介…");

            loadBookList();
        }
        else if(menuType == TYPE_DRAFT)
        {
            if(TextUtils.isEmpty(bookUUID)){
                DataSyncManager.getInstance().showToast("缺少bookUUID", DataSyncManager.TOAST_ERROR);
                dismiss();
            }

            focusEditTextDelayed(inputTitleET);

            // Draft mode keeps only the title field.
            inputBriefET.setVisibility(View.GONE);

            loadDraftList();
        }

        // Tapping the brief asks for the keyboard again after it was hidden.
        inputBriefET.setOnClickListener(v -> onBriefClick(v));
        commitBtn.setOnClickListener(v -> onCommitClick(v));
        cancelBtn.setOnClickListener(v -> onCancelClick(v));

        return view;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Nulls every bound view field, so no handler may run after the view is destroyed.
        unbinder.unbind();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs once the dialog window exists, so the attributes set here apply to the shown
        // window.
        Window window = this.getDialog().getWindow();

        window.setBackgroundDrawable(new ColorDrawable(0x00000000));

        DisplayMetrics dm = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        WindowManager.LayoutParams wmLayoutParams = window.getAttributes();
        wmLayoutParams.gravity = Gravity.CENTER;

        wmLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;

        // The double negation reduces to getBoolean("setInputBriefGone", false): true gives a
        // wrap-content height, while false or a missing key makes the dialog full height.
        if(getArguments() != null && !(!getArguments().getBoolean("setInputBriefGone",false))){
            wmLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }else {
            wmLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        }

        window.setAttributes(wmLayoutParams);
        this.screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;

    }

    /**
     * menu
     */
    //重新加载书籍并刷新
    private void loadBookList() {
        // The loaded list is kept in dataList so a new classify can be prepended to it later.
        dataList = DataSyncManager.getInstance().getBooksInOrder();
        setupBookMenu((List<book_details>) dataList);
    }

    //重新加载灵感并刷新
    private void loadInspirationList() {
        dataList = DataSyncManager.getInstance().getInspirationsByBookUuid(bookUUID,"");
        setupInspirationMenu((List<inspirations>) dataList);
    }

    //加载草稿和分册列表
    private void loadDraftList(){
        // A raw local list that shadows the field; it holds two model types and is stored in the
        // field only after both are added.
        List dataList = new ArrayList<>();

        List<book_drafts> drafts = DataSyncManager.getInstance().getDraftsInOrder(bookUUID);
        // Only the list that groupRootDrafts returns is used; the copy and the fresh map passed in
        // are dropped afterwards.
        List<book_drafts> draftsWithoutSub = ActivityNoteList.groupRootDrafts(new ArrayList<>(drafts), new HashMap<>());

        List<book_draft_rts> draft_rts = DataSyncManager.getInstance().getDraftRtsInOrder(bookUUID);

        dataList.addAll(draftsWithoutSub);
        dataList.addAll(draft_rts);
        this.dataList = dataList;
        setupDraftMenu(dataList);
    }


    private void setupBookMenu(List<book_details> bookList) {
        // The helper's result is read only through its "menuArr" and "classifyDic" keys; menuNames
        // is replaced before the buttons are rebuilt, so the names and buttons stay in step.
        Map<String, Object> map = MainActivity.groupBooksByClassify(bookList, "", "+ 新建分类");
        menuNames = (List<String>) map.get("menuArr");
        Map<String, List<book_details>> classifyDic = (Map<String, List<book_details>>) map.get("classifyDic");

        buildMenuButtons(classifyDic);
        highlightSelectedMenu();
    }

    private void setupInspirationMenu(List<inspirations> inspirationsList) {
        Map<String, Object> map = Activity_inspiration.buildClassifyMap(inspirationsList, "", "+ 新建分类");
        menuNames = (List<String>) map.get("menuArr");
        Map<String, List<inspirations>> classifyDic = (Map<String, List<inspirations>>) map.get("classifyDic");

        buildMenuButtons(classifyDic);
        highlightSelectedMenu();
    }

    private void setupDraftMenu(List<basicModel> dataList) {
        Map<String, Object> map = ActivityNoteList.buildClassifyMap(dataList, "", "+ 新建分类");
        menuNames = (List<String>) map.get("menuArr");
        Map<String, List<basicModel>> classifyDic = (Map<String, List<basicModel>>) map.get("classifyDic");

        buildMenuButtons(classifyDic);
        highlightSelectedMenu();
    }

    private void buildMenuButtons(Map trash) {
        // Old buttons are removed first, so each rebuild starts from an empty row and an empty
        // menuButtons.
        menuCV.removeAllViews();
        menuButtons.clear();

        for (int i = 0; i < menuNames.size(); i++) {
            Button menuButton = createMenuButton();

            String name = menuNames.get(i);
            if (i != 0 && trash.containsKey(name)) {
                //message test
            }

            menuButton.setText(name);

            //加载menu_button
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, TOOLS.dip2px(getContext(), menuButtonHeightDp));
            params.setMargins(TOOLS.dip2px(getContext(), 5), 0, 0, 0);

            // The last name gets the bold add-button style in place of the dimmed default.
            if(i == menuNames.size()-1){
                styleMenuAddButton(menuButton);
            }

            menuCV.addView(menuButton, params);
            menuButtons.add(menuButton);
        }

        // Listeners are attached after every button is stored; onMenuItemSelected finds the
        // clicked button's index by searching menuButtons.
        for (int i = 0; i < menuButtons.size(); i++) {
            menuButtons.get(i).setOnClickListener(v -> onMenuClick(v));
        }

    }


    private Button createMenuButton() {
        Button menuButton = new Button(getContext());
        // Removing the state animator drops the default press elevation; with the minimum sizes
        // zeroed below, each button is only as wide as its text plus 10dp of padding on each side.
        menuButton.setStateListAnimator(null);
        menuButton.setAlpha(0.38f);
        menuButton.setBackground(null);//设置的全透明
        menuButton.setTextColor(getResources().getColor(R.color.TEXT));
        menuButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        menuButton.setMinWidth(0);
        menuButton.setMinHeight(0);
        menuButton.setAllCaps(false);
        menuButton.setMinimumWidth(0);
        menuButton.setMinimumHeight(0);
        menuButton.setPadding(TOOLS.dip2px(getContext(), 10), 0, TOOLS.dip2px(getContext(), 10), 0);
        return menuButton;
    }


    /**
     * Undoes styleMenuSelected: 0.38 alpha, no background and the TEXT colour.
     */
    private void styleMenuNormal(Button menuButton) {
        menuButton.setAlpha(0.38f);
        menuButton.setBackground(null);
        menuButton.setTextColor(getResources().getColor(R.color.TEXT));
        menuButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
    }

    private void styleMenuSelected(Button menuButton) {
        //透明度动画
        Animation alphaAnimation = new AlphaAnimation(0.54f, 0.87f);
        // The alpha animation runs from 0.54 to 0.87 over 150 ms and ends at the 0.87 alpha set on
        // the next line.
        alphaAnimation.setDuration(150);
        menuButton.setAlpha(0.87f);
        menuButton.setBackground(getResources().getDrawable(R.drawable.radius_root_classify_btn_selected));
        menuButton.setTextColor(getResources().getColor(R.color.BG));
        menuButton.setAnimation(alphaAnimation);
        menuButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
    }

    private void styleMenuAddButton(Button menuButton){
        menuButton.setAlpha(0.87f);
        menuButton.setBackground(null);//设置的全透明
        menuButton.setTextColor(getResources().getColor(R.color.TEXT));
        menuButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        menuButton.setTypeface(null, Typeface.BOLD); // 设置文本加粗
    }


    private void onMenuClick(View view) {
        onMenuItemSelected((Button) view);
    }

    private void onBriefClick(View view) {
        showKeyboard(this.inputBriefET);
    }

    private void onCommitClick(View view) {

        // Briefs over 20000 words by TOOLS.countWord show a toast with the count and return, so
        // the dialog stays open and the fields keep their text.
        int wordCount = TOOLS.countWord(this.inputBriefET.getText().toString());

        if(wordCount > 20000){
            DataSyncManager.getInstance().showToast("字数过多，请少于2万字，当前字数" + wordCount, DataSyncManager.TOAST_ERROR);
            return;
        }

        hideKeyboard(this.getActivity(), this.getView());

        // Stores the trimmed text, so a later cancel compares against what was committed.
        this.brief =this.inputBriefET.getText().toString().trim();
        this.title =this.inputTitleET.getText().toString().trim();

        // The dialog is not dismissed here; closing it is left to the listener.
        listener.onCommit(title, brief, selectedTag);
    }


    private void onCancelClick(View view) {
        hideKeyboard(this.getActivity(), this.getView());

        // The untrimmed brief and title are compared. Any change asks before closing.
        String brief = this.inputBriefET.getText().toString();
        // Example: argument title "A" with field text "A " counts as a change and opens the popup.
        String title = this.inputTitleET.getText().toString();
        // 如果内容没改变，直接返回
        if(!this.brief.equals(brief) || !this.title.equals(title))
        {
            // The popup's commit button closes both it and this dialog, and its cancel button
            // returns to editing.
            confirmPopup = new ConfirmPopup(this.getActivity(),new ConfirmPopupClickListener(this));
            confirmPopup.setMessage("你修改了内容\n【 确定不保存吗? 】");
            confirmPopup.showAtLocation(this.getView(), Gravity.CENTER, 0, 0);
        }
        else
        {
            this.dismiss();
        }
    }


    /**
     * Any exception from the service lookup or the hide call is printed and swallowed, so callers
     * always continue.
     */
    public static void hideKeyboard(Context context, View view) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Example: screenWidth 1080, padding 20, button at x 1000 with width 150 and scroll 0: 1150
     * exceeds 1040, so it scrolls to 1000 - 216 + 75 = 859, which puts the button centre at 20% of
     * the screen width.
     */
    private void scrollMenuToItem(int selectIndex, int padding) {
        int x = (int) (menuButtons.get(selectIndex).getX());
        int buttonWidth = menuButtons.get(selectIndex).getWidth();
        int menuHSVScrollX = menuHSV.getScrollX();
        int screenWidth = this.screenWidth;
        // Scrolls only when the right edge passes the width less padding on both sides, or when
        // the left edge has scrolled off to the left.
        if ((x + buttonWidth - menuHSVScrollX) > (screenWidth - padding * 2) || (x - menuHSVScrollX) < 0) {
            x = (int) (x - screenWidth * 0.2 + buttonWidth / 2);
            menuHSV.smoothScrollTo(x, 0);
        }

    }


    private void showKeyboard(EditText inputContentET) {
        // Hidden fields never take focus, so the field a mode hides cannot bring up the keyboard.
        if (inputContentET == null || inputContentET.getVisibility() == View.GONE || inputContentET.getVisibility() == View.INVISIBLE)
            return;
        //获取焦点
        inputContentET.requestFocus();
        InputMethodManager mInputMethodManager = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        //显示键盘
        mInputMethodManager.showSoftInput(inputContentET, InputMethodManager.SHOW_IMPLICIT);

    }

    private void focusEditTextDelayed(EditText editText) {
        if (editText == null) {
            return;
        }

        // The call runs on the field's message queue 200 ms later, after onCreateView has
        // returned.
        editText.postDelayed(() -> {
            showKeyboard(editText);
        }, 200);
    }


    /**
     * Only the first name equal to selectedTag is styled; other buttons are left as they are, and
     * an unmatched tag styles nothing.
     */
    private void highlightSelectedMenu() {
        int padding = TOOLS.dip2px(getContext(), 10);

        for (int k = 0; k < menuNames.size(); k++) {
            if(selectedTag.equals(menuNames.get(k))){
                int selectIndex = k;
                // The scroll is posted to run after layout, when getX and getWidth hold real
                // values.
                styleMenuSelected(menuButtons.get(selectIndex));

                // 滚动到已选项目的位置
                menuButtons.get(selectIndex).post(() -> {
                    //调整高亮menu位置的方法
                    scrollMenuToItem(selectIndex, padding);
                });
                break;
            }

        }

    }

    /**
     * Every button is restyled on each click: the clicked name toggles, the last button keeps its
     * add style and the rest go back to normal.
     */
    private void onMenuItemSelected(Button clickedButton) {

        for(int i=0; i<menuButtons.size(); i++){
            Button button = menuButtons.get(i);
            if(button.equals(clickedButton)){
                if(i == menuButtons.size() - 1){
                    showNewClassifyDialog();
                    // The add button is last, so this runs after all other buttons were reset in
                    // earlier passes, which brings the current selection back.
                    highlightSelectedMenu();
                }
                else {
                    // Tapping the already selected name clears the tag to "".
                    if (selectedTag.equals(menuNames.get(i))) {
                        selectedTag = "";
                        styleMenuNormal(button);
                    } else {
                        selectedTag = menuNames.get(i);
                        styleMenuSelected(button);
                    }
                }
            }
            else {
                if (i == menuButtons.size() - 1) {
                    styleMenuAddButton(button);
                } else {
                    styleMenuNormal(button);
                }
            }
        }

    }

    /**
     * The nested dialog is given "setInputBriefGone" set to true, the same key this class reads in
     * onStart.
     */
    private void showNewClassifyDialog(){
        inputFragment = new PopInputFragment();

        Bundle bundle = new Bundle();
        bundle.putString("intro", "新建分类");
        bundle.putBoolean("setInputBriefGone", true);
        inputFragment.setArguments(bundle);

        inputFragment.show(getActivity().getSupportFragmentManager(), null);

        // The listener is attached after show(); show only commits a fragment transaction, so it
        // is set before the user can press commit.
        inputFragment.setCommitListener(((title, brief) -> onNewClassifyConfirmed(title, brief)));
    }

    private void onNewClassifyConfirmed(String input, String _none){
        // Empty input skips all checks and goes straight to closing the nested dialog.
        if(!TOOLS.isNullOrEmpty(input)){
            for(String classify : menuNames){
                // An existing name, or one of the two fixed labels, shows a toast and returns
                // before dismissing, so the nested dialog stays open for another try.
                if(classify.equals(input) || input.equals("全部") || input.equals("+ 新建分类")) {
                    DataSyncManager.getInstance().showToast("已有相同分类", DataSyncManager.TOAST_ERROR);
                    return;
                }
            }

            // Names over 10 words by TOOLS.countWord are rejected in the same way.
            if(TOOLS.countWord(input) > 10){
                DataSyncManager.getInstance().showToast("请少于10字", DataSyncManager.TOAST_ERROR);
                return;
            }

            // Each branch prepends a placeholder item carrying the new name to the in-memory
            // dataList, selects that name and rebuilds the menu; this method makes no
            // DataSyncManager call.
            if (menuType == TYPE_INSPIRATION) {
                inspirations info = inspirations.initWithBook_uuid(bookUUID);
                info.setParent_uuid(input);
                ((List<inspirations>) dataList).add(0, info);
                this.selectedTag = input;
                setupInspirationMenu((List<inspirations>) dataList);
            }
            else if (menuType == TYPE_BOOK) {
                book_details bookdetail = book_details.initNewBookDetail();
                bookdetail.setTitle("临时用_随便");
                BookSetting bookSetting = bookdetail.loadBookSetting();
                bookSetting.setClassify(input);
                bookdetail.saveBookSetting(bookSetting);
                ((List<book_details>) dataList).add(0, bookdetail);
                this.selectedTag = input;
                setupBookMenu((List<book_details>) dataList);
            }
            else if (menuType == TYPE_DRAFT) {
                book_draft_rts draftRts = book_draft_rts.initWithBook_uuid(bookUUID);
                draftRts.setCategory(input);
                ((List<basicModel>) dataList).add(0, draftRts);
                this.selectedTag = input;
                setupDraftMenu((List<basicModel>) dataList);
            }

        }

        // Also reached for empty input, which closes the nested dialog without changes.
        inputFragment.dismiss();
    }

    /**
     * The title and brief are trimmed field text; the tag is "" when no name is selected.
     */
    public interface OnCommitListener {
        void onCommit(@NonNull String title, @NonNull String brief, @NonNull String tag);
    }

    public void setOnCommitListener(OnCommitListener commitListener) {
        listener =  commitListener;
    }

}
