/*
 * Shows one article of a book in an editor inside the host write activity and keeps it saved.
 * onDismiss picks the article through DataSyncManager and showArticle fills the views. saveArticle
 * writes edits back from timer ticks, focus loss, onPause and the app-background event. Focus
 * listeners set isEditing through beginEditing and endEditing, and that flag drives the top menu,
 * the bottom quick buttons, the text colour and the pull-up panel. The body's text watcher
 * rewrites typed newlines and feeds each committed change into per-minute writing-speed buckets,
 * stored as JSON in the article's mentions field. Pulling up at the bottom of the scroll view
 * switches to the next article, and background draft and backup counts are dropped when
 * requestSerial has moved on.
 */
package com.cyvivan.apk.activity.write;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.soldeno.droppy.DroppyClickCallbackInterface;
import com.soldeno.droppy.DroppyMenuItem;
import com.soldeno.droppy.DroppyMenuPopup;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.ArticleBodyET;
import com.cyvivan.apk.activity.view.CommonPopDisplaySetting;
import com.cyvivan.apk.activity.view.ExportResultPopup;
import com.cyvivan.apk.activity.view.GuestureHorizontalScrollView;
import com.cyvivan.apk.activity.view.LoadingDialog;
import com.cyvivan.apk.activity.view.PopEnterFormatFragment;
import com.cyvivan.apk.activity.view.PopSetBodyTextStyleFragment;
import com.cyvivan.apk.activity.view.color_picker.ArticleBodySelectionListener;
import com.cyvivan.apk.activity.write.local_draft.ActivityLocalDraftList;
import com.cyvivan.apk.activity.write.local_draft.LocalDraftStore;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.http.ApiResponse;
import com.cyvivan.apk.http.RetrofitClient;
import com.cyvivan.apk.model.BookSetting;
import com.cyvivan.apk.model.WritingStatsModel;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.utils.BaseTimer;
import com.cyvivan.apk.utils.BtnBGOnTouchListen;
import com.cyvivan.apk.utils.TOOLS;

import es.dmoral.toasty.Toasty;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ren.qinc.edit.PerformEdit;

import event.MessageEvent;

/**
 * The overridden onItemSelected, onDismiss, onShow and onHide come from WritingCallback. The rest
 * of the class is driven by view listeners that are wired in onCreateView and onResume.
 */
public class Fragment_writing extends Fragment implements WritingCallback {

    @BindView(R.id.w_writing_title)
    EditText articleTitle;
    @BindView(R.id.w_writing_body)
    ArticleBodyET articleBodyTV;
    @BindView(R.id.w_write_bg)
    ConstraintLayout wWriteBg;
    @BindView(R.id.w_write_bottom_content_constraintLayout)
    ConstraintLayout wWriteBottomContentLayout;
    @BindView(R.id.w_writing_quick_layout)
    LinearLayout wWritingQuickLayout;
    @BindView(R.id.w_writing_quick_scroll_down)
    ImageButton quickScrollDownBtn;
    @BindView(R.id.w_write_total_words)
    TextView wWriteTotalWords;
    @BindView(R.id.w_write_cloud_backup)
    TextView wWriteCloudBackup;
    @BindView(R.id.w_write_local_draft)
    TextView wWriteLocalDraft;
    @BindView(R.id.w_write_writing_speed)
    TextView wWriteWritingSpeed;
    @BindView(R.id.w_write_cursor)
    ImageView wWriteCursor;


    /**
     * Set by ButterKnife.bind in onCreateView and released once in releaseResources.
     */
    Unbinder unbinder;
    /**
     * Copied from the host's bookUUID in onCreateView, which finishes the activity when it is
     * empty. Every article-list lookup, book-setting read and word recount uses it as the key.
     */
    private String bookUuid;

    /**
     * Captured together with titleSnapshot in beginEditing. endEditing stops before killing the
     * timer while either snapshot is still null, that is, before the first beginEditing.
     */
    private String bodySnapshot;
    private String pendingArticleUuid;

    @BindView(R.id.w_writle_sn)
    TextView wWritleSn;

    /**
     * Assigned in onCreateView. showEditTopMenu and onHide declare a local variable of the same
     * name instead of using this field.
     */
    private Activity_write_index hostActivity; //所属父窗口

    /**
     * The article being shown, reloaded by onDismiss. Null means nothing is selected, and most
     * actions then return early or show an error toast.
     */
    private articles article; // 当前文章引用
    /**
     * Looked up on ACTION_DOWN of a pull, so the hint label and the switch target stay fixed for
     * the rest of that gesture.
     */
    private articles nextArticle; // 下一章引用
    /**
     * titleDraft and bodyDraft hold the trimmed title and the body that saveArticle last read.
     * endEditing checks titleDraft for emptiness to decide whether to apply the placeholder title.
     */
    private String titleDraft, bodyDraft, titleSnapshot;
    private int wordCount;

    /**
     * True from beginEditing until endEditing. It gates the quick menu, the custom text colour,
     * the pull gesture and the editTouchListener.
     */
    private Boolean isEditing = Boolean.FALSE;
    /**
     * Created lazily in beginEditing and killed in endEditing. While it runs it calls onTimerTick
     * once a second.
     */
    private BaseTimer autoSaveTimer;
    /**
     * Bound to the body in onCreateView. showArticle resets its default text, so history starts at
     * the loaded body and never reaches back into the previous article.
     */
    private PerformEdit editHelper; // 编辑撤销/重做历史
    /**
     * quickButtons and quickButtonConfigs are parallel lists. Button i dispatches through
     * onQuickButtonClick(i), which reads config i.
     */
    private List<Button> quickButtons;
    private List<Map<String, String>> quickButtonConfigs;
    Fragment_w_write_bg_setting bgSettingFragment;
    private LoadingDialog loadingDialog;

	
	/**
	 * The custom background text colour applies only while editing in day mode. In every other
	 * case the theme TEXT colour is used.
	 */
	boolean useCustomTextColor() {
		return isEditing
				&& !DataSyncManager.getInstance().isNightMode();
	}

    /**
     * Returns before the view exists. The chapter number, title and body always receive the same
     * colour.
     */
    private void applyTextColor() {
        if (getView() == null) return;
        boolean white = useCustomTextColor();
		int textColor = white ? Fragment_w_write_bg_setting.getTextColor(requireContext())
				: getResources().getColor(R.color.TEXT);
		wWritleSn.setTextColor(textColor);
		articleTitle.setTextColor(textColor);
		articleBodyTV.setTextColor(textColor);
	}

	/**
	 * Does nothing unless the title or body has focus, so an idle screen is not saved again.
	 * endStatsSession runs first so the active seconds up to now are in the stats before the
	 * article is written.
	 */
	private void saveOnAppBackground() {
        if (articleBodyTV == null) return;
        if (!articleBodyTV.hasFocus() && (articleTitle == null || !articleTitle.hasFocus())) return;
        endStatsSession();
        saveArticle();
        saveLocalDraft();
		Log.d("WritingLog",
				"程序切换到后台, 立即保存当前写作内容");
	}

	
    /**
     * Counts timer ticks while resumed. saveArticle adds elapsedSeconds minus savedSeconds to
     * total_edit_time. Example: elapsed 12 and saved 5 adds 7 seconds, and saved becomes 12.
     */
    private long elapsedSeconds = 0; // 当前编辑章节计时器
    private long savedSeconds = 0; // elapsedSeconds already added to the edit time
	private boolean applyingFormat = false;
    
    /**
     * Zero-based position of the current match in the list of occurrences. Prev and next pass it
     * minus or plus one, and searchAndHighlight wraps it.
     */
    private long searchIndex = 0L; // 检索计数器
	private boolean autoIndentGuard = true; // 防止自动段首缩进触发无限递归
	/**
	 * Flipped on each quickFormat only when the loop setting is on, otherwise forced to 0. When it
	 * is 1, quickFormat removes indents instead of adding them.
	 */
	private int indentState = 0; // 缩进切换状态：0=进行缩进，1=取消缩进
	/**
	 * pendingNewlineStart and pendingNewlineEnd hold the range of a single newline captured in
	 * onTextChanged, which is rewritten in afterTextChanged. A value of -1 means nothing is
	 * pending.
	 */
	private int pendingNewlineStart = -1;
	private int pendingNewlineEnd = -1;
	/**
	 * True only while quickFormat replaces the whole text, so captureNewline ignores the newlines
	 * in that replacement.
	 */
	private boolean formattingText = false;
	/**
	 * Bumped by loadDisplaySettings, refreshDraftCounts and releaseResources. An asynchronous
	 * count result shows only if it still carries the current value.
	 */
	private int requestSerial = 0;

    private boolean showCloudBackup = true;
	private boolean showLocalDraft = true;
	private boolean showWritingSpeed = true;
    private boolean hideQuickButtons;
	/**
	 * Item keys stored under the hidden-items setting. showDisplaySettingPop pairs them by
	 * position with the popup titles.
	 */
	private static final String cloudBackupKey = "cloud_backup";
	private static final String localDraftKey = "local_draft";
	private static final String writingSpeedKey = "writing_speed";
	private static final String bottomQuickButtonsKey = "bottom_quick_buttons";

    // 码字速度统计点位，以 JSON 形式保存在文章 mentions 字段中
    private final List<WritingStatsModel> statsList = new ArrayList<>();
    /**
     * previousText is the last committed body text that the next diff compares against.
     * statsArticleUuid names the article that statsList belongs to, and recordTextChange ignores
     * edits when it no longer matches.
     */
    private String previousText = "", statsArticleUuid = "";
	private long nextPointId = 1L; // 下一个点位ID
	private long sessionCounter = 0L; // 自增会话序号
	private long currentSessionId = 0L; // 当前输入会话
	/**
	 * typingDeadline is the moment up to which time counts as active, and 0 means none.
	 * lastTickTime is the second up to which active time has already been credited.
	 */
	private long typingDeadline = 0L, lastTickTime = 0L, lastEditTime = 0L, lastStatsSaveTime = 0L; // 活跃超时截止、已累计到的秒、最后输入、最后保存统计
	private boolean statsDirty = false; // 字速数据待持久化；1分钟节流控制写库
	private Disposable disposable;

    // 底部上拉切换下一章
    private View spacerTop;
    private LinearLayout tailPanel;
    private ConstraintLayout pullUpPanel;
    private ConstraintLayout pullOverlay;
    private ImageView pullBlurImage;
    private TextView pullHintText;
    /**
     * spacerReserveHeight is the fixed tail height below the body, and pullUpPanelHeight is the
     * height of the hint strip. Both are set in dp in initPullUp.
     */
    private int spacerReserveHeight = 0;
    private int pullUpPanelHeight = 0;
    /**
     * These flags track one pull gesture from ACTION_DOWN to ACTION_UP or CANCEL.
     * isSwitchingArticle stays true from the switch until the overlay has collapsed again.
     */
    private boolean isPulling = false;
    private boolean pullReachedThreshold = false;
    private boolean hasNextArticle = false;
    private boolean isSwitchingArticle = false;
    private boolean pullUpPanelShown = false;
    private float touchStartX = 0.0F;
    private float touchStartY = 0.0F;
    /**
     * pullMinHeight is the overlay height at the start of a pull. pullThreshold is the upward drag
     * distance needed before release switches articles.
     */
    private int pullMinHeight = 0;
    private int pullThreshold = 0;
    private String nextArticleTitle = "";



    /**
     * Item ids for the overflow menu built in onHide. The click callback compares the chosen id
     * against these values.
     */
    private static final int menuIdCloudBackup = 300;
    private static final int menuIdLocalDraft = 301;
    private static final int menuIdDisplay = 302;
    private static final int menuIdShare = 303;
    private static final int menuIdWritingSpeed = 304;
    private static final int menuIdExportTxt = 305;
    private static final int menuIdLongImage = 306;
	private static final int menuIdFont = 307;
	private static final int menuIdFormat = 308;
	private static final int menuIdBackground = 309;

	/**
	 * Shows the same drag hint toast whenever the selection start or end span of the watched text
	 * moves. It ignores span additions and removals.
	 */
	final SpanWatcher selectionSpanWatcher = new SpanWatcher() {
		@Override
		public void onSpanAdded(Spannable text, Object what, int start, int end) {
		}

		@Override
		public void onSpanChanged(Spannable text, Object what, int ostart, int oend, int nstart, int nend) {
			if (what == Selection.SELECTION_START) {
				Toasty.info(getActivity(), "提示: 请拖动使用", Toast.LENGTH_LONG).show();
			} else if (what == Selection.SELECTION_END) {
				Toasty.info(getActivity(), "提示: 请拖动使用", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onSpanRemoved(Spannable text, Object what, int start, int end) {
		}
	};

	/**
	 * Replaces the host's right-hand menu with undo, redo and a done button. The body focus
	 * listener calls it, and the done button ends editing with an immediate sync.
	 */
	public void showEditTopMenu() {
		Activity_write_index hostActivity = (Activity_write_index) getActivity();
		LinearLayout rightMenu = (LinearLayout) hostActivity.findViewById(R.id.outline_top_menu_right_layout);
		rightMenu.removeAllViews();

		ImageButton undoButton = new ImageButton(hostActivity);
		rightMenu.addView(undoButton);
		undoButton.setImageResource(R.drawable.ic_undo_black_36dp);
		undoButton.setBackgroundColor(Color.TRANSPARENT);
		undoButton.setColorFilter(getActivity().getResources().getColor(R.color.TEXT));
		// The button is added before its params are read, so the parent has already supplied
		// LinearLayout.LayoutParams and the cast and resize work.
		LinearLayout.LayoutParams undoParams = (LinearLayout.LayoutParams) undoButton.getLayoutParams();
		undoParams.height = TOOLS.dip2px(getActivity(), 40);
		undoParams.width = TOOLS.dip2px(getActivity(), 40);
		undoButton.setPadding(TOOLS.dip2px(getActivity(), 10), TOOLS.dip2px(getActivity(), 10),
				TOOLS.dip2px(getActivity(), 10), TOOLS.dip2px(getActivity(), 10));
		undoButton.setLayoutParams(undoParams);
		undoButton.setScaleType(ImageView.ScaleType.FIT_XY);
		undoButton.setOnClickListener(new UndoClickListener(this, undoButton));

		ImageButton redoButton = new ImageButton(hostActivity);
		rightMenu.addView(redoButton);
		redoButton.setImageResource(R.drawable.ic_redo_black_36dp);
		redoButton.setBackgroundColor(Color.TRANSPARENT);
		redoButton.setColorFilter(getActivity().getResources().getColor(R.color.TEXT));
		LinearLayout.LayoutParams redoParams = (LinearLayout.LayoutParams) redoButton.getLayoutParams();
		redoParams.height = TOOLS.dip2px(getActivity(), 40);
		redoParams.width = TOOLS.dip2px(getActivity(), 40);
		redoButton.setPadding(TOOLS.dip2px(getActivity(), 10), TOOLS.dip2px(getActivity(), 10),
				TOOLS.dip2px(getActivity(), 10), TOOLS.dip2px(getActivity(), 10));
		redoButton.setLayoutParams(redoParams);
		redoButton.setScaleType(ImageView.ScaleType.FIT_XY);
		redoButton.setOnClickListener(new RedoClickListener(this, redoButton));

		Button doneButton = new Button(getActivity());
		doneButton.setBackgroundColor(Color.TRANSPARENT);
		doneButton.setText("完成");
		doneButton.setTextSize(16);
		doneButton.setPadding(0, 0, 0, 0);
		doneButton.setTextColor(getActivity().getResources().getColor(R.color.TEXT));
		LinearLayout.LayoutParams doneParams = new LinearLayout.LayoutParams(TOOLS.dip2px(getContext(), 40),
				TOOLS.dip2px(getContext(), 46));
		doneParams.setMargins(0, 0, 0, 0);
		doneButton.setPadding(TOOLS.dip2px(getActivity(), 0), TOOLS.dip2px(getActivity(), 0),
				TOOLS.dip2px(getActivity(), 0), TOOLS.dip2px(getActivity(), 0));
		doneButton.setLayoutParams(doneParams);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishEditing(true);
			}
		});

		rightMenu.addView(doneButton);
	}

