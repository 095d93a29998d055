/*
 * Draws a document either as a vertical strip of rendered pages or as one bitmap that can be
 * zoomed and panned, and turns touch, wheel and accessibility input into scrolling, panning, link
 * highlights and page-turn requests. Strip mode applies while pageCount is positive and zoom is at
 * most 1.01; it draws the current page from the pages map and the next one below it, at the offset
 * kept in scroller. preloadPages asks the activity's executor to render the current page and its
 * neighbours, and switchPage installs a page once scroller.index changes. resetWith clears all of
 * this before a new bitmap or document is shown.
 */
package app.reader;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import binding.EntryBinder;
import tasks.DismissDialogTask;
import app.markdown.MarkdownPdfUtils;
import kz.sellevex.pdf.DocumentSession;
import kz.sellevex.pdf.MainActivity;
import kz.sellevex.pdf.R;

public final class PdfPageView extends View {
    public static final int NONE = 0;
    public PageSeekListener pageChangeListener;
    public ValueAnimator animator;
    public MenuAction tapListener;
    public OpenResultConsumer linkListener;
    public TaskRunnable pendingTap;
    public Bitmap bitmap;
    public int pageCount;
    public boolean pdfLayout;
    public boolean continuous;
    public boolean multiTouch;
    public float continuousProgress;
    public float lastX;
    public float lastY;
    /**
     * NaN means nothing is pending; otherwise it is a fraction of the current page's slot height
     * that updateLayout turns back into a scroll offset once the view has a height.
     */
    public float pendingFraction = Float.NaN;
    public final FlingAnimator settleRunnable = new FlingAnimator(this);
    /**
     * Bumped whenever the displayed page changes or the view is reset; onTouchEvent copies it into
     * touchGeneration at each ACTION_DOWN.
     */
    public long generation;
    public long touchGeneration;
    public final RectF pageRect = new RectF();
    public final RectF highlightRect = new RectF();
    /**
     * Incremented on every reset and handed to each PagePreloadTask, so each render request carries
     * the reset count it was issued under.
     */
    public long loadToken;
    public float zoom = 1f;
    public float panY;
    public float panX;
    public final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public PageSeekListener pageListener;
    public EntryBinder pageLoader;
    /**
     * Links of the bitmap shown in single-bitmap mode, with bounds as fractions of the page size.
     */
    public List<LinkTarget> pageLinks = Collections.emptyList();
    public LinkTarget highlight;
    public final OverscrollBalancer scroller = new OverscrollBalancer();

    public final DismissDialogTask hideTask = new DismissDialogTask(this, 2);
    public float downX;
    public float downY;
    public float flingOffset;
    public float downZoom;
    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector gestureDetector;
    public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Zero until a single-finger move passes the touch slop; reset on each ACTION_DOWN.
     */
    public int gestureAxis;
    /**
     * Holds at most the current page and its two neighbours once switchPage has trimmed it;
     * pendingPages records indices already requested, so preloadPages asks for each index once
     * until resetWith clears both sets.
     */
    public final HashMap<Integer, RenderedPage> pages = new HashMap<>();
    public final HashSet<Integer> pendingPages = new HashSet<>();


    public PdfPageView(MainActivity ctx) {
        super(ctx);
        setContentDescription(ctx.getString(R.string.ui_3));
        setFocusable(true);
        setClickable(true);
        setOnClickListener(new ActionClickListener(this, 1));
        scaleDetector = new ScaleGestureDetector(ctx, new ScaleListener(this));
        gestureDetector = new GestureDetector(ctx, new ReaderGestureListener(this));
    }

    public final void cancelAnimation() {
        ValueAnimator animator = this.animator;
        if (animator != null) {
            animator.cancel();
            this.animator = null;
        }
    }

