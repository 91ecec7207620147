/*
 * Runs the main bookshelf screen: it lists the user's books either as a one-column shelf or as a
 * multi-column grid filtered by classify tabs, and it drives sync, the recent-edit shortcut and
 * per-book actions through the DataSyncManager singleton. setUpViewAndData restores the saved mode
 * and classify, and onResume checks login and database state, importing user data on a worker
 * thread if needed before calling refreshBookList and a delayed sync. Results from sync, uploads,
 * backups and server requests come back as MessageEvent codes in getMsgDone, which refreshes the
 * list and panels. refreshBookList must call computeLayout before notifying BookAdapter, because
 * the adapter reads columnCount and rowCount. Pulling the list down past a threshold starts a
 * sync, and springBackRunnable later eases the list back to the top.
 */
package com.cyvivan.apk;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import zenrabex.greendao.dao.gen.articlesDao;
import zenrabex.greendao.dao.gen.book_draft_rtsDao;
import zenrabex.greendao.dao.gen.book_draftsDao;
import zenrabex.greendao.dao.gen.book_mapsDao;
import zenrabex.greendao.dao.gen.book_volumesDao;
import zenrabex.greendao.dao.gen.inspirationsDao;
import zenrabex.greendao.dao.gen.rolesDao;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.soldeno.droppy.DroppyClickCallbackInterface;
import com.soldeno.droppy.DroppyMenuItem;
import com.soldeno.droppy.DroppyMenuPopup;
import com.cyvivan.apk.activity.auth.Activity_Quickstart;
import com.cyvivan.apk.activity.auth.Activity_login;
import com.cyvivan.apk.activity.auth.Activity_touchID;
import com.cyvivan.apk.activity.auth.Activity_userHome;
import com.cyvivan.apk.activity.view.ConfirmPopup;
import com.cyvivan.apk.activity.view.DragSyncRecyclerView;
import com.cyvivan.apk.activity.view.ExportResultPopup;
import com.cyvivan.apk.activity.view.ImagePickerPopup;
import com.cyvivan.apk.activity.view.PopInputFragment;
import com.cyvivan.apk.activity.view.PopInputFragment_WithClassifyView;
import com.cyvivan.apk.activity.write.Activity_inspiration;
import com.cyvivan.apk.activity.write.Activity_write_index;
import com.cyvivan.apk.activity.write.analyzer.Activity_analyzer;
import com.cyvivan.apk.activity.write.calendar.Activity_Calendar;
import com.cyvivan.apk.activity.write.draft.ActivityNoteList;
import com.cyvivan.apk.activity.write.draft.rich_txt.Activity_draft_Rt;
import com.cyvivan.apk.activity.write.image_uploader.GetAvatarActivity;
import com.cyvivan.apk.activity.write.local_draft.ActivityLocalDraftList;
import com.cyvivan.apk.activity.write.treeview.CornerTransform;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.BookSetting;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.book_draft_rts;
import com.cyvivan.apk.model.sync.book_drafts;
import com.cyvivan.apk.model.sync.book_maps;
import com.cyvivan.apk.model.sync.book_volumes;
import com.cyvivan.apk.model.sync.inspirations;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.model.users;
import com.cyvivan.apk.utils.TOOLS;
import com.cyvivan.apk.wxapi.PayActivity;

import es.dmoral.toasty.Toasty;

import event.MessageEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Registers itself as the DragSyncRecyclerView listener in setUpViewAndData, so onDragSync,
 * onDragRelease and onSwipe receive the pull-down and horizontal swipe gestures from the book
 * list.
 */
public class MainActivity extends Activity_base implements DragSyncRecyclerView.OnRecyclerDragSyncListener {

	/**
	 * Preference key read with default true by refreshRecentPanelState to decide whether the
	 * panel's hide button shows; closeRecentEditPanel passes it to consumeFlag and refreshes the
	 * panel state when that call returns true.
	 */
	private static final String RECENT_EDIT_CLOSE_KEY = "RecentEditPanel.close";

	/**
	 * Created on the first refreshBookList and reused afterwards through updateBooks, so the
	 * RecyclerView keeps one adapter instance.
	 */
	private BookAdapter bookAdapter;
	@BindView(R.id.main_bookListView)
	DragSyncRecyclerView bookDetailLV;
	@BindView(R.id.w_index_top_menu_tools)
	ImageButton avatarImg;
	@BindView(R.id.ic_autorenew)
	ImageView icAutorenew;
	@BindView(R.id.main_right_menu_content)
	LinearLayout rightMenuView;

	@BindView(R.id.main_drag_sync_title)
	TextView dragSyncTitleTV;
	@BindView(R.id.main_drag_sync_loading_img)
	ImageView dragSyncLoadingImg;
	@BindView(R.id.main_drag_sync_ll)
	LinearLayout dragSyncLL;
	@BindView(R.id.main_sync_frame_layout)
	FrameLayout syncFrameLayout;
	@BindView(R.id.main_recent_edit_panel)
	LinearLayout recentEditPanel;
	@BindView(R.id.main_recent_edit_title)
	TextView recentEditTitle;
	@BindView(R.id.main_recent_edit_hide)
	TextView recentEditHide;
	@BindView(R.id.ic_main_vip)
	ImageView icMainVip;
	@BindView(R.id.main_app_update_need)
	ImageView mainAppUpdateNeed;

	/**
	 * Set by showBookEditDialog and showDeleteBookDialog; their commit listeners read this field
	 * when they run, so it refers to whichever book the most recent of those dialogs was opened
	 * for.
	 */
	private book_details currentBook;
	PopInputFragment inputFragment;
	private PopInputFragment_WithClassifyView classifyFragment;
	// 书籍分类菜单
	private List<String> menuNames;
	private List<Button> menuButtons;
	@BindView(R.id.main_indicator)
	LinearLayout menuCVLayout;
	@BindView(R.id.main_indicator_sv)
	HorizontalScrollView menuHSV;
	@BindView(R.id.main_indicator_ll)
	LinearLayout menuCV;

	private AnimatorSet autorenewAnimator;

	private ImagePickerPopup uploadPopup;
	/**
	 * Set by showCoverChooser and read by onActivityResult to tag the cover upload; while it is
	 * empty the upload is skipped.
	 */
	private String currentBookUuid = "";
	/**
	 * initDone makes checkUpdate run once, after the first sync end seen while resumed; isResumed
	 * gates sync animations and list refreshes; loadingData blocks a second importData while one
	 * is running.
	 */
	private boolean initDone = false, isResumed = true, loadingData = false;
	/**
	 * The list currently shown, already narrowed to the selected classify in grid mode; adapter
	 * positions and menu positions index into this list.
	 */
	private List<book_details> books;
	private boolean isListMode = false;
	//书籍分类
	private Map<String, List<book_details>> booksByClassify;
	/**
	 * True only while onMenuClassifySelected refreshes the list, so refreshBookList keeps the
	 * existing tab buttons instead of rebuilding them.
	 */
	private boolean classifyRefreshing = false;
	/**
	 * An empty selectedClassify means no filter is applied; lastClassify is written by
	 * setClassifyFilter alongside it.
	 */
	private String selectedClassify = "", lastClassify = "";
	//书架布局相关
	private int columnCount;
	private int rowCount;
	private float cellSpacing;
	private int cellWidth;
	private int screenWidth, screenHeight;
	/**
	 * Bitmaps keyed by book uuid, filled on the UI thread after a cover is saved to disk;
	 * refreshBookList clears it on every call.
	 */
	private Map<String, Bitmap> coverCache;

	/**
	 * refreshing stays true from a released pull until the spring-back finishes; dragLocked stops
	 * the rest of a gesture from moving the list once a sync is running or the manager reports
	 * initialized.
	 */
	private Boolean refreshing = false, dragLocked = false; //刷新时，拖拽失效
	ObjectAnimator loadingAnimator;
	private Handler handler = new Handler();
	private boolean springBackRunning = false; // 标记回弹动画是否正在运行
	/**
	 * Pull distance in sp units, compared against the px2sp-converted drag distance in onDragSync
	 * and onDragRelease.
	 */
	private int dragThreshold = 130;
	private Object recentEditItem;
	Map<String, Object> extras;

	//-----------------------------------------------BOOK MENU-----------------------------------------------------
	private void showRenameClassifyDialog(final String classify) {
		// Nothing is shown for a classify with no books, so a rename always has at least one book
		// to update.
		List<book_details> selected = booksByClassify.get(classify);
		if (selected == null || selected.size() == 0)
			return;
		// The intro reports how many books the rename affects; the commit callback gets the same
		// selected list, so books added afterwards are not renamed.
		inputFragment = new PopInputFragment();
		Bundle bundle = new Bundle();
		String intro = "修改分类名：影响 " + selected.size() + "条内容，清空文字可删除分类。";
		bundle.putString("intro", intro);
		bundle.putString("title", classify);
		bundle.putBoolean("setInputBriefGone", true);
		inputFragment.setArguments(bundle);
		inputFragment.show(getSupportFragmentManager(), null);
		inputFragment.setCommitListener((String title, String content) -> onClassifyRenameConfirm(selected, title, content));
	}

