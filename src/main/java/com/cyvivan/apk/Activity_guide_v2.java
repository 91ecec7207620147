/*
 * Runs a horizontally scrolled onboarding screen: fourteen full-height page images sit side by
 * side in a scroll view, and the scroll position, turned into a fractional page index, drives
 * title fades, star and comet parallax, a fading bird gif, and the start and back buttons. Pages
 * are built only after the root has a size, through a pre-draw listener at start and a
 * global-layout listener after a configuration change. Every scroll event is clamped to
 * [minScrollX, maxScrollX] before any update runs. Once the viewport's left edge passes a set
 * page, releaseResources tears down the intro effects for good and sets exiting. From then on the
 * first page cycles through three end images, with rain on one and randomly timed butterfly gifs
 * on another, while session counters and tokens stop delayed runnables from an earlier state
 * acting on the current one.
 */
package com.cyvivan.apk;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.transition.Transition;
import com.cyvivan.apk.activity.view.GuideRainSurfaceView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import event.MessageEvent;

public class Activity_guide_v2 extends Activity_base {

    /**
     * Time in ms that a shown butterfly stays at peak alpha before startButterflyFade fades it
     * out; a skipped appearance also waits this long before the next try.
     */
    private static final long BUTTERFLY_HIDE_DELAY = 4200L;
    private static final int BUTTERFLY_COUNT = 10;
    /**
     * Alpha a butterfly fades in to over 300 ms, just short of fully opaque.
     */
    private static final float BUTTERFLY_PEAK_ALPHA = 0.95f;
    /**
     * scheduleButterfly compares random.nextFloat() against this and skips the appearance when the
     * draw is larger, so about 40% of tries leave the butterfly hidden for one cycle.
     */
    private static final float BUTTERFLY_RESPAWN_CHANCE = 0.6f;

    /**
     * Unseeded source for butterfly timing, size, placement and side, so these differ from run to
     * run.
     */
    private final Random random = new Random();
    /**
     * Must match the length of guidePages: rebuildPages indexes guidePages with 0..pageCount-1,
     * and the scroll bounds and end-title position are derived from it.
     */
    private final int pageCount = 14;
    private final int[] guidePages = {
            R.drawable.guide_v2_01,
            R.drawable.guide_v2_02,
            R.drawable.guide_v2_03,
            R.drawable.guide_v2_04,
            R.drawable.guide_v2_05,
            R.drawable.guide_v2_06,
            R.drawable.guide_v2_07,
            R.drawable.guide_v2_08,
            R.drawable.guide_v2_09,
            R.drawable.guide_v2_10,
            R.drawable.guide_v2_11,
            R.drawable.guide_v2_12,
            R.drawable.guide_v2_13,
            R.drawable.guide_v2_14};
    /**
     * Rotation shown on the first page after exit; updatePage steps through it in order and wraps,
     * and endTitleImages and endTitleUsed are matched to it by index.
     */
    private final int[] endPageImages = {
            R.drawable.guide_v2_01_end_1,
            R.drawable.guide_v2_01_end_2,
            R.drawable.guide_v2_01_end_3};
    private final int[] endTitleImages = {
            R.drawable.guide_v2_01_end_1_title,
            R.drawable.guide_v2_01_end_2_title,
            R.drawable.guide_v2_01_end_3_title};
    /**
     * One flag per end page, set by pickTitleRes only when called with markUsed true; never
     * cleared, so it survives rebuilds for the life of the activity.
     */
    private final boolean[] endTitleUsed = new boolean[endPageImages.length];

    // Each segment: start page, end page, title, subtitle
    private final String[][] textSegments = {
            {"2", "4", "故事伊始", "资料收集/绘制手稿，让想法在动笔前逐渐成形"},
            {"4", "8", "故事架构", "梳理人物、事件、关系和世界脉络，把想法搭成稳固结构"},
            {"8", "10", "沉浸创作", "沿着章纲与时间轴持续推进，心无旁骛/落笔成文"},
            {"10", "13", "作品回望", "记记录创作轨迹，见证笔下生花"}};

    /**
     * Twinkling star dots created once in bindViews; releaseResources empties the list, after
     * which onDestroy's loop over it does nothing.
     */
    private final List<Particle> stars = new ArrayList<>();
    private FrameLayout rootLayout;
    private FrameLayout starLayer;
    private ImageView birdView;
    private FrameLayout cometBox;
    private ImageView cometImage;
    private ImageView cometImage2;
    private ImageView cometImage3;
    private LinearLayout titleBox;
    private TextView titleText;
    private TextView subtitleText;
    private TextView skipText;
    private HorizontalScrollView scrollView;
    private LinearLayout contentLayout;
    private Button startButton;
    private Button backButton;
    private ImageView endTitleView;
    private GuideRainSurfaceView rainView;
    private ImageView firstPageView;
    private ImageView hintView;
    /**
     * Created in rebuildPages as children of the first page's frame and nulled on every rebuild;
     * butterflyTasks holds the pending runnable for the same index so it can be removed before a
     * new one is posted.
     */
    private ImageView[] butterflyViews = new ImageView[BUTTERFLY_COUNT];
    private Runnable[] butterflyTasks = new Runnable[BUTTERFLY_COUNT];
    /**
     * Keeps each butterfly's current Glide target so the next load or a rebuild can clear it.
     */
    private final Map<ImageView, com.bumptech.glide.request.target.CustomTarget<GifDrawable>> butterflyTargets = new HashMap<>();
    /**
     * Image the first page shows once exiting is set; rain and butterflies key off it, and
     * rebuildPages reuses it for page 0 after a rotation.
     */
    private int currentPageImage = R.drawable.guide_v2_01_end_1;
    private boolean hintReady;
    private boolean hintScheduled;
    /**
     * hintReady, hintScheduled and hintDismissed track the first-page hint fade; hintToken is
     * bumped on dismissal so fade runnables posted earlier see a different token and do nothing.
     */
    private boolean hintDismissed;
    private int hintToken;
    /**
     * Index into endPageImages used on the next return to the first page, wrapping modulo the
     * array length.
     */
    private int nextPageIndex;
    /**
     * Bumped whenever butterflies start or stop; their runnables capture the value and quit when
     * it no longer matches.
     */
    private int sessionId;
    /**
     * True while a butterfly session runs; showButterflies returns early while it is set, so
     * repeated scroll events don't restart the cycle.
     */
    private boolean pagesActive;
    /**
     * Set while the first page is off-screen, and on release, so the next return to that page
     * loads the next end image.
     */
    private boolean pendingTitleUpdate;
    private boolean endTitleVisible;
    private boolean scrolling;
    /**
     * Ends the star twinkle loops; set by releaseResources and by onDestroy.
     */
    private boolean destroyed;
    /**
     * finishQueued keeps checkFinishTrigger from posting a second release while one is pending;
     * exiting is set once and never cleared, and switches the first page into its end-image mode.
     */
    private boolean finishQueued;
    private boolean exiting;
    /**
     * pageHeight is both the width and the height of each page (75% of the root height).
     * leftPadding is the spacer width that centres a page narrower than the screen, and minScrollX
     * the offset that centres one wider than the screen, so at most one of the two is non-zero.
     */
    private int pageHeight;
    private int leftPadding;
    private int minScrollX;
    /**
     * Range that every scroll update is clamped to; set at the end of rebuildPages.
     */
    private int maxScrollX;
    private ObjectAnimator cometAnimator;
    private ObjectAnimator cometAnimator2;
    private ObjectAnimator cometAnimator3;
    private Runnable hintRunnable;
    private Runnable finishRunnable;
    /**
     * Makes preloadImages run only once even though rebuildPages runs again on each configuration
     * change.
     */
    private boolean imagesPreloaded;
    /**
     * Title the hint shows on the first page after exit; 0 means none has been chosen yet, which
     * makes updateHintImage pick one.
     */
    private int currentTitleRes;
    private ViewTreeObserver.OnGlobalLayoutListener rootLayoutListener;
    private ViewTreeObserver.OnGlobalLayoutListener contentLayoutListener;
    /**
     * Fixed seed, so star positions, sizes and timings repeat on every launch.
     */
    private final Random starRandom = new Random(20260702L);