	/**
	 * Clearing focus fires the focus listeners, which end the stats session and run endEditing.
	 * onHide then restores the overflow menu in place of undo, redo and done.
	 */
	public void finishEditing(boolean syncNow) {
		saveLocalDraft();
		if (articleBodyTV.hasFocus()) {
			articleBodyTV.clearFocus();
		}
		if (articleTitle.hasFocus()) {
			articleTitle.clearFocus();
		}
		clearSearchSpans(articleBodyTV);
		hideKeyboard();
		hideQuickMenu();
		onHide();
		if (syncNow) {
			DataSyncManager.getInstance().startSync();
		}
	}

	// 删除搜索选中的区域样式
	private void clearSearchSpans(EditText editText) {
		if (editText == null) {
			return;
		}
		if (TextUtils.isEmpty(editText.getText())) {
			return;
		}
		Spanned s = editText.getText();
		int len = editText.getText().length();
		ForegroundColorSpan[] foregroundColorSpans = s.getSpans(0, len, ForegroundColorSpan.class);
		for (int i = 0; i < foregroundColorSpans.length; i++) {
			editText.getText().removeSpan(foregroundColorSpans[i]);
		}

		BackgroundColorSpan[] backgroundColorSpan = editText.getText().getSpans(0, editText.getText().length(),
				BackgroundColorSpan.class);
		for (int i = 0; i < backgroundColorSpan.length; i++) {
			editText.getText().removeSpan(backgroundColorSpan[i]);
		}
	}

    // 把细纲与正文缓存为本地草稿
    private void saveLocalDraft() {
        String bodyText = articleBodyTV.getText().toString();
        if (TextUtils.isEmpty(bodyText)) return;
        String brief = article == null ? "" : article.getBrief();
        String text = "---------- 细纲 ----------\n\n"
                + (TextUtils.isEmpty(brief) ? "" : brief)
                + "\n\n---------- 正文 ----------\n\n" + bodyText;
        boolean saved = LocalDraftStore.saveTextDraft(getContext(), articleTitle.getText().toString().trim(), "",
                text, "article", article == null ? "" : article.getUuid());
        if (!saved) {
            Log.d("WritingLog", "缓存本地失败，请检查标题是否有特殊符号，空间及权限");
        } else {
            refreshLocalDraftCount();
        }
    }