	/**
	 * Builds two popups: one anchored on the avatar for account, help, manual sync and scan, and
	 * one on a freshly created overflow button whose item labels depend on current mode, theme,
	 * recent-edit and rotation settings. Item ids are the order of addMenuItem calls, so inserting
	 * an item shifts every id handled in the click callbacks. Called again after each toggle so
	 * the labels stay in step.
	 */
	private void rebuildToolbarMenus() {
		DroppyMenuPopup.Builder droppyBuilder = new DroppyMenuPopup.Builder(this, avatarImg);
		droppyBuilder.addMenuItem(new DroppyMenuItem("用户中心"))
				.addMenuItem(new DroppyMenuItem("APP帮助"))
				.addMenuItem(new DroppyMenuItem("立即同步"))
				.addMenuItem(new DroppyMenuItem("[网页版]"));
		droppyBuilder.setOnClick(new DroppyClickCallbackInterface() {
			@Override
			public void call(View v, int id) {
				if (id == 0) {
					openUserHome();
				} else if (id == 1) {
					startActivity(new Intent(MainActivity.this, Activity_Quickstart.class));
				} else if (id == 2) {
					// Manual sync only starts when a network is available; otherwise a toast is
					// shown and nothing else happens.
					boolean available = TOOLS.isNetworkAvailable(getBaseContext());
					if (available)
						DataSyncManager.getInstance().startSync();
					else {
						Toasty.info(getBaseContext(), "当前无网络", Toast.LENGTH_SHORT, true).show();
					}
				} else if (id == 3) {
					openScan();
				}
			}
		});
		droppyBuilder.build();
		// The old overflow button is removed first so repeated rebuilds leave exactly one button
		// in the right-hand menu area.
		rightMenuView.removeAllViews();
		ImageButton menuBtn = new ImageButton(this);
		rightMenuView.addView(menuBtn);
		menuBtn.setImageResource(R.drawable.ic_more_horiz_black_36dp);
		menuBtn.setBackgroundColor(Color.TRANSPARENT);
		// The cast holds because addView on the LinearLayout gave the button LinearLayout
		// parameters.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) menuBtn.getLayoutParams();
		lp.height = TOOLS.dip2px(getBaseContext(), 46);
		lp.width = TOOLS.dip2px(getBaseContext(), 46);
		lp.rightMargin = TOOLS.dip2px(getBaseContext(), 4);
		menuBtn.setPadding(TOOLS.dip2px(getBaseContext(), 8.8f), TOOLS.dip2px(getBaseContext(), 8.8f), TOOLS.dip2px(getBaseContext(), 8.8f), TOOLS.dip2px(this, 8.8f));
		menuBtn.setLayoutParams(lp);
		menuBtn.setScaleType(ImageView.ScaleType.FIT_XY);
		menuBtn.setAlpha(0.87f);
		menuBtn.setColorFilter(getBaseContext().getResources().getColor(R.color.TEXT));
		String modelName1 = isListMode ? "列表模式" : "书架模式";
		String modelName2 = isNightMode() ? "白天模式" : "黑夜模式";
		String recentText = isRecentEditEnabled() ? "关闭近编" : "最近编辑";
		// Rotation preference defaults to true when never saved; the label offers the opposite of
		// the current mode.
		boolean mhotaRotateMode = (boolean) DataSyncManager.getInstance().getSpValue(getString(R.string.HT_APPSetting_DP_SCREEN_ROTATE), true);
		String rotateText = mhotaRotateMode ? "横屏模式" : "竖屏模式";
		DroppyMenuPopup.Builder dran = new DroppyMenuPopup.Builder(this, menuBtn);
		dran.addMenuItem(new DroppyMenuItem("＋新建书"))
				.addMenuItem(new DroppyMenuItem("书籍排序"))
				.addMenuItem(new DroppyMenuItem(modelName1))
				.addMenuItem(new DroppyMenuItem(modelName2))
				.addMenuItem(new DroppyMenuItem(recentText))
				.addMenuItem(new DroppyMenuItem(rotateText))
				.addMenuItem(new DroppyMenuItem("创作日历"))
				.addMenuItem(new DroppyMenuItem("本地草稿"))
				.addMenuItem(new DroppyMenuItem("导出备份"))
				.setXOffset(-TOOLS.dip2px(this, 25));
		dran.setOnClick(new DroppyClickCallbackInterface() {
			@Override
			public void call(View v, int id) {
				if (id == 0) {
					requestNewBook();
				} else if (id == 1) {
					openBookOrder();
				} else if (id == 2) {
					// toggleBookShelfModel returns the new mode; grid mode shows the classify tabs
					// and enables swipe, shelf mode hides them, then menus and list are rebuilt
					// for the new mode.
					isListMode = DataSyncManager.getInstance().toggleBookShelfModel();
					if (isListMode)
						showMenuBar();
					else
						hideMenuBar();
					rebuildToolbarMenus();
					refreshBookList();
				} else if (id == 3) {
					if (isNightMode())
						setEnableNightMode(false);
					else
						setEnableNightMode(true);
				} else if (id == 4) {
					boolean current = isRecentEditEnabled();
					setRecentEditEnabled(!current);
				} else if (id == 5) {
					setScreenRotateMode("切换显示需要重启软件");
				} else if (id == 6) {
					openCalendar();
				} else if (id == 7) {
					openLocalDrafts();
				} else if (id == 8) {
					showExportDialog();
				}
			}
		}).setOnDismissCallback(new DroppyMenuPopup.OnDismissCallback() {
			@Override
			public void call() {

			}
		});
		dran.build();
	}

	/**
	 * Persists the setting and rebuilds the menu so its label flips. The panel is hidden straight
	 * away; when enabling, a sync is started and the panel reappears from refreshRecentEdit on the
	 * sync-end event.
	 */
	private void setRecentEditEnabled(boolean enabled) {
		DataSyncManager.getInstance().saveSetting(getString(R.string.HT_APPSetting_display_recent_edit), enabled);
		rebuildToolbarMenus();
		recentEditPanel.setVisibility(View.GONE);
		if (enabled) {
			syncData();
		}
	}