    /**
     * Binds views and starts the ambient animations at once, but defers page building to the first
     * pre-draw, because pageHeight and the scroll bounds come from rootLayout's measured size,
     * which is zero before layout.
     */
    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_guide_v2);
        setUpWindowFlags();
        bindViews();
        rootLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            // Local to this listener, which removes itself after the second pass.
            private boolean didFirstLayout;

            @Override
            public boolean onPreDraw() {
                // First pass builds the pages and skips drawing, second pass scrolls to the start
                if (!didFirstLayout) {
                    rebuildPages();
                    layoutViews();
                    didFirstLayout = true;
                    // Returning false cancels this frame, so a frame with unsized and unscrolled
                    // pages is never shown.
                    return false;
                }
                rootLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                // Starting at minScrollX centres the first page; the updates are then run by hand,
                // since the scroll listener fires only when the position actually changes.
                scrollView.scrollTo(minScrollX, 0);
                updateText(scrollView.getScrollX());
                updateButtons(scrollView.getScrollX());
                updateHintVisibility(scrollView.getScrollX());
                updatePage(scrollView.getScrollX());
                updateEndTitle(scrollView.getScrollX());
                // The hint over the first page fades in 100 ms later.
                scheduleHint();
                return true;
            }
        });
    }

    /**
     * Overridden with an empty body, so no orientation is set from here; rotation is handled in
     * onConfigurationChanged.
     */
    @Override
    public void setScreenOrientation() {
    }

    // Draw behind a transparent status bar
    private void setUpWindowFlags() {
        // The layout flags let content extend under the status bar while keeping insets stable;
        // FLAG_TRANSLUCENT_STATUS is cleared because the transparent colour set below only takes
        // effect while that flag is off.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        );
        setWindowFlag(this,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.guide_v2_root);
        scrollView = findViewById(R.id.guide_v2_scroll);
        contentLayout = findViewById(R.id.guide_v2_content);
        starLayer = findViewById(R.id.guide_v2_star_layer);
        birdView = findViewById(R.id.guide_v2_bird_fly);
        cometBox = findViewById(R.id.guide_v2_comet_box);
        cometImage = findViewById(R.id.guide_v2_comet);
        cometImage2 = findViewById(R.id.guide_v2_comet_2);
        cometImage3 = findViewById(R.id.guide_v2_comet_3);
        titleBox = findViewById(R.id.guide_v2_title_box);
        titleText = findViewById(R.id.guide_v2_title);
        subtitleText = findViewById(R.id.guide_v2_sub_title);
        skipText = findViewById(R.id.guide_v2_skip);
        startButton = findViewById(R.id.guide_v2_start);
        backButton = findViewById(R.id.guide_v2_back_start);
        // createStars needs starLayer bound above; the stars begin twinkling at once, before any
        // page exists.
        createStars();
        Glide.with(this)
                .asGif()
                .load(R.raw.bird_fly_transparent)
                .into(birdView);
        startCometAnimations();
        styleStartButton();
        styleBackButton();

        skipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the label stops a second tap from opening the main screen twice; the
                // 100 ms delay lets the darker colour show before leaving.
                skipText.setEnabled(false);
                skipText.setTextColor(Color.parseColor("#121212"));
                skipText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openMain();
                    }
                }, 100);
            }
        });

        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // A raw position outside [minScrollX, maxScrollX] is snapped back with scrollTo,
                // which calls this listener again with the clamped value. scrolling is true during
                // that nested call, so it runs the updates instead of snapping again, and the
                // outer call then returns. Example: with minScrollX 338, an overscroll to 120 is
                // snapped to 338 and the updates see 338.
                int clampedScrollX = clampScroll(scrollX);
                if (!scrolling && clampedScrollX != scrollX) {
                    scrolling = true;
                    scrollView.scrollTo(clampedScrollX, 0);
                    scrolling = false;
                    return;
                }
                // updateText can post the release through checkFinishTrigger; updatePage does
                // nothing until that post has run and set exiting.
                updateText(clampedScrollX);
                updateButtons(clampedScrollX);
                updateHintVisibility(clampedScrollX);
                updatePage(clampedScrollX);
                updateEndTitle(clampedScrollX);
            }
        });
    }

    /**
     * Rounded fill with a 3 dp border; the button stays disabled until updateButtons raises its
     * alpha above 0.8 near the last page.
     */
    private void styleStartButton() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#FAFF4344"));
        background.setCornerRadius(dpToPx(15));
        background.setStroke(dpToPx(3), Color.parseColor("#F5F5F6"));
        startButton.setBackground(background);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMain();
            }
        });
        startButton.setEnabled(false);
    }

    /**
     * The back button scrolls smoothly to minScrollX, and because that goes through the scroll
     * listener, the hint, first page and end title update along the way.
     */
    private void styleBackButton() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#2EFFFFFF"));
        background.setCornerRadius(dpToPx(15));
        background.setStroke(dpToPx(3), Color.parseColor("#F5F5F6"));
        backButton.setBackground(background);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollView.smoothScrollTo(minScrollX, 0);
            }
        });
        backButton.setEnabled(false);
    }

    /**
     * Captures the position as a fraction of the scroll range before the layout changes, then
     * reapplies it once the root has its new shape. The listener keeps returning until
     * rootLayout's size matches targetOrientation, since a layout can still arrive with the old
     * width and height. It removes itself before rebuilding, so the rebuild's own layout passes
     * don't run it again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final float progress = getScrollProgress();
        final int targetOrientation = newConfig.orientation;
        removeRootListener();
        rootLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!isActivityAlive()) {
                    removeRootListener();
                    return;
                }
                if (!isOrientationReady(targetOrientation)) {
                    return;
                }
                removeRootListener();
                rebuildPages();
                layoutViews();
                restoreScroll(progress);
            }
        };
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(rootLayoutListener);
        rootLayout.requestLayout();
    }

    /**
     * Accepts a size only when it agrees with the requested orientation: landscape needs width >
     * height and portrait height > width, so an exactly square root fails both. Any other
     * orientation value passes once the size is positive.
     */
    private boolean isOrientationReady(int orientation) {
        int width = rootLayout.getWidth();
        int height = rootLayout.getHeight();
        if (width <= 0 || height <= 0) {
            return false;
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return width > height;
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return height > width;
        }
        return true;
    }

    /**
     * Maps the 0..1 fraction onto the new range; for example, progress 0.5 with minScrollX 0 and
     * maxScrollX 10530 gives 5265. It waits until contentLayout has a width, because the scroll
     * view limits scrollTo to its child's width, then runs the same updates as the first pre-draw.
     */
    private void restoreScroll(final float progress) {
        removeContentListener();
        contentLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!isActivityAlive()) {
                    removeContentListener();
                    return;
                }
                if (contentLayout.getWidth() <= 0) {
                    return;
                }
                removeContentListener();
                int targetScroll = minScrollX + Math.round((maxScrollX - minScrollX) * progress);
                scrollView.scrollTo(clampScroll(targetScroll), 0);
                updateText(scrollView.getScrollX());
                updateButtons(scrollView.getScrollX());
                updateHintVisibility(scrollView.getScrollX());
                updatePage(scrollView.getScrollX());
                updateEndTitle(scrollView.getScrollX());
                scheduleHint();
            }
        };
        contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(contentLayoutListener);
    }

    /**
     * Tears down everything tied to the old pages before removing their views: hint callbacks, the
     * end-title fade, the rain surface, butterfly tasks and Glide targets. It then recomputes the
     * geometry from rootLayout, so it must run after layout, and rebuilds the page row.
     */
    private void rebuildPages() {
        if (hintView != null && hintRunnable != null) {
            hintView.removeCallbacks(hintRunnable);
            hintView.animate().cancel();
        }
        hintScheduled = false;
        if (endTitleView != null) {
            endTitleView.animate().cancel();
            endTitleView = null;
        }
        if (rainView != null) {
            rainView.release();
            rainView = null;
        }
        // With pagesActive false, showButterflies can start a fresh session on the new views.
        pagesActive = false;
        for (int i = 0; i < BUTTERFLY_COUNT; i++) {
            if (butterflyViews[i] != null && butterflyTasks[i] != null) {
                butterflyViews[i].removeCallbacks(butterflyTasks[i]);
            }
            Glide.with(this).clear(butterflyTargets.remove(butterflyViews[i]));
            butterflyViews[i] = null;
            butterflyTasks[i] = null;
        }
        contentLayout.removeAllViews();
        // Portrait 1080x2340 gives pageHeight 1755, leftPadding 0 and minScrollX 338 (337.5
        // rounded), so the page, wider than the screen, is centred by scrolling. Landscape
        // 2340x1080 gives pageHeight 810, leftPadding 765 and minScrollX 0.
        pageHeight = Math.round(rootLayout.getHeight() * 0.75f);
        leftPadding = Math.max(Math.round((rootLayout.getWidth() - pageHeight) * 0.5f), 0);
        minScrollX = Math.max(Math.round((pageHeight - rootLayout.getWidth()) * 0.5f), 0);
        // Spacers at both ends let the first and last pages reach the centre of a wide screen.
        if (leftPadding > 0) {
            addSpacer();
        }

        for (int i = 0; i < pageCount; i++) {
            FrameLayout frame = new FrameLayout(this);
            LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(
                    pageHeight,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            contentLayout.addView(frame, frameParams);

            ImageView pageImage = new ImageView(this);
            // After exit, a rebuild keeps the end image the user was shown rather than the intro
            // image.
            pageImage.setImageResource(i == 0 && exiting ? currentPageImage : guidePages[i]);
            pageImage.setScaleType(ImageView.ScaleType.FIT_XY);
            pageImage.setBackgroundColor(Color.parseColor("#F5F5F6"));
            frame.addView(pageImage, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));

            // The last page gets the end-title overlay, kept at the alpha it had so that a
            // rotation doesn't replay the fade.
            if (i == pageCount - 1) {
                endTitleView = new ImageView(this);
                endTitleView.setScaleType(ImageView.ScaleType.FIT_XY);
                endTitleView.setAlpha(endTitleVisible ? 1f : 0f);
                Glide.with(this).load(R.drawable.guide_v2_14_title).into(endTitleView);
                frame.addView(endTitleView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
            }

            // The first page's frame hosts the rain surface, the hint overlay and all butterflies;
            // rain starts off, and updatePage turns it on.
            if (i == 0) {
                firstPageView = pageImage;
                rainView = new GuideRainSurfaceView(this);
                rainView.setRainEnabled(false);
                frame.addView(rainView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));

                hintView = new ImageView(this);
                // Before exit the hint shows the intro title. After exit it shows the title
                // already chosen, or else a pick that doesn't use up the page's one-time title.
                hintView.setImageResource(exiting ? (currentTitleRes != 0 ? currentTitleRes : pickTitleRes(currentPageImage, false)) : R.drawable.guide_v2_01_yun8_title);
                hintView.setScaleType(ImageView.ScaleType.FIT_XY);
                // hintReady keeps an already shown hint visible across a rebuild; otherwise
                // scheduleHint fades it in.
                hintView.setAlpha(hintReady ? 1f : 0f);
                frame.addView(hintView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));

                // Butterflies start transparent and invisible; loadButterflyGif replaces this
                // first gif load on each appearance.
                for (int j = 0; j < butterflyViews.length; j++) {
                    ImageView butterfly = new ImageView(this);
                    butterfly.setAlpha(0f);
                    butterfly.setVisibility(View.INVISIBLE);
                    butterfly.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    butterfly.setContentDescription(null);
                    Glide.with(this)
                            .asGif()
                            .load(R.raw.butterfly_transparent)
                            .into(butterfly);
                    butterflyViews[j] = butterfly;
                    frame.addView(butterfly, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    ));
                }
            }
        }

        if (leftPadding > 0) {
            addSpacer();
        }

        // When minScrollX > 0 (page wider than the screen), the end of the range centres the last
        // page: minScrollX plus 13 page widths. Otherwise the spacers already centre it, and the
        // end is the content width minus the screen width. Landscape example: 810*14 + 1530 - 2340
        // = 10530, which puts the viewport centre at 11700, the centre of the last page (11295 +
        // 405).
        int contentWidth = pageHeight * pageCount + leftPadding * 2;
        int defaultMaxScrollX = Math.max(contentWidth - rootLayout.getWidth(), 0);
        maxScrollX = minScrollX > 0
                ? Math.max(minScrollX + pageHeight * (pageCount - 1), minScrollX)
                : defaultMaxScrollX;
        preloadImages();
    }

    /**
     * Warms Glide's cache at the sizes used later: the end images, their titles, both generic
     * titles and the butterfly gif. This lets the swaps after exit load from cache. It is skipped
     * until the page size is known and then runs once.
     */
    private void preloadImages() {
        if (imagesPreloaded || pageHeight <= 0 || rootLayout.getHeight() <= 0) {
            return;
        }
        imagesPreloaded = true;
        for (int image : endPageImages) {
            Glide.with(this).load(image).preload(pageHeight, rootLayout.getHeight());
        }
        for (int image : endTitleImages) {
            Glide.with(this).load(image).preload(pageHeight, rootLayout.getHeight());
        }
        Glide.with(this).load(R.drawable.guide_v2_01_yun8_title_end).preload(pageHeight, rootLayout.getHeight());
        Glide.with(this).load(R.drawable.guide_v2_14_title).preload(pageHeight, rootLayout.getHeight());

        Glide.with(this)
                .asGif()
                .load(R.raw.butterfly_transparent)
                .preload(Math.round(rootLayout.getWidth() * 0.1f), Math.round(rootLayout.getWidth() * 0.07f));
    }

    /**
     * An empty view leftPadding wide, added before and after the pages.
     */
    private void addSpacer() {
        View spacer = new View(this);
        contentLayout.addView(spacer, new LinearLayout.LayoutParams(
                leftPadding,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
    }

    /**
     * Sizes the overlays from rootLayout and the page geometry, so it must follow rebuildPages.
     * Text scales with height/812, clamped to [0.86, 1.45]; a 2340 px root gives 2.88, clamped to
     * 1.45, so the title becomes about 48.7 sp.
     */
    private void layoutViews() {
        int height = rootLayout.getHeight();
        int width = rootLayout.getWidth();
        float heightScale = height / 812f;
        float scale = Math.min(Math.max(heightScale, 0.86f), 1.45f);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 33.600002f * scale);
        subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f * scale);
        subtitleText.setSingleLine(false);
        subtitleText.setMaxLines(2);
        FrameLayout.LayoutParams titleParams = (FrameLayout.LayoutParams) titleBox.getLayoutParams();
        titleParams.gravity = Gravity.TOP;
        titleParams.leftMargin = dpToPx(24);
        titleParams.rightMargin = dpToPx(24);
        // The title top is max(status bar + 54 dp, 20% of height), raised by 10% of height but no
        // higher than status bar + 12 dp. Example at density 3 with a 80 px status bar and height
        // 2000: max(242, 400) = 400, minus 200 gives 200, above the floor of 116, so 200.
        int normalTopMargin = Math.max(
                getStatusBarHeight() + dpToPx(54),
                Math.round(height * 0.20f)
        );
        int movedTopMargin = normalTopMargin - Math.round(height * 0.10f);
        titleParams.topMargin = Math.max(getStatusBarHeight() + dpToPx(12), movedTopMargin);
        titleParams.width = width - dpToPx(48);
        titleBox.setLayoutParams(titleParams);
        // X of the first page's left edge in root coordinates at the start scroll; negative when
        // the page is wider than the screen, for instance -338.
        float minCenterX = leftPadding - minScrollX;

        // Stars, bird and comets are placed relative to the first page at rest, then shifted by
        // translation as the user scrolls.
        layoutStars(height);

        if (birdView != null) {
            // The bird is 40% of a page wide and a third as tall. Its left margin puts its right
            // end 3% of a page past the first page's centre, and it is centred vertically at 75%
            // of the root height.
            int birdWidth = Math.round(pageHeight * 0.4f);
            float page3CenterX = leftPadding + pageHeight * 0.5f - minScrollX;
            FrameLayout.LayoutParams birdParams = (FrameLayout.LayoutParams) birdView.getLayoutParams();
            birdParams.gravity = Gravity.TOP | Gravity.LEFT;
            birdParams.width = birdWidth;
            birdParams.height = Math.round(birdWidth / 3f);
            birdParams.leftMargin = Math.round(page3CenterX - birdWidth + pageHeight * 0.03f);
            birdParams.topMargin = Math.round(height * 0.75f - birdParams.height * 0.5f);
            birdView.setLayoutParams(birdParams);
        }

        // Positions are fractions of a page from the first page's left edge and of the root
        // height; the second argument is that edge, not a centre.
        if (cometBox != null) {
            placeComet(cometImage, minCenterX, height, 0.20f, 0.71f, 0.15f);
            placeComet(cometImage2, minCenterX, height, 0.10f, 0.75f, 0.143f);
            placeComet(cometImage3, minCenterX, height, 0.07f, 0.78f, 0.112f);
        }

        FrameLayout.LayoutParams skipParams = (FrameLayout.LayoutParams) skipText.getLayoutParams();
        skipParams.gravity = Gravity.TOP | Gravity.RIGHT;
        skipParams.topMargin = getStatusBarHeight() + dpToPx(12);
        skipParams.rightMargin = dpToPx(20);
        skipText.setLayoutParams(skipParams);

        FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams) startButton.getLayoutParams();
        buttonParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // Both buttons are min(188 dp, 52% of width) wide; start sits 134 dp and back 78 dp above
        // the navigation bar height, so back lies below start.
        buttonParams.width = Math.min(dpToPx(188), Math.round(width * 0.52f));
        buttonParams.height = dpToPx(48);
        buttonParams.bottomMargin = getNavigationBarHeight() + dpToPx(134);
        startButton.setLayoutParams(buttonParams);
        FrameLayout.LayoutParams backParams = (FrameLayout.LayoutParams) backButton.getLayoutParams();
        backParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        backParams.width = buttonParams.width;
        backParams.height = dpToPx(48);
        backParams.bottomMargin = getNavigationBarHeight() + dpToPx(78);
        backButton.setLayoutParams(backParams);
    }

    /**
     * Each star is a square of pageHeight*0.004*sizeRatio px, at least 1, centred on its ratio
     * point: x across one page width from the first page's left edge, y within the top 30% of the
     * root. Example: pageHeight 1755 and sizeRatio 0.5 give 3.51, rounded to a 4 px dot.
     */
    private void layoutStars(int height) {
        if (starLayer == null) {
            return;
        }
        float centeredLeftPadding = leftPadding - minScrollX;
        float baseSize = pageHeight * 0.004f;
        for (Particle particle : stars) {
            int size = Math.max(1, Math.round(baseSize * particle.sizeRatio));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
            float x = centeredLeftPadding + pageHeight * particle.xRatio;
            float y = height * particle.yRatio;
            params.leftMargin = Math.round(x - size * 0.5f);
            params.topMargin = Math.round(y - size * 0.5f);
            particle.view.setLayoutParams(params);
        }
    }

    /**
     * progress is the fractional page under the viewport centre, and the first segment whose
     * [start, end) holds it sets the texts. Alpha rises over the first 15% of the segment and
     * falls over the last 15%: for segment 2–4, progress 2.1 gives local 0.05 and alpha 0.33, and
     * so does 3.9. Outside every segment the title box is hidden. Both branches also drive the
     * parallax, bird, comets and release trigger.
     */
    private void updateText(int scrollX) {
        if (pageHeight <= 0) {
            return;
        }
        float progress = centerProgress(scrollX);
        float alpha = 0f;
        String[] activeSegment = null;

        for (String[] segment : textSegments) {
            // Segment bounds are parsed from the strings on every scroll event.
            float start = Float.parseFloat(segment[0]);
            float end = Float.parseFloat(segment[1]);
            if (progress >= start && progress < end) {
                activeSegment = segment;
                float local = (progress - start) / Math.max(end - start, 1f);
                float fade = 0.15f;
                if (local < fade) {
                    alpha = local / fade;
                } else if (local > 0.85f) {
                    alpha = (1f - local) / fade;
                } else {
                    alpha = 1f;
                }
                break;
            }
        }

        if (activeSegment == null) {
            titleBox.setAlpha(0f);
            updateStarParallax(progress);
            updateBirdAlpha(progress);
            updateComets(progress);
            checkFinishTrigger(progress);
            return;
        }

        titleText.setText(activeSegment[2]);
        subtitleText.setText(wrapSubtitle(activeSegment[3]));
        titleBox.setAlpha(Math.max(0f, Math.min(alpha, 1f)));
        updateStarParallax(progress);
        updateBirdAlpha(progress);
        updateComets(progress);
        checkFinishTrigger(progress);
    }

    // Once the left screen edge passes page 7, the intro effects are released
    private void checkFinishTrigger(float progress) {
        // Subtracting half the viewport in pages turns the centre position into the left edge's
        // page index, (scroll - leftPadding) / pageHeight. After subtracting 6, the release fires
        // once the value reaches 1. It is posted, which defers the teardown until the current
        // scroll callback has returned.
        float rightEdgeX = progress - scrollView.getWidth() * 0.5f / pageHeight - 6f;
        if (!exiting && !finishQueued && !(rightEdgeX < 1f)) {
            finishQueued = true;
            finishRunnable = new Runnable() {
                @Override
                public void run() {
                    releaseResources();
                }
            };
            rootLayout.post(finishRunnable);
        }
    }

    /**
     * Runs once. exiting switches the first page to currentPageImage and the hint to an end title,
     * pendingTitleUpdate makes the next return to page one advance the rotation, and destroyed
     * ends the star loops. The star layer, bird and comet box then leave the hierarchy, and
     * nulling their fields is what makes the parallax, bird and comet updates and layoutViews skip
     * them from here on.
     */
    private void releaseResources() {
        finishQueued = false;
        if (exiting) {
            return;
        }
        exiting = true;
        pendingTitleUpdate = true;
        if (firstPageView != null) {
            Glide.with(this).load(currentPageImage).into(firstPageView);
        }
        if (hintView != null) {
            updateHintImage(false);
        }
        destroyed = true;

        for (Particle particle : stars) {
            if (starLayer != null && particle.pendingTask != null) {
                starLayer.removeCallbacks(particle.pendingTask);
            }
            particle.view.animate().cancel();
        }
        // The list is emptied before starLayer is nulled, so onDestroy's star loop has nothing to
        // iterate once starLayer is gone.
        stars.clear();
        if (starLayer != null) {
            ViewGroup parent = (ViewGroup) starLayer.getParent();
            if (parent != null) {
                parent.removeView(starLayer);
            }
            starLayer = null;
        }

        if (birdView != null) {
            Glide.with(this).clear(birdView);
            ViewGroup parent = (ViewGroup) birdView.getParent();
            if (parent != null) {
                parent.removeView(birdView);
            }
            birdView = null;
        }
        if (cometAnimator != null) {
            cometAnimator.cancel();
        }
        if (cometAnimator2 != null) {
            cometAnimator2.cancel();
        }
        if (cometAnimator3 != null) {
            cometAnimator3.cancel();
        }
        if (cometBox != null) {
            ViewGroup cometParent = (ViewGroup) cometBox.getParent();
            if (cometParent != null) {
                cometParent.removeView(cometBox);
            }
            cometBox = null;
            cometImage = null;
            cometImage2 = null;
            cometImage3 = null;
        }
        // Applies end-page mode for the current position at once, without waiting for the next
        // scroll event.
        updatePage(scrollView.getScrollX());
    }

    /**
     * Does nothing while the hint is shown, pending or dismissed, or has not been built. The token
     * captured here is checked both in the delayed start (100 ms) and at the end of the 667 ms
     * fade, so a dismissal in between leaves hintReady unset.
     */
    private void scheduleHint() {
        if (hintReady || hintScheduled || hintDismissed || hintView == null) {
            return;
        }
        hintScheduled = true;
        int token = hintToken;
        hintRunnable = new Runnable() {
            @Override
            public void run() {
                if (token != hintToken || hintDismissed) {
                    return;
                }
                hintView.animate()
                        .alpha(1f)
                        .setDuration(667)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                if (token != hintToken || hintDismissed) {
                                    return;
                                }
                                hintReady = true;
                                hintScheduled = false;
                            }
                        })
                        .start();
            }
        };
        hintView.postDelayed(hintRunnable, 100);
    }

    /**
     * Dismisses the hint once the scroll is 10% of a page past minScrollX (176 px for a 1755 px
     * page). token++ invalidates pending fades, and the hint fades out over 250 ms; after exit,
     * the end of that fade reloads the hint image, keeping currentTitleRes if one is set. Coming
     * back to within 1 px of minScrollX clears the dismissal and schedules a new fade-in.
     */
    private void updateHintVisibility(int scrollX) {
        if (hintView == null || pageHeight <= 0) {
            return;
        }
        int clampedScrollX = clampScroll(scrollX);
        boolean overThreshold = clampedScrollX - minScrollX >= pageHeight * 0.1f;
        if (overThreshold && !hintDismissed) {
            hintToken++;
            hintView.removeCallbacks(hintRunnable);
            hintView.animate().cancel();
            hintReady = false;
            hintScheduled = false;
            hintDismissed = true;
            final int token = hintToken;
            hintView.animate()
                    .alpha(0f)
                    .setDuration(250)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            if (exiting && token == hintToken && hintDismissed) {
                                updateHintImage(false);
                            }
                        }
                    })
                    .start();
        } else if (hintDismissed && Math.abs(clampedScrollX - minScrollX) <= 1) {
            hintView.animate().cancel();
            hintDismissed = false;
            scheduleHint();
        }
    }

    /**
     * forceRandom picks a title afresh and marks the page's own title as used; otherwise the
     * stored title is reused, and a new one is chosen only when none is stored.
     */
    private void updateHintImage(boolean forceRandom) {
        if (hintView == null) {
            return;
        }
        if (forceRandom || currentTitleRes == 0) {
            currentTitleRes = pickTitleRes(currentPageImage, forceRandom);
        }
        Glide.with(this).load(currentTitleRes).into(hintView);
    }

    // Each end page shows its own title only once, afterwards the generic end title
    private int pickTitleRes(int pageImage, boolean markUsed) {
        // An image not in endPageImages, or one whose title is used, falls through to the generic
        // end title; with markUsed false, the page title is returned without being used up.
        for (int i = 0; i < endPageImages.length; i++) {
            if (endPageImages[i] == pageImage) {
                if (!endTitleUsed[i]) {
                    if (markUsed) {
                        endTitleUsed[i] = true;
                    }
                    return endTitleImages[i];
                }
                break;
            }
        }
        return R.drawable.guide_v2_01_yun8_title_end;
    }

    /**
     * The offset grows by one page for each page scrolled beyond the start, where the centre is at
     * 0.5, so the star layer moves in step with the pages. Example: progress 2.5 with pageHeight
     * 810 shifts it 1620 px left.
     */
    private void updateStarParallax(float progress) {
        if (starLayer == null) {
            return;
        }
        float parallaxOffset = Math.max(progress - 0.5f, 0f) * pageHeight;
        starLayer.setTranslationX(-parallaxOffset);
    }

    /**
     * Fully shown until progress 1.6, fading linearly to 0 by 1.8, then scaled by 0.9; for
     * example, 1.7 gives 0.5 × 0.9 = 0.45.
     */
    private void updateBirdAlpha(float progress) {
        if (birdView == null) {
            return;
        }
        float alpha;
        if (progress < 1.6f) {
            alpha = 1f;
        } else if (progress < 1.8f) {
            alpha = 1f - (progress - 1.6f) / 0.2f;
        } else {
            alpha = 0f;
        }
        birdView.setAlpha(Math.max(0f, Math.min(alpha, 1f)) * 0.9f);
    }

    /**
     * The box is translated like the star layer. Each comet's image alpha follows its own triangle
     * over the scroll, so they light up one after another: the first peaks at 0.08, the third at
     * 0.20 and the second at 0.36 pages. This image alpha multiplies with the view alpha that the
     * blink animators cycle between 1 and 0.5.
     */
    private void updateComets(float progress) {
        if (cometBox == null) {
            return;
        }
        float effectiveProgress = Math.max(progress - 0.5f, 0f);
        float translation = effectiveProgress * pageHeight;
        cometBox.setTranslationX(-translation);
        cometBox.setAlpha(1f);
        updateCometParticle(cometImage, effectiveProgress, 0f, 0.08f, 0.175f);
        updateCometParticle(cometImage3, effectiveProgress, 0.08f, 0.20f, 0.350f);
        updateCometParticle(cometImage2, effectiveProgress, 0.20f, 0.36f, 0.525f);
    }

    /**
     * Width is sizeRatio of a page, and height is 184/278 of that width. The centre goes xRatio of
     * a page right of centerX and yRatio down the root height. Example: pageHeight 1000 and
     * sizeRatio 0.2 give 200 × 132 px.
     */
    private void placeComet(ImageView view, float centerX, int height, float sizeRatio, float xRatio, float yRatio) {
        int size = Math.round(pageHeight * sizeRatio);
        int measuredHeight = Math.round(size * 184f / 278f);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.width = size;
        params.height = measuredHeight;
        params.leftMargin = Math.round(centerX + pageHeight * xRatio - size * 0.5f);
        params.topMargin = Math.round(height * yRatio - measuredHeight * 0.5f);
        view.setLayoutParams(params);
    }

    /**
     * Maps the 0..1 triangle onto 0..255 image alpha; progress 0.14 on 0.08/0.20/0.35 gives 0.5,
     * so 128.
     */
    private void updateCometParticle(ImageView comet, float progress, float start, float peak, float end) {
        comet.setImageAlpha(Math.round(255 * triangle(progress, start, peak, end)));
    }

    // Rises from 0 at start to 1 at peak and falls back to 0 at end
    private float triangle(float value, float start, float peak, float end) {
        // The 0.001 floors keep the division finite when peak equals start or end.
        if (value <= start || value >= end) {
            return 0f;
        }
        if (value < peak) {
            return (value - start) / Math.max(peak - start, 0.001f);
        }
        return (end - value) / Math.max(end - peak, 0.001f);
    }

    /**
     * Adds 70 white oval views to starLayer, all from the seeded source: y in the top 30%, size
     * ratio 0.1–1.0, base alpha 0.20–0.35, peak alpha 0.75–0.90, twinkle time 350–1000 ms and a
     * first twinkle after 0–5000 ms. Their positions are set later, in layoutStars.
     */
    private void createStars() {
        for (int i = 0; i < 70; i++) {
            Particle particle = new Particle();
            particle.view = new View(this);
            particle.xRatio = starRandom.nextFloat();
            particle.yRatio = starRandom.nextFloat() * 0.30f;
            particle.sizeRatio = 0.1f + starRandom.nextFloat() * 0.9f;
            particle.baseAlpha = 0.2f + starRandom.nextFloat() * 0.15f;
            particle.peakAlpha = 0.75f + starRandom.nextFloat() * 0.15f;
            particle.duration = 350 + starRandom.nextInt(651);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(Color.WHITE);
            particle.view.setBackground(shape);
            particle.view.setAlpha(particle.baseAlpha);
            particle.view.setClickable(false);
            starLayer.addView(particle.view);
            stars.add(particle);
            scheduleStar(particle, starRandom.nextInt(5001));
        }
    }

    /**
     * Each twinkle brightens and grows to 1.2× over 35% of the duration (at least 100 ms). After
     * 120 ms it dims back over the rest (at least 150 ms) and reschedules itself 2000–5000 ms
     * later; a 600 ms duration gives 210 ms up and 390 ms down. destroyed is checked at each
     * stage, so the loop ends at its next step after release or destruction.
     */
    private void scheduleStar(final Particle particle, long delay) {
        particle.pendingTask = new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                long darkenDuration = Math.max(100, Math.round(particle.duration * 0.35f));
                long lowAlphaDuration = Math.max(150, particle.duration - darkenDuration);
                particle.view.animate()
                        .alpha(particle.peakAlpha)
                        .scaleX(1.2f)
                        .scaleY(1.2f)
                        .setStartDelay(0)
                        .setDuration(darkenDuration)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                if (destroyed) {
                                    return;
                                }
                                particle.view.animate()
                                        .alpha(particle.baseAlpha)
                                        .scaleX(1f)
                                        .scaleY(1f)
                                        .setStartDelay(120)
                                        .setDuration(lowAlphaDuration)
                                        .withEndAction(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!destroyed) {
                                                    scheduleStar(particle, 2000 + starRandom.nextInt(3001));
                                                }
                                            }
                                        })
                                        .start();
                            }
                        })
                        .start();
            }
        };
        starLayer.postDelayed(particle.pendingTask, delay);
    }

    /**
     * Acts only after exit. While the viewport's left edge is past the first page (scroll ≥
     * leftPadding + pageHeight), it stops rain and butterflies and marks a pending swap; the next
     * update with page one in view advances the rotation and picks a fresh title. From release the
     * order is end_1 (index moves to 1), then end_2, end_3 and end_1 again. Rain runs only on
     * end_2, butterflies only on end_1.
     */
    private void updatePage(int scrollX) {
        if (!exiting || firstPageView == null) {
            return;
        }
        int clampedScrollX = clampScroll(scrollX);
        boolean showEndPage = clampedScrollX >= leftPadding + pageHeight;
        if (showEndPage) {
            pendingTitleUpdate = true;
            rainView.setRainEnabled(false);
            hideButterflies();
            return;
        }
        if (pendingTitleUpdate) {
            currentPageImage = endPageImages[nextPageIndex];
            nextPageIndex = (nextPageIndex + 1) % endPageImages.length;
            Glide.with(this).load(currentPageImage).into(firstPageView);
            updateHintImage(true);
            pendingTitleUpdate = false;
        }
        boolean rainEnabled = currentPageImage == R.drawable.guide_v2_01_end_2;
        rainView.setRainEnabled(rainEnabled);
        updateButterflies(scrollX);
    }

    /**
     * Resets to hidden whenever the last page lies wholly beyond the viewport's right edge, so the
     * fade can replay. The fade-in starts only within 1 px of maxScrollX, running 667 ms after a
     * 250 ms delay. Between those two cases the title keeps its current state.
     */
    private void updateEndTitle(int scrollX) {
        if (endTitleView == null) {
            return;
        }
        int clampedScrollX = clampScroll(scrollX);
        int lastPageStart = leftPadding + pageHeight * (pageCount - 1);
        if (scrollView.getWidth() + clampedScrollX <= lastPageStart) {
            endTitleView.animate().cancel();
            endTitleView.setAlpha(0f);
            endTitleVisible = false;
            return;
        }
        if (!endTitleVisible && clampedScrollX >= maxScrollX - 1) {
            endTitleVisible = true;
            endTitleView.animate()
                    .alpha(1f)
                    .setStartDelay(250)
                    .setDuration(667)
                    .start();
        }
    }

    private void updateButterflies(int scrollX) {
        if (currentPageImage == R.drawable.guide_v2_01_end_1) {
            showButterflies(scrollX);
        } else {
            hideButterflies();
        }
    }

    /**
     * Starts one session, and sessionId++ orphans the runnables of earlier sessions. Butterfly i
     * first tries to appear after i × 600 ms plus 0–899 ms, so index 3 starts between 1800 and
     * 2699 ms. It needs the views and a measured layout.
     */
    private void showButterflies(int scrollX) {
        if (butterflyViews[0] == null || pagesActive || rootLayout.getWidth() <= 0 || pageHeight <= 0) {
            return;
        }
        pagesActive = true;
        sessionId++;
        for (int i = 0; i < butterflyViews.length; i++) {
            if (butterflyViews[i] == null) {
                continue;
            }
            butterflyViews[i].animate().cancel();
            butterflyViews[i].setVisibility(View.INVISIBLE);
            butterflyViews[i].setAlpha(0f);
            scheduleButterfly(
                    i,
                    scrollX,
                    i * 600L + random.nextInt(900),
                    sessionId
            );
        }
    }

    /**
     * Replaces any task pending for this index, and the task rechecks session, activity and page
     * image when it runs. A skipped try hides the butterfly and hands over to startButterflyFade,
     * which waits BUTTERFLY_HIDE_DELAY, finds it invisible and schedules again. Otherwise the
     * butterfly is placed and shown at alpha 0 while its gif restarts; only once the gif is ready
     * does it fade in over 300 ms and start the hide timer.
     */
    private void scheduleButterfly(final int index, final int scrollX, long delay, final int session) {
        final ImageView butterfly = butterflyViews[index];
        if (butterfly == null) {
            return;
        }
        if (butterflyTasks[index] != null) {
            butterfly.removeCallbacks(butterflyTasks[index]);
        }
        butterflyTasks[index] = new Runnable() {
            @Override
            public void run() {
                if (!pagesActive || session != sessionId || currentPageImage != R.drawable.guide_v2_01_end_1) {
                    return;
                }
                if (butterfly == null) {
                    return;
                }
                if (random.nextFloat() > BUTTERFLY_RESPAWN_CHANCE) {
                    butterfly.animate().cancel();
                    butterfly.setAlpha(0f);
                    butterfly.setVisibility(View.INVISIBLE);
                    startButterflyFade(index);
                    return;
                }
                placeButterfly(butterfly, scrollX);
                butterfly.animate().cancel();
                butterfly.setVisibility(View.VISIBLE);
                butterfly.setAlpha(0f);
                loadButterflyGif(butterfly, new Runnable() {
                    @Override
                    public void run() {
                        if (!pagesActive || session != sessionId || currentPageImage != R.drawable.guide_v2_01_end_1) {
                            return;
                        }
                        butterfly.animate()
                                .alpha(BUTTERFLY_PEAK_ALPHA)
                                .setDuration(300)
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        startButterflyFade(index);
                                    }
                                })
                                .start();
                    }
                });
            }
        };
        butterfly.postDelayed(butterflyTasks[index], delay);
    }

    // Reloads the gif so that it plays once from the first frame
    private void loadButterflyGif(final ImageView view, final Runnable onReady) {
        if (view == null) {
            return;
        }
        // Clearing the view and its previous target first cancels any load still running for this
        // butterfly.
        Glide.with(this).clear(view);
        Glide.with(this).clear(butterflyTargets.remove(view));
        butterflyTargets.put(view, Glide.with(this)
                .asGif()
                .load(R.raw.butterfly_transparent)
                .skipMemoryCache(true)
                .into(new com.bumptech.glide.request.target.CustomTarget<GifDrawable>() {
                    @Override
                    public void onResourceReady(@NonNull GifDrawable resource,
                                                @Nullable Transition<? super GifDrawable> transition) {
                        // The callback can arrive after hideButterflies; pagesActive is false
                        // then, and the drawable is not attached.
                        if (view == null || !pagesActive) {
                            return;
                        }
                        resource.stop();
                        resource.setLoopCount(1);
                        view.setImageDrawable(resource);
                        resource.start();
                        if (onReady != null) {
                            onReady.run();
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        view.setImageDrawable(placeholder);
                    }
                }));
    }

    /**
     * After BUTTERFLY_HIDE_DELAY (4200 ms), the butterfly fades out over 300 ms, becomes invisible
     * and schedules its next try 0–899 ms later at the current scroll. If it was never shown (a
     * skipped try), the fade is skipped and the next try is scheduled directly. Each stage
     * rechecks session and page image.
     */
    private void startButterflyFade(final int index) {
        final ImageView butterfly = butterflyViews[index];
        if (butterfly == null || !pagesActive || currentPageImage != R.drawable.guide_v2_01_end_1) {
            return;
        }
        if (butterflyTasks[index] != null) {
            butterfly.removeCallbacks(butterflyTasks[index]);
        }
        final int session = sessionId;
        butterflyTasks[index] = new Runnable() {
            @Override
            public void run() {
                if (butterfly == null) {
                    return;
                }
                if (!pagesActive) {
                    return;
                }
                if (session != sessionId || currentPageImage != R.drawable.guide_v2_01_end_1) {
                    return;
                }
                if (butterfly.getAlpha() <= 0f || butterfly.getVisibility() != View.VISIBLE) {
                    scheduleButterfly(index, scrollView.getScrollX(), random.nextInt(900), session);
                    return;
                }
                butterfly.animate().cancel();
                butterfly.animate()
                        .alpha(0f)
                        .setDuration(300)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                if (butterfly == null || !pagesActive) {
                                    return;
                                }
                                if (session != sessionId || currentPageImage != R.drawable.guide_v2_01_end_1) {
                                    return;
                                }
                                butterfly.setVisibility(View.INVISIBLE);
                                scheduleButterfly(index, scrollView.getScrollX(), random.nextInt(900), session);
                            }
                        })
                        .start();
            }
        };
        butterfly.postDelayed(butterflyTasks[index], BUTTERFLY_HIDE_DELAY);
    }

    /**
     * Ends the session: pagesActive false and sessionId++ make every pending butterfly runnable
     * and gif callback return. Views fade out over 300 ms and turn invisible only if no new
     * session has started in the meantime.
     */
    private void hideButterflies() {
        if (butterflyViews[0] == null || !pagesActive) {
            return;
        }
        pagesActive = false;
        sessionId++;
        for (int i = 0; i < butterflyViews.length; i++) {
            if (butterflyViews[i] == null) {
                continue;
            }
            if (butterflyTasks[i] != null) {
                butterflyViews[i].removeCallbacks(butterflyTasks[i]);
            }
            butterflyViews[i].animate().cancel();
            final ImageView butterfly = butterflyViews[i];
            butterfly.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            if (!pagesActive) {
                                butterfly.setVisibility(View.INVISIBLE);
                            }
                        }
                    })
                    .start();
        }
    }

    // Places the butterfly near the left or right edge of the first page, close to its bottom
    private void placeButterfly(ImageView butterfly, int scrollX) {
        // Size is 5–10% of the root width, with height 183/291 of that, and x is relative to the
        // first page's frame. With width 1080, a draw of 80 px gives a height of 50. Left side: x
        // in [-52, pageHeight - 80], able to overhang the left edge; right side: x in [0,
        // pageHeight - 28]. y puts the butterfly its own height above the root bottom, raised by
        // up to 10% of the root height but never above 0. If the range is inverted, it collapses
        // to minX, and left-side butterflies are mirrored.
        int pageWidth = rootLayout.getWidth();
        int pageHeightValue = rootLayout.getHeight();
        float baseSize = pageWidth * (0.05f + random.nextFloat() * 0.05f);
        float actualHeight = baseSize * 183f / 291f;
        boolean pageOnLeft = random.nextBoolean();
        float minX;
        float maxX;
        if (pageOnLeft) {
            minX = 0f - baseSize * 0.65f;
            maxX = pageHeight - baseSize;
        } else {
            maxX = pageHeight - baseSize * 0.35f;
            minX = 0f;
        }
        minX = Math.max(minX, -baseSize * 0.7f);
        maxX = Math.min(maxX, pageHeight - baseSize * 0.3f);
        if (maxX < minX) {
            maxX = minX;
        }
        float x = minX + random.nextFloat() * (maxX - minX);
        float y = Math.max(0f, pageHeightValue - actualHeight - random.nextFloat() * pageHeightValue * 0.10f);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) butterfly.getLayoutParams();
        params.width = Math.round(baseSize);
        params.height = Math.round(actualHeight);
        params.leftMargin = Math.round(x);
        params.topMargin = Math.round(y);
        butterfly.setLayoutParams(params);
        butterfly.setScaleX(pageOnLeft ? -1f : 1f);
    }

    /**
     * Works in pages past 13 at the viewport centre, which reaches 13.5 at maxScrollX, so both
     * buttons end fully shown. Start fades in over 13.00–13.15 and back over 13.14–13.29. Each is
     * clickable only above 0.8 alpha: start from 13.12, back from 13.26.
     */
    private void updateButtons(int scrollX) {
        if (pageHeight <= 0) {
            return;
        }
        float progress = centerProgress(scrollX) - 13f;
        float startAlpha = progress < 0f ? 0f : (progress < 0.15f ? progress / 0.15f : 1f);
        float progress2 = progress - 0.14f;
        float backAlpha = progress2 < 0f ? 0f : (progress2 < 0.15f ? progress2 / 0.15f : 1f);
        startAlpha = Math.max(0f, Math.min(startAlpha, 1f));
        backAlpha = Math.max(0f, Math.min(backAlpha, 1f));
        startButton.setAlpha(startAlpha);
        startButton.setEnabled(startAlpha > 0.8f);
        backButton.setAlpha(backAlpha);
        backButton.setEnabled(backAlpha > 0.8f);
    }

    /**
     * Fractional page index under the viewport centre. Landscape example: scroll 0, width 2340,
     * leftPadding 765 and page 810 give (1170 - 765) / 810 = 0.5.
     */
    private float centerProgress(int scrollX) {
        return (clampScroll(scrollX) + scrollView.getWidth() * 0.5f - leftPadding) / pageHeight;
    }

    private float rightEdgeProgress(int scrollX) {
        return ((clampScroll(scrollX) + scrollView.getWidth()) - leftPadding) * 1.0f / pageHeight;
    }

    /**
     * Three endless blink loops with different periods and offsets, so the comets pulse out of
     * step; they run until release or destruction cancels them.
     */
    private void startCometAnimations() {
        cometAnimator = createBlinkAnimator(cometImage, 820, 0);
        cometAnimator2 = createBlinkAnimator(cometImage2, 1080, 170);
        cometAnimator3 = createBlinkAnimator(cometImage3, 1370, 360);
    }

    /**
     * Animates view alpha from 1 to 0.5 and back, forever; the animator is already started when
     * returned.
     */
    private ObjectAnimator createBlinkAnimator(ImageView target, long duration, long delay) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, View.ALPHA, 1f, 0.5f);
        animator.setDuration(duration);
        animator.setStartDelay(delay);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.start();
        return animator;
    }

    // Breaks the subtitle after the full-width comma when it doesn't fit in one line
    private String wrapSubtitle(String text) {
        int maxWidth = Math.max(rootLayout.getWidth() - dpToPx(48), 0);
        // Measures with the subtitle paint's current text size, which layoutViews sets before
        // updateText runs on both start paths. Only the first full-width comma is replaced, and
        // the comma itself is dropped.
        if (maxWidth <= 0 || subtitleText.getPaint().measureText(text) <= maxWidth) {
            return text;
        }
        int commaIndex = text.indexOf('，');
        if (commaIndex < 0) {
            return text;
        }
        return text.substring(0, commaIndex) + "\n" + text.substring(commaIndex + 1);
    }

    /**
     * Position as a fraction 0..1 of the scroll range; the divisor is at least 1, so a zero-length
     * range yields 0.
     */
    private float getScrollProgress() {
        return Math.max(0f, Math.min((clampScroll(scrollView.getScrollX()) - minScrollX) * 1.0f
                / Math.max(maxScrollX - minScrollX, 1), 1f));
    }

    /**
     * Before rebuildPages sets the bounds, both are 0, so every value clamps to 0.
     */
    private int clampScroll(int scrollX) {
        return Math.max(minScrollX, Math.min(scrollX, maxScrollX));
    }

    /**
     * finish() closes the guide, so going back from the main screen does not return here.
     */
    private void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private boolean isActivityAlive() {
        return !isFinishing() && !isDestroyed();
    }

    /**
     * Removes the listener only through a live observer, but nulls the field either way, so
     * repeated calls do nothing.
     */
    private void removeRootListener() {
        if (rootLayout == null || rootLayoutListener == null) {
            return;
        }
        ViewTreeObserver observer = rootLayout.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(rootLayoutListener);
        }
        rootLayoutListener = null;
    }

    /**
     * Same pattern as removeRootListener, for the listener used by restoreScroll.
     */
    private void removeContentListener() {
        if (contentLayout == null || contentLayoutListener == null) {
            return;
        }
        ViewTreeObserver observer = contentLayout.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(contentLayoutListener);
        }
        contentLayoutListener = null;
    }

    /**
     * destroyed ends the star loops at their next step. The pending layout listeners, the release
     * post, the hint fade, the star posts and the blink animators are cancelled, and the rain
     * surface is released, before the base class runs.
     */
    @Override
    public void onDestroy() {
        destroyed = true;
        removeRootListener();
        removeContentListener();
        if (rainView != null) {
            rainView.release();
            rainView = null;
        }
        if (rootLayout != null && finishRunnable != null) {
            rootLayout.removeCallbacks(finishRunnable);
        }
        if (hintView != null && hintRunnable != null) {
            hintView.removeCallbacks(hintRunnable);
            hintView.animate().cancel();
        }
        for (Particle particle : stars) {
            starLayer.removeCallbacks(particle.pendingTask);
            particle.view.animate().cancel();
        }
        if (cometAnimator != null) {
            cometAnimator.cancel();
        }
        if (cometAnimator2 != null) {
            cometAnimator2.cancel();
        }
        if (cometAnimator3 != null) {
            cometAnimator3.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void getMsgDone(MessageEvent messageEvent) {
    }

    /**
     * Sets or clears the given bits in the window's layout flags and reapplies the attributes,
     * leaving the other flags as they were.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        if (on) {
            layoutParams.flags |= bits;
        } else {
            layoutParams.flags &= ~bits;
        }
        window.setAttributes(layoutParams);
    }

    /**
     * Rounded pixels for a dp value at the current density; 15 dp at density 3.0 is 45 px.
     */
    private int dpToPx(float dp) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        ));
    }

    /**
     * Reads the platform's status_bar_height dimension by name; returns 0 when the resource is
     * absent, which only lowers the top margins.
     */
    private int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Same lookup for navigation_bar_height; with 0 the buttons sit just 134 dp and 78 dp above
     * the bottom.
     */
    private int getNavigationBarHeight() {
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * One star: its view; its position and size as fractions (x of a page width, y of the root
     * height); the two alpha levels it twinkles between; its twinkle length in ms; and the delayed
     * task last posted, kept so it can be removed.
     */
    private static class Particle {
        View view;
        float xRatio;
        float yRatio;
        float sizeRatio;
        float baseAlpha;
        float peakAlpha;
        long duration;
        Runnable pendingTask;
    }
}