    // 点击生成长图
	private void saveLongImage() {
		if (article == null) return;
		if(!TOOLS.isGranted_ImagePermission_API33(getActivity())) return;

        if (article.getWords() > 10000) {
            DataSyncManager.getInstance().showToast("图片高度超过系统限制，请在1万字以下使用本功能。", DataSyncManager.TOAST_ERROR);
            return;
        }

		// 打开遮罩层
		showLoading();

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				int scrollBarWidth = wWriteScrollview.getScrollBarSize();
				Bitmap shareBitmap = TOOLS.getBitmapByView(wWriteScrollview,
						getContext().getColor(R.color.BG), scrollBarWidth);
				if(TOOLS.saveImageToGallery(getActivity(), shareBitmap, 90)){
					DataSyncManager.getInstance().showToast("已保存到相册", DataSyncManager.MSG_TYPE_SUCCESS);
				}else {
					DataSyncManager.getInstance().showToast("截图失败,请检查权限或存储空间", DataSyncManager.TOAST_ERROR);
				}
				// 关闭遮罩层
				hideLoading();
				wWriteScrollview.setBackgroundColor(Color.TRANSPARENT);
			}
		}, 500); // 延迟500毫秒
	}

	/**
	 * Builds the text that replaces a typed newline from two settings. With both on it is "\n\n"
	 * followed by two full-width spaces, four characters in all; with both off it is a single
	 * "\n".
	 */
	private String buildEnterFormat() {
		boolean needSj = (Boolean) DataSyncManager.getInstance().getSpValue(getActivity().getString(R.string.HT_APPSetting_WRITE_FORMAT_SJ), false);
		boolean needKh = (Boolean) DataSyncManager.getInstance().getSpValue(getActivity().getString(R.string.HT_APPSetting_WRITE_FORMAT_KH), false);
		StringBuilder text = new StringBuilder(needKh ? "\n" + "\n" : "\n");
		if (needSj) {
			text.append("　　");
		}
		return text.toString();
	}

	private void showEnterFormatPop() {
		PopEnterFormatFragment pop = new PopEnterFormatFragment();
		pop.show(getActivity().getSupportFragmentManager(), null);
	}

	private void showTextStylePop() {
		PopSetBodyTextStyleFragment pop = new PopSetBodyTextStyleFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("textSize", getTextSize());
		bundle.putFloat("textLineSpace", getTextLineSpace());
		bundle.putInt("textLRSpace", getTextLRSpace());
		pop.setArguments(bundle);
		pop.show(getActivity().getSupportFragmentManager(), null);
		// onConfirm applies the size, line spacing multiplier and equal left and right padding to
		// the body, then stores all three so getTextSize and the other getters return them next
		// time.
		pop.setCallback(new PopSetBodyTextStyleFragment.BodyTextStyleCallback() {
			@Override
			public void onConfirm(int textSize, float lineSpace, int horizontalPadding) {
				articleBodyTV.setTextSize(textSize);
				articleBodyTV.setLineSpacing(1f, lineSpace);
				articleBodyTV.setPadding(horizontalPadding, 0, horizontalPadding, 0);
				DataSyncManager.getInstance().putSpValue(getActivity().getString(R.string.HT_APPSetting_writtingBodyTextSize), textSize);
				DataSyncManager.getInstance().putSpValue(getActivity().getString(R.string.HT_APPSetting_writtingBodyTextLineSpace), lineSpace);
				DataSyncManager.getInstance().putSpValue(getActivity().getString(R.string.HT_APPSetting_writtingBodyTextLRSpace), horizontalPadding);
			}
		});
	}

    /**
     * Adds a zero-height spacer and a fixed 220 dp tail below the body, inside the body's
     * LinearLayout parent. If that parent is not a LinearLayout, neither is added and
     * scheduleSpacerUpdate then does nothing.
     */
    private void initPullUp() {
        spacerReserveHeight = TOOLS.dip2px(getContext(), 220);
        pullUpPanelHeight = TOOLS.dip2px(getContext(), 120);
        
        tailPanel = new LinearLayout(getContext());
        tailPanel.setOrientation(LinearLayout.VERTICAL);
        tailPanel.setBackgroundColor(Color.TRANSPARENT);
        
        // 将可伸缩的空白和固定高度的尾部区域加到正文所在的LinearLayout中
        ViewGroup scrollViewChild = (ViewGroup) articleBodyTV.getParent();
        if (scrollViewChild instanceof LinearLayout) {
            spacerTop = new View(getContext());
            spacerTop.setOnClickListener(this::onSpacerClick);
            scrollViewChild.addView(spacerTop, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0)); // 初始0像素高
            
            tailPanel.setOnClickListener(this::onPanelClick);
            scrollViewChild.addView(tailPanel, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, spacerReserveHeight)); // 固定高度
        }

        // 上拉提示浮层（仅滚动到底部时显示）
        pullUpPanel = new ConstraintLayout(getContext());
        pullUpPanel.setBackgroundColor(Color.TRANSPARENT);
        pullUpPanel.setOnTouchListener(this::onPullTouch);
        pullUpPanel.setAlpha(0f);
        pullUpPanel.setEnabled(false);
        pullUpPanel.setVisibility(View.INVISIBLE);
        ConstraintLayout.LayoutParams pullUpParams = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                pullUpPanelHeight);
        pullUpParams.leftToLeft = R.id.w_write_scrollview;
        pullUpParams.rightToRight = R.id.w_write_scrollview;
        pullUpParams.bottomToBottom = R.id.w_write_scrollview;
        wWriteBottomContentLayout.addView(pullUpPanel, pullUpParams);

        ImageView pullUpArrow = new ImageView(getContext());
        pullUpArrow.setImageResource(R.drawable.pull_up_more);
        pullUpArrow.setAlpha(0.28f);
        pullUpArrow.setScaleType(ImageView.ScaleType.FIT_CENTER);
        pullUpArrow.setEnabled(false);
        ConstraintLayout.LayoutParams arrowParams = new ConstraintLayout.LayoutParams(
                TOOLS.dip2px(getContext(), 22),
                TOOLS.dip2px(getContext(), 22));
        arrowParams.leftToLeft = 0;
        arrowParams.rightToRight = 0;
        arrowParams.bottomToBottom = 0;
        arrowParams.bottomMargin = TOOLS.dip2px(getContext(), 5);
        pullUpPanel.addView(pullUpArrow, arrowParams);

        scheduleSpacerUpdate();
        updatePullUpPanel();
    }

    // 搜索框文字变化时刷新匹配次数
    TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (TextUtils.isEmpty(searchWordTF.getText().toString())) {
                searchTimesTV.setText("");
                return;
            }
			int times = 0;
			String fullText = articleBodyTV.getText().toString();
			String searchText = searchWordTF.getText().toString();
			if (TextUtils.isEmpty(fullText)) return;
			String target = searchText;
			times = TOOLS.countOccurrencesOfString(target, fullText);
			searchTimesTV.setText("[" + times + "]");

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

    // 搜索内容
    @BindView(R.id.w_writing_rp_et1)
    EditText searchWordTF;
    // 替换内容
    @BindView(R.id.w_writing_rp_et2)
    EditText replaceWordTF;

    // 搜索并上色
    @SuppressLint("SetTextI18n")
	private void searchAndHighlight(long searchIndex) {
		String key = searchWordTF.getText().toString();
		String fullText = articleBodyTV.getText().toString();
		if (TextUtils.isEmpty(key)) {
			Toasty.warning(getActivity(), "请输入搜索内容", Toast.LENGTH_SHORT).show();
			return;
		}
		List<Integer> findList = TOOLS.getChildIndexFromString(fullText, key);
		if (findList.size() == 0) {
			Toasty.warning(getActivity(), "查询为空", Toast.LENGTH_SHORT).show();
			clearSearchSpans(articleBodyTV);
			this.searchIndex = 0;
			return;
		}
		long location = (searchIndex < 0) ? (findList.size() - 1) : searchIndex;
		this.searchIndex = location % findList.size();
		hideKeyboard();
		clearSearchSpans(articleBodyTV);

		// The current match gets BG-coloured text on CELLSELECTED, and the others get black on
		// yellow. Offsets that no longer fit inside the text are skipped.
		for (int index = 0; index < findList.size(); index++) {
			int findIndex = findList.get(index);
			if (findIndex > articleBodyTV.getText().length()) {
				continue;
			}
			if (findIndex + key.length() > articleBodyTV.getText().length()) {
				continue;
			}
			if (this.searchIndex == index) {
				ForegroundColorSpan color = new ForegroundColorSpan(getActivity().getResources().getColor(R.color.BG));
				articleBodyTV.getText().setSpan(color, findIndex, findIndex + key.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				BackgroundColorSpan bgSize = new BackgroundColorSpan(getActivity().getResources().getColor(R.color.CELLSELECTED));
				articleBodyTV.getText().setSpan(bgSize, findIndex, findIndex + key.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			} else {
				ForegroundColorSpan color = new ForegroundColorSpan(Color.BLACK);
				articleBodyTV.getText().setSpan(color, findIndex, findIndex + key.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				BackgroundColorSpan bgSize = new BackgroundColorSpan(Color.YELLOW);
				articleBodyTV.getText().setSpan(bgSize, findIndex, findIndex + key.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}
		if (!articleBodyTV.hasFocus()) {
			articleBodyTV.requestFocus();
		}
		// Places the cursor just after the current match so the editor scrolls it into view. The
		// label then shows its 1-based position and the total count.
		articleBodyTV.setSelection(findList.get((int) this.searchIndex) + key.length());
		int times = TOOLS.countOccurrencesOfString(searchWordTF.getText().toString()
				, articleBodyTV.getText().toString());
		searchTimesTV.setText("[" + (this.searchIndex + 1) + "/" + times + "]");
	}

    // 完成
    private void finishSearch() {
		clearSearchSpans(articleBodyTV);
        hideSearchMenu();
        showKeyboard(articleBodyTV);
    }

    // 替换当前
    private void replaceCurrent(long searchIndex) {
        if (!articleBodyTV.isFocused()) articleBodyTV.requestFocus();
        String searchText = searchWordTF.getText().toString();
        String replaceString = replaceWordTF.getText().toString();
        String content = articleBodyTV.getText().toString();

        if (TextUtils.isEmpty(searchText)) {

            Toasty.warning(getActivity(), "请输入搜索内容", Toast.LENGTH_SHORT).show();
            return;
        }

        List<Integer> findList = TOOLS.getChildIndexFromString(content, searchText);
        if (findList.size() == 0) {
            Toasty.warning(getActivity(), "查询为空", Toast.LENGTH_SHORT).show();
            clearSearchSpans(articleBodyTV);
            this.searchIndex = 0;
            return;
        }
        searchIndex = (searchIndex <= 0) ? 0 : searchIndex;
        this.searchIndex = searchIndex;
        if (searchIndex >= findList.size()) this.searchIndex = findList.size() - 1;

		int index = findList.get((int) this.searchIndex);
		articleBodyTV.getText().replace(index, index + searchText.length(), replaceString);
		searchAndHighlight(this.searchIndex);
	}

    // 全量替换
    private void replaceAll() {
        if (!this.articleBodyTV.isFocused()) this.articleBodyTV.requestFocus();
        String searchText = searchWordTF.getText().toString();
        String replaceString = replaceWordTF.getText().toString();
        String articleBodyTV = this.articleBodyTV.getText().toString();

        if (!articleBodyTV.contains(searchText) || TextUtils.isEmpty(searchText)) {
            Toasty.warning(getActivity(), "查询为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // 查找内容与替换内容
        articleBodyTV = articleBodyTV.replace(searchText, replaceString);
        // 重新设置文本内容，并重新设置光标
        this.articleBodyTV.getText().replace(0, this.articleBodyTV.length(), articleBodyTV);
        this.articleBodyTV.setSelection(this.articleBodyTV.length());
        Toasty.success(getActivity(), "替换全部成功", Toast.LENGTH_SHORT).show();
    }

    // 从剪贴板粘贴到光标处
    private void pasteFromClipboard() {
        ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = cmb.getPrimaryClip();
		if (data == null) {
			return;
		}
        String pasteString = "";
        ClipData.Item cbItem = data.getItemAt(0);
        // 获取选中项的具体内容
        CharSequence str = cbItem.getText();
        if (str != null) pasteString = str.toString();
        articleBodyTV.getText().insert(articleBodyTV.getSelectionStart(), pasteString);
    }

    /**
     * Returns false when any exception is thrown while setting the clip.
     */
    private boolean copyToClipboard(String text) {
        try {
            ((ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("Label", text));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // 单词查找tag材料
    private String targetWord;
    private Map materialDic;

	// 一键排版：去掉全角空格后按设置重新加段首缩进和空行
	private void quickFormat() {
        if (DataSyncManager.getInstance().consumeFlag("Fragment_writing_quickFormat")){
            Toasty.info(getActivity(), "右上菜单『格式回车』设置排版格式", Toast.LENGTH_LONG).show();
        }
		boolean addMoreSpace = (Boolean) DataSyncManager.getInstance().getSpValue(getActivity().getString(R.string.HT_APPSetting_WRITE_FORMAT_KH), false);
		boolean autoSwitch = (Boolean) DataSyncManager.getInstance().getSpValue(getActivity().getString(R.string.HT_APPSetting_WRITE_FORMAT_LOOP_SJ), false);

		if (autoSwitch) {
			indentState = (indentState == 0) ? 1 : 0;
		} else {
			indentState = 0;
		}

        StringBuilder input = new StringBuilder(articleBodyTV.getText().toString());
        StringBuilder temp = new StringBuilder("");
        int originalPosition = articleBodyTV.getSelectionStart();
        int newPosition = originalPosition;
        StringBuilder replacement = new StringBuilder(indentState == 0 ? "　　" : "");

        // 第一步：删除所有全角空格，并调整光标位置
        int removedCount = 0;
        // Step one keeps every character except the full-width space and counts only the removed
        // spaces before the cursor, so originalPosition follows the shortened text.
        for (int i = 0; i < input.length(); i++) {
            String temp_str = String.valueOf(input.charAt(i));
            if (!temp_str.equals("　")) {
                temp.append(temp_str);
            } else {
                if (i < originalPosition) {
                    removedCount++;
                }
            }
        }
        originalPosition = originalPosition - removedCount;

        // 第二步：在换行符后添加缩进，并调整光标位置
        int addedAtLine = 0;
        int addedIndent = 0;
        // A break that follows text becomes "\n", an optional second "\n", and the indent, and any
        // "\r" is normalised there. Runs of further breaks and a leading "\n" are dropped.
        // addedAtLine counts the dropped breaks before the cursor.
        for (int j = 0; j < temp.length(); j++) {
            String str = String.valueOf(temp.charAt(j));
            boolean isBreak = str.equals("\n") || str.equals("\r");
            if (!isBreak || j == 0) {
                if (!str.equals("\n") || j != 0) {
                    replacement.append(str);
                    continue;
                }
            } else {
                String preStr = String.valueOf(temp.charAt(j - 1));
                if (!preStr.equals("\n") && !preStr.equals("\r")) {
                    replacement.append("\n");
                    if (addMoreSpace) {
                        replacement.append("\n");
                    }
                    replacement.append(indentState == 0 ? "　　" : "");
                    if (j < originalPosition) {
                        addedIndent++;
                    }
                    continue;
                }
                // 跳过连续的换行符
                if (j >= originalPosition) {
                    continue;
                }
            }
            addedAtLine++;
        }

        // Each break before the cursor grows by 3 characters, or by 2 without the blank line; the
        // leading indent adds 2; each removal mode indent takes back 2. Example: "ab\ncd" with the
        // cursor at 5 and both options on gives a 10-character result, and 5+3+2 puts the cursor
        // at 10.
        newPosition = originalPosition + (addedIndent * 3) - addedAtLine + 2;
        if (!addMoreSpace) newPosition = newPosition - addedIndent;
        if (autoSwitch && indentState == 1) newPosition = newPosition - ((addedIndent + 1) * 2); // 取消缩进时修正光标位置

        // 设置替换后的文本
        if (newPosition > replacement.length()) newPosition = replacement.length();
        if (newPosition < 0) newPosition = 0;
		// formattingText makes captureNewline skip the newlines in this setText. The finally block
		// also clears any pending newline so it cannot be applied to the new text.
		formattingText = true;
		try {
			articleBodyTV.setText(replacement);
			articleBodyTV.setSelection(newPosition);
		} finally {
			formattingText = false;
			pendingNewlineStart = -1;
			pendingNewlineEnd = -1;
		}
	}

    // 重做
    final void redo() {
		clearSearchSpans(articleBodyTV);
		editHelper.undo();
	}

    // 撤销
    final void undo() {
		clearSearchSpans(articleBodyTV);
		editHelper.redo();
	}

	// 清除正文中的搜索高亮
	void resetEditorHighlight() {
		clearSearchSpans(articleBodyTV);
	}

	// 复位编辑区：清除高亮，收起并清空搜索替换栏
	void resetEditor() {
		clearSearchSpans(articleBodyTV);
		searchIndex = 0;
		hideSearchMenu();
	}

    // 显示搜索替换菜单
    private void showSearchMenu() {
        quickMenuFindAndReplace.setVisibility(View.VISIBLE);
        updateQuickMenuVisibility();
    }

    // 跳转到历史云上备份
    public void openCloudBackup() {
        if (article == null) {
            DataSyncManager.getInstance().showToast("未选择文章", DataSyncManager.TOAST_ERROR);
            return;
        }
        Intent intent = new Intent(getActivity(), Activity_history.class);
        intent.putExtra("article_uuid", article.getUuid());
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.fade_for_history_in, 0);
    }

    // 跳转到本地草稿列表
    private void openLocalDraftList() {
        if (article == null || TextUtils.isEmpty(article.getUuid())) {
            DataSyncManager.getInstance().showToast("未选择文章", DataSyncManager.TOAST_ERROR);
            return;
        }
        Intent intent = new Intent(getActivity(), ActivityLocalDraftList.class);
        intent.putExtra("filter_chunk_type", "article");
        intent.putExtra("filter_owner_uuid", article.getUuid());
        intent.putExtra("filter_owner_title", article.getTitle());
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.fade_for_history_in, 0);
    }

    // 跳转到全部本地草稿
    private void openAllLocalDrafts() {
        Intent intent = new Intent(getActivity(), ActivityLocalDraftList.class);
        getActivity().startActivity(intent);
    }

    /**
     * Tints the label with CELLSELECTED for 100 ms, then restores TEXT and runs the action.
     */
    private void flashLabel(TextView v, Runnable action) {
        int color = getResources().getColor(R.color.CELLSELECTED);
        v.setTextColor(color);
        v.postDelayed(() -> restoreLabelColor(v, action), 100);
    }

    private void restoreLabelColor(TextView v, Runnable action) {
        v.setTextColor(getResources().getColor(R.color.TEXT));
        if (action != null) action.run();
    }

    private void onCloudBackupClick(View v) {
        flashLabel(wWriteCloudBackup, this::openCloudBackup);
    }

    private void onLocalDraftClick(View v) {
        flashLabel(wWriteLocalDraft, this::openLocalDraftList);
    }

    private void onWritingSpeedClick(View v) {
        openWritingStats();
    }

    // 跳转到码字速度页
    private void openWritingStats() {

        if (article == null) {
            DataSyncManager.getInstance().showToast("未选择文章", DataSyncManager.TOAST_ERROR);
            return;
        }
        if (articleBodyTV.hasFocus()) articleBodyTV.clearFocus();
        endStatsSession();//手动结束并保存本次编辑记录
        Intent intent = new Intent(getActivity(), ActivityWritingStats.class);
        intent.putExtra("writing_stats_article_uuid", article.getUuid());
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.fade_for_history_in, 0);
    }

    // 分享本章
    private void shareArticle() {
        if (article == null) return;
        book_details bookDetails = (book_details) DataSyncManager.getInstance().getModelByUuid(bookUuid);
        Map<String, String> request = new HashMap<>();
        request.put("action", "shareArticle");
        request.put("title", TOOLS.strShowLimit(article.getTitle(), 30, "..."));
        request.put("article_uuid", article.getUuid());
        String json = new Gson().toJson(request);
        DataSyncManager.getInstance().requestShare(json, R.string.notify_shareCreator_ArticleDone);
    }

    // 导出TXT
    private void exportTxt() {
        if (article == null) {
            DataSyncManager.getInstance().showToast("未选中文章", DataSyncManager.TOAST_ERROR);
            return;
        }
        String fileName = article.getTitle() + "┆文章┆" + TOOLS.getNowDateTime();
        String savedPath = TOOLS.saveTxtToLocal(getContext(), fileName, article.getBody(), "/导出");
        if (!TextUtils.isEmpty(savedPath)) {
            String movedPath = TOOLS.moveTxtToDocumentsDir(savedPath, fileName + ".txt");
            String filePath = !TextUtils.isEmpty(movedPath) ? movedPath : savedPath;
            ExportResultPopup popup = new ExportResultPopup(getActivity(), Fragment_writing::onExportPopupClick);
            popup.setTitle("导出成功");
            popup.cancelButton.setVisibility(View.GONE);
            popup.confirmButton.setText("好的");
            popup.setContent("文件位置：" + TOOLS.coverSimpleFilePath(filePath));
            popup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            DataSyncManager.getInstance().showToast("导出成功", DataSyncManager.MSG_TYPE_SUCCESS);
        }
    }

    // 显示设置
    private void showDisplaySettingPop() {
        ArrayList<String> keys = new ArrayList<>(Arrays.asList(cloudBackupKey, localDraftKey, writingSpeedKey,
                bottomQuickButtonsKey));
        ArrayList<String> titles = new ArrayList<>(Arrays.asList("显示云上备份", "显示本地草稿", "显示字速",
                "显示底部快捷按钮"));
        CommonPopDisplaySetting setting = CommonPopDisplaySetting.newInstance("显示设置",
                getString(R.string.HT_APPSetting_WRITING_HIDDEN_INFO_ITEMS), keys, titles);
        setting.setOnCommitListener(this::onDisplaySettingChanged);
        setting.show(hostActivity.getSupportFragmentManager(), null);
    }

    private void onDisplaySettingChanged() {
        loadDisplaySettings();
        refreshDraftCounts();
    }

    // 读取底部信息栏的显示设置
    private void loadDisplaySettings() {
        String settingKey = getString(R.string.HT_APPSetting_WRITING_HIDDEN_INFO_ITEMS);
        showCloudBackup = CommonPopDisplaySetting.isItemVisible(settingKey, cloudBackupKey);
        showLocalDraft = CommonPopDisplaySetting.isItemVisible(settingKey, localDraftKey);
        showWritingSpeed = CommonPopDisplaySetting.isItemVisible(settingKey, writingSpeedKey);
        hideQuickButtons = !CommonPopDisplaySetting.isItemVisible(settingKey, bottomQuickButtonsKey);
        requestSerial++;
        if (wWriteCloudBackup != null) {
            wWriteCloudBackup.setVisibility(showCloudBackup ? View.VISIBLE : View.GONE);
        }
        if (wWriteLocalDraft != null) {
            wWriteLocalDraft.setVisibility(showLocalDraft ? View.VISIBLE : View.GONE);
        }
        if (wWriteWritingSpeed != null) {
            wWriteWritingSpeed.setVisibility(showWritingSpeed ? View.VISIBLE : View.GONE);
        }
        if (!showCloudBackup) {
            disposeCloudRequest();
        }
        updateQuickMenuVisibility();
    }

    // 刷新本地草稿与云上备份数量
    private void refreshDraftCounts() {
        if (article != null && !TextUtils.isEmpty(article.getUuid())) {
            int serial = ++requestSerial;
            String uuid = article.getUuid();
            if (showLocalDraft) {
                loadLocalDraftCountAsync(uuid, serial);
            }
            if (showCloudBackup) {
                loadCloudBackupCount(uuid, serial);
            } else {
                disposeCloudRequest();
            }
            return;
        }
        clearBackupCounts();
    }

    /**
     * Reuses the current serial instead of bumping it, so a cloud count already in flight stays
     * valid.
     */
    private void refreshLocalDraftCount() {
        if (!showLocalDraft) return;
        if (article != null && !TextUtils.isEmpty(article.getUuid())) {
            loadLocalDraftCountAsync(article.getUuid(), requestSerial);
            return;
        }
        if (wWriteLocalDraft != null) {
            wWriteLocalDraft.setText("┊本地草稿 --");
        }
    }

    private void loadLocalDraftCountAsync(String uuid, int serial) {
        if (!showLocalDraft) return;
        new Thread(() -> loadLocalDraftCount(uuid, serial)).start();
    }

    // 在后台线程统计本地草稿数量，再回到主线程显示
    private void loadLocalDraftCount(String uuid, int serial) {
        Context context = getContext();
        if (context == null) return;
        int count = LocalDraftStore.countDrafts(context, "article", uuid);
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> updateLocalDraftCount(uuid, serial, count));
    }

    private void updateLocalDraftCount(String uuid, int serial, int count) {
        if (showLocalDraft && isRequestCurrent(uuid, serial)) {
            wWriteLocalDraft.setText("┊本地草稿 " + count);
        }
    }

    // 请求返回时页面仍在、文章未切换且没有更新的请求
    private boolean isRequestCurrent(String uuid, int serial) {
        boolean current = false;
        if (!destroyed && getActivity() != null && getView() != null) {
            if (serial != requestSerial) {
                return false;
            }
            if (article != null && uuid.equals(article.getUuid())) {
                current = true;
            }
        }
        return current;
    }

    /**
     * Any previous request is disposed first, so at most one is ever tracked in disposable.
     * Offline, the label shows "--" immediately.
     */
    private void loadCloudBackupCount(String articleUuid, int serial) {
        disposeCloudRequest();
        if (!showCloudBackup) return;
        Context context = getContext();
        if (context != null && TOOLS.isNetworkAvailable(context)) {
            RetrofitClient.getApi().getArticleHistoryCount(articleUuid).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<ApiResponse<JsonElement>>() {
                @Override
                public void onNext(ApiResponse<JsonElement> response) {
                    // A late response for another article or an older serial is dropped. A missing
                    // or null "total" field, or a parse failure, shows "--".
                    if (!showCloudBackup || !isRequestCurrent(articleUuid, serial)) return;
                    if (response != null && response.isSuccess()) {
                        try {
                            JsonElement element = response.getData();
                            JsonObject data = element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
                            if (data == null || !data.has("total") || data.get("total").isJsonNull()) {
                                wWriteCloudBackup.setText("云上备份 --");
                                return;
                            }
                            wWriteCloudBackup.setText("云上备份 " + data.get("total").getAsInt());
                        } catch (RuntimeException e) {
                            Log.w("WritingLog", "解析云上备份数量失败", e);
                            wWriteCloudBackup.setText("云上备份 --");
                        }
                        return;
                    }
                    wWriteCloudBackup.setText("云上备份 --");
                }

                @Override
                public void onComplete() {
                }

                @Override
                public void onError(Throwable e) {
                    Log.w("WritingLog", "查询云上备份数量失败", e);
                    if (showCloudBackup && isRequestCurrent(articleUuid, serial)) {
                        wWriteCloudBackup.setText("云上备份 --");
                    }
                }

                @Override
                public void onSubscribe(Disposable d) {
                    disposable = d;
                }
            });
            return;
        }
        wWriteCloudBackup.setText("云上备份 --");
    }

    private void disposeCloudRequest() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        disposable = null;
    }

    private void clearBackupCounts() {
        if (wWriteCloudBackup != null) {
            wWriteCloudBackup.setText("云上备份 --");
        }
        if (wWriteLocalDraft != null) {
            wWriteLocalDraft.setText("┊本地草稿 --");
        }
    }

    ////////// 用户控制
    // 获得焦点时记录文字快照并启动计时器，失去焦点时保存文章并收起键盘

    View.OnTouchListener editTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            if (action != MotionEvent.ACTION_DOWN) {
                return action == MotionEvent.ACTION_MOVE && !isEditing;
            }
            return false;
        }
    };

    View.OnFocusChangeListener titleFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // 开始计时并创建快照
                beginEditing();
            } else {
                // 停止计时，和文章比较快照保存文章
                hideKeyboard();
                endEditing();//title失焦
            }
        }
    };

    /**
     * On focus, tickActiveTime sets the starting point for active time. On blur, the stats session
     * ends before endEditing saves the article.
     */
    View.OnFocusChangeListener bodyFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                showEditTopMenu();
                // 开始计时并创建快照
                beginEditing();
                tickActiveTime(nowSeconds());
            } else {
                endStatsSession();//结束本次字速统计会话
                //停止计时，和文章比较快照保存文章
                endEditing();//body失焦
            }
        }
    };

    // Ctrl/Cmd+S 完成编辑，Ctrl+Enter 一键排版
    View.OnKeyListener shortcutKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_S && (event.isCtrlPressed() || event.isMetaPressed())) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0 && isEditing
                        && articleBodyTV.hasFocus()) {
                    finishEditing(true);
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.isCtrlPressed() && event.getAction() == KeyEvent.ACTION_DOWN) {
                quickFormat();
                return true;
            }
            return false;
        }
    };

    /**
     * Losing focus from either search field runs endEditing.
     */
    View.OnFocusChangeListener searchFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                endEditing();
            }
        }
    };

    // 创建快照
    // 启动计时器

    private void beginEditing() {
        isEditing = Boolean.TRUE;
        updatePullUpPanel();
        showQuickMenu();

        titleSnapshot = articleTitle.getText().toString();
        bodySnapshot = articleBodyTV.getText().toString();

        if (TOOLS.isNullOrEmpty(autoSaveTimer)) autoSaveTimer = new BaseTimer();
        autoSaveTimer.startInterval(1000, this::onTimerTick);
    }

    // 确认保存一下文章
    // 或显示无标题
    // 停止计时
    // 收起键盘
    private void endEditing() {
        isEditing = Boolean.FALSE;
        updatePullUpPanel();
        saveLocalDraft();
        saveArticle();

        if (article == null || titleSnapshot == null || bodySnapshot == null) return;
        // An empty trimmed title is stored as a placeholder so the article list never shows a
        // blank entry.
        if (TOOLS.isNullOrEmpty(titleDraft)) {
            article.setTitle("暂无标题…");
            DataSyncManager.getInstance().updateDirtyModel(article, false);
        }

        autoSaveTimer.killTimer();
        hideKeyboard();
		DataSyncManager.getInstance().countBookWords(bookUuid);
	}

    // 每秒执行：每5秒保存文章，每5分钟缓存本地草稿
    @SuppressLint("SetTextI18n")
    private void onTimerTick() {
        if (!isResumed()) return;

        elapsedSeconds++;
        checkTargetWord();

        if (articleBodyTV.hasFocus()) {
            tickActiveTime(nowSeconds());
            saveStats(false);
        }

		if (elapsedSeconds % 5 == 0) saveArticle();
		if (elapsedSeconds % 300 == 0) saveLocalDraft();
	}

    // 取光标前两个汉字，变化时后台检索素材
    @SuppressLint("SetTextI18n")
    private void checkTargetWord() {
        if (articleBodyTV.getSelectionStart() < 2) return;
        String str = articleBodyTV.getText().toString();
        String v = str.substring(articleBodyTV.getSelectionStart() - 2, articleBodyTV.getSelectionStart());
        if (targetWord.equals(v) || v.isEmpty() || !TOOLS.isChinese(v)) return;
        targetWord = v;
        new Thread(new Runnable() {
            @Override
            public void run() {
                DataSyncManager.getInstance().searchMaterialTags(targetWord);
            }
        }).start();
    }

	// 获取时间戳（秒）
	private long nowSeconds() {
		return System.currentTimeMillis() / 1000;
	}

	// 按分钟桶保存自上次累计后新增的活跃秒；暂停本身不计时
	private void tickActiveTime(long nowSeconds) {
		if (lastTickTime <= 0) {
			lastTickTime = nowSeconds;
			return;
		}
		long activeEnd = Math.min(nowSeconds, typingDeadline);
		if (activeEnd > lastTickTime) addActiveSeconds(lastTickTime, activeEnd);
		lastTickTime = nowSeconds;
		// 超时只是结束连续输入；后续输入仍继续写入当前分钟桶
		if (typingDeadline <= nowSeconds) typingDeadline = 0L;
		updateWritingSpeed();
	}

	/**
	 * Splits the span at minute boundaries so each bucket gets only its own seconds. Example: 115
	 * to 130 gives 5 seconds to bucket 60 and 10 seconds to bucket 120.
	 */
	private void addActiveSeconds(long startSeconds, long endSeconds) {
		long cursor = startSeconds;
		while (cursor < endSeconds) {
			// 跨分钟边界的活跃时间按分钟切片
			long cutPoint = Math.min(endSeconds, (cursor / 60) * 60 + 60);
			WritingStatsModel model = getStatsBucket(cursor, true);
			model.activeSeconds += cutPoint - cursor;
			model.totalWords = TOOLS.countWord(articleBodyTV.getText().toString());
			if (currentSessionId > 0) model.sessionID = currentSessionId;
			statsDirty = true;
			cursor = cutPoint;
		}
	}

	// 把字速统计写入文章 mentions；非强制时每分钟最多一次
	private void saveStats(boolean force) {
		if (article == null || statsList.isEmpty() || !statsDirty) return;
		long nowSeconds = nowSeconds();
		if (!force && (!statsDirty || nowSeconds - lastStatsSaveTime < 60)) return;
		trimStats();
		String indexJSON = buildStatsJson();
		if (!TextUtils.isEmpty(indexJSON) && !indexJSON.equals(article.getMentions())) {
			article.setMentions(indexJSON);
			DataSyncManager.getInstance().updateDirtyModel(article, false);
		}
		statsDirty = false;
		lastStatsSaveTime = nowSeconds;
	}

	// 取当前会话所在的分钟桶，没有时按需新建
	private WritingStatsModel getStatsBucket(long seconds, boolean create) {
		long timestamp = (seconds / 60) * 60;
		for (WritingStatsModel m : statsList) {
			if (m.timestamp == timestamp && (currentSessionId == 0 || m.sessionID == currentSessionId)) return m;
		}
		if (!create) return null;
		WritingStatsModel model = new WritingStatsModel();
		model.pointID = nextPointId++;
		model.timestamp = timestamp;
		model.totalWords = TOOLS.countWord(articleBodyTV.getText().toString());
		model.sessionID = currentSessionId;
		statsList.add(model);
		sortStats(); statsDirty = true;
		return model;
	}

	// 汇总全部点位，显示每小时码字速度
	private void updateWritingSpeed() {
		if (wWriteWritingSpeed == null) return;
		if (statsList.isEmpty()) {
			wWriteWritingSpeed.setText("┊字速 无数据");
			wWriteWritingSpeed.setTextColor(getResources().getColor(R.color.TEXT));
			wWriteWritingSpeed.setAlpha(0.38f);
			return;
		}
		long insert = 0L; long delete = 0L; long paste = 0L; long active = 0L;
		for (WritingStatsModel m : statsList) {
			insert += m.insertWords; delete += m.deleteWords;
			paste += m.pasteWords; active += m.activeSeconds;
		}
		long netWords = insert - delete - paste; // 净造字 = 新增字 - 删除字 - 粘贴字
		// Under 10 active seconds, or with no net words, it shows a placeholder while the body is
		// focused, and otherwise the newest bucket's total word count.
		if (active < 10 || netWords <= 0) {
			if (articleBodyTV.hasFocus()) wWriteWritingSpeed.setText("┊字速 计算中…");
			else wWriteWritingSpeed.setText("┊字速 " + statsList.get(statsList.size() - 1).totalWords + "字");
			wWriteWritingSpeed.setTextColor(getResources().getColor(R.color.TEXT));
			wWriteWritingSpeed.setAlpha(0.38f);
			return;
		}
		// netWords / activeSeconds * 3600 = 字/小时
		long speed = Math.round((double) netWords / active * 3600);
		String tail = ""; int color = R.color.TEXT;
		if (speed >= 5000) { color = R.color.CELLSELECTED; tail = " 🔥"; }
		else if (speed >= 3000) color = R.color.ROLESTAGED;
		wWriteWritingSpeed.setText("┊字速 " + speed + "字/时" + tail);
		wWriteWritingSpeed.setTextColor(getResources().getColor(color));
		wWriteWritingSpeed.setAlpha(0.38f);
	}

	/**
	 * Drops the oldest points first, down to 720, then keeps dropping while the UTF-8 JSON exceeds
	 * 51200 bytes. At least one point always remains.
	 */
	private void trimStats() {
		if (statsList.isEmpty()) return;
		sortStats();
		// 最多保留720个点位
		while (statsList.size() > 720) statsList.remove(0);
		// 序列化后超过50KB时持续丢弃最旧点位
		while (statsList.size() > 1 && buildStatsJson().getBytes(StandardCharsets.UTF_8).length > 51200) statsList.remove(0);
	}

	private void sortStats() {Collections.sort(statsList, Comparator.comparingLong(Fragment_writing::getTimestamp));
	}

	private static long getTimestamp(WritingStatsModel y) {return y.timestamp;
	}


	// 正文文字变化：处理回车格式、删除空段首缩进、记录字速
	class HTextChangeWatcher implements TextWatcher {
        HTextChangeWatcher() {
        }

        // 改变文本前记录旧文本（输入法组字中不记录）
        @SuppressLint("SetTextI18n")
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Records the text only while the body is focused and no IME composing span is open,
			// so previousText holds the last committed text.
			if (articleBodyTV.hasFocus() && (!(s instanceof Spannable)
					|| BaseInputConnection.getComposingSpanStart((Spannable) s) < 0))
				previousText = s == null ? "" : s.toString();
		}
		// 当文字改变时执行一个动作
        @SuppressLint("NonConstantResourceId")
        @Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// A captured newline returns here, so the deletion check below never sees the format
			// rewrite.
			if (captureNewline(s, start, count)) return;

			// Handles deletions only, with the cursor at 4 or later. Example: "ab\n\n" plus two
			// full-width spaces with the cursor at 6; one backspace leaves "\n\n" plus one space
			// before the cursor, all three characters are deleted, and the cursor lands after
			// "ab".
			if (count != 0) return; // 删除文字时生效
			int index = articleBodyTV.getSelectionStart();
			if (index < 4) return;
			String after = articleBodyTV.getText().toString();
			String three = after.substring(index - 3, index);
			if (three.equals("\n\n　")) {
				// The delete fires this callback again. The guard stops that nested call from
				// deleting a second time.
				if (autoIndentGuard) {
					autoIndentGuard = false;
					articleBodyTV.getText().delete(index - 3, index);
					autoIndentGuard = true;
				}
			} else {
				String two = after.substring(index - 2, index);
				if (two.equals("\n　")) {
					if (autoIndentGuard) {
						autoIndentGuard = false;
						articleBodyTV.getText().delete(index - 2, index);
						autoIndentGuard = true;
					}
				}
			}

		}

		@Override
		public void afterTextChanged(Editable s) {
			// The newline rewrite runs here because afterTextChanged may edit the Editable. The
			// change is recorded only once no composing span is open, so unfinished IME input is
			// never counted.
			applyPendingNewline(s);
			scheduleSpacerUpdate();
			// 只统计输入法组字完成后的真实文本
            if (articleBodyTV.hasFocus()
                && BaseInputConnection.getComposingSpanStart(s) < 0) {
                recordTextChange(previousText, s == null ? "" : s.toString());
            }
        }
    }

	/**
	 * Captures only a single inserted "\n" or "\r", and only when a format setting is on. Inserts
	 * made by its own rewrite or by quickFormat are skipped.
	 */
	private boolean captureNewline(CharSequence s, int start, int count) {
		if (!isEnterFormatEnabled() || applyingFormat || formattingText || count <= 0 || start < 0 || start + count > s.length()) {
			return false;
		}
		String insertedText = s.subSequence(start, start + count).toString();
		if ("\n".equals(insertedText) || "\r".equals(insertedText)) {
			pendingNewlineStart = start;
			pendingNewlineEnd = start + count;
			return true;
		}
		return false;
	}

	private void applyPendingNewline(Editable s) {
		if (pendingNewlineStart < 0 || pendingNewlineEnd < pendingNewlineStart) {
			return;
		}
		// The pending range is cleared before replacing, so the nested callbacks from the replace
		// see nothing pending. The text at the range is checked again in case it shifted.
		int start = pendingNewlineStart;
		int end = pendingNewlineEnd;
		pendingNewlineStart = -1;
		pendingNewlineEnd = -1;
		if (s == null || end > s.length()) {
			return;
		}
		String insertedText = s.subSequence(start, end).toString();
		if ("\n".equals(insertedText) || "\r".equals(insertedText)) {
			replaceWithEnterFormat(start, end);
		}
	}

	/**
	 * Used for IME enter actions. It replaces the selection with the format text and returns false
	 * when formatting is off, so the editor handles the key itself.
	 */
	private boolean onEnterAction() {
		if (!isEnterFormatEnabled() || applyingFormat) {
			return false;
		}
		int start = articleBodyTV.getSelectionStart();
		int end = articleBodyTV.getSelectionEnd();
		if (start < 0 || end < 0) {
			return false;
		}
		replaceWithEnterFormat(Math.min(start, end), Math.max(start, end));
		return true;
	}

	/**
	 * applyingFormat stops captureNewline from treating the inserted "\n" as a new keypress. The
	 * cursor goes after the inserted text, limited to the text length.
	 */
	private void replaceWithEnterFormat(int start, int end) {
		Editable editable = articleBodyTV.getText();
		if (editable == null || start < 0 || end < start || end > editable.length()) {
			return;
		}
		String format = buildEnterFormat();
		applyingFormat = true;
		try {
			editable.replace(start, end, format);
			int cursor = Math.min(start + format.length(), editable.length());
			articleBodyTV.setSelection(cursor);
		} finally {
			applyingFormat = false;
		}
	}

	private boolean isEnterFormatEnabled() {
		if (getActivity() == null) {
			return false;
		}
		return (Boolean) DataSyncManager.getInstance().getSpValue(getActivity().getString(R.string.HT_APPSetting_WRITE_FORMAT_SJ), false)
				|| (Boolean) DataSyncManager.getInstance().getSpValue(getActivity().getString(R.string.HT_APPSetting_WRITE_FORMAT_KH), false);
	}

	// 记下前后两次文字快照做对比
	private void recordTextChange(String before, String after) {
		if (article == null || !article.getUuid().equals(statsArticleUuid))
			return;
		if (before == null) before = "";
		if (after == null) after = "";

		int prefix = 0;
		int max = Math.min(before.length(), after.length());
		while (prefix < max && before.charAt(prefix) == after.charAt(prefix)) prefix++;

		int oldEnd = before.length(), newEnd = after.length();
		while (oldEnd > prefix && newEnd > prefix
				&& before.charAt(oldEnd - 1) == after.charAt(newEnd - 1)) {
			oldEnd--;
			newEnd--;
		}

		String inserted = after.substring(prefix, newEnd), deleted = before.substring(prefix, oldEnd);
		long insertWords = TOOLS.countWord(inserted), deleteWords = TOOLS.countWord(deleted);
		// When countWord finds nothing in either part, only the baseline moves and no time is
		// credited.
		if (insertWords == 0 && deleteWords == 0) {
			previousText = after;
			return;
		}
		long nowSeconds = nowSeconds(); tickActiveTime(nowSeconds);
		// Pasted text opens no session and does not extend the active deadline. Its words still
		// count as inserted, so pasteWords cancels them in the net.
		boolean pasted = isPastedText(inserted);
		if (!pasted) {
			// 300秒内连续编辑维持同一会话；每次输入后5秒内计为活跃
			if (currentSessionId == 0 || nowSeconds - lastEditTime >= 300) currentSessionId = ++sessionCounter;
			lastEditTime = nowSeconds;
			typingDeadline = nowSeconds + 5;
		}
		WritingStatsModel model = getStatsBucket(nowSeconds, true);
		model.insertWords += insertWords;
		model.deleteWords += deleteWords;
		if (pasted) model.pasteWords += insertWords;
		model.totalWords = TOOLS.countWord(after);
		if (currentSessionId > 0) model.sessionID = currentSessionId;
		previousText = after; statsDirty = true; updateWritingSpeed();
	}

	// 插入内容与主剪贴板一致时视为粘贴
	private boolean isPastedText(String inserted) {
		if (TextUtils.isEmpty(inserted) || getActivity() == null) return false;
		ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard == null || !clipboard.hasPrimaryClip()
				|| clipboard.getPrimaryClip() == null
				|| clipboard.getPrimaryClip().getItemCount() == 0) return false;
		CharSequence clipText = clipboard.getPrimaryClip().getItemAt(0).getText();
		return clipText != null && inserted.contentEquals(clipText);
	}



    // 快捷按钮与搜索替换按钮
    @OnClick({R.id.w_writing_qm_btn1, R.id.w_writing_qm_btn2, R.id.w_writing_qm_btn3, R.id.w_writing_qm_btn4,
            R.id.w_writing_qm_btn6, R.id.w_writing_qm_btn7,
            R.id.w_writing_qm_btn8, R.id.w_writing_qm_btn9, R.id.w_writing_r_btn2, R.id.w_writing_rp_btn_search
            , R.id.w_writing_rp_btn_finish, R.id.w_writing_rp_btn_pervWord, R.id.w_writing_rp_btn_rpNow
            , R.id.w_writing_rp_btn_rpAll, R.id.w_writing_rp_btn_nextWord})

    // 点击后执行
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.w_writing_qm_btn1:
                articleBodyTV.getText().insert(articleBodyTV.getSelectionStart(), "，");
                break;
            case R.id.w_writing_qm_btn2:
                articleBodyTV.getText().insert(articleBodyTV.getSelectionStart(), "。");
                break;
            case R.id.w_writing_qm_btn3:
                articleBodyTV.getText().insert(articleBodyTV.getSelectionStart(), "：");
                break;
            case R.id.w_writing_qm_btn4:
                articleBodyTV.getText().insert(articleBodyTV.getSelectionStart(), "“”");
                articleBodyTV.setSelection(articleBodyTV.getSelectionStart() - 1);
                break;
            case R.id.w_writing_qm_btn6:
                pasteFromClipboard();
                break;
            case R.id.w_writing_qm_btn7:
                quickFormat();
                break;
            case R.id.w_writing_qm_btn8:
                showSearchMenu();
                break;
            case R.id.w_writing_qm_btn9:
                if (copyToClipboard(articleBodyTV.getText().toString())) {
                    Toasty.success(getActivity(), "已复制全文到粘贴板", Toast.LENGTH_SHORT, true).show();
                } else {
                    Toasty.error(getActivity(), "复制不成功", Toast.LENGTH_SHORT, true).show();
                }
                break;

            case R.id.w_writing_rp_btn_nextWord:
                searchAndHighlight(searchIndex + 1);
                break;
            case R.id.w_writing_r_btn2:
                openMaterial();
                break;
            case R.id.w_writing_rp_btn_finish:
                finishSearch();
                break;

            case R.id.w_writing_rp_btn_pervWord:
                searchAndHighlight(searchIndex - 1);
                break;
            case R.id.w_writing_rp_btn_rpAll:
                replaceAll();
                break;
            case R.id.w_writing_rp_btn_rpNow:
                replaceCurrent(searchIndex);
                break;
            case R.id.w_writing_rp_btn_search:
                searchAndHighlight(0);
                break;
            default:
                break;
        }
    }

    // 快捷按钮背景样式
    private void styleQuickButtons() {
        List<Button> versionBtnArr = Arrays.asList(
                wWritingQmBtn1, wWritingQmBtn2, wWritingQmBtn3, wWritingQmBtn4,
                wWritingQmBtn6, wWritingQmBtn7, wWritingQmBtn8,
                wWritingQmBtn9, wWritingRBtn1, wWritingRpBtnRpNow,
                wWritingRpBtnRpAll, wWritingRpBtnPervWord, wWritingRpBtnNextWord);
        if (DataSyncManager.getInstance().isNightMode()) {// 夜间模式
            for (int i = 0; i < versionBtnArr.size(); i++) {
                versionBtnArr.get(i).setBackground(getActivity().getDrawable(R.drawable.radius_outline_btn_selector));
            }
        } else {
            for (int i = 0; i < versionBtnArr.size(); i++) {
                versionBtnArr.get(i).getBackground().mutate().setAlpha(25);
            }
        }
    }

    // 搜索次数
    @BindView(R.id.w_writing_search_times)
    TextView searchTimesTV;
    // 快捷按钮菜单布局
    @BindView(R.id.w_writing_quick_menu_l_1)
    LinearLayout quickMenuMark;
    // 搜索替换菜单布局
    @BindView(R.id.w_writing_quick_menu_l_2)
    LinearLayout quickMenuFindAndReplace;
    @BindView(R.id.w_writing_rp_btn_search)
    Button wWritingRpBtnSearch;
    @BindView(R.id.w_writing_rp_btn_finish)
    Button wWritingRpBtnFinish;
    @BindView(R.id.w_writing_qm_btn1)
    Button wWritingQmBtn1;
    @BindView(R.id.w_writing_qm_btn2)
    Button wWritingQmBtn2;
    @BindView(R.id.w_writing_qm_btn3)
    Button wWritingQmBtn3;
    @BindView(R.id.w_writing_qm_btn4)
    Button wWritingQmBtn4;
    @BindView(R.id.w_writing_qm_btn6)
    Button wWritingQmBtn6;
    @BindView(R.id.w_writing_qm_btn7)
    Button wWritingQmBtn7;
    @BindView(R.id.w_writing_qm_btn8)
    Button wWritingQmBtn8;
    @BindView(R.id.w_writing_qm_btn9)
    Button wWritingQmBtn9;
    @BindView(R.id.w_writing_r_btn1)
    Button wWritingRBtn1;
    @BindView(R.id.w_writing_r_btn2)
    Button wWritingRBtn2;
    @BindView(R.id.w_writing_rp_btn_rpNow)
    Button wWritingRpBtnRpNow;
    @BindView(R.id.w_writing_rp_btn_rpAll)
    Button wWritingRpBtnRpAll;
    @BindView(R.id.w_writing_rp_btn_pervWord)
    Button wWritingRpBtnPervWord;
    @BindView(R.id.w_writing_rp_btn_nextWord)
    Button wWritingRpBtnNextWord;
    // 控制浮动菜单显示
    @BindView(R.id.w_writing_quick_menu_ll)
    LinearLayout quickMenuView;
    // 快捷按钮横向滚动容器，上下滑动可弹出/收起键盘
    @BindView(R.id.w_writing_quick_menu_sv)
    GuestureHorizontalScrollView wWritingQuickMenuSv;

	// 根据编辑状态与搜索菜单显示状态切换底部菜单
	void updateQuickMenuVisibility() {
		boolean showSearchMenu = quickMenuFindAndReplace.getVisibility() == View.VISIBLE;
		boolean showMarkMenu = isEditing && !hideQuickButtons;
		boolean showSearch = !showSearchMenu && showMarkMenu;
		boolean showTextMenu = !showSearchMenu && showMarkMenu;
		quickMenuMark.setVisibility(showSearch ? View.VISIBLE : View.GONE);
		quickMenuView.setVisibility(showSearchMenu || showTextMenu ? View.VISIBLE : View.GONE);
	}

	// 隐藏搜索菜单
	void hideSearchMenu() {
		searchWordTF.setText("");
		replaceWordTF.setText("");
		searchTimesTV.setText("");
		quickMenuFindAndReplace.setVisibility(View.GONE);
		updateQuickMenuVisibility();
	}

	// 素材按钮
	private Button materialButton;
	@BindView(R.id.w_write_scrollview)
	ScrollView wWriteScrollview;

    // 开始检索素材：置灰素材按钮
    private void onMaterialSearchBegin() {
        materialDic = null;
        materialButton.setText("···");
    }

    // 检索素材结束：保存匹配结果
    private void onMaterialSearchEnd(MessageEvent event) {
        if (((Map) event.getData()).size() > 0){
            materialButton.setText(targetWord);
            materialButton.setEnabled(true);
            materialDic = (Map) event.getData();
        }else {
            materialButton.setText("···");
        }
    }

    /**
     * Request code 1214 comes back to onActivityResult, which reopens the keyboard.
     */
    private void openMaterial() {
        if (materialDic != null && materialDic.size() > 0) {
            Intent intent = new Intent(getActivity(), Activity_material.class);
            intent.putExtra("targetWord", targetWord);
            intent.putExtra("materialDic", (Serializable) materialDic);
            startActivityForResult(intent, 1214);
            getActivity().overridePendingTransition(R.anim.fade_for_material_in, R.anim.stable);
        } else {
            DataSyncManager.getInstance().showToast("没有查询到素材", DataSyncManager.TOAST_INFO);
        }
    }

	private static void onExportPopupClick(View v) {
		switch (v.getId()) {
			default:
				break;
		}
	}

    private float lastScrollDelta2 = 0f;

    /**
     * A downward step of more than 30 dp in one event shows the jump button. A zero or upward step
     * hides it. Every scroll re-checks the pull-up panel.
     */
    View.OnScrollChangeListener scrollListener = new View.OnScrollChangeListener() {
        @Override
        public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
			int dy = scrollY - oldScrollY;
			if (TOOLS.px2dip(getContext(), dy) > 30) {
				showScrollDownHint();
			}else if (dy <= 0) {
				hideScrollDownHint();
			}
            updatePullUpPanel();
        }
    };

    // 快速下滑时显示跳到底部按钮
    private void showScrollDownHint() {
		scrollHintTicks = 0;
		if (scrollHintTimer.isRunning()) return;
		if (articleBodyTV.isFocused()) return;
        if (article == null ||
                TOOLS.px2dip(getContext(),articleBodyTV.getHeight())<2000) {
            return;
        }
		scrollHintTimer.startInterval(1000, this::onScrollHintTick);
        quickScrollDownBtn.setVisibility(View.VISIBLE);
		Animation showAnim = new AlphaAnimation(0f, 1f);
		showAnim.setDuration(100);
		quickScrollDownBtn.startAnimation(showAnim);
	}

	private ValueAnimator heightAnimator;
	private boolean destroyed = false;

	/**
	 * destroyed makes repeated calls from onPause and onDestroy do nothing. It also makes
	 * isRequestCurrent reject all later count results.
	 */
	private void releaseResources() {
		super.onDestroy();
		if (destroyed) {
			return;
		}
        destroyed = true;
        requestSerial++;
        disposeCloudRequest();
        if (unbinder != null) unbinder.unbind();
    }

    // 滚动到底部
	private void scrollToBottom(View v) {
        wWriteScrollview.smoothScrollBy(0,
                wWriteScrollview.getChildAt(wWriteScrollview.getChildCount()-1).getBottom()
                        +wWriteScrollview.getPaddingBottom()-(wWriteScrollview.getScrollY()
                +wWriteScrollview.getHeight()));
		quickScrollDownBtn.setVisibility(View.INVISIBLE);
	}

	// 两秒后隐藏跳到底部按钮
    private BaseTimer scrollHintTimer = new BaseTimer();
	private int scrollHintTicks = 0;

    private void onScrollHintTick() {
		scrollHintTicks++;
		if (scrollHintTicks < 2) {
			return;
		}
		scrollHintTicks = 0;
		scrollHintTimer.killTimer();
		hideScrollDownHint();
	}

	private void hideScrollDownHint() {
		if (quickScrollDownBtn.getVisibility() == View.INVISIBLE) {
			return;
		}
		if (scrollHintTimer != null) {
			scrollHintTimer.killTimer();
		}
		Animation hideAnim = new AlphaAnimation(quickScrollDownBtn.getAlpha(), 0f);
		hideAnim.setDuration(100);
		quickScrollDownBtn.startAnimation(hideAnim);
		quickScrollDownBtn.setVisibility(View.INVISIBLE);
	}

    /**
     * Credits time up to now, then clears the deadline and session so the next edit opens a new
     * session, and forces the stats write.
     */
    private void endStatsSession() {
		tickActiveTime(nowSeconds());
		typingDeadline = 0L;
		currentSessionId = 0L;
		saveStats(true);
		updateWritingSpeed();
	}

	// 切文章时重置字速统计，并恢复该文章已保存的点位
	private void resetStatsForArticle() {
		statsList.clear();
		previousText = articleBodyTV == null ? "" : articleBodyTV.getText().toString();
		statsArticleUuid = article == null ? "" : article.getUuid();
		nextPointId = 1L; sessionCounter = 0L; currentSessionId = 0L;
		typingDeadline = 0L; lastEditTime = 0L; lastTickTime = nowSeconds();
		lastStatsSaveTime = 0L;
		statsDirty = false;
		if (article == null) { updateWritingSpeed(); return; }
		statsList.addAll(WritingStatsModel.modelsFromMentions(article.getMentions()));
		sortStats();
		for (WritingStatsModel model : statsList) {
			nextPointId = Math.max(nextPointId, model.pointID + 1);
			sessionCounter = Math.max(sessionCounter, model.sessionID);
		}
		// An "n" field larger than the recomputed maximum wins. Unparsable mentions keep the
		// recomputed value.
		try { nextPointId = Math.max(nextPointId, new JSONObject(article.getMentions()).optLong("n", 1L)); } catch (Exception ignored) { }
		updateWritingSpeed();
	}

	/**
	 * Generated once, as the last four hex digits of the current millis, and kept in the
	 * "writing_stats" preferences. Every later call returns that stored code.
	 */
	private String getDeviceCode() {
		SharedPreferences statsPrefs =
				getActivity().getSharedPreferences("writing_stats", Context.MODE_PRIVATE);
		String code = statsPrefs.getString("device_code", "");
		if (!TextUtils.isEmpty(code)) return code;
		code = Long.toHexString(System.currentTimeMillis());
		if (code.length() > 4) code = code.substring(code.length() - 4);
		statsPrefs.edit().putString("device_code", code).apply(); return code;
	}

	/**
	 * Writes one object with fixed marker fields k and v, base minute b, device code d, next point
	 * id n, and the points p relative to b. It returns "" on any failure, and saveStats then skips
	 * the write.
	 */
	private String buildStatsJson() {
		if (statsList.isEmpty()) return "";
		try {
			sortStats(); long timeBase = (statsList.get(0).timestamp / 60) * 60;
			JSONArray peaks = new JSONArray();
			for (WritingStatsModel model : statsList) {
				peaks.put(model.toJSONPoint(timeBase));
			}
			JSONObject index = new JSONObject();
			index.put("k", "ws"); index.put("v", 2); index.put("b", timeBase);
			index.put("d", getDeviceCode()); index.put("n", nextPointId); index.put("p", peaks);
			return index.toString();
		} catch (Exception ex) { return ""; }
	}

	// 手指移动未超过系统触摸阈值时视为点击
	private boolean isTap(MotionEvent event) {
		ViewConfiguration viewConfiguration = ViewConfiguration.get(requireContext());
		float touchSlop = viewConfiguration.getScaledTouchSlop();
		float deltaX = Math.abs(event.getRawX() - touchStartX);
		float deltaY = Math.abs(event.getRawY() - touchStartY);
		return deltaX <= touchSlop && deltaY <= touchSlop;
	}

	// 上拉时截取底部内容做模糊背景
	private void preparePullBlur() {
		if (pullBlurImage == null || wWriteBottomContentLayout == null) {
			return;
		}
		int targetHeight = wWriteBottomContentLayout.getHeight();
		if (targetHeight <= 0) {
			return;
		}
		ViewGroup.LayoutParams blurParams = pullBlurImage.getLayoutParams();
		if (blurParams != null && blurParams.height != targetHeight) {
			blurParams.height = targetHeight;
			pullBlurImage.setLayoutParams(blurParams);
		}
		Bitmap source = TOOLS.getBitmapFromView(wWriteBottomContentLayout);
		Bitmap blurBitmap = TOOLS.gaussianBlurBitmap(getContext(), source, TOOLS.dip2px(getContext(), 10));
		pullBlurImage.setImageBitmap(blurBitmap);
		pullBlurImage.setAlpha(0.89f);
	}

	private void hidePullOverlay() {
		pullHintText.setText("");
		animatePullOverlayHeight(0, 240L, this::onPullOverlayHidden);
	}

	private void onPullOverlayHidden() {
		pullOverlay.setVisibility(View.INVISIBLE);
		updatePullOverlayBackground(false);
		pullBlurImage.setAlpha(0.89f);
		pullBlurImage.setImageBitmap(null);
		isSwitchingArticle = false;
		updatePullUpPanel();
	}

	/**
	 * Runs the switch while the screen is covered, then collapses the overlay 300 ms later.
	 */
	private void onPullOverlayCovered(Runnable onCovered) {
		if (onCovered != null) {
			onCovered.run();
		}
		pullOverlay.postDelayed(this::hidePullOverlay, 300L);
	}

	private void onHeightAnimationUpdate(ValueAnimator animator) {
		int value = (Integer) animator.getAnimatedValue();
		setPullOverlayHeight(value);
	}

	/**
	 * Animates from the current layout height to the target and cancels any running animation
	 * first. A cancelled animation skips its onEnd, so a superseded callback never fires.
	 */
	private void animatePullOverlayHeight(int targetHeight, long duration, Runnable onEnd) {
		if (pullOverlay == null) {
			return;
		}
		cancelPullAnimations();
		ViewGroup.LayoutParams layoutParams = pullOverlay.getLayoutParams();
		heightAnimator = ValueAnimator.ofInt(layoutParams == null ? 0 : layoutParams.height, Math.max(0, targetHeight));
		heightAnimator.setDuration(duration);
		heightAnimator.addUpdateListener(this::onHeightAnimationUpdate);
		heightAnimator.addListener(new AnimatorListenerAdapter() {
			private boolean cancelled = false;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				heightAnimator = null;
				if (!cancelled && onEnd != null) {
					onEnd.run();
				}
			}
		});
		heightAnimator.start();
	}

	private void cancelPullAnimations() {
		if (heightAnimator != null) {
			heightAnimator.cancel();
			heightAnimator = null;
		}
		if (pullOverlay != null) {
			pullOverlay.animate().cancel();
		}
		if (pullBlurImage != null) {
			pullBlurImage.animate().cancel();
		}
	}

	private void updatePullOverlayBackground(boolean loading) {
		if (pullOverlay == null) {
			return;
		}
		pullOverlay.setBackgroundColor(getResources().getColor(R.color.BG));
	}

	private void setPullOverlayHeight(int height) {
		if (pullOverlay == null) {
			return;
		}
		ViewGroup.LayoutParams layoutParams = pullOverlay.getLayoutParams();
		layoutParams.height = Math.max(0, height);
		pullOverlay.setLayoutParams(layoutParams);
	}

	/**
	 * The overlay is anchored to the bottom of the content layout with height 0, so growing its
	 * height raises it from the bottom. The blur image also starts at height 0 until
	 * preparePullBlur sizes it.
	 */
	private void initPullOverlay() {
		pullMinHeight = TOOLS.dip2px(getContext(), 44.0f);
		pullThreshold = TOOLS.dip2px(getContext(), 200.0f);
		pullOverlay = new ConstraintLayout(getContext());
		pullOverlay.setVisibility(View.INVISIBLE);
		pullOverlay.setTranslationY(0f);
		updatePullOverlayBackground(false);
		ConstraintLayout.LayoutParams overlayParams = new ConstraintLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0);
		overlayParams.leftToLeft = 0;
		overlayParams.rightToRight = 0;
		overlayParams.bottomToBottom = 0;
		wWriteBottomContentLayout.addView(pullOverlay, overlayParams);

		pullBlurImage = new ImageView(getContext());
		pullBlurImage.setAlpha(0.89f);
		pullBlurImage.setScaleType(ImageView.ScaleType.FIT_XY);
		pullBlurImage.setEnabled(false);
		ConstraintLayout.LayoutParams blurParams = new ConstraintLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0);
		blurParams.leftToLeft = 0;
		blurParams.rightToRight = 0;
		blurParams.bottomToBottom = 0;
		pullOverlay.addView(pullBlurImage, blurParams);

		pullHintText = new TextView(getContext());
		pullHintText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		pullHintText.setTextSize(16.0f);
		pullHintText.setTypeface(Typeface.DEFAULT_BOLD);
		pullHintText.setTextColor(getResources().getColor(R.color.TEXT));
		pullHintText.setPadding(0, TOOLS.dip2px(getContext(), 8.0f), 0, 0);
		ConstraintLayout.LayoutParams hintParams = new ConstraintLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, TOOLS.dip2px(getContext(), 38.0f));
		hintParams.leftToLeft = 0;
		hintParams.rightToRight = 0;
		hintParams.topToTop = 0;
		hintParams.topMargin = TOOLS.dip2px(getContext(), 6.0f);
		pullOverlay.addView(pullHintText, hintParams);
	}

	/**
	 * A pull can start only with an article shown, nothing focused, not editing, no switch in
	 * progress, and the view at the bottom.
	 */
	private boolean canStartPull() {
		if (isSwitchingArticle) {
			return false;
		}
		if (article == null) {
			return false;
		}
		if (!isEditing && !articleTitle.hasFocus() && !articleBodyTV.hasFocus()) {
			return isAtBottom();
		}
		return false;
	}

	// 在底部上拉：超过阈值松手跳到下一章，轻点则聚焦正文末尾
	private boolean onPullTouch(View view, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			if (!canStartPull()) {
				return false;
			}
			touchStartX = event.getRawX();
			touchStartY = event.getRawY();
			pullReachedThreshold = false;
			hasNextArticle = false;
			nextArticle = findNextArticle();
			hasNextArticle = nextArticle != null;
			if (hasNextArticle) {
				nextArticleTitle = buildArticleLabel(nextArticle);
			} else {
				nextArticleTitle = "";
			}
			isPulling = true;
			hidePullUpPanelInstantly();
			preparePullBlur();
			view.getParent().requestDisallowInterceptTouchEvent(true);
			wWriteScrollview.requestDisallowInterceptTouchEvent(true);
			updatePullProgress(0f);
			return true;
		}
		if (action == MotionEvent.ACTION_MOVE) {
			if (!isPulling) {
				return false;
			}
			// Distance is upward travel only, and pulling back below the start gives 0.
			updatePullProgress(Math.max(0f, touchStartY - event.getRawY()));
			return true;
		}
		if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
			return false;
		}
		if (!isPulling) {
			return false;
		}
		boolean tapped = event.getAction() == MotionEvent.ACTION_UP && isTap(event);
		if (hasNextArticle && pullReachedThreshold && event.getAction() == MotionEvent.ACTION_UP) {
			switchToNextArticle();
		} else {
			resetPullOverlay(true);
		}
		view.getParent().requestDisallowInterceptTouchEvent(false);
		wWriteScrollview.requestDisallowInterceptTouchEvent(false);
		isPulling = false;
		pullReachedThreshold = false;
		setPullUpPanelShown(false, false);
		if (tapped) {
			focusBodyEnd();
		} else {
			updatePullUpPanel();
		}
		return true;
	}

	/**
	 * Example: a 250 dp drag with a next article makes the overlay 44 + 250 dp tall and shows the
	 * release hint, since 250 dp is past the 200 dp threshold.
	 */
	private void updatePullProgress(float distance) {
		int height = pullMinHeight + (int) Math.max(0f, distance);
		pullReachedThreshold = hasNextArticle && distance >= pullThreshold;
		pullOverlay.setVisibility(View.VISIBLE);
		pullOverlay.bringToFront();
		if (!hasNextArticle) {
			pullHintText.setText("已无更多内容");
		} else {
			pullHintText.setText(pullReachedThreshold ? "松手跳转" : nextArticleTitle);
		}
		updatePullOverlayBackground(false);
		setPullOverlayHeight(height);
	}

	/**
	 * Both paths leave the overlay visible while a switch is in progress, because the switch
	 * animation still needs it.
	 */
	private void resetPullOverlay(boolean animate) {
		if (pullOverlay == null) {
			return;
		}
		pullReachedThreshold = false;
		hasNextArticle = false;
		updatePullOverlayBackground(false);
		if (animate) {
			animatePullOverlayHeight(0, 180L, this::hidePullOverlayIfIdle);
		} else {
			cancelPullAnimations();
			pullOverlay.setTranslationY(0f);
			setPullOverlayHeight(0);
			if (!isSwitchingArticle) {
				pullOverlay.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void hidePullOverlayIfIdle() {
		if (!isSwitchingArticle) {
			pullOverlay.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Falls back to a fresh lookup when the gesture found no target, and collapses the overlay if
	 * there is still none.
	 */
	private void switchToNextArticle() {
		if (isSwitchingArticle) {
			return;
		}
		articles target = nextArticle;
		if (target == null) {
			target = findNextArticle();
		}
		if (target == null) {
			resetPullOverlay(true);
			return;
		}
		isSwitchingArticle = true;
		// The host's current uuid is set before loading, because onDismiss reads it.
		hostActivity.setArticleUUID(target.getUuid());
		pendingArticleUuid = target.getUuid();
		showPullOverlay(this::loadSwitchedArticle);
	}

	// 浮层升满屏后执行切换，再收起浮层
	private void showPullOverlay(Runnable onCovered) {
		if (pullOverlay == null) {
			if (onCovered != null) {
				onCovered.run();
			}
			return;
		}
		pullOverlay.setVisibility(View.VISIBLE);
		pullHintText.setText("正在加载");
		pullOverlay.bringToFront();
		updatePullOverlayBackground(true);
		pullBlurImage.setAlpha(0.89f);
		int contentHeight = 0;
		if (wWriteBottomContentLayout != null) {
			contentHeight = wWriteBottomContentLayout.getHeight();
		}
		int targetHeight = contentHeight <= 0 && getView() != null ? getView().getHeight() : contentHeight;
		animatePullOverlayHeight(targetHeight + TOOLS.dip2px(getContext(), 4.0f), 220L,
				() -> onPullOverlayCovered(onCovered));
		pullBlurImage.animate().alpha(0f).setDuration(200L).start();
	}

	/**
	 * onDismiss loads the new article. The second scroll is posted so it runs after the new text
	 * has been laid out.
	 */
	private void loadSwitchedArticle() {
		onDismiss();
		wWriteScrollview.scrollTo(0, 0);
		wWriteScrollview.post(this::scrollToTop);
	}

	private void scrollToTop() {
		wWriteScrollview.scrollTo(0, 0);
	}

	/**
	 * Returns the item right after the current article in the book's list. It returns null for the
	 * last item, an article not in the list, or a list of one.
	 */
	private articles findNextArticle() {
		if (article != null && !TextUtils.isEmpty(article.getUuid())) {
			List<articles> list = DataSyncManager.getInstance().getArticleList(bookUuid);
			if (list != null && list.size() > 1) {
				for (int i = 0; i < list.size() - 1; i++) {
					if (article.getUuid().equals(list.get(i).getUuid())) {
						return list.get(i + 1);
					}
				}
			}
		}
		return null;
	}

	// 文章显示名，开启章节序号时带“第N章”
	private String buildArticleLabel(articles target) {
		if (target == null) {
			return "";
		}
		String title;
		if (TextUtils.isEmpty(target.getTitle())) {
			title = "暂无标题";
		} else {
			title = target.getTitle();
		}
		if (!(Boolean) DataSyncManager.getInstance().getSpValue(DataSyncManager.getInstance().context
				.getString(R.string.HT_APPSetting_DP_ARTICLE_SN), Boolean.TRUE)) {
			return title;
		}
		List<articles> list = DataSyncManager.getInstance().getArticleList(bookUuid);
		if (list == null) {
			return title;
		}
		for (int i = 0; i < list.size(); i++) {
			if (target.getUuid().equals(list.get(i).getUuid())) {
				return "第" + (i + 1) + "章 " + title;
			}
		}
		return title;
	}

	/**
	 * A call that does not change the state does nothing. Showing fades in over 500 ms; hiding
	 * fades out over 200 ms and sets INVISIBLE only if no show came in between.
	 */
	private void setPullUpPanelShown(boolean show, boolean animate) {
		if (pullUpPanel == null) {
			return;
		}
		if (pullUpPanelShown == show) {
			return;
		}
		pullUpPanelShown = show;
		pullUpPanel.animate().cancel();
		pullUpPanel.setEnabled(show);
		if (show) {
			pullUpPanel.setVisibility(View.VISIBLE);
			pullUpPanel.bringToFront();
			if (!animate) {
				pullUpPanel.setAlpha(1f);
				return;
			}
			pullUpPanel.animate().alpha(1f).setDuration(500L).withEndAction(null).start();
		} else {
			if (!animate) {
				pullUpPanel.setAlpha(0f);
				pullUpPanel.setVisibility(View.INVISIBLE);
				return;
			}
			pullUpPanel.animate().alpha(0f).setDuration(200L).withEndAction(this::hidePullUpPanelIfClosed).start();
		}
	}

	private void hidePullUpPanelIfClosed() {
		if (!pullUpPanelShown) {
			pullUpPanel.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Only the alpha goes to 0. The panel stays visible and enabled because it is still the view
	 * receiving the pull.
	 */
	private void hidePullUpPanelInstantly() {
		if (pullUpPanel == null) {
			return;
		}
		pullUpPanel.animate().cancel();
		pullUpPanel.setAlpha(0f);
	}

	// 非编辑状态且滚动到底部时显示上拉提示
	private void updatePullUpPanel() {
		if (pullUpPanel == null) {
			return;
		}
		boolean show = !isEditing && !articleTitle.hasFocus() && !articleBodyTV.hasFocus()
				&& !isSwitchingArticle && article != null && isAtBottom();
		if (show) {
			pullUpPanel.bringToFront();
		}
		setPullUpPanelShown(show, true);
		scheduleSpacerUpdate();
	}

	/**
	 * Posted to the scroll view so the heights are read after the next layout pass.
	 */
	private void scheduleSpacerUpdate() {
		if (spacerTop != null && tailPanel != null && wWriteScrollview != null && articleBodyTV != null) {
			wWriteScrollview.post(this::updateSpacerHeight);
		}
	}

	// 内容不足一屏时用空白撑满，使尾部区域始终在最底部
	private void updateSpacerHeight() {
		ViewGroup parent = (ViewGroup) articleBodyTV.getParent();
		if (!(parent instanceof LinearLayout)) {
			return;
		}
		int contentHeight = 0;
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if (child != spacerTop && child != tailPanel) {
				contentHeight += child.getMeasuredHeight();
			}
		}
		int spacerHeight = wWriteScrollview.getHeight() - contentHeight - spacerReserveHeight;
		if (spacerHeight < 0) {
			spacerHeight = 0;
		}
		ViewGroup.LayoutParams layoutParams = spacerTop.getLayoutParams();
		if (layoutParams != null && layoutParams.height != spacerHeight) {
			layoutParams.height = spacerHeight;
			spacerTop.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Sums the measured heights of every sibling except the spacer and tail, or uses the body
	 * alone when its parent is not a LinearLayout.
	 */
	private int getContentHeight() {
		if (articleBodyTV == null) {
			return 0;
		}
		ViewGroup parent = (ViewGroup) articleBodyTV.getParent();
		if (!(parent instanceof LinearLayout)) {
			return articleBodyTV.getMeasuredHeight();
		}
		int contentHeight = 0;
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if (child != spacerTop && child != tailPanel) {
				contentHeight += child.getMeasuredHeight();
			}
		}
		return contentHeight;
	}

	/**
	 * Zero content height, as before layout, does not count as short.
	 */
	private boolean isContentShort() {
		int contentHeight = getContentHeight();
		return contentHeight > 0 && contentHeight <= wWriteScrollview.getHeight();
	}

	private int getMaxScrollY() {
		if (wWriteScrollview != null && wWriteScrollview.getChildCount() > 0) {
			return Math.max(0, wWriteScrollview.getChildAt(wWriteScrollview.getChildCount() - 1).getBottom()
					+ wWriteScrollview.getPaddingBottom() - wWriteScrollview.getHeight());
		}
		return 0;
	}

	/**
	 * Short content is always at the bottom. Otherwise being within 16 dp of the maximum scroll
	 * counts; a zero scroll range with content taller than the viewport does not.
	 */
	private boolean isAtBottom() {
		boolean atBottom = false;
		if (wWriteScrollview != null && wWriteScrollview.getHeight() > 0) {
			if (isContentShort()) {
				return true;
			}
			int maxScrollY = getMaxScrollY();
			if (maxScrollY <= 0) {
				return false;
			}
			if (wWriteScrollview.getScrollY() >= maxScrollY - TOOLS.dip2px(getContext(), 16.0f)) {
				atBottom = true;
			}
		}
		return atBottom;
	}

	private void onSpacerClick(View v) {
		focusBodyEnd();
	}

	private void onPanelClick(View v) {
		focusBodyEnd();
	}

	/**
	 * Does nothing while the IME is composing. Focusing the body fires its listener, which starts
	 * editing.
	 */
	private void focusBodyEnd() {
		if (articleBodyTV == null || articleBodyTV.hasFocus()) {
			return;
		}
		Editable editable = articleBodyTV.getText();
		if (editable == null) {
			return;
		}
		// Do not jump while candidate text is composing.
		int composingStart = BaseInputConnection.getComposingSpanStart(editable);
		int composingEnd = BaseInputConnection.getComposingSpanEnd(editable);
		if (composingStart >= 0 || composingEnd >= 0) {
			return;
		}
		articleBodyTV.requestFocus();
		articleBodyTV.setSelection(editable.length());
		showKeyboard(articleBodyTV);
	}

	/**
	 * A stored 0 means unset, so the body's current left padding is used instead.
	 */
	private int getTextLRSpace() {
		int space = (Integer) DataSyncManager.getInstance()
				.getSpValue(getActivity().getString(R.string.HT_APPSetting_writtingBodyTextLRSpace), 0);
		return space == 0 ? articleBodyTV.getPaddingLeft() : space;
	}

	private float getTextLineSpace() {
		return (Float) DataSyncManager.getInstance()
				.getSpValue(getActivity().getString(R.string.HT_APPSetting_writtingBodyTextLineSpace), 1.0f);
	}

	/**
	 * A stored 0 means unset, so the body's current pixel size is converted to sp instead.
	 */
	private int getTextSize() {
		int size = (Integer) DataSyncManager.getInstance()
				.getSpValue(getActivity().getString(R.string.HT_APPSetting_writtingBodyTextSize), 0);
		if (size == 0) {
			int px = (int) articleBodyTV.getTextSize();
			size = TOOLS.px2sp(getActivity(), px);
		}
		return size;
	}

	// 标题或正文有变化时保存文章
	private void saveArticle() {
		if (articleTitle != null && articleBodyTV != null && article != null) {
			titleDraft = articleTitle.getText().toString().trim();
			bodyDraft = articleBodyTV.getText().toString();
			if (!titleDraft.equals(article.getTitle()) || !bodyDraft.equals(article.getBody())) {
				wordCount = TOOLS.countWord(articleBodyTV.getText().toString());
				if (wordCount > 20000) {
					DataSyncManager.getInstance().showToast("字数过多，请少于2万字", DataSyncManager.TOAST_ERROR);
					wWriteTotalWords.setText(wordCount + "字");
					DataSyncManager.getInstance().updateDirtyModel(article, false);
					return;
				}
				article.setTitle(titleDraft);
				article.setBody(bodyDraft);
				article.setTotal_edit_time(article.getTotal_edit_time() + elapsedSeconds - savedSeconds);
				savedSeconds = elapsedSeconds;
				article.setWords(wordCount);
				wWriteTotalWords.setText(wordCount + "字");
				if (TextUtils.isEmpty(article.getTitle())) {
					article.setTitle("暂无标题.");
				}
				DataSyncManager.getInstance().updateDirtyModel(article, false);
				titleDraft = articleTitle.getText().toString().trim();
				bodyDraft = articleBodyTV.getText().toString();
			}
		}
	}

	/**
	 * The chapter number is the 1-based list position, and an article missing from the list shows
	 * 第1章. The watcher ignores setText here because the body is not focused, and the stats
	 * baseline is reset right after.
	 */
	private void showArticle() {
		if ((Boolean) DataSyncManager.getInstance().getSpValue(DataSyncManager.getInstance().context
				.getString(R.string.HT_APPSetting_DP_ARTICLE_SN), Boolean.TRUE)) {
			List<articles> list = DataSyncManager.getInstance().getArticleList(bookUuid);
			int chapterIndex = 0;
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getUuid().equals(article.getUuid())) {
					chapterIndex = i;
					break;
				}
			}
			wWritleSn.setVisibility(View.VISIBLE);
			wWritleSn.setText("第" + (chapterIndex + 1) + "章");
		} else {
			wWritleSn.setVisibility(View.GONE);
		}
		articleTitle.setText(article.getTitle());
		articleBodyTV.setText(article.getBody());
		wWriteTotalWords.setText(article.getWords() + "字");
		resetStatsForArticle();
		if (!TextUtils.isEmpty(article.getBody())) {
			editHelper.setDefaultText(article.getBody());
		} else {
			editHelper.setDefaultText("");
		}
		articleBodyTV.setEnabled(true);
	}

	/**
	 * preset_4 through preset_8 and preset_999 run built-in actions. Any other type inserts its
	 * content at the cursor.
	 */
	private void onQuickButtonClick(int index, View view) {
		String content = quickButtonConfigs.get(index).get("content");
		String type = quickButtonConfigs.get(index).get("type");
		if (type.equals("preset_4")) {
			articleBodyTV.getText().insert(articleBodyTV.getSelectionStart(), "“”");
			articleBodyTV.setSelection(articleBodyTV.getSelectionStart() - 1);
		} else if (type.equals("preset_5")) {
			quickFormat();
		} else if (type.equals("preset_6")) {
			showSearchMenu();
		} else if (type.equals("preset_7")) {
			if (copyToClipboard(articleBodyTV.getText().toString())) {
				Toasty.success(getActivity(), "已复制全文到粘贴板", Toast.LENGTH_SHORT, true).show();
			} else {
				Toasty.error(getActivity(), "复制不成功", Toast.LENGTH_SHORT, true).show();
			}
		} else if (type.equals("preset_8")) {
			pasteFromClipboard();
		} else if (type.equals("preset_999")) {
			openQuickMenuCustom();
		} else {
			articleBodyTV.getText().insert(articleBodyTV.getSelectionStart(), content);
		}
	}

	/**
	 * Request code 1215 comes back to onActivityResult, which rebuilds the buttons and starts a
	 * sync.
	 */
	private void openQuickMenuCustom() {
		if (!TOOLS.isNetworkAvailable(getContext())) {
			DataSyncManager.getInstance().showToast("请连接网络", DataSyncManager.TOAST_ERROR);
			return;
		}
		Intent intent = new Intent(getActivity(), Activity_quick_menu_custom.class);
		intent.putExtra("bookUUID", bookUuid);
		startActivityForResult(intent, 1215);
		getActivity().overridePendingTransition(R.anim.fade_for_history_in, 0);
	}

	// 按书籍设置生成底部快捷按钮
	private void initQuickMenu() {
		wWritingQuickMenuSv.setSwipeUpDownListener(new GuestureHorizontalScrollView.SwipeUpDownListener() {
			@Override
			public void onSwipe(int direction) {
				if (direction == GuestureHorizontalScrollView.DIRECTION_UP) {
					showKeyboard(articleBodyTV);
				} else if (direction == GuestureHorizontalScrollView.DIRECTION_DOWN) {
					hideKeyboard();
				}
			}
		});
		wWritingQuickLayout.removeAllViews();
		if (quickButtons == null) {
			quickButtons = new ArrayList<>();
			quickButtonConfigs = new ArrayList<>();
		} else {
			quickButtons.clear();
			quickButtonConfigs.clear();
		}
		BookSetting setting = ((book_details) DataSyncManager.getInstance().getModelByUuid(bookUuid)).loadBookSetting();
		if (setting.getCustomButtonArr() != null && setting.getCustomButtonArr().size() != 0) {
			quickButtonConfigs = setting.getCustomButtonArr();
			quickButtonConfigs.add(new HashMap<String, String>() {
				{
					put("content", "自定义");
					put("type", "preset_999");
				}
			});
		} else {
			quickButtonConfigs = TOOLS.getPresetButtonArr(true);
		}
		for (int i = 0; i < quickButtonConfigs.size(); i++) {
			Button button = new Button(getContext());
			button.setStateListAnimator(null);
			button.setBackground(getResources().getDrawable(R.drawable.radius_writing_btn_selector));
			button.getBackground().mutate().setAlpha(25);
			button.setTextColor(getResources().getColor(R.color.TAGTEXT));
			button.setMinWidth(0);
			button.setMinHeight(0);
			button.setMinimumWidth(0);
			button.setMinimumHeight(0);
			button.setPadding(TOOLS.dip2px(getContext(), 12.0f), 0, TOOLS.dip2px(getContext(), 12.0f), 0);
			button.setText((String) quickButtonConfigs.get(i).get("content"));
			ViewGroup.MarginLayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, TOOLS.dip2px(getContext(), 38.0f));
			params.setMargins(TOOLS.dip2px(getContext(), 5.0f), 0, 0, 0);
			wWritingQuickLayout.addView(button, params);
			quickButtons.add(button);
		}
		for (int i = 0; i < quickButtons.size(); i++) {
			int index = i;
			quickButtons.get(i).setOnClickListener(view -> onQuickButtonClick(index, view));
		}
		hideQuickMenu();
	}

	/**
	 * hideQuickMenu acts only when not editing and showQuickMenu only when editing, so a call in
	 * the wrong state does nothing. Each posts its notification.
	 */
	private void hideQuickMenu() {
		if (!isEditing) {
			quickMenuView.setVisibility(View.GONE);
			applyTextColor();
			DataSyncManager.getInstance().postNotification(R.string.notify_article_quickMenuHide);
		}
	}

	private void showQuickMenu() {
		if (isEditing) {
			updateQuickMenuVisibility();
			applyTextColor();
			DataSyncManager.getInstance().postNotification(R.string.notify_article_quickMenuShow);
		}
	}

	/**
	 * Uses the decor view's token, so the keyboard hides whichever field holds it.
	 */
	private void hideKeyboard() {
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * After 300 ms the field takes focus and the keyboard is asked to show, so a focus change made
	 * in the same frame has settled.
	 */
	private void showKeyboard(EditText editText) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				editText.requestFocus();
				((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
						.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 300L);
	}

	/**
	 * The editor action handler consumes non-enter actions, and DONE finishes editing. An
	 * enter-like action on key-down goes to onEnterAction. A non-empty selection replaces the
	 * word-count label with the selected word count.
	 */
	private void initBodyEditText() {
		if (getActivity().isFinishing()) {
			return;
		}
		articleBodyTV.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId != EditorInfo.IME_ACTION_UNSPECIFIED && actionId != EditorInfo.IME_ACTION_SEND
						&& actionId != EditorInfo.IME_ACTION_GO
						&& (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						finishEditing(true);
					}
					return true;
				}
				if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
					return true;
				}
				return onEnterAction();
			}
		});
		articleBodyTV.setOnArticleBodySelectionListener(new ArticleBodySelectionListener() {
			@Override
			public void onSelectionChanged(int start, int end) {
				if (end > start) {
					String selected = articleBodyTV.getText().subSequence(start, end).toString();
					Log.d("WritingLog", "外部" + start + "|" + end + selected);
					wWriteTotalWords.setText("选中" + TOOLS.countWord(selected) + "字");
				}
			}
		});
		articleBodyTV.addTextChangedListener(new HTextChangeWatcher());
		int textSize = getTextSize();
		articleBodyTV.setTextSize(textSize);
		float lineSpace = getTextLineSpace();
		articleBodyTV.setLineSpacing(1.0f, lineSpace);
		int lrSpace = getTextLRSpace();
		articleBodyTV.setPadding(lrSpace, 0, lrSpace, 0);
		if (DataSyncManager.getInstance().consumeFlag("Fragment_writing_initBodyInputEditText")) {
			articleBodyTV.setHint("小窍门：在底部菜单栏快速下滑可收起键盘");
		}
	}

	// 按住按钮拖动移动正文光标
	private void initCursorButton() {
		wWritingRBtn1.setOnTouchListener(new BtnBGOnTouchListen() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				super.onTouch(view, event);
				int[] location = new int[2];
				articleBodyTV.getLocationInWindow(location);
				Layout layout = articleBodyTV.getLayout();
				float touchX = event.getRawX() + wWriteScrollview.getScrollX() - 20.0f;
				int offset = layout.getOffsetForHorizontal(layout.getLineForVertical((int) (event.getRawY()
						+ wWriteScrollview.getScrollY()
						- (wWriteScrollview.getScrollY() + location[1])
						- TOOLS.dip2px(getActivity(), 78.0f))), touchX);
				int left = (int) event.getRawX() - wWriteCursor.getWidth() / 2 - 5;
				int right = wWriteCursor.getWidth() + left + 15;
				int top = (int) event.getRawY() - wWriteScrollview.getTop()
						- articleBodyTV.getTop()
						- TOOLS.dip2px(getActivity(), 100.0f)
						- (int) (wWriteCursor.getHeight() * 0.6);
				int bottom = wWriteCursor.getHeight() + top;
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					if (DataSyncManager.getInstance().consumeFlag("Fragment_writing_initCursor")) {
						Toasty.info(getActivity(), "提示: 请拖动使用", Toast.LENGTH_LONG).show();
					}
					hideKeyboard();
					if (wWriteCursor != null) {
						wWriteCursor.setVisibility(View.VISIBLE);
					}
					articleBodyTV.setSelection(offset);
					((Activity_write_index) getActivity()).pager.setScrollEnabled(false);
					return true;
				}
				if (action == MotionEvent.ACTION_UP) {
					showKeyboard(articleBodyTV);
					if (wWriteCursor != null) {
						wWriteCursor.setVisibility(View.INVISIBLE);
					}
					((Activity_write_index) getActivity()).pager.setScrollEnabled(true);
					wWritingRBtn1.setBackground(getActivity().getDrawable(R.drawable.radius_writing_btn_selector));
					styleQuickButtons();
				} else if (action == MotionEvent.ACTION_MOVE) {
					wWriteCursor.layout(left, top, right, bottom);
					articleBodyTV.setSelection(offset);
				}
				return true;
			}
		});
	}

	public void startSearch(String searchText, String replaceText) {
		articleBodyTV.requestFocus();
		showSearchMenu();
		searchWordTF.setText(searchText);
		replaceWordTF.setText(replaceText);
		searchAndHighlight(0L);
	}

	public void showWriteBgSetting() {
		bgSettingFragment = new Fragment_w_write_bg_setting();
		bgSettingFragment.show(getActivity().getSupportFragmentManager(), null);
	}

	/**
	 * Builds the share link from the share page path and shareUuid. The preview uses the first 20
	 * characters of the stored body.
	 */
	public void shareArticleLink(String shareUuid) {
		if (TOOLS.isNullOrEmpty(article)) {
			return;
		}
		TOOLS.popShareInfoWin(article.getTitle(), TOOLS.strShowLimit(article.getBody(), 20, "…"),
				DataSyncManager.serverUrl("http://www.writing-app.example/" + getString(R.string.str_share_page_getter) + shareUuid),
				getActivity());
	}

	public void hideLoading() {
		if (!TOOLS.isNullOrEmpty(loadingDialog)) {
			loadingDialog.cancel();
		}
	}

	/**
	 * The dialog is created once, cannot be cancelled, and is reused for later calls.
	 */
	public void showLoading() {
		if (TOOLS.isNullOrEmpty(loadingDialog)) {
			loadingDialog = new LoadingDialog.Builder(getActivity()).setMessage("请稍等…").setCancelable(false)
					.setCancelOutside(false).create();
		}
		loadingDialog.show();
	}

	/**
	 * A sync start disables the body, and showArticle enables it again when an article is loaded.
	 * A sync end is ignored here.
	 */
	@Override
	public void onItemSelected(MessageEvent event) {
		if (event.getId() == R.string.HT_APPSetting_WRITE_BG_MAP) {
			applyTextColor();
		} else if (event.getId() == R.string.notify_syncStart) {
			articleBodyTV.setEnabled(false);
		} else if (event.getId() != R.string.notify_syncEnd) {
			if (event.getId() == R.string.notify_materialSearchingBegin) {
				onMaterialSearchBegin();
			} else if (event.getId() == R.string.notify_materialSearchingEnd) {
				onMaterialSearchEnd(event);
			} else if (event.getId() == R.string.notify_app_onBack) {
				saveOnAppBackground();
			} else if (event.getId() == R.string.notify_shareCreator_ArticleDone) {
				shareArticleLink(TOOLS.getJsonValueByKey("shareUUID", event.getData().toString()));
			}
		}
	}

	public void saveCurrentArticle() {
		saveArticle();
	}

	/**
	 * Loads the host's current uuid, or else the book's first article, and writes that uuid back
	 * to the host. A missing or deleted article hides both editors and blanks the labels. The
	 * quick menu is rebuilt every time.
	 */
	@Override
	public void onDismiss() {
		String currentUuid = hostActivity.articleUUID;
		if (!TOOLS.isNullOrEmpty(currentUuid)) {
			article = (articles) DataSyncManager.getInstance().getModelByUuid(currentUuid);
		} else {
			List<articles> list = DataSyncManager.getInstance().getArticleList(bookUuid);
			if (list.size() > 0) {
				article = list.get(0);
				hostActivity.setArticleUUID(article.getUuid());
			}
		}
		if (!TOOLS.isNullOrEmpty(article) && article.getIs_delete() == 0L) {
			if (articleTitle != null) {
				articleTitle.setVisibility(View.VISIBLE);
			}
			if (articleBodyTV != null) {
				articleBodyTV.setVisibility(View.VISIBLE);
			}
			showArticle();
			refreshDraftCounts();
			if (!isSwitchingArticle) {
				resetPullOverlay(false);
			}
			updatePullUpPanel();
			// The posted call re-checks the panel after the new text has been laid out.
			wWriteScrollview.post(this::updatePullUpPanel);
		} else {
			wWritleSn.setText("");
			clearBackupCounts();
			if (wWriteWritingSpeed != null) {
				wWriteWritingSpeed.setText("┊字速 无数据");
			}
			if (articleTitle != null) {
				articleTitle.setVisibility(View.GONE);
			}
			if (articleBodyTV != null) {
				articleBodyTV.setVisibility(View.GONE);
			}
		}
		initQuickMenu();
	}

	/**
	 * Ends the stats session while the body still has focus, then clears focus from every field
	 * and hides both menus.
	 */
	@Override
	public void onShow() {
		articleTitle.clearFocus();
		if (articleBodyTV.hasFocus()) {
			endStatsSession();
		}
		articleBodyTV.clearFocus();
		searchWordTF.clearFocus();
		replaceWordTF.clearFocus();
		hideSearchMenu();
		hideQuickMenu();
	}

	/**
	 * Rebuilds the host's right menu as a single overflow button with ten items. Every item click
	 * calls onHide again to rebuild the menu.
	 */
	@Override
	public void onHide() {
		Activity_write_index hostActivity = (Activity_write_index) getActivity();
		LinearLayout rightMenu = (LinearLayout) hostActivity.findViewById(R.id.outline_top_menu_right_layout);
		rightMenu.removeAllViews();
		ImageButton moreButton = new ImageButton(hostActivity);
		rightMenu.addView(moreButton);
		moreButton.setImageResource(R.mipmap.ic_more_horiz_2);
		moreButton.setBackgroundColor(Color.TRANSPARENT);
		moreButton.setColorFilter(getActivity().getResources().getColor(R.color.TEXT));
		moreButton.setAlpha(0.87f);
		LinearLayout.LayoutParams moreParams = (LinearLayout.LayoutParams) moreButton.getLayoutParams();
		moreParams.height = TOOLS.dip2px(getActivity(), 46.0f);
		moreParams.width = TOOLS.dip2px(getActivity(), 46.0f);
		moreParams.rightMargin = TOOLS.dip2px(getActivity(), 4.0f);
		moreButton.setPadding(TOOLS.dip2px(getActivity(), 8.8f), TOOLS.dip2px(getActivity(), 8.8f),
				TOOLS.dip2px(getActivity(), 8.8f), TOOLS.dip2px(getActivity(), 8.8f));
		moreButton.setLayoutParams(moreParams);
		moreButton.setScaleType(ImageView.ScaleType.FIT_XY);
		DroppyMenuPopup.Builder builder = new DroppyMenuPopup.Builder(getActivity(), moreButton);
		builder.addMenuItem(new DroppyMenuItem("云上备份").setId(menuIdCloudBackup))
				.addMenuItem(new DroppyMenuItem("本地草稿").setId(menuIdLocalDraft))
				.addMenuItem(new DroppyMenuItem("分享本章").setId(menuIdShare)).addSeparator()
				.addMenuItem(new DroppyMenuItem("码字速度").setId(menuIdWritingSpeed))
				.addMenuItem(new DroppyMenuItem("导出TXT").setId(menuIdExportTxt))
				.addMenuItem(new DroppyMenuItem("生成长图").setId(menuIdLongImage)).addSeparator()
				.addMenuItem(new DroppyMenuItem("字体设置").setId(menuIdFont))
				.addMenuItem(new DroppyMenuItem("显示设置").setId(menuIdDisplay))
				.addMenuItem(new DroppyMenuItem("格式回车").setId(menuIdFormat))
				.addMenuItem(new DroppyMenuItem("写字背景").setId(menuIdBackground))
				.setXOffset(-TOOLS.dip2px(getActivity(), 25.0f));
		builder.setOnClick(new DroppyClickCallbackInterface() {
			@Override
			public void call(View v, int id) {
				if (id == menuIdCloudBackup) {
					openCloudBackup();
				} else if (id == menuIdLocalDraft) {
					openAllLocalDrafts();
				} else if (id == menuIdDisplay) {
					showDisplaySettingPop();
				} else if (id == menuIdShare) {
					shareArticle();
				} else if (id == menuIdWritingSpeed) {
					openWritingStats();
				} else if (id == menuIdExportTxt) {
					exportTxt();
				} else if (id == menuIdLongImage) {
					saveLongImage();
				} else if (id == menuIdFont) {
					showTextStylePop();
				} else if (id == menuIdFormat) {
					showEnterFormatPop();
				} else if (id == menuIdBackground) {
					showWriteBgSetting();
				}
				onHide();
			}
		});
		builder.build();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1214) {
			showKeyboard(articleBodyTV);
		} else if (requestCode == 1215) {
			initQuickMenu();
			DataSyncManager.getInstance().startSync();
		}
	}

	/**
	 * Returns the unbound view when there is no host activity, and finishes the activity when the
	 * book id is empty. editHelper must exist before onDismiss calls showArticle, and the overlay
	 * is set up before the pull-up views.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_w_writing, container, false);
		Activity_write_index activity = (Activity_write_index) getActivity();
		hostActivity = activity;
		if (activity == null) {
			DataSyncManager.getInstance().showToast("工作区域出错", DataSyncManager.TOAST_ERROR);
			return view;
		}
		bookUuid = activity.bookUUID;
		if (TextUtils.isEmpty(bookUuid)) {
			DataSyncManager.getInstance().showToast("Fragment 书籍ID出错", DataSyncManager.TOAST_ERROR);
			getActivity().finish();
			return view;
		}
		unbinder = ButterKnife.bind(this, view);
		targetWord = "";
		materialDic = new HashMap<>();
		wWriteScrollview.setAlpha(0.87f);
		editHelper = new PerformEdit(articleBodyTV);
		wWriteTotalWords.setAlpha(0.38f);
		wWriteCloudBackup.setAlpha(0.38f);
		wWriteLocalDraft.setAlpha(0.38f);
		wWriteWritingSpeed.setAlpha(0.38f);
		wWriteCloudBackup.setOnClickListener(this::onCloudBackupClick);
		wWriteLocalDraft.setOnClickListener(this::onLocalDraftClick);
		wWriteWritingSpeed.setOnClickListener(this::onWritingSpeedClick);
		loadDisplaySettings();
		wWriteScrollview.setOnScrollChangeListener(scrollListener);
		initPullOverlay();
		initPullUp();
		quickScrollDownBtn.setOnClickListener(this::scrollToBottom);
		searchWordTF.addTextChangedListener(searchWatcher);
		styleQuickButtons();
		initBodyEditText();
		initCursorButton();
		materialButton = wWritingRBtn2;
		materialButton.getBackground().mutate().setAlpha(221);
		initQuickMenu();
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseResources();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Saves on every pause. When the activity is finishing, resources are released here instead of
	 * waiting for onDestroy.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveArticle();
		if (getActivity().isFinishing()) {
			releaseResources();
		}
	}

	/**
	 * Focus, touch and key listeners are attached on every resume. Display settings and counts are
	 * reloaded so changes made on other screens show up.
	 */
	@Override
	public void onResume() {
		super.onResume();
		applyTextColor();
		articleTitle.setOnFocusChangeListener(titleFocusListener);
		articleTitle.setOnTouchListener(editTouchListener);
		articleBodyTV.setOnFocusChangeListener(bodyFocusListener);
		articleBodyTV.setOnTouchListener(editTouchListener);
		articleBodyTV.setOnKeyListener(shortcutKeyListener);
		searchWordTF.setOnFocusChangeListener(searchFocusListener);
		replaceWordTF.setOnFocusChangeListener(searchFocusListener);
		loadDisplaySettings();
		refreshDraftCounts();
	}

}