    /**
     * Does nothing without pages, a laid-out height or a pending fraction. For example, a fraction
     * of 0.5 on a page whose slot is 2000px sets the offset to 1000px before balance fits it to
     * the page sizes.
     */
    public final void updateLayout() {
        if (this.pageCount <= 0 || getHeight() <= 0 || Float.isNaN(this.pendingFraction)) return;
        float f = this.pendingFraction;
        OverscrollBalancer overscrollBalancer = this.scroller;
        overscrollBalancer.offset = pageHeight(overscrollBalancer.index) * f;
        overscrollBalancer.balance(0.0f, this.pageCount, getHeight(), new Measurer(this, 0));
        int i = overscrollBalancer.index;
        // The fraction is kept while the following page is unloaded, because an unloaded page
        // measures 0 and the balance may change once it arrives; a later call re-applies it.
        if (i == this.pageCount - 1 || pages.containsKey(i + 1)) {
            this.pendingFraction = Float.NaN;
        }
        invalidate();
    }

    public final void cancelPending() {
        TaskRunnable taskRunnable = this.pendingTap;
        if (taskRunnable != null) {
            removeCallbacks(taskRunnable);
            this.pendingTap = null;
        }
        removeCallbacks(this.hideTask);
        this.highlight = null;
        invalidate();
    }

    /**
     * Strip mode fits width only; single-bitmap mode fits both sides, with 12px margins each way.
     * A 2160x3000 bitmap in a 1080x1920 view gives 1056/2160 ≈ 0.489 in strip mode and min(0.489,
     * 1896/3000 ≈ 0.632) = 0.489 otherwise.
     */
    public final float fitScale() {
        if (this.bitmap == null) return 1f;
        return this.pageCount > 0
                ? Math.max(1f, getWidth() - 24f) / this.bitmap.getWidth()
                : Math.min(
                        (getWidth() - 24f) / this.bitmap.getWidth(),
                        (getHeight() - 24f) / this.bitmap.getHeight());
    }

    @Override
    public final boolean onGenericMotionEvent(MotionEvent ev) {
        // Handles only ACTION_SCROLL from a wheel while a bitmap is shown, the view is not zoomed
        // in and a page listener exists; everything else goes to the default handling.
        if (ev.getActionMasked() != MotionEvent.ACTION_SCROLL
                || this.bitmap == null
                || this.zoom > 1.01f
                || this.pageListener == null) {
            return super.onGenericMotionEvent(ev);
        }
        float p = ev.getAxisValue(MotionEvent.AXIS_VSCROLL);
        if (p == 0.0f) {
            return super.onGenericMotionEvent(ev);
        }
        if (this.pageCount > 0) {
            if (this.pdfLayout && !this.continuous) {
                this.continuous = true;
                animateScrollTo(1.0f, false);
            }
            // Each wheel step scrolls 64dp; at density 3 a step of -1 scrolls 192px forward.
            scrollBy(((-p) * 64.0f) * getResources().getDisplayMetrics().density);
        } else {
            // In single-bitmap mode a wheel step turns a whole page: scrolling down (negative
            // value) requests the next page, up the previous.
            this.pageListener.accept(p < 0.0f ? 1 : -1);
        }
        return true;
    }

    @Override
    public final void onDetachedFromWindow() {
        cancelAnimation();
        cancelFling();
        cancelPending();
        super.onDetachedFromWindow();
    }


    /**
     * Positive d moves forward through the document. A page switch is triggered only when balance
     * moved scroller.index across a page boundary.
     */
    public final void scrollBy(float d) {
        if (this.pageCount == 0) return;
        // A direct scroll overrides any offset that updateLayout was still waiting to restore.
        this.pendingFraction = Float.NaN;
        OverscrollBalancer s = this.scroller;
        int i = s.index;
        s.balance(d, this.pageCount, getHeight(), new Measurer(this, 0));
        if (i != s.index) {
            switchPage();
        }
        preloadPages();
        invalidate();
    }