	/**
	 * isVip2 gets the large 40dp icon; otherwise a 35dp icon is dimmed to 0.18 alpha for non-VIP
	 * users and tinted with the selection color for VIP users. Every branch opens the pay page on
	 * tap.
	 */
	private void updateVipIcon() {
		if (DataSyncManager.getInstance().isVip2()) {
			icMainVip.setImageDrawable(this.getDrawable(R.mipmap.ic_vip_forever));
			ViewGroup.LayoutParams lp = icMainVip.getLayoutParams();
			lp.width = TOOLS.dip2px(this, 40);
			lp.height = TOOLS.dip2px(this, 40);
			icMainVip.setLayoutParams(lp);
			icMainVip.setScaleType(ImageView.ScaleType.CENTER);
			icMainVip.setAlpha(0.87f);
			icMainVip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPayPage();
				}
			});
		} else {
			icMainVip.setImageDrawable(this.getDrawable(R.mipmap.ic_vip_red));
			icMainVip.setScaleType(ImageView.ScaleType.FIT_CENTER);
			ViewGroup.LayoutParams lp = icMainVip.getLayoutParams();
			lp.width = TOOLS.dip2px(this, 35);
			lp.height = TOOLS.dip2px(this, 35);
			icMainVip.setLayoutParams(lp);
			if (!DataSyncManager.getInstance().isVip()) {
				icMainVip.setColorFilter(getResources().getColor(R.color.TEXT));
				icMainVip.setAlpha(0.18f);
			} else {
				icMainVip.setColorFilter(getResources().getColor(R.color.CELLSELECTED));
				icMainVip.setAlpha(0.87f);
			}
			icMainVip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPayPage();
				}
			});
		}
	}

	private void openPayPage() {
		Intent it = new Intent(this, PayActivity.class);
		startActivity(it);
	}

	/**
	 * Starts from the base context rather than the activity, which is why FLAG_ACTIVITY_NEW_TASK
	 * is added.
	 */
	private void openUserHome() {
		Intent it = new Intent(getBaseContext(), Activity_userHome.class);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getBaseContext().startActivity(it);
	}

	private void openLocalDrafts() {
		Intent it = new Intent(this, ActivityLocalDraftList.class);
		startActivity(it);
		overridePendingTransition(R.anim.fade_for_history_in, 0);
	}

	//------------------------------------------------RECENT EDIT---------------------------------------------------
	private void initRecentPanel() {
		recentEditPanel.setVisibility(View.GONE);
		recentEditPanel.bringToFront();
		setRecentPanelBackground(R.color.BG);
		recentEditTitle.setAlpha(0.87f);
		recentEditHide.setAlpha(0.18f);
		recentEditTitle.setOnClickListener(v -> onRecentTitleClick(v));
		recentEditHide.setOnClickListener(v -> onRecentHideClick(v));
		refreshRecentPanelState();
	}

	/**
	 * Shows the hide button and left-aligns the title while the flag is true, otherwise centers
	 * the title alone. The resize is posted so it runs after layout, when the frame width is
	 * known.
	 */
	private void refreshRecentPanelState() {
		boolean enable = (boolean) DataSyncManager.getInstance().getSpValue(RECENT_EDIT_CLOSE_KEY, true);
		recentEditHide.setVisibility(enable ? View.VISIBLE : View.GONE);
		recentEditTitle.setGravity(enable ? Gravity.CENTER_VERTICAL : Gravity.CENTER);
		recentEditPanel.post(() -> onRecentPanelPost());
	}

	/**
	 * Clears recentEditItem first so a hidden panel never keeps a stale item. The panel only shows
	 * when the setting is on, an item exists and its book is found and not deleted; the width fit
	 * is posted to run after the new title is laid out.
	 */
	private void refreshRecentEdit() {
		recentEditItem = null;
		if (!isRecentEditEnabled()) {
			recentEditPanel.setVisibility(View.GONE);
			return;
		}
		Object item = DataSyncManager.getInstance().getNewerArticleOrDraft();
		book_details book = findRecentBook(item);
		if (item == null || book == null) {
			recentEditPanel.setVisibility(View.GONE);
			return;
		}
		recentEditItem = item;
		String title = getRecentTitle(item);
		setRecentPanelBackground(R.color.BG);
		recentEditTitle.setText("最近：" + title);
		recentEditPanel.post(() -> onRecentLayout());
		recentEditPanel.setVisibility(View.VISIBLE);
		recentEditPanel.bringToFront();
	}

	/**
	 * Tints the panel with the tag background, then opens the item 300 ms later so the highlight
	 * is visible before the new screen covers it.
	 */
	private void highlightAndOpenRecent() {
		setRecentPanelBackground(R.color.TAGBG);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				openRecentEdit();
			}
		}, 300);
	}

	/**
	 * Turns the panel setting off and tells the user it can be reopened from the top-right menu.
	 */
	private void closeRecentEditPanel() {
		if (DataSyncManager.getInstance().consumeFlag(RECENT_EDIT_CLOSE_KEY)) {
			refreshRecentPanelState();
		}
		setRecentEditEnabled(false);
		DataSyncManager.getInstance().showToast("右上菜单再次打开", DataSyncManager.MSG_TYPE_SUCCESS);
	}

	private boolean isRecentEditEnabled() {
		return (boolean) DataSyncManager.getInstance().getSpValue(getString(R.string.HT_APPSetting_display_recent_edit), true);
	}

	/**
	 * Returns null when the item is neither an article nor a rich draft, has an empty book uuid,
	 * resolves to something other than a book, or the book has a non-zero delete flag.
	 */
	private book_details findRecentBook(Object item) {
		String bookUuid = "";
		if (item instanceof articles) {
			bookUuid = ((articles) item).getBook_uuid();
		} else if (item instanceof book_draft_rts) {
			bookUuid = ((book_draft_rts) item).getBook_uuid();
		}
		if (TextUtils.isEmpty(bookUuid))
			return null;
		Object bookItem = DataSyncManager.getInstance().findItemByUuid(bookUuid);
		if (!(bookItem instanceof book_details))
			return null;
		book_details book = (book_details) bookItem;
		if (book.getIs_delete() != 0)
			return null;
		return book;
	}

	/**
	 * Falls back to a fixed placeholder title when the item is an unknown type or its title is
	 * empty.
	 */
	private String getRecentTitle(Object item) {
		String title = "";
		if (item instanceof articles) {
			title = ((articles) item).getTitle();
		} else if (item instanceof book_draft_rts) {
			title = ((book_draft_rts) item).getTitle();
		}
		if (TextUtils.isEmpty(title)) {
			title = "未命名";
		}
		return title;
	}

	/**
	 * Rebuilds a rounded 20dp drawable each time; 255 * 0.95 truncates to alpha 242.
	 */
	private void setRecentPanelBackground(int colorRes) {
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(getResources().getColor(colorRes));
		gd.setCornerRadius(TOOLS.dip2px(getBaseContext(), 20));
		gd.setAlpha((int) (255 * 0.95));
		recentEditPanel.setBackground(gd);
	}

	/**
	 * Caps the panel at 600dp or the frame width minus 20dp, whichever is smaller, and gives the
	 * title whatever is left after padding and the hide button. For example, a 1080px frame at
	 * density 3 gives min(1800, 1080 - 60) = 1020px. Returns early before layout, while the frame
	 * width is still zero.
	 */
	private void resizeRecentPanel() {
		if (recentEditPanel == null || syncFrameLayout == null)
			return;

		ViewGroup.LayoutParams flp = recentEditPanel.getLayoutParams();
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) flp;

		int limitWidth = TOOLS.dip2px(getBaseContext(), 600);
		int frameWidthPadding = TOOLS.dip2px(getBaseContext(), 20);
		int frameWidth = syncFrameLayout.getWidth();
		if (frameWidth <= 0) {
			return;
		}

		int nextWidth = Math.min(limitWidth, Math.max(0, frameWidth - frameWidthPadding));
		int hideWidth = 0;
		if (recentEditHide.getVisibility() == View.VISIBLE) {
			// measure(0, 0) uses unspecified specs, giving the hide label's natural width even
			// while it has not been laid out.
			recentEditHide.measure(0, 0);
			hideWidth = recentEditHide.getMeasuredWidth();
		}
		int availableTitleWidth = nextWidth - recentEditPanel.getPaddingLeft() - recentEditPanel.getPaddingRight() - hideWidth;
		recentEditTitle.setMaxWidth(Math.max(0, availableTitleWidth));
		// The panel itself wraps its content; only the title's maximum width enforces the limit
		// computed above.
		lp.width = -2;
		recentEditPanel.setLayoutParams(lp);
	}

	//-------------------------------------------------NAV UI-----------------------------------------------------
	private void startSyncAnimation() {
		ObjectAnimator animator = ObjectAnimator.ofFloat(icAutorenew, "rotation", icAutorenew.getRotation(), icAutorenew.getRotation() + 360f);
		animator.setRepeatCount(ObjectAnimator.INFINITE);//无限重复
		animator.setInterpolator(new LinearInterpolator());
		ObjectAnimator animator2 = ObjectAnimator.ofFloat(icAutorenew, "alpha", icAutorenew.getAlpha(), 1f);
		animator2.setDuration(500);
		animator2.setRepeatCount(0);
		autorenewAnimator = new AnimatorSet();// 组合动画
		autorenewAnimator.setInterpolator(new LinearInterpolator());
		autorenewAnimator.playTogether(animator, animator2);// 设置动画
		autorenewAnimator.setDuration(1000);// 设置时间
		autorenewAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				Log.i("TAG", "转圈 start");
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				Log.i("TAG", "转圈 end");
			}

			// When stopSyncAnimation cancels the spin, a one-shot set turns the icon a further 300
			// degrees and fades it to zero over one second. That set replaces autorenewAnimator
			// and has no listener, so cancelling it later does not chain another animation.
			@Override
			public void onAnimationCancel(Animator animation) {
				ObjectAnimator animator = ObjectAnimator.ofFloat(icAutorenew, "rotation", icAutorenew.getRotation(), icAutorenew.getRotation() + 300f);
				animator.setRepeatCount(0);
				animator.setInterpolator(new LinearInterpolator());
				ValueAnimator animator2 = ObjectAnimator.ofFloat(icAutorenew, "alpha", icAutorenew.getAlpha(), 0f);
				animator2.setRepeatCount(0);
				autorenewAnimator = new AnimatorSet();// 组合动画
				autorenewAnimator.setInterpolator(new LinearInterpolator());
				autorenewAnimator.playTogether(animator, animator2);// 设置动画
				autorenewAnimator.setDuration(1000);// 设置时间
				autorenewAnimator.start();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				Log.i("TAG", "repeat");
			}
		});
		autorenewAnimator.start();
	}

	/**
	 * Safe to call before any sync started, since the field stays null until startSyncAnimation
	 * runs.
	 */
	private void stopSyncAnimation() {
		if (autorenewAnimator != null)
			autorenewAnimator.cancel();
	}

	/**
	 * Swiping between classifies is only enabled while the tabs are visible, in grid mode.
	 */
	private void hideMenuBar() {
		menuCVLayout.setVisibility(View.GONE);
		bookDetailLV.setEnableSwipe(false);
	}

	private void showMenuBar() {
		menuCVLayout.setVisibility(View.VISIBLE);
		bookDetailLV.setEnableSwipe(true);
	}

	/**
	 * Called from the backup-done event; it cancels the loading bar shown when the export started
	 * and shows where the file was written.
	 */
	private void showExportSuccess(String fpath) {
		loadingBarCancel();
		DataSyncManager.getInstance().showToast("成功导出", DataSyncManager.MSG_TYPE_SUCCESS);
		ViewGroup win = (ViewGroup) MainActivity.this.getWindow().getDecorView();
		ExportResultPopup exportResultPopup = new ExportResultPopup(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
			}
		});
		exportResultPopup.setTitle("导出成功");
		exportResultPopup.cancelBtn.setVisibility(View.GONE);
		exportResultPopup.commitBtn.setText("好的");
		String text = "文件位置： " + fpath;
		exportResultPopup.setContent(text);
		exportResultPopup.showAtLocation(win, Gravity.CENTER, 0, 0);
	}

	/**
	 * Confirming shows the loading bar and runs the full backup of the current list on a worker
	 * thread; completion arrives as the one-key-backup event handled in getMsgDone.
	 */
	private void showExportDialog() {
		mPopCommitWin = new ConfirmPopup(this, new View.OnClickListener() {
			private void exportAll() {
				DataSyncManager.getInstance().backupBooks(books, "云上写作", MainActivity.this, true);
			}

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.pop_commit_cancel:
						MainActivity.this.mPopCommitWin.dismiss();
						break;
					case R.id.pop_commit_commit:
						loadingBarShow();
						new Thread(() -> exportAll()).start();
						MainActivity.this.mPopCommitWin.dismiss();
						break;
				}
			}
		});
		mPopCommitWin.setMessage("云上写作\n\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\n导出 " + books.size() + " 本书籍");
		mPopCommitWin.setCommitText("开始");
		ViewGroup win = (ViewGroup) MainActivity.this.getWindow().getDecorView();
		mPopCommitWin.showAtLocation(win, Gravity.CENTER, 0, 0);
	}

	/**
	 * Converts the drag distance from pixels with TOOLS.px2sp and follows the finger until the
	 * threshold. For example, 80 sp gives header alpha 80/130 ≈ 0.62, header offset 80/3 ≈ 26.7
	 * and list offset 80 with a down arrow; at 130 or more the arrow turns up and the list stops
	 * following. Any call while a refresh is running or the manager reports initialized locks the
	 * rest of the gesture.
	 */
	@Override
	public void onDragSync(float distance) {
		float currentLocation = TOOLS.px2sp(getBaseContext(), distance);
		if (DataSyncManager.getInstance().isInitialized()) {
			dragLocked = true;
			return;
		}
		if (refreshing) {
			dragLocked = true;
			return;
		}
		if (dragLocked) {
			return;
		}
		dragSyncLL.setAlpha(currentLocation / dragThreshold);
		if (currentLocation < dragThreshold - 50)
			dragSyncLL.setY(currentLocation / 3);
		if (currentLocation < dragThreshold)
			dragSyncTitleTV.setText("↓");
		else
			dragSyncTitleTV.setText("↑");
		if (currentLocation < dragThreshold)
			bookDetailLV.setY(currentLocation);
	}

	/**
	 * A release at or past the threshold that was not locked starts the spinner and a sync; the
	 * list stays pulled down until refreshBookList, run on sync end, starts the spring-back. A
	 * shorter pull springs back at once. dragLocked is reset so the next gesture starts unlocked.
	 */
	@Override
	public void onDragRelease(float distance) {
		float currentLocation = TOOLS.px2sp(getBaseContext(), distance);
		if (currentLocation >= dragThreshold && !dragLocked) {
			refreshing = true;
			dragSyncTitleTV.setText("");
			dragSyncLoadingImg.setVisibility(View.VISIBLE);
			// The spinner animator is created once and reused on later pulls.
			if (loadingAnimator == null) {
				loadingAnimator = ObjectAnimator.ofFloat(dragSyncLoadingImg, "rotation", 0f, 360f);
				loadingAnimator.setRepeatCount(ValueAnimator.INFINITE);
				loadingAnimator.setRepeatMode(ValueAnimator.RESTART);
				loadingAnimator.setInterpolator(new LinearInterpolator());
				loadingAnimator.setDuration(1000);
			}
			loadingAnimator.start();
			DataSyncManager.getInstance().startSync();
		} else {
			startSpringBack();
		}
		dragLocked = false;
	}

	/**
	 * Moves the filter one tab with wrap-around. With three tabs, a right swipe from index 0
	 * selects index 2 and a left swipe from index 2 selects index 0. An empty selection first
	 * becomes the first tab, and a name not found among the tabs is treated as index 0.
	 */
	@Override
	public void onSwipe(int direction) {
		if (menuNames.size() == 0)
			return;

		if (TextUtils.isEmpty(selectedClassify))
			setClassifyFilter(menuNames.get(0));

		int selectedIndex = 0;
		for (int i = 0; i < menuNames.size(); i++) {
			if (menuNames.get(i).equals(selectedClassify)) {
				selectedIndex = i;
				break;
			}
		}
		if (direction == DragSyncRecyclerView.SWIPE_RIGHT) {
			selectedIndex = (selectedIndex == 0) ? menuNames.size() - 1 : selectedIndex - 1;
			setClassifyFilter(menuNames.get(selectedIndex));
			refreshBookList();
		} else if (direction == DragSyncRecyclerView.SWIPE_LEFT) {
			selectedIndex = (selectedIndex == menuNames.size() - 1) ? 0 : selectedIndex + 1;
			setClassifyFilter(menuNames.get(selectedIndex));
			refreshBookList();
		}

		Animation alphaAnimation = new AlphaAnimation(0f, 1f);
		alphaAnimation.setDuration(300);
		bookDetailLV.startAnimation(alphaAnimation);
	}

	/**
	 * Dispatches on the event code; sync start and end only act while this activity is resumed,
	 * the other codes act at any time.
	 */
	@Override
	public void getMsgDone(MessageEvent event) {
		//同步动画--------------------------------------------
		if (event.getCode() == R.string.notify_syncStart) {
			if (isResumed) {
				startSyncAnimation();
			}
		} else if (event.getCode() == R.string.notify_syncEnd) {
			if (isResumed) {
				refreshBookList();
				refreshRecentEdit();
				stopSyncAnimation();
				// The update check runs after the first sync end seen while resumed, not on every
				// later sync.
				if (!initDone) {
					DataSyncManager.getInstance().checkUpdate();
					initDone = true;
				}
			}
		} else if (event.getCode() == R.string.notify_upadteNeed) {
			Map<String, Object> extras = (Map<String, Object>) event.getData();
			showUpdatePrompt(extras);
		} else if (event.getCode() == R.string.notify_loginDone) {
			loadUserAvatar();
		} else if (event.getCode() == R.string.notify_netWorkonErr) {
			stopSyncAnimation();
		}

		else if (event.getCode() == R.string.notify_bookDragDone) {
			refreshBookList();
			// After a drag reorder the list is redrawn first and the sync starts 200 ms later.
			bookDetailLV.postDelayed(() -> syncData(), 200);
		} else if (event.getCode() == R.string.notify_logout) { //退出登录
			logout();
		} else if (event.getCode() == R.string.notify_app_onFront) {
			checkTouchIdLock();
		}

		//uploadBookCoverImg------------------------------
		else if (event.getCode() == R.string.notify_uploadBookCoverImgDone) {
			loadingBarCancel();
			onCoverUploaded(event);
		} else if (event.getCode() == R.string.notify_uploadBookCoverImgErr) {
			loadingBarCancel();
		}

		//getUniqueBookUUID---------------------------------
		else if (event.getCode() == R.string.notify_getUniqueBookUUIDDone) {
			loadingBarCancel();
			Map<String, String> map = (Map<String, String>) event.getData();
			String uuid = map.get("book_uuid");
			createNewBook(uuid);
		} else if (event.getCode() == R.string.notify_getUniqueBookUUIDErr) {
			loadingBarCancel();
		} else if (event.getCode() == R.string.notify_oneKeyBackupDone) {
			showExportSuccess((String) event.getData());
		}
	}

	/**
	 * Only acts when the fingerprint-protection setting is on; the lock screen opens 10 ms later
	 * through a posted runnable.
	 */
	private void checkTouchIdLock() {
		boolean isSet = (boolean) DataSyncManager.getInstance().getSpValue(getResources().getString(R.string.HT_APPSetting_touch_id_protection), false);
		if (!isSet)
			return;
		Log.d("hantu", "<指纹解锁>");
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent it = new Intent(MainActivity.this, Activity_touchID.class);
				startActivity(it);
				overridePendingTransition(R.anim.fade_for_history_in, 0);
			}
		}, 10);
	}

	/**
	 * Screen size is reread on each resume because computeLayout and the adapter size cells from
	 * it. The panel is hidden until a sync end decides whether it shows again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		isResumed = true;
		recentEditPanel.setVisibility(View.GONE);
		screenWidth = getBaseContext().getResources().getDisplayMetrics().widthPixels;
		screenHeight = getBaseContext().getResources().getDisplayMetrics().heightPixels;
		if (ensureLoggedIn())
			refreshAndSync();
	}

	/**
	 * Shows local data first, then starts a sync 500 ms later.
	 */
	private void refreshAndSync() {
		refreshBookList();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				syncData();
			}
		}, 500);
	}

	/**
	 * Sends the user to login when no user JSON is stored, starts the import when the database
	 * session is missing, and returns true only when both exist.
	 */
	private boolean ensureLoggedIn() {
		String usr = DataSyncManager.getInstance().getUserInfoJson();
		if (TOOLS.isNullOrEmpty(usr)) {
			Intent it = new Intent(this, Activity_login.class);
			it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(it);
			return false;
		}
		if (TOOLS.isNullOrEmpty(DataSyncManager.getInstance().daoSession)) {
			importData(usr);
			return false;
		}
		return true;
	}

	/**
	 * The loadingData guard keeps repeated resumes from starting parallel imports. The user JSON
	 * is parsed to a map and handed to syncUserDatabase on a worker thread; the UI part runs back
	 * on the main thread, stops if the activity is finishing, shows an error toast on any
	 * exception, and otherwise loads the avatar, checks the fingerprint lock and refreshes.
	 */
	private void importData(final String json) {
		if (loadingData) {
			return;
		}
		loadingData = true;
		loadingBarShow();
		loadingBarSetMsg("加载数据");
		new Thread(new Runnable() {
			@Override
			public void run() {
				Exception toastErr = null;
				try {
					DataSyncManager.getInstance();
					Map<String, Object> user = DataSyncManager.jsonMapper.readValue(json, Map.class);
					DataSyncManager.getInstance().syncUserDatabase(user);
				} catch (Exception e) {
					toastErr = e;
					e.printStackTrace();
				}
				final Exception resultErr = toastErr;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadingData = false;
						loadingBarCancel();
						if (isFinishing()) {
							return;
						}
						if (resultErr != null) {
							DataSyncManager.getInstance().showToast("数据库升级失败，请重新打开应用。", DataSyncManager.TOAST_ERROR);
							return;
						}
						loadUserAvatar();
						checkTouchIdLock();
						refreshAndSync();
						debugCheck();
					}
				});
			}
		}).start();
	}

	/**
	 * The steps run in order: clear cached covers, spring back any pulled list, reload books in
	 * saved order, rebuild classify tabs in grid mode unless a tab click is refreshing, narrow to
	 * the selected classify, then compute layout before notifying the adapter. A selected classify
	 * that is no longer a key leaves the full list shown.
	 */
	void refreshBookList() {
		coverCache.clear();
		if (bookDetailLV.getY() > 0) {
			startSpringBack();
		}
		books = DataSyncManager.getInstance().getBooksInOrder();
		if (isListMode && !classifyRefreshing) {
			booksByClassify = buildClassifyMenu(books);
		}
		if (isListMode && booksByClassify.containsKey(selectedClassify)) {
			books = booksByClassify.get(selectedClassify);
		}
		computeLayout(books);
		if (TOOLS.isNullOrEmpty(bookAdapter)) {
			bookAdapter = new BookAdapter(this, books);
			bookDetailLV.setAdapter(bookAdapter);
		} else {
			bookAdapter.updateBooks(books);
		}
		bookAdapter.notifyDataSetChanged();
		updateVipIcon();
	}

	/**
	 * StrictMode is relaxed to permit all operations on the main thread. The 150dp bottom padding
	 * with clipToPadding off lets the last row scroll clear of the floating recent-edit panel. The
	 * saved classify is passed through setClassifyFilter, which normalizes it and writes it back.
	 */
	@Override
	protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		setContentView(R.layout.activity_main);

		icAutorenew.setColorFilter(getBaseContext().getResources().getColor(R.color.TEXT));
		bookDetailLV.setMotionEventSplittingEnabled(false);
		bookDetailLV.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
		bookDetailLV.setDragSyncListener(this);
		bookDetailLV.setClipToPadding(false);
		bookDetailLV.setPadding(bookDetailLV.getPaddingLeft(), bookDetailLV.getPaddingTop(), bookDetailLV.getPaddingRight(), TOOLS.dip2px(getBaseContext(), 150));
		initRecentPanel();

		isListMode = (boolean) DataSyncManager.getInstance().getSpValue(getResources().getString(R.string.HT_APPSetting_display_book_shelf_model), false);
		coverCache = new HashMap<>();
		menuNames = new ArrayList<>();
		menuButtons = new ArrayList<>();
		selectedClassify = (String) DataSyncManager.getInstance().getSpValue(getString(R.string.HT_APPSetting_display_book_shelf_classify_selected), "");
		setClassifyFilter(selectedClassify);
		if (!isListMode) {
			hideMenuBar();
		} else {
			showMenuBar();
		}
		rebuildToolbarMenus();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onPause() {
		super.onPause();
		isResumed = false;
	}

	//书籍adapter------------------------------------------------------
	private class BookAdapter extends RecyclerView.Adapter<BookAdapter.BookViewHolder> {
		LayoutInflater inflater;
		List<book_details> books;
		Context context;

		public BookAdapter(Context context, List<book_details> books) {
			this.books = books;
			inflater = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public int getItemCount() {
			return rowCount;
		}

		/**
		 * Grid mode sizes cells from the cellSpacing computed by computeLayout; shelf mode sets
		 * the shared field to 15% of screen width. With one column, cellWidth = screenWidth - 2 *
		 * spacing; for 1080px that is 1080 - 324 = 756px. With three grid columns and 30px spacing
		 * it is (1080 - 120) / 3 = 320px. The local cellWidth hides the field of the same name.
		 */
		@Override
		public void onBindViewHolder(@NonNull BookViewHolder holder, int position) {
			int cellCount = columnCount;
			int radius = TOOLS.dip2px(context, 15);
			int textPadding = TOOLS.dip2px(context, 5);
			int rowTopMargin = TOOLS.dip2px(context, 8);
			int imgHeight = TOOLS.dip2px(context, 40);
			float textSize = 17f;

			if (!isListMode) {
				radius = TOOLS.dip2px(context, 20);
				rowTopMargin = TOOLS.dip2px(context, 50);
				cellSpacing = screenWidth * 0.3f / 2;
				textPadding = TOOLS.dip2px(context, 20);
				textSize = 30f;
			}
			int cellWidth = (int) ((screenWidth - (cellCount + 1) * cellSpacing) / cellCount);

			List<book_details> bookList = (List<book_details>) getPageBooks(position);
			holder.container.removeAllViews();
			GradientDrawable coverRadius = new GradientDrawable();
			coverRadius.setShape(GradientDrawable.RECTANGLE);
			coverRadius.setCornerRadius(radius);
			coverRadius.setColor(getResources().getColor(R.color.TAGBG));

			for (int i = 0; i < bookList.size(); i++) {
				// Converts row and column to a position in the full list; row 2, third card of
				// three gives 2 * 3 + 2 = 8. Menu and open handlers index MainActivity.books,
				// which refreshBookList keeps equal to the adapter's list.
				int bookIndex = position * cellCount + i;
				book_details book = bookList.get(i);

				LinearLayout row = new LinearLayout(context);
				LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(cellWidth, -2);
				margin.setMargins((int) cellSpacing, rowTopMargin, 0, 0);
				row.setLayoutParams(margin);
				row.setOrientation(LinearLayout.VERTICAL);
				holder.container.addView(row);

				LinearLayout card = new LinearLayout(context);
				LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(cellWidth, -2);
				card.setLayoutParams(clp);
				card.setOrientation(LinearLayout.VERTICAL);
				row.addView(card);

				ImageView coverImg = new ImageView(context);
				coverImg.setBackground(coverRadius);
				// Height is cellWidth times ratio: 4:3 portrait covers in grid mode or on a
				// portrait screen, and a 9:16 strip on a landscape shelf.
				float ratio;
				if (isListMode || screenWidth <= screenHeight)
					ratio = 1.33333334f;
				else
					ratio = 0.5625f;
				card.addView(coverImg, new LinearLayout.LayoutParams(cellWidth, (int) (cellWidth * ratio)));

				// A cover URL uses the cached bitmap when present and otherwise loads through
				// Glide; without a cover, grid mode shows a faded placeholder and shelf mode hides
				// the image.
				if (!TextUtils.isEmpty(book.getImg_cover())) {
					if (coverCache.containsKey(book.getUuid())) {
						Bitmap drawable = coverCache.get(book.getUuid());
						coverImg.setImageBitmap(drawable);
					} else {
						loadCover(book.getUuid(), book.getImg_cover(), coverImg, radius);
					}
					coverImg.setAlpha(1.0f);
				} else {
					if (isListMode) {
						coverImg.setImageDrawable(getResources().getDrawable(R.drawable.no_book_cover));
						coverImg.setAlpha(0.38f);
					} else {
						coverImg.setVisibility(View.GONE);
					}
				}

				//书名 书籍标致
				TextView bookTitle = new TextView(context);
				bookTitle.setTextSize(textSize);
				if (isListMode)
					bookTitle.setTypeface(null, Typeface.BOLD);
				String title = book.getTitle();
				bookTitle.setText(title);
				bookTitle.setTextColor(getResources().getColor(R.color.TEXT));
				bookTitle.setMaxLines(2);
				bookTitle.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
				bookTitle.setAlpha(0.87f);
				bookTitle.setPadding(0, textPadding, 0, 0);
				card.addView(bookTitle, new LinearLayout.LayoutParams(-1, -2));
				// Books flagged dirty get an extra badge under the title.
				if (book.getIs_dirty() == 1) {
					TextView dirtyText = new TextView(context);
					dirtyText.setTextSize(10);
					dirtyText.setTextColor(getResources().getColor(R.color.BG));
					dirtyText.setAlpha(0.87f);
					dirtyText.setText("未同步");

					dirtyText.setBackground(getDrawable(R.drawable.radius_sync_flag));
					card.addView(dirtyText, new LinearLayout.LayoutParams(-2, -2));
				}
				if (!isListMode) {
					if (!TextUtils.isEmpty(book.getBrief())) {
						TextView briefText = new TextView(context);
						briefText.setTextSize(15);
						briefText.setText(book.getBrief());
						briefText.setTextColor(getResources().getColor(R.color.TEXT));
						briefText.setAlpha(0.54f);
						briefText.setPadding(0, TOOLS.dip2px(context, 10), 0, 0);
						card.addView(briefText, new LinearLayout.LayoutParams(-1, -2));
					}
				}

				LinearLayout opArea = new LinearLayout(context);
				opArea.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
				opArea.setOrientation(LinearLayout.HORIZONTAL);
				row.addView(opArea);

				int padding = TOOLS.dip2px(context, 10);
				LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(imgHeight, imgHeight);
				int btnWidth = TOOLS.dip2px(context, 27), btnHeight = TOOLS.dip2px(context, 35), btnPadding = TOOLS.dip2px(context, 0);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(btnWidth, btnHeight);
				TextView noteBtn = new TextView(context);
				noteBtn.setPadding(btnPadding, 0, 0, 0);
				noteBtn.setText("稿");
				noteBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				noteBtn.setGravity(Gravity.FILL_VERTICAL);
				noteBtn.setTextColor(getColor(R.color.TEXT));
				noteBtn.setLayoutParams(lp);
				noteBtn.setAlpha(0.18f);
				noteBtn.setBackgroundColor(Color.TRANSPARENT);
				opArea.addView(noteBtn);
				noteBtn.setOnClickListener((view) -> this.onNoteClick(book, view));

				TextView settingBtn = new TextView(context);
				settingBtn.setPadding(btnPadding, 0, 0, 0);
				settingBtn.setText("设");
				settingBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				settingBtn.setGravity(Gravity.FILL_VERTICAL);
				settingBtn.setTextColor(getColor(R.color.TEXT));
				settingBtn.setLayoutParams(lp);
				settingBtn.setAlpha(0.18f);
				settingBtn.setBackgroundColor(Color.TRANSPARENT);
				opArea.addView(settingBtn);
				settingBtn.setOnClickListener((view) -> this.onSettingsClick(book, view));

				TextView inspirationBtn = new TextView(context);
				inspirationBtn.setPadding(btnPadding, 0, 0, 0);
				inspirationBtn.setText("感");
				inspirationBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				inspirationBtn.setGravity(Gravity.FILL_VERTICAL);
				inspirationBtn.setTextColor(getColor(R.color.TEXT));
				inspirationBtn.setLayoutParams(lp);
				inspirationBtn.setAlpha(0.18f);
				inspirationBtn.setBackgroundColor(Color.TRANSPARENT);
				opArea.addView(inspirationBtn);
				inspirationBtn.setOnClickListener((view) -> this.onInspirationClick(book, view));

				AppCompatImageButton moreBtn = new AppCompatImageButton(context);
				moreBtn.setScaleType(ImageView.ScaleType.FIT_XY);
				moreBtn.setPadding(padding, padding - TOOLS.dip2px(getBaseContext(), 2.2f), padding, padding - TOOLS.dip2px(getBaseContext(), 3.0f));
				moreBtn.setLayoutParams(new LinearLayout.LayoutParams(imgHeight, btnHeight));
				moreBtn.setAlpha(0.18f);
				moreBtn.setImageDrawable(getDrawable(R.drawable.ic_more_vertical_black_36dp));
				moreBtn.setBackgroundColor(Color.TRANSPARENT);
				moreBtn.setColorFilter(getColor(R.color.TEXT));
				opArea.addView(moreBtn);
				// Builds the popup for this card's overflow button now, bound to the card's list
				// position.
				showBookMenu(context, moreBtn, bookIndex);

				card.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBookClick(card, bookIndex);
					}
				});
				// A long press vibrates briefly and opens the add-inspiration dialog; returning
				// true keeps the click from also firing.
				card.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
						vib.vibrate(20);
						showAddInspirationDialog(book.getUuid());
						return true;
					}
				});
			}
		}

		private void onInspirationClick(book_details book, final View view) {
			openInspiration(view, book.getUuid());
		}

		private void onSettingsClick(book_details book, final View view) {
			openBookDirectly(view, book.getUuid());
		}

		private void onNoteClick(book_details book, final View view) {
			openNoteList(view, book.getUuid());
		}

		@NonNull
		@Override
		public BookViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.cell_book_list_cell, parent, false);
			return new BookViewHolder(view);
		}

		/**
		 * Returns the slice from page * columnCount up to columnCount books, stopping at the list
		 * end. For 7 books in 3 columns, page 2 yields only index 6.
		 */
		private Object getPageBooks(int page) {
			List<book_details> books = new ArrayList<>();
			for (int i = page * columnCount; i < this.books.size(); i++) {
				if (i - page * columnCount == columnCount)
					break;
				books.add(this.books.get(i));
			}
			return books;
		}

		public void updateBooks(List<book_details> books) {
			this.books = books;
		}

		public class BookViewHolder extends RecyclerView.ViewHolder {
			public LinearLayout container;

			public BookViewHolder(View itemView) {
				super(itemView);
				container = itemView.findViewById(R.id.cell_draft_list_content);
			}
		}
	}

	//点击事件------------------------------------------------------------------
	private void openRecentEdit() {
		Object item = DataSyncManager.getInstance().getNewerArticleOrDraft();
		book_details book = findRecentBook(item);
		if (item == null || book == null) {
			recentEditPanel.setVisibility(View.GONE);
			DataSyncManager.getInstance().showToast("最新编辑内容不存在", DataSyncManager.TOAST_ERROR);
			return;
		}
		if (item instanceof articles) {
			articles article = (articles) item;
			Intent it = new Intent(this, Activity_write_index.class);
			it.putExtra("bookUUID", book.getUuid());
			it.putExtra("articleUUID", article.getUuid());
			it.putExtra("autoOpenWriting", true);
			startActivity(it);
		} else if (item instanceof book_draft_rts) {
			book_draft_rts draft = (book_draft_rts) item;
			Intent it = new Intent(this, Activity_draft_Rt.class);
			it.putExtra("draftUUID_Rt", draft.getUuid());
			startActivity(it);
		}
	}

	/**
	 * Null or empty becomes the empty no-filter value, which is saved to preferences along with
	 * any other choice.
	 */
	void setClassifyFilter(String selectedClassify) {
		if (TextUtils.isEmpty(selectedClassify))
			selectedClassify = "";
		lastClassify = selectedClassify;
		this.selectedClassify = selectedClassify;
		String key = getString(R.string.HT_APPSetting_display_book_shelf_classify_selected);
		DataSyncManager.getInstance().saveSetting(key, this.selectedClassify);
	}

	/**
	 * Menu ids follow the order of addMenuItem calls and are mapped to actions in
	 * onBookMenuSelected.
	 */
	private void showBookMenu(final Context context, final ImageButton view, final int position) {
		DroppyMenuPopup.Builder droppyBuilder = new DroppyMenuPopup.Builder(context, view);
		droppyBuilder.addMenuItem(new DroppyMenuItem("阅读模式"))
				.addMenuItem(new DroppyMenuItem("创作分析"))
				.addMenuItem(new DroppyMenuItem("修改书籍"))
				.addMenuItem(new DroppyMenuItem("封面设定"))
				.addMenuItem(new DroppyMenuItem("导出备份"))
				.addMenuItem(new DroppyMenuItem("删除"));
		droppyBuilder.setOnClick((v, id) -> this.onBookMenuSelected(position, v, id));
		droppyBuilder.build();
	}

	private void openBookOrder() {
		Intent it = new Intent(this, Activity_book_drag_order.class);
		startActivity(it);
		overridePendingTransition(R.anim.fade_for_history_in, 0);
	}

	// 非VIP书籍数量受限；向服务器申请新书UUID，结果由 notify_getUniqueBookUUIDDone 返回
	private void requestNewBook() {
		if (!DataSyncManager.getInstance().isVip() && DataSyncManager.getInstance().getBooksInOrder().size() > 10) {
			DataSyncManager.getInstance().showToast("书籍已超10本，" + getResources().getString(R.string.str_PleaseUpgradeVIP), DataSyncManager.TOAST_ERROR);
			return;
		}
		if (!TOOLS.isNetworkAvailable(getBaseContext())) {
			DataSyncManager.getInstance().showToast("需要网络", DataSyncManager.TOAST_ERROR);
			return;
		}
		loadingBarShow();
		DataSyncManager.getInstance().requestUniqueBookUuid();
	}

	/**
	 * Plays a quick press-down and release scale, but opens the book immediately rather than after
	 * the animation.
	 */
	private void onBookClick(final View v, int position) {
		v.animate().scaleX(0.98f).scaleY(0.98f).setDuration(80).withEndAction(new Runnable() {
			@Override
			public void run() {
				v.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
			}
		}).start();
		openBook(position);
	}

	private void openCalendar() {
		Intent it = new Intent(this, Activity_Calendar.class);
		startActivity(it);
	}

	/**
	 * Returns true so a long press on a tab does not also count as a click.
	 */
	private boolean onMenuLongClick(View v) {
		Button m = ((Button) v);
		renameMenuClassify(m);
		return true;
	}

	/**
	 * Clears the flag and removes any queued spring-back step, so the loop stops even if a step
	 * was already posted.
	 */
	private void stopSpringBack() {
		springBackRunning = false;
		handler.removeCallbacks(springBackRunnable);
	}

	/**
	 * Request code 0 is the one onActivityResult treats as a picked cover; each branch also
	 * dismisses the picker popup.
	 */
	private void onCoverOptionClick(book_details book, View v) {
		switch (v.getId()) {
			case R.id.pop_upload_img_btn1: {
				Intent intent = new Intent(MainActivity.this, GetAvatarActivity.class);
				intent.putExtra("input-type", 3);
				startActivityForResult(intent, 0);
				uploadPopup.dismiss();
				break;
			}
			case R.id.pop_upload_img_btn2: //删除封面
				showDeleteCoverConfirm(book);
				uploadPopup.dismiss();
				break;
			case R.id.pop_upload_img_btn_cancel: //取消
				uploadPopup.dismiss();
				break;
		}
	}

	//分类菜单监听器
	private void onMenuClassifySelected(Button m) {
		for (int i = 0; i < menuButtons.size(); i++) {
			Button cmp = menuButtons.get(i);
			if (cmp.equals(m)) {
				if (selectedClassify.equals(menuNames.get(i))) {
					setClassifyFilter("");
					unhighlightButton(cmp);
				} else {
					setClassifyFilter(menuNames.get(i));
					highlightButton(cmp);
				}
				DataSyncManager.getInstance().saveSetting(getString(R.string.HT_APPSetting_display_book_shelf_classify_selected), selectedClassify);
				classifyRefreshing = true;
				refreshBookList();
				classifyRefreshing = false;
			} else {
				unhighlightButton(cmp);
			}
		}
	}

	/**
	 * Runs on a worker thread started from the book menu, reading the list as it is at that moment
	 * and naming the backup after the book.
	 */
	private void exportBookBackup(int position) {
		List<book_details> books = new ArrayList<>();
		books.add(this.books.get(position));
		DataSyncManager.getInstance().backupBooks(books, this.books.get(position).getTitle(), this, false);
	}

	private void debugCheck() {
		if (!TOOLS.isDebugVersion(getBaseContext()))
			return;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
			}
		}, 200);
	}

	/**
	 * The flag keeps a second call from posting another copy of the step loop while one is
	 * running.
	 */
	private void startSpringBack() {
		if (!springBackRunning) {
			springBackRunning = true;
			handler.post(springBackRunnable);
		}
	}

	/**
	 * Each step moves the list up by a fifth of its offset and fades the header by 0.3, reposting
	 * itself until the offset reaches 5px. From 100px that is 80, 64, 51.2, and so on, stopping
	 * after 14 steps. The final step resets positions, hides the spinner and clears refreshing so
	 * pulls work again.
	 */
	private Runnable springBackRunnable = new Runnable() {
		@Override
		public void run() {
			// 回弹效果
			if (bookDetailLV.getY() <= 5f) {
				stopSpringBack();
				bookDetailLV.setY(0);
				dragSyncLL.setAlpha(0);
				dragSyncLoadingImg.setVisibility(View.GONE);
				if (loadingAnimator != null) {
					loadingAnimator.cancel();
				}
				refreshing = false;
			} else {
				bookDetailLV.setY(bookDetailLV.getY() - bookDetailLV.getY() / 5);
				if (dragSyncLL.getAlpha() > 0) {
					dragSyncLL.setAlpha(dragSyncLL.getAlpha() - 0.3f);
				}
			}
			// 如果回弹动画还在运行，继续执行这个Runnable
			if (springBackRunning) {
				handler.post(this);
			}
		}
	};

	/**
	 * Only scrolls when the button is partly off either edge, and then places its center at 20% of
	 * screen width. With a 1080px screen, left 1500 and width 200, it scrolls to 1500 - 216 + 100
	 * = 1384, putting the center at 216px.
	 */
	private void scrollMenuToShow(int selectedIndex) {
		int left = (int) menuButtons.get(selectedIndex).getX();
		int w = menuButtons.get(selectedIndex).getWidth();
		int scrollX = menuHSV.getScrollX();
		if (left + w - scrollX > screenWidth || left - scrollX < 0) {
			menuHSV.smoothScrollTo((int) (left - screenWidth * 0.2 + w / 2), 0);
		}
	}

	private void onRecentPanelPost() {
		resizeRecentPanel();
	}

	private void onRecentLayout() {
		resizeRecentPanel();
	}

	/**
	 * The first tab is never renamed, and only a long press on the tab that is already selected
	 * opens the rename dialog.
	 */
	private void renameMenuClassify(Button m) {
		for (int i = 0; i < menuButtons.size(); i++) {
			if (i == 0)
				continue;
			Button cmp = menuButtons.get(i);
			if (m.equals(cmp)) {
				if (this.selectedClassify.equals(menuNames.get(i))) { //长按已选中的分类
					Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					vib.vibrate(20);
					showRenameClassifyDialog(selectedClassify);
					Log.d("hantu", "长按修改Tag:" + selectedClassify);
					break;
				}
			}
		}
	}

	//-----------------------------------------------ACTIVITY CALLBACK---------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == 0) {
			String fileP = TOOLS.cacheImgToLocal(uploadPopup.getResultImage(data), getBaseContext());
			File file = new File(fileP);
			if (!file.exists())
				return;
			loadingBarShow();
			String uuid = currentBookUuid;
			if (TextUtils.isEmpty(uuid))
				return;
			RequestBody book_uuid = RequestBody.create(uuid, MediaType.parse("multipart/form-data"));
			RequestBody fileBody = RequestBody.create(file, MediaType.parse("image/*"));
			MultipartBody.Part form = MultipartBody.Part.createFormData("book_cover_img", file.getName(), fileBody);
			DataSyncManager.getInstance().uploadBookCover(book_uuid, form);
		}
	}

	//返回键退出应用！
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			mPopCommitWin = new ConfirmPopup(this, new View.OnClickListener() {
				public void onClick(View v) {
					switch (v.getId()) {
						case R.id.pop_commit_cancel:
							MainActivity.this.mPopCommitWin.dismiss();
							break;
						case R.id.pop_commit_commit:
							MainActivity.this.mPopCommitWin.dismiss();
							goHome();
							break;
					}
				}
			});
			ViewGroup win = (ViewGroup) MainActivity.this.getWindow().getDecorView();
			String msg = "退出啦!";
			mPopCommitWin.setMessage(msg);
			mPopCommitWin.showAtLocation(win, Gravity.CENTER, 0, 0);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	//静态方法-------------------------------------------
	public static Map<String, Object> groupBooksByClassify(List<book_details> books, String defaultLabel, String extraLabel) {
		Map<String, List<book_details>> classification = new HashMap<>();
		for (int i = 0; i < books.size(); i++) {
			book_details book = books.get(i);
			BookSetting s = book.loadBookSetting();
			String classify = s.getClassify();
			if (TextUtils.isEmpty(classify))
				classify = "";
			if (!TextUtils.isEmpty(classify)) {
				List<book_details> group;
				if (classification.containsKey(classify)) {
					group = classification.get(classify);
				} else {
					group = new ArrayList<>();
				}
				group.add(book);
				classification.put(classify, group);
			}
			if (!TextUtils.isEmpty(defaultLabel)) {
				if (!classify.equals(defaultLabel)) {
					List<book_details> group;
					if (classification.containsKey(defaultLabel)) {
						group = classification.get(defaultLabel);
					} else {
						group = new ArrayList<>();
					}
					group.add(book);
					classification.put(defaultLabel, group);
				}
			}
		}
		List<String> menu = new ArrayList<>(classification.keySet());
		Collections.sort(menu, (a, b) -> reverseCompare(a, b));
		Collections.sort(menu, (a, b) -> compareByCount(classification, a, b));
		if (menu.size() == 2) {
			String firstEntry = menu.get(0);
			if (!firstEntry.contains(defaultLabel))
				Collections.swap(menu, 0, 1);
		}
		if (!TextUtils.isEmpty(extraLabel)) {
			menu.add(extraLabel);
			classification.put(extraLabel, new ArrayList<>());
		}
		Map<String, Object> result = new HashMap<>();
		result.put("menuArr", menu);
		result.put("classifyDic", classification);
		return result;
	}

	/**
	 * Returns the second group's size minus the first's, so larger groups sort first.
	 */
	private static int compareByCount(Map classification, String a, String b) {
		List<book_details> la = (List<book_details>) classification.get(a);
		List<book_details> lb = (List<book_details>) classification.get(b);
		return lb.size() - la.size();
	}

	private static int reverseCompare(String a, String b) {
		return b.compareTo(a);
	}

	/**
	 * Shows the update icon and keeps the server map so the dialog opens only when tapped.
	 */
	private void showUpdatePrompt(Map<String, Object> m) {
		mainAppUpdateNeed.setVisibility(View.VISIBLE);
		mainAppUpdateNeed.setColorFilter(getResources().getColor(R.color.TEXT));
		mainAppUpdateNeed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showUpdateDialog(m);
			}
		});
	}

	/**
	 * The map must hold url and content; a random query value is added so each opened URL differs,
	 * and each # in the content becomes a blank line.
	 */
	private void showUpdateDialog(Map<String, Object> m) {
		ViewGroup win = (ViewGroup) MainActivity.this.getWindow().getDecorView();
		ExportResultPopup exportResultPopup = new ExportResultPopup(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (id == R.id.update_commit_btn) {
					// 指定跳转网页的地址
					Uri uri = Uri.parse(m.get("url").toString() + "?random=" + Math.random());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			}
		});
		String text = m.get("content").toString();
		exportResultPopup.setContent(text.replace("#", "\n\n"));
		exportResultPopup.showAtLocation(win, Gravity.CENTER, 0, 0);
	}



	private void highlightButton(Button m) {
		Animation animation = new AlphaAnimation(0.54f, 0.87f);
		animation.setDuration(150);
		m.setAlpha(0.87f);
		m.setBackground(getResources().getDrawable(R.drawable.radius_root_classify_btn_selected));
		m.setTextColor(getResources().getColor(R.color.BG));
		m.setAnimation(animation);
	}

	private void unhighlightButton(Button v) {
		v.setAlpha(0.38f);
		v.setBackground(null);
		v.setTextColor(getResources().getColor(R.color.TEXT));
	}

	private void goHome() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Glide center-crops and rounds the cover. On success, a worker thread writes the shown
	 * drawable to disk and caches it; the listener returns false so Glide still sets the image
	 * into the view.
	 */
	private void loadCover(String uuid, String imgURL, ImageView img, int radius) {
		RequestOptions options = new RequestOptions().transforms(new CenterCrop(), new CornerTransform(radius, 0, CornerTransform.CornerType.ALL));
		Glide.with(getApplicationContext())
				.load(imgURL)
				.apply(options)
				.listener(new RequestListener<Drawable>() {
					private void saveCover(Drawable bm, String uuid) {
						saveCoverToFile(bm, uuid);
					}

					@Override
					public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
						return false;
					}

					@Override
					public boolean onResourceReady(Drawable bm, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
						new Thread(() -> saveCover(bm, uuid)).start();
						return false;
					}
				})
				.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
				.into(img);

	}

	/**
	 * Writes a JPEG at quality 80 to the app data folder, named by book uuid, creating the folder
	 * on first use. The cache write is posted to the UI thread, the thread that reads and clears
	 * coverCache.
	 */
	private void saveCoverToFile(Drawable drawable, String uuid) {
		String path = getBaseContext().getApplicationInfo().dataDir + "/BookCoverImg";
		File d = new File(path);
		if (!d.isDirectory())
			d.mkdir();
		if (drawable != null) {
			Bitmap bitmap = TOOLS.drawableToBitmap(drawable);
			path = path + "/" + uuid + ".jpg";
			File file = new File(path);
			try {
				FileOutputStream out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.flush();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (bitmap != null)
				runOnUiThread(() -> coverCache.put(uuid, bitmap));
		}
	}

	/**
	 * Confirming blanks the cover URL, marks the book dirty and redraws the list.
	 */
	private void showDeleteCoverConfirm(final book_details book) {
		mPopCommitWin = new ConfirmPopup(this, new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.pop_commit_cancel:
						MainActivity.this.mPopCommitWin.dismiss();
						break;
					case R.id.pop_commit_commit:
						book.setImg_cover("");
						DataSyncManager.getInstance().updateDirtyModel(book, true);
						refreshBookList();
						MainActivity.this.mPopCommitWin.dismiss();
						break;
				}
			}
		});
		ViewGroup win = (ViewGroup) MainActivity.this.getWindow().getDecorView();
		mPopCommitWin.setMessage("封面删除后无法恢复");
		mPopCommitWin.showAtLocation(win, Gravity.CENTER, 0, 0);
	}

	/**
	 * VIP only. The uuid is recorded before checking USN, and a book with USN 0 gets a sync-first
	 * toast instead of the picker.
	 */
	private void showCoverChooser(int position) {
		if (!DataSyncManager.getInstance().isVip()) {
			DataSyncManager.getInstance().showToast(getResources().getString(R.string.str_PleaseUpgradeVIP), DataSyncManager.TOAST_ERROR);
			return;
		}
		book_details book = this.books.get(position);
		currentBookUuid = book.getUuid();
		if (book.getUSN() == 0) {
			DataSyncManager.getInstance().showToast("请先同步数据", DataSyncManager.TOAST_ERROR);
		} else {
			uploadPopup = new ImagePickerPopup(MainActivity.this, (View v) -> this.onCoverOptionClick(book, v));
			ViewGroup win = (ViewGroup) MainActivity.this.getWindow().getDecorView();
			uploadPopup.setFirstBtnText("从相册中选择");
			uploadPopup.showAtLocation(win, Gravity.CENTER, 0, 0);
		}
	}

	/**
	 * Bolds the tapped label at full alpha as feedback; the style lasts until the row is rebound.
	 */
	private void openBookDirectly(View v, String uuid) {
		if (v instanceof TextView) {
			v.setAlpha(1f);
			((TextView) v).setTypeface(Typeface.DEFAULT_BOLD);
		}
		DataSyncManager.getInstance().openOutline(this, uuid, null, -1, false);
	}

	/**
	 * Grid mode fits as many 150dp cells with 12dp gaps as the width allows, with a minimum of
	 * three columns at 10dp gaps. At 1080px and density 3, (1080 - 36) / 486 gives 2, so it
	 * becomes 3 columns at 30px; rows round up, so 8 books need 3 rows. Shelf mode uses one
	 * column, one row per book and 18% side spacing, which onBindViewHolder then changes to 15%.
	 */
	private void computeLayout(List<book_details> data) {
		cellWidth = TOOLS.dip2px(getBaseContext(), 150);
		cellSpacing = TOOLS.dip2px(getBaseContext(), 12);

		if (isListMode) {
			columnCount = (int) ((screenWidth - cellSpacing) / (cellWidth + cellSpacing));
			if (columnCount < 3) {
				columnCount = 3;
				cellSpacing = TOOLS.dip2px(getBaseContext(), 10);
			}
			rowCount = data.size() / columnCount;
			if ((data.size() % columnCount) > 0)
				rowCount += 1;
		} else { //如果是书架滚动界面
			columnCount = 1;
			cellSpacing = (int) ((screenWidth - screenWidth * 0.64) / 2);
			rowCount = data.size();
		}
	}

	/**
	 * Non-VIP users are blocked once the book has more than 100 inspirations. On commit the second
	 * value is the text and the third the parent uuid, and an empty text keeps the dialog open
	 * with an error.
	 */
	private void showAddInspirationDialog(String book_uuid) {
		List<inspirations> inspirationsList = DataSyncManager.getInstance().getInspirationsByBookUuid(book_uuid, null);
		if (!DataSyncManager.getInstance().isVip() && inspirationsList.size() > 100) {
			DataSyncManager.getInstance().showToast("条数已超100条" + getResources().getString(R.string.str_PleaseUpgradeVIP), DataSyncManager.TOAST_ERROR);
			return;
		}
		classifyFragment = new PopInputFragment_WithClassifyView();
		Bundle bundle = new Bundle();
		bundle.putString("bookUUID", book_uuid);
		bundle.putInt("menuType", 1);
		classifyFragment.setArguments(bundle);
		classifyFragment.show(getSupportFragmentManager(), null);
		classifyFragment.setOnCommitListener(new PopInputFragment_WithClassifyView.OnCommitListener() {
			@Override
			public void onCommit(@NonNull String s1, @NonNull String s2, @NonNull String s3) {
				if (!TOOLS.isNullOrEmpty(s2)) {
					inspirations iModel = inspirations.initWithBook_uuid(book_uuid);
					iModel.setBrief(s2);
					iModel.setParent_uuid(s3);
					DataSyncManager.getInstance().insertAndSync(iModel, false);
					DataSyncManager.getInstance().showToast("添加成功", DataSyncManager.MSG_TYPE_SUCCESS);
					classifyFragment.dismiss();
				} else {
					Toasty.error(getBaseContext(), "请填写内容", Toast.LENGTH_SHORT, true).show();
				}
			}
		});
	}

	/**
	 * Deletion requires typing the exact book title. It then deletes or marks deleted every
	 * volume, article, role, inspiration, map, draft and rich draft with this book uuid before the
	 * book itself, and finally starts a sync and redraws the list.
	 */
	private void showDeleteBookDialog(int position) {
		currentBook = books.get(position);
		inputFragment = new PopInputFragment();
		Bundle bundle = new Bundle();
		String intro = "重要！！删除后将无法恢复！请输入书名确认删除！";
		bundle.putString("intro", intro);
		bundle.putBoolean("setInputBriefGone", true);
		inputFragment.setArguments(bundle);
		inputFragment.show(getSupportFragmentManager(), null);
		inputFragment.setCommitListener(new PopInputFragment.CommitListener() {
			@Override
			public void onCommit(String title, String content) {
				boolean isTitleNullEmpty = TOOLS.isNullOrEmpty(title);
				if (isTitleNullEmpty || !title.equals(currentBook.getTitle())) {
					Toasty.error(getBaseContext(), "书名不正确", Toast.LENGTH_SHORT, true).show();
				} else {
					List<book_volumes> needDeleteVol = DataSyncManager.getInstance().daoSession.getBook_volumesDao().queryBuilder().where(book_volumesDao.Properties.Book_uuid.eq(currentBook.getUuid())).build().list();
					for (int i = 0; i < needDeleteVol.size(); i++) {
						DataSyncManager.getInstance().deleteOrMarkDeleted(needDeleteVol.get(i), false);
					}
					List<articles> needDeleteArt = DataSyncManager.getInstance().daoSession.getArticlesDao().queryBuilder().where(articlesDao.Properties.Book_uuid.eq(currentBook.getUuid())).build().list();
					for (int i = 0; i < needDeleteArt.size(); i++) {
						DataSyncManager.getInstance().deleteOrMarkDeleted(needDeleteArt.get(i), false);
					}
					List<roles> needDeleteRoles = DataSyncManager.getInstance().daoSession.getRolesDao().queryBuilder().where(rolesDao.Properties.Book_uuid.eq(currentBook.getUuid())).build().list();
					for (int i = 0; i < needDeleteRoles.size(); i++) {
						DataSyncManager.getInstance().deleteOrMarkDeleted(needDeleteRoles.get(i), false);
					}
					List<inspirations> needDeleteInspiration = DataSyncManager.getInstance().daoSession.getInspirationsDao().queryBuilder().where(inspirationsDao.Properties.Book_uuid.eq(currentBook.getUuid())).build().list();
					for (int i = 0; i < needDeleteInspiration.size(); i++) {
						DataSyncManager.getInstance().deleteOrMarkDeleted(needDeleteInspiration.get(i), false);
					}
					List<book_maps> needDeleteMaps = DataSyncManager.getInstance().daoSession.getBook_mapsDao().queryBuilder().where(book_mapsDao.Properties.Book_uuid.eq(currentBook.getUuid())).build().list();
					for (int i = 0; i < needDeleteMaps.size(); i++) {
						DataSyncManager.getInstance().deleteOrMarkDeleted(needDeleteMaps.get(i), false);
					}
					List<book_drafts> needDeleteDrafts = DataSyncManager.getInstance().daoSession.getBook_draftsDao().queryBuilder().where(book_draftsDao.Properties.Book_uuid.eq(currentBook.getUuid())).build().list();
					for (int i = 0; i < needDeleteDrafts.size(); i++) {
						DataSyncManager.getInstance().deleteOrMarkDeleted(needDeleteDrafts.get(i), false);
					}
					List<book_draft_rts> needDeleteDraftRt = DataSyncManager.getInstance().daoSession.getBook_draft_rtsDao().queryBuilder().where(book_draft_rtsDao.Properties.Book_uuid.eq(currentBook.getUuid())).build().list();
					for (int i = 0; i < needDeleteDraftRt.size(); i++) {
						DataSyncManager.getInstance().deleteOrMarkDeleted(needDeleteDraftRt.get(i), false);
					}
					DataSyncManager.getInstance().deleteOrMarkDeleted(currentBook, false);
					DataSyncManager.getInstance().startSync();
					refreshBookList();
					inputFragment.dismiss();
				}
			}
		});
	}

	//打开阅读模式
	private void openReadModel(int position) {
		Intent intent = new Intent(getBaseContext(), Activity_readModel.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("book_uuid", books.get(position).getUuid());
		intent.putExtra("scrollToSN", 0);
		getBaseContext().startActivity(intent);
	}

	private void openNoteList(View v, String uuid) {
		if (v instanceof TextView) {
			v.setAlpha(1f);
			((TextView) v).setTypeface(Typeface.DEFAULT_BOLD);
		}
		Intent it = new Intent(this, ActivityNoteList.class);
		it.putExtra("book_uuid", uuid);
		startActivity(it);
		overridePendingTransition(R.anim.drop_from_top, R.anim.stable);
	}

	private void openInspiration(View v, String uuid) {
		if (v instanceof TextView) {
			v.setAlpha(1f);
			((TextView) v).setTypeface(Typeface.DEFAULT_BOLD);
		}
		Intent it = new Intent(this, Activity_inspiration.class);
		it.putExtra("book_uuid", uuid);
		it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(it);
		overridePendingTransition(R.anim.drop_from_top, R.anim.stable);
	}

	/**
	 * The first call, as decided by consumeFlag, also shows a hint that a long press adds an
	 * inspiration.
	 */
	private void openBook(int position) {
		if (books.isEmpty()) {
			return;
		}
		//检测是否是初次使用
		if (DataSyncManager.getInstance().consumeFlag("MainActivity_openBook")) {
			DataSyncManager.getInstance().showToast("长按书籍 可添加灵感", DataSyncManager.MSG_TYPE_SUCCESS);
		}

		Intent intent = new Intent(this, Activity_write_index.class);
		intent.putExtra("bookUUID", books.get(position).getUuid());
		startActivity(intent);
	}

	/**
	 * Uses the account icon URL cropped to a circle, or the default icon when there is none.
	 */
	private void loadUserAvatar() {
		users u = DataSyncManager.getInstance().getLoginUser();
		if (!TOOLS.isNullOrEmpty(u.getIconurl())) {
			Glide.with(this.getApplicationContext())
					.load(u.getIconurl())
					.placeholder(R.drawable.ic_account_circle_black_36dp)
					.apply(RequestOptions.bitmapTransform(new CircleCrop()))
					.into(avatarImg);
		} else {
			avatarImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_account_circle_black_36dp));
		}
	}

	/**
	 * Clears local data, then restarts this activity in a fresh task so no earlier screen stays in
	 * the back stack.
	 */
	private void logout() {
		DataSyncManager.getInstance().clearAllData(false);
		Intent it = new Intent(this, MainActivity.class);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(it);
	}

	/**
	 * An empty title keeps the dialog open. Otherwise the book is seeded with an opening article,
	 * a people group holding a default character and a places group holding a default place. Its
	 * article order is set to the new article before the book is inserted last, and the filter is
	 * cleared so the new book appears.
	 */
	private void createNewBook(String bookUuid) {
		inputFragment = new PopInputFragment();
		Bundle bundle = new Bundle();
		String intro = "添加一本新书";
		bundle.putString("intro", intro);
		bundle.putBoolean("setInputBriefGone", true);
		inputFragment.setArguments(bundle);
		inputFragment.show(getSupportFragmentManager(), null);
		inputFragment.setCommitListener(new PopInputFragment.CommitListener() {
			@Override
			public void onCommit(String title, String content) {
				if (!TOOLS.isNullOrEmpty(title)) {
					book_details newB = book_details.initNewBookDetail();
					newB.setUuid(bookUuid);
					newB.setTitle(title);
					newB.setBrief(content);
					articles newArticle = articles.initWithBook_uuid(newB.getUuid());
					newArticle.setTitle("故事从这里开始了...");
					DataSyncManager.getInstance().insertAndSync(newArticle, false);
					roles group = roles.initWithBook_uuid(newB.getUuid(), null);
					group.setTitle("人物介绍");
					group.setIs_staged(0L);
					group.setIs_expand(1L);
					DataSyncManager.getInstance().insertAndSync(group, false);
					newB.setArticle_order(newArticle.getUuid());
					roles mRole = roles.initWithBook_uuid(newB.getUuid(), group.getUuid());
					mRole.setTitle("默认角色");
					mRole.setIs_brief_show(1L);
					mRole.setIs_staged(1L);
					DataSyncManager.getInstance().insertAndSync(mRole, false);
					roles groupForGp = roles.initWithBook_uuid(newB.getUuid(), null);
					groupForGp.setTitle("地点");
					groupForGp.setIs_staged(0L);
					groupForGp.setIs_expand(1L);
					DataSyncManager.getInstance().insertAndSync(groupForGp, false);
					roles groupPoint = roles.initWithBook_uuid(newB.getUuid(), groupForGp.getUuid());
					groupPoint.setTitle("默认地点");
					groupPoint.setIs_staged(1L);
					groupPoint.setIs_brief_show(1L);
					DataSyncManager.getInstance().insertAndSync(groupPoint, false);

					DataSyncManager.getInstance().insertAndSync(newB, false);
					setClassifyFilter("");
					DataSyncManager.getInstance().startSync();
					refreshBookList();
					inputFragment.dismiss();
				} else {
					Toasty.error(getBaseContext(), "请填写标题", Toast.LENGTH_SHORT, true).show();
				}
			}
		});
	}

	/**
	 * A non-empty new name of 10 words or fewer is written into each book's setting and becomes
	 * the active filter; an unchanged name only closes the dialog. An empty name closes the dialog
	 * and asks for confirmation, stating how many books lose their classify.
	 */
	private void onClassifyRenameConfirm(List<book_details> selected, String title, String content) {
		if (!TOOLS.isNullOrEmpty(title)) {
			if (!title.equals(selectedClassify)) {
				if (TOOLS.countWord(title) > 10) {
					DataSyncManager.getInstance().showToast("请少于10字", DataSyncManager.TOAST_ERROR);
					return;
				} else {
					for (book_details b : selected) {
						BookSetting bs = b.loadBookSetting();
						bs.setClassify(title);
						b.saveBookSetting(bs);
						DataSyncManager.getInstance().updateDirtyModel(b, false);
					}
					setClassifyFilter(title);
					refreshBookList();
					DataSyncManager.getInstance().startSync();
				}
			}
			inputFragment.dismiss();
		} else {
			inputFragment.dismiss();
			mPopCommitWin = new ConfirmPopup(this, new CommitClickListener(this, selected, title));
			ViewGroup win = (ViewGroup) MainActivity.this.getWindow().getDecorView();
			mPopCommitWin.setMessage("你删除了1个分类！\n" + selected.size() + "本书籍将被修改为无分类");
			mPopCommitWin.showAtLocation(win, Gravity.CENTER, 0, 0);
		}

	}

	/**
	 * Ids follow the order of items added in showBookMenu; export shows the loading bar and runs
	 * on a worker thread.
	 */
	private void onBookMenuSelected(int position, View v, int wid) {
		if (wid == 0) {
			openReadModel(position);
		} else if (wid == 1) {
			Intent it = new Intent(getApplicationContext(), Activity_analyzer.class);
			it.putExtra("bookUUID", books.get(position).getUuid());
			startActivity(it);
		} else if (wid == 2) {
			showBookEditDialog(position);
		} else if (wid == 3) { //封面设定
			showCoverChooser(position);
		} else if (wid == 4) {  //导出
			loadingBarShow();
			new Thread(() -> exportBookBackup(position)).start();
		} else if (wid == 5) { //删除
			showDeleteBookDialog(position);
		}
	}

	/**
	 * Objects.equals lets a null brief or classify compare without error. Any change saves the
	 * book, marks it dirty and switches the filter to its classify so it stays visible; no change
	 * just closes the dialog.
	 */
	private void showBookEditDialog(int position) {
		currentBook = books.get(position);
		BookSetting bookSetting = currentBook.loadBookSetting();
		classifyFragment = new PopInputFragment_WithClassifyView();
		Bundle bundle = new Bundle();
		bundle.putString("title", currentBook.getTitle());
		bundle.putString("brief", currentBook.getBrief());
		bundle.putString("defaultSelectTag", bookSetting.getClassify());
		bundle.putInt("menuType", 0);
		classifyFragment.setArguments(bundle);
		classifyFragment.show(getSupportFragmentManager(), null);
		classifyFragment.setOnCommitListener(new PopInputFragment_WithClassifyView.OnCommitListener() {
			@Override
			public void onCommit(@NonNull String title, @NonNull String content, @NonNull String classify) {
				if (!TOOLS.isNullOrEmpty(title)) {
					boolean isTitleChanged = !title.equals(currentBook.getTitle());
					boolean isBriefChanged = !Objects.equals(content, currentBook.getBrief());
					boolean isClassifyChanged = !Objects.equals(classify, bookSetting.getClassify());
					if (isTitleChanged || isBriefChanged || isClassifyChanged) {
						currentBook.setTitle(title);
						currentBook.setBrief(content);
						bookSetting.setClassify(classify);
						currentBook.saveBookSetting(bookSetting);
						setClassifyFilter(classify);
						DataSyncManager.getInstance().updateDirtyModel(currentBook, true);
						refreshBookList();
					}
					classifyFragment.dismiss();
				} else {
					Toasty.error(getBaseContext(), "请填写标题", Toast.LENGTH_SHORT, true).show();
				}
			}
		});
	}

	/**
	 * Returns without opening the scanner unless TOOLS reports the camera permission as granted.
	 */
	private void openScan() {
		if (!TOOLS.isGrantedPermissions(this, new String[]{Manifest.permission.CAMERA}))
			return;
		Intent intent = new Intent(getBaseContext(), Activity_scan.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getBaseContext().startActivity(intent);
	}

	/**
	 * Groups with the catch-all label and no extra tab, rebuilds the tab buttons, then highlights
	 * the selected tab and scrolls it into view once it has been laid out.
	 */
	private Map<String, List<book_details>> buildClassifyMenu(List<book_details> books) {
		Map<String, Object> extras = groupBooksByClassify(books, "全部", "");
		menuNames = (List<String>) extras.get("menuArr");
		Map<String, List<book_details>> m = (Map<String, List<book_details>>) extras.get("classifyDic");
		buildMenuButtons(m);
		for (int i = 0; i < menuNames.size(); i++) {
			if (selectedClassify.equals(menuNames.get(i))) {
				highlightButton(menuButtons.get(i));
				final int index = i;
				menuButtons.get(i).post(() -> scrollMenuToShow(index));
				break;
			}
		}
		return m;
	}

	/**
	 * Buttons are added in menuNames order, so menuButtons.get(i) always matches menuNames.get(i);
	 * a label with a group reads like "name 12". Listeners are attached after all buttons exist.
	 */
	private void buildMenuButtons(Map<String, List<book_details>> m) {
		menuCV.removeAllViews();
		menuButtons.clear();
		for (int i = 0; i < menuNames.size(); i++) {
			Button v = new Button(getBaseContext());
			v.setStateListAnimator(null);
			v.setAlpha(0.38f);
			v.setBackground(null);
			v.setTextColor(getResources().getColor(R.color.TEXT));
			v.setMinWidth(0);
			v.setMinHeight(0);
			v.setAllCaps(false);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			v.setPadding(TOOLS.dip2px(getBaseContext(), 10), 0, TOOLS.dip2px(getBaseContext(), 10), 0);
			String catX = menuNames.get(i);
			if (m.containsKey(catX)) {
				List<book_details> classified = m.get(catX);
				v.setText(catX + " " + classified.size());
			} else {
				v.setText(catX);
			}
			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(-2, TOOLS.dip2px(getBaseContext(), 34));
			rp.setMargins(TOOLS.dip2px(getBaseContext(), 5), 0, 0, 0);
			menuCV.addView(v, rp);
			menuButtons.add(v);
		}
		for (int i = 0; i < menuButtons.size(); i++) {
			Button m2 = menuButtons.get(i);
			m2.setOnClickListener(v -> this.onMenuClick(v));
			m2.setOnLongClickListener(v -> this.onMenuLongClick(v));
		}
	}

	private void onMenuClick(View v) {
		Button m = (Button) v;
		onMenuClassifySelected(m);
	}

	//启动自动同步
	private static void syncData() {
		DataSyncManager.getInstance().startSync();
	}

	/**
	 * The event data holds storage_url and owner_uuid; the book is updated, marked dirty and
	 * redrawn, and refreshBookList clears coverCache so the new cover loads fresh.
	 */
	private void onCoverUploaded(MessageEvent event) {
		Map<String, Object> extras;
		extras = (Map<String, Object>) event.getData();
		String imgUrl = (String) extras.get("storage_url");
		String currentUuid = (String) extras.get("owner_uuid");
		book_details targetBook = (book_details) DataSyncManager.getInstance().findItemByUuid(currentUuid);
		targetBook.setImg_cover(imgUrl);
		DataSyncManager.getInstance().updateDirtyModel(targetBook, true);
		refreshBookList();
	}

	private void onRecentHideClick(View v) {
		closeRecentEditPanel();
	}

	private void onRecentTitleClick(View v) {
		highlightAndOpenRecent();
	}

}