    /**
     * Takes current as the bitmap to show. Page bitmaps other than the old and new displayed ones
     * are recycled here; the old displayed one is recycled only after invalidate, once the field
     * already points at current.
     */
    public final void resetWith(Bitmap current) {
        cancelFling();
        cancelAnimation();
        this.continuous = false;
        this.continuousProgress = 0.0f;
        this.pendingFraction = Float.NaN;
        this.loadToken++;
        this.pageCount = 0;
        this.pageLoader = null;
        this.pageChangeListener = null;
        for (RenderedPage renderedPage : this.pages.values()) {
            Bitmap bitmap = renderedPage.bitmap;
            if (bitmap != this.bitmap && bitmap != current) {
                bitmap.recycle();
            }
        }
        this.pages.clear();
        this.pendingPages.clear();
        this.generation++;
        cancelPending();
        this.pageLinks = Collections.emptyList();
        Bitmap bitmap2 = this.bitmap;
        this.bitmap = current;
        this.zoom = 1.0f;
        this.panY = 0.0f;
        this.panX = 0.0f;
        invalidate();
        if (bitmap2 != null && bitmap2 != current) {
            bitmap2.recycle();
        }
    }

    /**
     * Runs a 180ms decelerating 0-to-1 animation; AnimationUpdater receives the starting
     * continuousProgress and scroller offset together with the target, so each frame can interpolate
     * from where the view was.
     */
    public final void animateScrollTo(float target, boolean fading) {
        cancelAnimation();
        final float start = this.continuousProgress;
        final float baseOffset = this.scroller.offset;
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        this.animator = valueAnimator;
        valueAnimator.setDuration(180L);
        this.animator.setInterpolator(new DecelerateInterpolator());
        this.animator.addUpdateListener(new AnimationUpdater(this, start, target, fading, baseOffset));
        this.animator.start();
    }

    public void setPdfLayout(boolean pdfLayout) {
        this.pdfLayout = pdfLayout;
    }

    /**
     * Expects the page at the new scroller.index to be in pages already, since its bitmap and
     * links are read without a null check.
     */
    public final void switchPage() {
        OverscrollBalancer overscrollBalancer = this.scroller;
        int i = overscrollBalancer.index;
        RenderedPage renderedPage = this.pages.get(i);
        this.bitmap = renderedPage.bitmap;
        this.pageLinks = renderedPage.links;
        this.generation++;
        cancelPending();
        // Keep only the current page and its direct neighbours in memory.
        Iterator<Map.Entry<Integer, RenderedPage>> iterator = this.pages.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, RenderedPage> next = iterator.next();
            if (Math.abs(next.getKey().intValue() - overscrollBalancer.index) > 1) {
                RenderedPage renderedPage2 = next.getValue();
                renderedPage2.bitmap.recycle();
                iterator.remove();
            }
        }
        PageSeekListener pageSeekListener = this.pageChangeListener;
        if (pageSeekListener != null) {
            pageSeekListener.accept(overscrollBalancer.index);
        }
        preloadPages();
    }

    public final void preloadPages() {
        if (this.pageLoader == null) {
            return;
        }
        OverscrollBalancer s = this.scroller;
        // Requests index-1 through index+1, clamped to 0 and pageCount-1; on the first page only
        // pages 0 and 1 are asked for.
        for (int k = Math.max(0, s.index - 1); k <= Math.min(this.pageCount - 1, s.index + 1); k++) {
            if (!pages.containsKey(k) && this.pendingPages.add(k)) {
                MainActivity activity = (MainActivity) this.pageLoader.target;
                DocumentSession session = activity.session;
                // Renders at twice the screen width, kept between 1080 and 2400px: a 720px screen
                // gives 1440, a 1440px screen gives 2400.
                int renderWidth = Math.min(2400, Math.max(1080, activity.getResources().getDisplayMetrics().widthPixels * 2));
                activity.executor.execute(new PagePreloadTask(activity, session, k, renderWidth, this.loadToken));
            }
        }
    }

        @Override
        public final void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // A new width or height changes every slot height, so a pending scroll fraction is
            // re-applied.
            updateLayout();
        }

    public final void cancelFling() {
        this.flingOffset = 0.0f;
        removeCallbacks(settleRunnable);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        // ACTION_DOWN resets all per-gesture state and records which link, if any, lies under the
        // finger so it can be highlighted at once.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            pendingFraction = Float.NaN;
            cancelFling();
            gestureAxis = 0;
            cancelPending();
            touchGeneration = generation;
            downX = ev.getX();
            downY = ev.getY();
            downZoom = zoom;
            multiTouch = false;
            highlight = findLinkAt(downX, downY);
            invalidate();
        }
        // Any second pointer marks the whole gesture as multi-touch, which blocks strip scrolling
        // and swipe page turns until the next ACTION_DOWN.
        if (ev.getPointerCount() > 1) {
            multiTouch = true;
            cancelPending();
        }
        // ACTION_CANCEL and, below, a move beyond the touch slop both drop any pending tap and the
        // link highlight.
        if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            cancelPending();
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.hypot(ev.getX() - downX, ev.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            cancelPending();
        }
        gestureDetector.onTouchEvent(ev);
        scaleDetector.onTouchEvent(ev);
        // Only single-finger moves outside a pinch scroll or pan; the detectors above have already
        // seen the event.
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress() && ev.getPointerCount() == 1) {
            float dx = ev.getX() - downX;
            float dy = ev.getY() - downY;
            // 1 = horizontal gesture, 2 = vertical gesture
            if (gestureAxis == 0 && Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                // Horizontal needs |dx| greater than 1.25·|dy|: dx=30, dy=20 gives 30 > 25, so
                // horizontal; dx=20, dy=30 gives vertical.
                gestureAxis = Math.abs(dx) > Math.abs(dy) * 1.25f ? 1 : 2;
            }
            // Panning uses the distance since the previous event (lastX, lastY), not since
            // ACTION_DOWN, so each move adds only its own step.
            if (zoom > 1.01f || pageCount <= 0) {
                panX = ev.getX() - lastX + panX;
                panY = ev.getY() - lastY + panY;
                clampPan();
                invalidate();
            } else if (gestureAxis == 2 && !multiTouch) {
                // The first vertical drag in PDF layout starts the expansion animation once;
                // continuous keeps later moves from restarting it.
                if (pdfLayout && !continuous) {
                    continuous = true;
                    animateScrollTo(1.0f, false);
                }
                // Dragging the finger up makes lastY - y positive, which scrolls forward.
                scrollBy(lastY - ev.getY());
            }
        }
        lastX = ev.getX();
        lastY = ev.getY();
        // On ACTION_UP, hideTask is posted after 350ms, and a swipe may turn a page unless the
        // gesture was a vertical strip scroll.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && this.bitmap != null) {
            postDelayed(this.hideTask, 350L);
            int direction = 0;
            if (gestureAxis != 2 || pageCount <= 0) {
                float dx2 = ev.getX() - downX;
                float dy2 = ev.getY() - downY;
                float threshold = 64f * getResources().getDisplayMetrics().density;
                float effectiveZoom = Math.max(downZoom, zoom);
                // A swipe counts only with one finger, no zoom at the start or end, and a travel
                // of at least 64dp on one axis; at density 2.75 that is 176px.
                if (!multiTouch && !(effectiveZoom > 1.01f) && !(Math.max(Math.abs(dx2), Math.abs(dy2)) < threshold)) {
                    if (Math.abs(dx2) > Math.abs(dy2) * 1.25f) {
                        // Swiping left or up (negative delta) gives 1, the next page; right or
                        // down gives -1. A diagonal within the 1.25 ratio gives 0 and turns
                        // nothing.
                        direction = dx2 < 0f ? 1 : -1;
                    } else if (Math.abs(dy2) > Math.abs(dx2) * 1.25f) {
                        direction = dy2 < 0f ? 1 : -1;
                    }
                }
            }
            if (direction != 0) {
                PageSeekListener pageSeekListener = pageListener;
                if (pageSeekListener != null) {
                    pageSeekListener.accept(direction);
                }
            }
        }
        return true;
    }

        @Override
        public final boolean performClick() {
            super.performClick();
            return true;
        }

        @Override
        public final boolean performAccessibilityAction(int action, Bundle args) {
            PageSeekListener listener = this.pageListener;
            if (listener != null && this.bitmap != null) {
                // onInitializeAccessibilityNodeInfo advertises both scroll actions while a bitmap is
                // shown.
                if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
                    listener.accept(1);
                    return true;
                } else if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
                    listener.accept(-1);
                    return true;
                }
            }
            return super.performAccessibilityAction(action, args);
        }

    @Override
    public final void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        if (this.bitmap != null) {
            info.setScrollable(true);
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
        }
    }

    /**
     * In strip mode the hit link's screen bounds go into highlightRect for onDraw; in
     * single-bitmap mode only the link is returned and onDraw computes the rectangle.
     */
    public final LinkTarget findLinkAt(float tx, float ty) {
        if (bitmap == null) return null;
        if (zoom <= 1.01f && pageCount > 0) {
            float top = -scroller.offset;
            for (int i = scroller.index; i <= Math.min(pageCount - 1, scroller.index + 1); i++) {
                RenderedPage render = pages.get(i);
                // Uses the same stopping rule as onDraw, so a page that is not drawn cannot be
                // hit.
                if (render == null || pdfLayout && !continuous && continuousProgress == 0f && i != scroller.index) {
                    return null;
                }
                RectF rect = computePageRect(render, top);
                if (rect.contains(tx, ty)) {
                    for (LinkTarget link : render.links) {
                        // The touch point is converted to fractions of the page rectangle,
                        // matching how link bounds are stored.
                        if (link.contains((tx - rect.left) / rect.width(), (ty - rect.top) / rect.height())) {
                            highlightRect.set(
                                rect.left + rect.width() * link.left,
                                rect.top + rect.height() * link.top,
                                rect.left + rect.width() * link.right,
                                rect.top + rect.height() * link.bottom);
                            return link;
                        }
                    }
                }
                top += pageHeight(i);
            }
            return null;
        }
        float pageScale = fitScale() * zoom;
        float left = (getWidth() - bitmap.getWidth() * pageScale) / 2f + panX;
        float top = (getHeight() - bitmap.getHeight() * pageScale) / 2f + panY;
        float right = (getWidth() + bitmap.getWidth() * pageScale) / 2f + panX;
        float bottom = (getHeight() + bitmap.getHeight() * pageScale) / 2f + panY;
        pageRect.set(left, top, right, bottom);
        if (pageRect.width() <= 0f || pageRect.height() <= 0f) return null;
        float rx = (tx - pageRect.left) / pageRect.width();
        float ry = (ty - pageRect.top) / pageRect.height();
        for (LinkTarget link : pageLinks) {
            if (link.contains(rx, ry)) return link;
        }
        return null;
    }

    /**
     * Allows panning only by half the amount the scaled bitmap overflows the view on each axis:
     * 2000px of scaled width in a 1080px view gives maxX = 460, and an axis that fits is pinned to
     * 0.
     */
    public final void clampPan() {
        if (bitmap == null) return;
        float scale = fitScale() * zoom;
        float maxX = Math.max(0f, (bitmap.getWidth() * scale - getWidth()) / 2f);
        float maxY = Math.max(0f, (bitmap.getHeight() * scale - getHeight()) / 2f);
        panX = Math.max(-maxX, Math.min(maxX, panX));
        panY = Math.max(-maxY, Math.min(maxY, panY));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int bgColor = Color.parseColor(MarkdownPdfUtils.isDarkTheme(getContext()) ? "#141815" : "#e6e6e4");
        canvas.drawColor(bgColor);
        Bitmap bmp = this.bitmap;
        if (bmp == null) return;

        if (zoom <= 1.01f && pageCount > 0) {
            float top = -scroller.offset;
            for (int i = scroller.index; i <= Math.min(pageCount - 1, scroller.index + 1); i++) {
                RenderedPage render = pages.get(i);
                if (render == null || pdfLayout && !continuous && continuousProgress == 0f && i != scroller.index) {
                    break;
                }
                RectF rect = computePageRect(render, top);
                canvas.drawBitmap(render.bitmap, null, rect, bitmapPaint);
                top += pageHeight(i);
            }
            // In scroll mode the highlight rectangle was already placed by findLinkAt.
            if (this.highlight != null) {
                pagePaint.setColor(Color.argb(65, 56, 116, 180));
                canvas.drawRoundRect(highlightRect, 4f, 4f, pagePaint);
            }
            return;
        }
        // Zoom or view size may have changed since the last pan, so the pan is clamped again
        // before the page rectangle is computed.
        clampPan();
        float s = fitScale() * zoom;
        float left = (getWidth() - bmp.getWidth() * s) / 2f + panX;
        float top = (getHeight() - bmp.getHeight() * s) / 2f + panY;
        float right = left + bmp.getWidth() * s;
        float bottom = top + bmp.getHeight() * s;
        RectF pageRect = this.pageRect;
        pageRect.set(left, top, right, bottom);
        canvas.drawBitmap(bmp, null, pageRect, bitmapPaint);
        LinkTarget hl = this.highlight;
        if (hl != null) {
            float l = pageRect.left + pageRect.width() * hl.left;
            float t = pageRect.top + pageRect.height() * hl.top;
            float r = pageRect.left + pageRect.width() * hl.right;
            float b = pageRect.top + pageRect.height() * hl.bottom;
            highlightRect.set(l, t, r, b);
            canvas.save();
            canvas.clipRect(pageRect);
            pagePaint.setColor(Color.argb(65, 56, 116, 180));
            canvas.drawRoundRect(highlightRect, 4f, 4f, pagePaint);
            canvas.restore();
        }
    }

    /**
     * With continuousProgress 0 a page sits centred in a slot at least as tall as the view; at 1 the
     * slot is its own height plus 24. For a 1920px view and a 1500px page, the top is 210px into
     * the slot at 0 and 12px at 1.
     */
    public final RectF computePageRect(RenderedPage render, float top) {
        float width = Math.max(1f, getWidth() - 24f);
        Bitmap bmp = render.bitmap;
        float height = width * bmp.getHeight() / bmp.getWidth();
        float minH = getHeight();
        float progress = this.pdfLayout ? this.continuousProgress : 0f;
        float fullH = 24f + height;
        float maxH = Math.max(minH, fullH);
        float clampedProgress = Math.max(0f, Math.min(1f, progress));
        // Interpolates from at least the view height (0) to the page's own height (1).
        float layoutH = clampedProgress * (fullH - maxH) + maxH;
        return new RectF(12f, (layoutH - height) / 2f + top, width + 12f, (layoutH + height) / 2f + top);
    }

    /**
     * Repeats computePageRect's slot-height math without building a rectangle; an unloaded page
     * measures 0.
     */
    public final float pageHeight(int idx) {
        RenderedPage render = pages.get(idx);
        if (render == null) return 0f;
        Bitmap bmp = render.bitmap;
        float width = Math.max(1f, getWidth() - 24f);
        float height = width * bmp.getHeight() / bmp.getWidth();
        float minH = getHeight();
        float progress = this.pdfLayout ? this.continuousProgress : 0f;
        float fullH = 24f + height;
        float maxH = Math.max(minH, fullH);
        float clampedProgress = Math.max(0f, Math.min(1f, progress));
        return clampedProgress * (fullH - maxH) + maxH;
    }
}
