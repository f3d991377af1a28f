/*
 * Splits the area of a dummy reference child into two FrameLayout panes with a separator between
 * them, and lets the user drag that separator between three stops, pages 0 to 2. The drag runs
 * horizontally in one device orientation and vertically in the other. The only stored scroll
 * position is scrollRate, a fraction from 0 to 1 of the dummy's width or height. Touch drags and
 * Scroller animations write it through the overridden scrollTo, and populate reads it to measure
 * and place the panes and the separator. An UpdateHandler tick loop re-runs populate every 1 to 16
 * ms while the scroll state is dragging or settling, so the panes follow the separator. When a
 * settle ends, mEndScrollRunnable goes idle and updates the separator and fragment menu items from
 * the page reported by the hosting ScrollActivity.
 */
package jp.co.velvenia.proself.client.android.widget.layout;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.widget.EdgeEffectCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.fragment.base.AbstFragment;
import jp.co.velvenia.proself.client.android.fragment.event.OptionsItemListener;
import jp.co.velvenia.proself.client.android.fragment.local.LocalManageFragment;
import jp.co.velvenia.proself.client.android.fragment.local.LocalTopResourceListFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryManageFragment;

/**
 * Expects children with the ids dummy_view, first_content, second_content and separator. The dummy
 * fixes the whole area, and populate places the other three over it. Intercepted drags and
 * separator arrow taps move between pages 0, 1 and 2.
 */
public class ScrollLayout extends ViewGroup {

    private static final String TAG = "ScrollLayout";

    /**
     * Settle duration in ms when a scroll has no fling velocity; MAX_SETTLE_DURATION caps
     * velocity-based durations at the same 600.
     */
    private static final int AUTO_SETTLE_DURATION = 600;
    /**
     * In dp; scaled by density into mCloseEnough, the remaining settle distance in px above which
     * a new touch catches the animation instead of finishing it.
     */
    private static final float CLOSE_ENOUGH = 2F;
    private static final int DEFAULT_OFFSCREEN_PAGES = 2;
    private static final float DEFAULT_GUTTER_SIZE = 16F;
    /**
     * Value of mActivePointerId when no pointer is tracked, set whenever a gesture ends.
     */
    public static final int INVALID_POINTER = -1;
    /**
     * In dp per second; at density 2.0 it becomes 800 px/s, the speed a release must exceed to
     * count as a fling.
     */
    private static final float MIN_FLING_VELOCITY = 400;
    /**
     * In dp; scaled into mFlingDistance, the travel from the down point that a release must exceed
     * to count as a fling.
     */
    private static final float MIN_DISTANCE_FOR_FLING = 25;
    /**
     * Scroll states reported to OnPageChangeListener.onPageScrollStateChanged; UpdateHandler
     * re-runs populate only while the state is not idle.
     */
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;
    public static final int SCROLL_STATE_IDLE = 0;
    private static final int MAX_SETTLE_DURATION = 600;
    /**
     * Base tick in ms for UpdateHandler; each delay it computes lies between 1 and this value.
     */
    public static final long SLEEP = 16;

    /**
     * Axis modes; onLayout copies landscapeMode or portraitMode into scrollMode according to the
     * device orientation.
     */
    public static final int SCROLL_MODE_HORIZONTAL = 1;
    public static final int SCROLL_MODE_VERTICAL = 2;

    /**
     * Used only by AUTO_INTERPOLATOR, which adds a tenth of it, 0.02, to its input.
     */
    private static final float COLLAPSE_DISTANCE = 0.2F;

    /**
     * Linear interpolator for mScroller, so settles move at constant speed; it logs each fraction
     * it receives.
     */
    private static final Interpolator INTERPOLATOR = new Interpolator() {
        public float getInterpolation(float t) {
            Log.d(TAG, String.format("t:%1$s", t));
            return t;
        }
    };

    /**
     * Shifts the linear curve up by 0.02, so t = 0 gives 0.02 and t = 1 gives 1.02.
     */
    private static final Interpolator AUTO_INTERPOLATOR = new Interpolator() {
        public float getInterpolation(float t) {
            return t + COLLAPSE_DISTANCE / 10;
        }
    };

    private static final boolean DEBUG = false;
    /**
     * Together with mLastOffset, this is the clamp range for the page index in scrollToItem; at
     * plus and minus Float.MAX_VALUE they leave every index unchanged.
     */
    private final float mFirstOffset = -3.4028235E+38F;
    /**
     * Id of the pointer whose movement drives the drag; pointer down and pointer up events switch
     * it to another finger.
     */
    private int mActivePointerId;
    private Scroller mAutoScroller;
    private EdgeEffectCompat mBottomEdge;
    private int mCloseEnough;
    /**
     * Current page, 0 to 2. It starts at 1 and is set before each scroll toward a page begins, so
     * during a settle it already holds the target.
     */
    private int mCurItem;
    private int mFlingDistance;
    private float mGutterSize;
    /**
     * Down position; it is the origin of the slop shift when a drag starts and of the fling travel
     * measured on release.
     */
    private float mInitialMotionX;
    private float mInitialMotionY;
    /**
     * True once movement along the active axis has passed the touch slop; while it is set,
     * intercept claims every later event of the gesture.
     */
    private boolean mIsBeingDragged;
    /**
     * Set when movement ran mainly along the other axis, or when a child could scroll at the touch
     * point; the rest of that gesture is then left to the children.
     */
    private boolean mIsUnableToDrag;
    /**
     * Last consumed pointer position; each move scrolls by the difference from it.
     */
    private float mLastMotionX;
    private float mLastMotionY;
    private EdgeEffectCompat mLeftEdge;
    private final float mLastOffset = 3.4028235E+38F;
    /**
     * Velocity cap in px per second from ViewConfiguration, applied when the release velocity is
     * computed.
     */
    private float mMaximumVelocity;
    private int mMinimumVelocity;
    private OnPageChangeListener mOnPageChangeListener;
    private int mPageMargin;
    private EdgeEffectCompat mRightEdge;
    private Scroller mScroller;
    private EdgeEffectCompat mTopEdge;
    /**
     * Paging touch slop in px; the finger must travel farther than this before a drag starts.
     */
    private float mTouchSlop;
    /**
     * Collects the gesture's events for the release velocity; it is obtained lazily and recycled
     * when the drag or gesture ends.
     */
    private VelocityTracker mVelocityTracker;

    /**
     * Active axis; onLayout rewrites it from the orientation on every pass, which is why its
     * setter is private.
     */
    private int scrollMode = SCROLL_MODE_VERTICAL;
    private int portraitMode = SCROLL_MODE_VERTICAL;
    private int landscapeMode = SCROLL_MODE_HORIZONTAL;

    /**
     * Separator thickness in px, re-read in populate from the dimen for the active axis.
     */
    private int separatorSize;

    /**
     * Page indices: the separator sits at the start edge, the middle or the far edge, matching
     * scrollRate 0, 0.5 and 1.
     */
    public static final int PAGE_LOCAL = 0;
    public static final int PAGE_SERVER_LOCAL = 1;
    public static final int PAGE_SERVER = 2;

    /**
     * Separator center as a fraction of the dummy's width or height; scrollTo keeps it within 0 to
     * 1. The default 0.5 matches the starting page 1.
     */
    private float scrollRate = 0.5F;

    /**
     * Reference child whose size defines the whole area and the page step; until it is found,
     * every size and position getter returns 0.
     */
    private View dummyView;
    private View separator;

    private FrameLayout firstContent;
    private FrameLayout secondContent;

    /**
     * Receives every touch while interceptEnabled is false, in place of the built-in drag
     * handling.
     */
    private View.OnTouchListener onTouchListener;

    /* ドラッグ中のコントロフラグ */
    private boolean interceptEnabled = true;

    /**
     * Each constructor runs initLayout, which looks up the children, starts the UpdateHandler tick
     * loop and sets the density-scaled touch thresholds.
     */
    public ScrollLayout(Context context) {
        super(context);
        mFirstLayout = false;
        initLayout();
    }

    public ScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFirstLayout = false;
        initLayout();
    }

    public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mFirstLayout = false;
        initLayout();
    }

    /**
     * Sets the separator position directly, with no clamping, no relayout and no listener call;
     * scrollTo is the path that clamps the value to 0 to 1.
     */
    public void setScrollRate(float theScrollRate) {
        scrollRate = theScrollRate;
    }

    public float getScrollRate() {
        return scrollRate;
    }

    /**
     * Separator center in px along x: scrollRate 0.5 with a 1000 px wide dummy returns 500.
     */
    public int getScrollPositionX() {
        if (dummyView != null) {
            return (int) (getScrollRate() * dummyView.getWidth());
        } else {
            return 0;
        }
    }

    /**
     * Same conversion along y, using the dummy's height.
     */
    public int getScrollPositionY() {
        if (dummyView != null) {
            return (int) (getScrollRate() * dummyView.getHeight());
        } else {
            return 0;
        }
    }

    /**
     * Takes a color resource id, not a color value; it does nothing until the first pane has been
     * found.
     */
    public void setFirstContentBackGround(int colorId) {
        if (firstContent != null) {
            firstContent.setBackgroundColor(getContext().getResources()
                    .getColor(colorId));
        }
    }

    public void setFirstContentBackGroundBlue() {
        setFirstContentBackGround(R.color.holo_blue_transparent);
    }

    public void setFirstContentBackGroundTransparent() {
        setFirstContentBackGround(android.R.color.transparent);
    }

    /**
     * Same as setFirstContentBackGround, for the second pane.
     */
    public void setSecondContentBackGround(int colorId) {
        if (secondContent != null) {
            secondContent.setBackgroundColor(getContext().getResources()
                    .getColor(colorId));
        }
    }

    public void setSecondContentBackGroundBlue() {
        setSecondContentBackGround(R.color.holo_blue_transparent);
    }

    public void setSecondContentBackGroundTransparent() {
        setSecondContentBackGround(android.R.color.transparent);
    }

    public int getScrollMode() {
        return scrollMode;
    }

    private void setScrollMode(int theScrollMode) {
        scrollMode = theScrollMode;
    }

    public int getPortraitMode() {
        return portraitMode;
    }

    /**
     * Mode applied at the next onLayout while the device is in portrait; vertical by default.
     */
    public void setPortraitMode(int portraitMode) {
        this.portraitMode = portraitMode;
    }

    public int getLandscapeMode() {
        return landscapeMode;
    }

    /**
     * Mode applied at the next onLayout while the device is in landscape; horizontal by default.
     */
    public void setLandscapeMode(int landscapeMode) {
        this.landscapeMode = landscapeMode;
    }

    public boolean isInterceptEnabled() {
        return interceptEnabled;
    }

    /**
     * Turning intercept off makes onInterceptTouchEvent take every event and onTouchEvent hand it
     * to the drag handler, and blocks focus from reaching descendants. Turning it on lets this
     * layout take focus before its children.
     */
    public void setInterceptEnabled(boolean theInterceptEnabled) {
        interceptEnabled = theInterceptEnabled;
        if (interceptEnabled) {
            setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        } else {
            setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
    }

    public View.OnTouchListener getDragHandler() {
        return onTouchListener;
    }

    /**
     * Handler that receives raw touch events while intercept is disabled; it is called with this
     * layout as the view.
     */
    public void setOnDragHandler(OnTouchListener handler) {
        onTouchListener = handler;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    /**
     * Clears the page change listener and the drag handler, so neither is called afterwards.
     */
    public void onDestroy() {
        setOnPageChangeListener(null);
        setOnDragHandler(null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the UpdateHandler tick loop stopped at detach.
        handler.sleep(SLEEP);
    }

    protected void onDetachedFromWindow() {
        // Drops a pending end-of-settle callback posted by completeScroll, so it cannot run on a
        // detached view.
        removeCallbacks(this.mEndScrollRunnable);
        // Stops the UpdateHandler tick loop until the view is attached again.
        handler.removeMessages(0);
        super.onDetachedFromWindow();
    }

    /**
     * Sets up the state that the touch, animation and layout code share; called once from each
     * constructor.
     */
    private void initLayout() {
        initViews();
        final Context theContext = getContext();
        // The handler keeps a reference to this layout and re-runs populate on each tick while a
        // drag or settle is in progress.
        handler = new UpdateHandler();
        handler.setLayout(this);
        handler.setUpdateEnabled(true);
        // Schedules the first tick. A plain Message has what 0, so the later removeMessages(0)
        // calls also match it.
        handler.sendMessageDelayed(new Message(), SLEEP);

        // Starts on the middle page, which agrees with the initial scrollRate of 0.5.
        mCurItem = 1;
        // Lets this ViewGroup's own drawing run, which ViewGroups skip by default.
        setWillNotDraw(false);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setFocusable(true);

        // mScroller animates every settle toward a page; computeScroll turns its values into
        // scrollRate through scrollTo.
        mScroller = new Scroller(theContext, INTERPOLATOR);
        mAutoScroller = new Scroller(theContext, AUTO_INTERPOLATOR);

        final ViewConfiguration configuration = ViewConfiguration
                .get(theContext);
        final float density = theContext.getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfigurationCompat
                .getScaledPagingTouchSlop(configuration);
        // At density 1.5, 400 dp/s becomes 600 px/s; the cast drops any fraction.
        mMinimumVelocity = (int) (MIN_FLING_VELOCITY * density);
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mLeftEdge = new EdgeEffectCompat(theContext);
        mRightEdge = new EdgeEffectCompat(theContext);
        mTopEdge = new EdgeEffectCompat(theContext);
        mBottomEdge = new EdgeEffectCompat(theContext);

        // 25 dp and 2 dp converted to px; at density 3.0 these are 75 px and 6 px.
        mFlingDistance = (int) (MIN_DISTANCE_FOR_FLING * density);
        mCloseEnough = (int) (CLOSE_ENOUGH * density);

        // Raises only the default auto importance, leaving any explicit setting as it is.
        if (ViewCompat.getImportantForAccessibility(this) == ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO) {
            ViewCompat.setImportantForAccessibility(this,
                    ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
    }

    /**
     * Returns 0 for every input, so smoothScrollTo bases its duration on half the client size
     * whatever the distance travelled.
     */
    private int distanceInfluenceForSnapDuration(float theFloat) {
        return 0;
    }

    /**
     * Returns Math.min(min, Math.max(max, value)), so the first argument acts as the upper bound
     * and the second as the lower. satulate(1, 0, 1.3) gives 1 and satulate(1, 0, -0.2) gives 0.
     */
    private static float satulate(float min, float max, float value) {
        return Math.min(min, Math.max(max, value));
    }

    /**
     * Keeps a rate within 0 to 1; a scroll past the far edge that yields 1.25 becomes 1.
     */
    private static float saturateScrollRate(float scrollRate) {
        return satulate(1, 0, scrollRate);
    }

    /**
     * Each lookup runs only while its field is still null, so later calls from onMeasure and
     * onLayout fill in children that were missing earlier. The separator's arrow menu is set up
     * once, when the separator is first found.
     */
    protected void initViews() {
        if (dummyView == null) {
            dummyView = findViewById(R.id.dummy_view);
        }
        if (firstContent == null) {
            firstContent = (FrameLayout) findViewById(R.id.first_content);
        }
        if (secondContent == null) {
            secondContent = (FrameLayout) findViewById(R.id.second_content);
        }
        if (separator == null) {
            separator = findViewById(R.id.separator);
            // Only a FragmentMenu separator gets left and right arrow items; any other separator
            // view is just positioned.
            if (separator instanceof FragmentMenu) {
                FragmentMenu menu = (FragmentMenu) separator;
                menu.init();
                menu.setMenuItemVisible(R.id.action_left_separator, true);
                menu.setMenuItemIcon(R.id.action_left_separator,
                        R.drawable.ic_left);
                menu.setMenuItemVisible(R.id.action_right_separator, true);
                menu.setMenuItemIcon(R.id.action_right_separator,
                        R.drawable.ic_right);
                // An arrow tap steps one page toward the arrow's side. The current page is read
                // from the hosting ScrollActivity, not from mCurItem, and nothing happens on the
                // end page of that side.
                menu.setListener(new OptionsItemListener() {

                    @Override
                    public boolean onFragmentMenuItemSelected(
                            FragmentMenu theMenu, View item) {

                        // Left arrow: page 1 goes to 0 and page 2 goes to 1.
                        if (item.getId() == R.id.action_left_separator) {
                            if (getContext() instanceof ScrollActivity) {
                                ScrollActivity ctx = (ScrollActivity) getContext();
                                if (ctx.getLastPage() == PAGE_SERVER_LOCAL)
                                    setCurrentItem(PAGE_LOCAL);
                                else if (ctx.getLastPage() == PAGE_SERVER) {
                                    setCurrentItem(PAGE_SERVER_LOCAL);
                                }
                            }
                        }
                        // Right arrow: page 1 goes to 2 and page 0 goes to 1.
                        if (item.getId() == R.id.action_right_separator) {
                            if (getContext() instanceof ScrollActivity) {
                                ScrollActivity ctx = (ScrollActivity) getContext();
                                if (ctx.getLastPage() == PAGE_SERVER_LOCAL)
                                    setCurrentItem(PAGE_SERVER);
                                else if (ctx.getLastPage() == PAGE_LOCAL) {
                                    setCurrentItem(PAGE_SERVER_LOCAL);
                                }
                            }
                        }

                        // Reports the tap as handled for either arrow and for any other item.
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Decides whether this layout takes a gesture away from its children. It returns true once the
     * finger has moved past the slop mainly along the active axis. It leaves the rest of the
     * gesture to the children when a child under the finger can scroll that way, or when the
     * movement runs mainly along the other axis.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With intercept off, every event is claimed here and handed to onTouchEvent, which passes
        // it to the drag handler.
        if (!isInterceptEnabled()) {
            onTouchEvent(ev);
            return true;
        }
        int action = ev.getAction() & MotionEventCompat.ACTION_MASK;
        // End of gesture: the drag flags and the tracked pointer are reset and the tracker is
        // released, so the next gesture starts clean.
        if (action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_UP) {
            mIsBeingDragged = false;
            mIsUnableToDrag = false;
            mActivePointerId = ScrollLayout.INVALID_POINTER;
            if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }
            return false;
        }
        // After the down event the decision is fixed: a started drag keeps intercepting and a
        // refused gesture keeps declining, without checking movement again.
        if (action != MotionEvent.ACTION_DOWN) {
            if (mIsBeingDragged) {
                return true;
            }
            if (mIsUnableToDrag) {
                return false;
            }
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                final int activePointerId = mActivePointerId;
                // With no tracked pointer, for example after a reset, all movement checks are
                // skipped.
                if (activePointerId != INVALID_POINTER) {
                    final int pointerIndex = MotionEventCompat
                            .findPointerIndex(ev, activePointerId);
                    final float x = MotionEventCompat.getX(ev, pointerIndex);
                    final float dx = x - mLastMotionX;
                    final float adx = Math.abs(dx);
                    final float y = MotionEventCompat.getY(ev, pointerIndex);
                    final float dy = y - mLastMotionY;
                    final float ady = Math.abs(dy);
                    if (scrollMode == SCROLL_MODE_HORIZONTAL) {
                        /**
                         * 横スクロールの処理
                         */
                        if (dx != 0 && !isGutterDragHorizontal(mLastMotionX, dx)
                                && canScroll(this, false, (int) dx, (int) x,
                                        (int) y)) {
                            // Nested view has scrollable area under this point.
                            // Let it be handled there.
                            mLastMotionX = x;
                            mLastMotionY = y;
                            mIsUnableToDrag = true;
                            return false;
                        }
                        // Needs x travel past the slop and more than twice the y travel. With a 16
                        // px slop, dx 30 and dy 10 start a drag (15 > 10), while dx 30 and dy 20
                        // do not.
                        if (adx > mTouchSlop && adx * 0.5f > ady) {
                            mIsBeingDragged = true;
                            // From here the parent may not intercept, so it cannot take over the
                            // drag mid-gesture.
                            requestParentDisallowInterceptTouchEvent(true);
                            setScrollState(SCROLL_STATE_DRAGGING);
                            // Moves the reference point to the slop boundary on the drag side, so
                            // the first scroll covers only the travel beyond the slop instead of
                            // jumping by it.
                            mLastMotionX = dx > 0 ? mInitialMotionX + mTouchSlop
                                    : mInitialMotionX - mTouchSlop;
                            mLastMotionY = y;
                        } else if (ady > mTouchSlop) {
                            // Clear movement along the other axis makes this layout give up the
                            // gesture.
                            mIsUnableToDrag = true;
                        }
                        if (mIsBeingDragged) {
                            if (performDragHorizontal(x)) {// 画面の更新
                                ViewCompat.postInvalidateOnAnimation(this);
                            }
                        }
                    } else if (scrollMode == SCROLL_MODE_VERTICAL) {
                        /**
                         * 縦スクロールの処理
                         */
                        if (dy != 0 && !isGutterDragVertical(mLastMotionY, dy)
                                && canScroll(this, false, (int) dy, (int) x,
                                        (int) y)) {
                            // Nested view has scrollable area under this point.
                            // Let it be handled there.
                            mLastMotionX = x;
                            mLastMotionY = y;
                            mIsUnableToDrag = true;
                            return false;
                        }
                        // Vertical mirror of the horizontal test: y travel past the slop and more
                        // than twice the x travel.
                        if (ady > mTouchSlop && ady * 0.5f > adx) {
                            mIsBeingDragged = true;
                            requestParentDisallowInterceptTouchEvent(true);
                            setScrollState(SCROLL_STATE_DRAGGING);
                            mLastMotionY = dy > 0 ? mInitialMotionY + mTouchSlop
                                    : mInitialMotionY - mTouchSlop;
                            mLastMotionX = x;
                        } else if (adx > mTouchSlop) {
                            mIsUnableToDrag = true;
                        }
                        if (mIsBeingDragged) {
                            // Scroll to follow the motion event
                            if (performDragVertical(y)) {// 画面の更新
                                ViewCompat.postInvalidateOnAnimation(this);
                            }
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                /*
                 * Remember location of down touch. ACTION_DOWN always refers to
                 * pointer index 0.
                 */
                mLastMotionX = mInitialMotionX = ev.getX();
                mLastMotionY = mInitialMotionY = ev.getY();
                mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
                mIsUnableToDrag = false;

                // Brings the scroller's current values up to date before reading how far the
                // settle still has to go.
                mScroller.computeScrollOffset();
                if (scrollMode == SCROLL_MODE_HORIZONTAL) {
                    // If a settle still has more than mCloseEnough px to go, the touch catches it:
                    // the animation stops where it is and a drag starts at once. Otherwise the
                    // settle is finished and the decision waits for movement.
                    if (mScrollState == SCROLL_STATE_SETTLING
                            && Math.abs(mScroller.getFinalX()
                                    - mScroller.getCurrX()) > mCloseEnough) {
                        mScroller.abortAnimation();
                        populate();
                        mIsBeingDragged = true;
                        requestParentDisallowInterceptTouchEvent(true);
                        setScrollState(SCROLL_STATE_DRAGGING);
                    } else {
                        // Jumps to the end of any settle and runs the end-of-scroll steps right
                        // away.
                        completeScroll(false);
                        mIsBeingDragged = false;
                    }
                } else if (scrollMode == SCROLL_MODE_VERTICAL) {
                    if (mScrollState == SCROLL_STATE_SETTLING
                            && Math.abs(mScroller.getFinalY()
                                    - mScroller.getCurrY()) > mCloseEnough) {
                        // Let the user 'catch' the pager as it animates.
                        mScroller.abortAnimation();
                        populate();
                        mIsBeingDragged = true;
                        requestParentDisallowInterceptTouchEvent(true);
                        setScrollState(SCROLL_STATE_DRAGGING);
                    } else {
                        completeScroll(false);
                        mIsBeingDragged = false;
                    }
                }
                break;
            }
            // When a finger lifts, tracking may pass to the remaining one.
            case MotionEventCompat.ACTION_POINTER_UP: {
                onSecondaryPointerUp(ev);
                break;
            }
        }

        // Every event that reaches this point feeds the tracker, so the release velocity also
        // covers movement seen before the drag was taken over.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        // Intercepts only once a drag has been recognised.
        return mIsBeingDragged;
    }

    /**
     * Called during drawing while mScroller animates. It turns the scroller's current x and y into
     * scrollRate through scrollTo and requests another frame. When the animation has finished,
     * completeScroll(true) posts the end-of-settle steps.
     */
    @Override
    public void computeScroll() {
        // Takes the animation branch only when the scroller is not finished and
        // computeScrollOffset reports that it is still moving.
        if (!((mScroller.isFinished()) || (!(mScroller.computeScrollOffset())))) {
            // Current positions are rebuilt from scrollRate, so the rate is rewritten only when
            // the scroller has reached a different pixel.
            int x = getScrollPositionX();
            int y = getScrollPositionY();
            int newX = mScroller.getCurrX();
            int newY = mScroller.getCurrY();
            if ((x != newX) || (y != newY)) {
                scrollTo(newX, newY);
                if (!(pageScrolled(newX, newY))) {
                    mScroller.abortAnimation();
                    scrollTo(0, 0);
                }
            }
            // Keeps frames coming, so computeScroll runs again until the scroller is done.
            ViewCompat.postInvalidateOnAnimation(this);
            return;
        }
        completeScroll(true);
    }

    /*
     * ドラッグ時の処理を行う
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With intercept off, the drag handler gets every event, and the layout consumes the event
        // whether or not a handler is set.
        if (!isInterceptEnabled()) {
            if (onTouchListener != null) {
                onTouchListener.onTouch(this, ev);
            }
            return true;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN
                && ev.getEdgeFlags() != 0) {
            return false; // Don't handle edge touches immediately -- they may
                          // actually belong to one of our descendants.
        }

        // Tracks every event of the gesture for the velocity read on release.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        final int action = ev.getAction();
        boolean needsInvalidate = false;

        switch (action & MotionEventCompat.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN: {
            // A down event stops any settle at its current point and lays the panes out there
            // before the new gesture.
            mScroller.abortAnimation();
            populate();

            // Remember where the motion event started
            mLastMotionX = mInitialMotionX = ev.getX();
            mLastMotionY = mInitialMotionY = ev.getY();
            mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
            break;
        }

        // Movement can also start a drag here, for gestures that arrive without being intercepted.
        // This test needs only more travel on the active axis than on the other, not twice as
        // much.
        case MotionEvent.ACTION_MOVE: {
            final int activePointerIndex = MotionEventCompat
                    .findPointerIndex(ev, mActivePointerId);
            final float x = MotionEventCompat.getX(ev, activePointerIndex);
            final float adx = Math.abs(x - mLastMotionX);
            final float y = MotionEventCompat.getY(ev, activePointerIndex);
            final float ady = Math.abs(y - mLastMotionY);
            if (!mIsBeingDragged) {
                int pointerIndex = MotionEventCompat.findPointerIndex(ev,
                        mActivePointerId);
                final float ax = MotionEventCompat.getX(ev, pointerIndex);
                final float ddx = Math.abs(ax - mLastMotionX);
                final float ay = MotionEventCompat.getY(ev, pointerIndex);
                final float ddy = Math.abs(ay - mLastMotionY);

                if (scrollMode == SCROLL_MODE_HORIZONTAL) {
                    if (ddx > mTouchSlop && ddx > ddy) {
                        mIsBeingDragged = true;
                        requestParentDisallowInterceptTouchEvent(true);
                        // Shifts the reference to the slop boundary on the side the finger moved,
                        // as onInterceptTouchEvent does.
                        mLastMotionX = ax - mInitialMotionX > 0 ? mInitialMotionX
                                + mTouchSlop
                                : mInitialMotionX - mTouchSlop;
                        mLastMotionY = ay;
                        setScrollState(SCROLL_STATE_DRAGGING);
                        ViewParent parent = getParent();
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                    }
                } else if (scrollMode == SCROLL_MODE_VERTICAL) {
                    if (ddy > mTouchSlop && ddy > ddx) {
                        mIsBeingDragged = true;
                        requestParentDisallowInterceptTouchEvent(true);
                        mLastMotionY = ay - mInitialMotionY > 0 ? mInitialMotionY
                                + mTouchSlop
                                : mInitialMotionY - mTouchSlop;
                        mLastMotionX = ax;
                        setScrollState(SCROLL_STATE_DRAGGING);
                        ViewParent parent = getParent();
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                    }
                }
            }
            // Not else! Note that mIsBeingDragged can be set above.
            if (mIsBeingDragged) {
                // Applies the move along the active axis only: horizontal mode ignores y and
                // vertical mode ignores x.
                int activePointerIndex2 = MotionEventCompat.findPointerIndex(ev,
                        mActivePointerId);
                if (scrollMode == SCROLL_MODE_HORIZONTAL) {
                    final float x2 = MotionEventCompat.getX(ev,
                            activePointerIndex2);
                    needsInvalidate |= performDragHorizontal(x2);
                } else if (scrollMode == SCROLL_MODE_VERTICAL) {
                    final float y2 = MotionEventCompat.getY(ev,
                            activePointerIndex2);
                    needsInvalidate |= performDragVertical(y2);
                }
            }
            break;
        }

        case MotionEvent.ACTION_UP:
            // A release that ends a drag picks a page from the fling or the position and settles
            // there; a release without a drag does nothing.
            if (mIsBeingDragged) {
                final VelocityTracker velocityTracker = mVelocityTracker;
                // Velocity in px per second, capped at the system's maximum fling speed.
                velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);

                int nextPage;
                int welocity = 0;

                // Offset from the current page in pages, since one page equals 0.5 of scrollRate.
                // On page 1 with scrollRate 0.7, (0.7 - 0.5) * 2 = 0.4.
                float targetPage = getScrollRate() - mCurItem * 0.5F;
                targetPage *= 2;
                final int activePointerIndex = MotionEventCompat
                        .findPointerIndex(ev, mActivePointerId);
                nextPage = mCurItem;
                if (scrollMode == SCROLL_MODE_HORIZONTAL) {
                    // Signed x velocity of the tracked pointer. A positive value means the finger,
                    // and the separator with it, moved toward larger x.
                    welocity = (int) VelocityTrackerCompat.getXVelocity(
                            velocityTracker, mActivePointerId);
                    final float x3 = MotionEventCompat.getX(ev,
                            activePointerIndex);
                    // The travel since the down point, together with the velocity, decides whether
                    // the release counts as a fling.
                    nextPage = determineTargetPage(nextPage, targetPage,
                            welocity, (int) (x3 - mInitialMotionX));
                } else if (scrollMode == SCROLL_MODE_VERTICAL) {
                    welocity = (int) VelocityTrackerCompat.getYVelocity(
                            velocityTracker, mActivePointerId);
                    int pointerIndex = MotionEventCompat.findPointerIndex(ev,
                            mActivePointerId);
                    final float y3 = MotionEventCompat.getY(ev, pointerIndex);
                    nextPage = determineTargetPage(nextPage, targetPage,
                            welocity, (int) (y3 - mInitialMotionY));
                }

                // always is true, so the layout settles even when the page stays the same, which
                // pulls the separator back to that page's stop. The velocity is read before
                // endDrag recycles the tracker.
                setCurrentItemInternal(nextPage, true, true, welocity);

                mActivePointerId = ScrollLayout.INVALID_POINTER;
                endDrag();
                mLeftEdge.onRelease();
                mRightEdge.onRelease();
                needsInvalidate = mTopEdge.onRelease();
                needsInvalidate |= mBottomEdge.onRelease();
            }
            break;

        case MotionEvent.ACTION_CANCEL:
            if (mIsBeingDragged) {
                // A cancelled drag animates back to the current page without announcing a
                // selection.
                scrollToItem(mCurItem, true, 0, false);
                mActivePointerId = ScrollLayout.INVALID_POINTER;
                endDrag();
                mLeftEdge.onRelease();
                mRightEdge.onRelease();
                needsInvalidate = mTopEdge.onRelease();
                needsInvalidate |= mBottomEdge.onRelease();
            }
            break;

        // A new finger takes over the drag. The reference moves to it on the active axis, so the
        // scroll does not jump by the gap between the fingers.
        case MotionEventCompat.ACTION_POINTER_DOWN: {
            final int index = MotionEventCompat.getActionIndex(ev);
            if (scrollMode == SCROLL_MODE_HORIZONTAL) {
                final float x = MotionEventCompat.getX(ev, index);
                mLastMotionX = x;
            } else if (scrollMode == SCROLL_MODE_VERTICAL) {
                final float y = MotionEventCompat.getY(ev, index);
                mLastMotionY = y;
            }
            mActivePointerId = MotionEventCompat.getPointerId(ev, index);
            break;
        }
        case MotionEventCompat.ACTION_POINTER_UP:
            // After the active pointer may have changed, the reference is re-read from whichever
            // pointer is now active.
            onSecondaryPointerUp(ev);
            if (scrollMode == SCROLL_MODE_HORIZONTAL) {
                mLastMotionX = MotionEventCompat.getX(ev,
                        MotionEventCompat.findPointerIndex(ev,
                                mActivePointerId));
            } else if (scrollMode == SCROLL_MODE_VERTICAL) {
                mLastMotionY = MotionEventCompat.getY(ev,
                        MotionEventCompat.findPointerIndex(ev,
                                mActivePointerId));
            }
            break;
        }
        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
        // Always consumes the event, so the later events of the gesture keep arriving here.
        return true;
    }

    /**
     * Clears the drag flags and releases the velocity tracker. Callers choose the settle target
     * before calling this, since the velocity is gone afterwards.
     */
    private void endDrag() {
        mIsBeingDragged = false;
        mIsUnableToDrag = false;

        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Settles with no fling velocity, so a smooth scroll takes the fixed 600 ms.
     */
    void setCurrentItemInternal(int item, boolean smoothScroll, boolean always) {
        setCurrentItemInternal(item, smoothScroll, always, 0);
    }

    /**
     * Clamps item to 0 to 2, records it as current, lays out and scrolls to its stop. Unless
     * always is set, a request for the page already current does nothing. onPageSelected is sent
     * only when the clamped page differs from the previous one: setCurrentItem(5) on page 2 clamps
     * to 2 and selects nothing.
     */
    void setCurrentItemInternal(int item, boolean smoothScroll,
            boolean always, int velocity) {
        if (!always && mCurItem == item) {
            return;
        }

        boolean dispatchSelected = false;
        if (item < PAGE_LOCAL) {
            item = PAGE_LOCAL;
        } else if (item >= PAGE_SERVER + 1) {
            item = PAGE_SERVER;
        }
        if (mCurItem != item) {
            dispatchSelected = true;
        }

        mCurItem = item;
        populate();
        scrollToItem(item, smoothScroll, velocity, dispatchSelected);
    }

    /**
     * Turns a page into a target position: the item times the client size. With a 1000 px dummy,
     * page 2 is 1000 px, which scrollTo stores as scrollRate 1. Only the active axis gets a
     * non-zero target.
     */
    private void scrollToItem(int item, boolean smoothScroll, int velocity,
            boolean dispatchSelected) {
        int destX = 0;
        int destY = 0;
        if (scrollMode == SCROLL_MODE_HORIZONTAL) {
            destX = (int) (getClientWidth() * Math.max(mFirstOffset,
                    Math.min(item, mLastOffset)));
        } else if (scrollMode == SCROLL_MODE_VERTICAL) {
            destY = (int) (getClientHeight() * Math.max(mFirstOffset,
                    Math.min(item, mLastOffset)));
        }

        // onPageSelected fires as the settle starts, before the animation reaches the page.
        if (smoothScroll) {
            smoothScrollTo(destX, destY, velocity);
            if (dispatchSelected && mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageSelected(item);
            }
        } else {
            if (dispatchSelected && mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageSelected(item);
            }

            // A jump first ends any running settle, so its end-of-scroll steps run before the new
            // position is set.
            completeScroll(false);
            scrollTo(destX, destY);
            pageScrolled(destX, destY);
        }
    }

    void smoothScrollTo(int x, int y) {
        smoothScrollTo(x, y, 0);
    }

    /**
     * Starts a settle from the current position to (x, y): the active axis starts from scrollRate
     * and the other from the view's own scroll offset. The duration in ms is 4 * round(halfClient
     * / min(|velocity|, 2000) * 1000), capped at 600. With a 500 px client, half is 250: a 1000
     * px/s fling gives 1000, capped to 600, and 2000 px/s gives 500. Without velocity it is 600.
     */
    void smoothScrollTo(int x, int y, int velocity) {
        int sx;
        if (scrollMode == SCROLL_MODE_HORIZONTAL) {
            sx = getScrollPositionX();
        } else {
            sx = getScrollX();
        }
        int sy;
        if (scrollMode == SCROLL_MODE_VERTICAL) {
            sy = getScrollPositionY();
        } else {
            sy = getScrollY();
        }
        int dx = x - sx;
        int dy = y - sy;
        // Already at the target: finish any settle, lay out and go idle without animating.
        if (dx == 0 && dy == 0) {
            completeScroll(false);
            populate();
            setScrollState(SCROLL_STATE_IDLE);
            return;
        }

        // Entering the settling state also makes UpdateHandler relayout on each tick until the end
        // runnable sets idle.
        setScrollState(SCROLL_STATE_SETTLING);

        final int width = getClientWidth();
        final int halfWidth = width / 2;
        final int hight = getClientHeight();
        final int halfHight = hight / 2;
        float distanceInfluenceForSnapDuration = 0;
        int distance = 0;
        if (scrollMode == SCROLL_MODE_HORIZONTAL) {
            final float distanceRatio = Math.min(1f,
                    Math.abs(dx) * 1.0f / width);
            distance = halfWidth
                    + (distanceInfluenceForSnapDuration(distanceRatio)
                            * halfWidth);
            distanceInfluenceForSnapDuration = distance;
        } else if (scrollMode == SCROLL_MODE_VERTICAL) {
            final float distanceRatio = Math.min(1f,
                    Math.abs(dy) * 1.0f / hight);
            distance = halfHight
                    + (distanceInfluenceForSnapDuration(distanceRatio)
                            * halfHight);
            distanceInfluenceForSnapDuration = distance;
        }

        int duration = 0;
        // Only the speed matters here; the direction is already in dx and dy.
        velocity = Math.abs(velocity);
        if (velocity > 0) {
            duration = 4 * Math
                    .round(Math
                            .abs(distanceInfluenceForSnapDuration / Math.min(
                                    velocity, 2000)) * 1000);
        } else {
            duration = AUTO_SETTLE_DURATION;
        }
        duration = Math.min(duration, MAX_SETTLE_DURATION);

        // From here computeScroll drives the animation, writing the scroller's position into
        // scrollRate through scrollTo.
        mScroller.startScroll(sx, sy, dx, dy, duration);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    private final boolean mFirstLayout;

    /**
     * Reports the pixel position along the active axis to the listener, with both offset arguments
     * 0, and returns true in every case.
     */
    private boolean pageScrolled(int xpos, int ypos) {
        if (scrollMode == SCROLL_MODE_HORIZONTAL) {
            final int clientWidth = getClientWidth();
            final float offset = 0F;
            final int offsetPixels = (int) (0F * (clientWidth + mPageMargin));
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageScrolled(xpos, offset,
                        offsetPixels);
            }
        } else if (scrollMode == SCROLL_MODE_VERTICAL) {
            final int clientHight = getClientHeight();
            final float offset = 0F;
            final int offsetPixels = (int) (0F * (clientHight + mPageMargin));
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageScrolled(ypos, offset,
                        offsetPixels);
            }
        }
        return true;
    }

    /**
     * Half the dummy width, which is the distance in px between neighbouring page stops. A 1000 px
     * dummy gives 500, so the stops are at 0, 500 and 1000. Returns 0 until the dummy is found.
     */
    private int getClientWidth() {
        if (dummyView != null) {
            return dummyView.getWidth() / 2;
        } else {
            return 0;
        }
    }

    /**
     * Same page step along y, from the dummy's height.
     */
    private int getClientHeight() {
        if (dummyView != null) {
            return dummyView.getHeight() / 2;
        } else {
            return 0;
        }
    }

    /**
     * A fling, meaning travel beyond mFlingDistance and speed beyond mMinimumVelocity, moves one
     * page in the velocity's direction. Otherwise the offset is rounded. Callers pass mCurItem as
     * currentPage, so the truncator is 0.4: on page 1 an offset of 0.5 gives (int) 1.9 = 1, 0.6
     * gives 2, and -0.5 gives (int) 0.9 = 0.
     */
    private int determineTargetPage(int currentPage, float pageOffset,
            int velocity, int deltaX) {
        int targetPage;

        if (Math.abs(deltaX) > mFlingDistance
                && Math.abs(velocity) > mMinimumVelocity) {
            // A velocity below 0 means the finger moved toward smaller x or y, which selects the
            // previous page.
            targetPage = velocity < 0 ? currentPage - 1 : currentPage + 1;
        } else {
            final float truncator = currentPage >= mCurItem ? 0.4f : 0.6f;
            targetPage = (int) (currentPage + pageOffset + truncator);
        }
        // Keeps the result on pages 0 to 2, so a fling past an end page stays on that page.
        targetPage = Math.max(0, Math.min(targetPage, 2));
        return targetPage;
    }

    /* Scroll State change */
    private void setScrollState(int newState) {
        // Repeated states are dropped, so the listener hears each change once.
        if (mScrollState == newState) {
            return;
        }

        mScrollState = newState;
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrollStateChanged(newState);
        }
    }

    /**
     * Starts idle, so UpdateHandler does not relayout until a drag or settle begins.
     */
    private int mScrollState = SCROLL_STATE_IDLE;

    /**
     * When the active pointer lifts, tracking moves to pointer index 1 or 0, whichever was not
     * lifted. The velocity history is cleared so the new finger's speed is not mixed with the old
     * one's.
     */
    private void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
        final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
        if (pointerId == mActivePointerId) {
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mLastMotionX = MotionEventCompat.getX(ev, newPointerIndex);
            mLastMotionY = MotionEventCompat.getY(ev, newPointerIndex);
            mActivePointerId = MotionEventCompat.getPointerId(ev,
                    newPointerIndex);
            if (mVelocityTracker != null) {
                mVelocityTracker.clear();
            }
        }
    }

    /**
     * End-of-settle steps: go idle, which stops the tick relayouts, lay out once more at the final
     * position, and update the separator menu items for the page.
     */
    private final Runnable mEndScrollRunnable = new Runnable() {
        public void run() {
            setScrollState(SCROLL_STATE_IDLE);
            populate();
            initSeparaterControl();
        }
    };

    /**
     * Acts only while settling. It stops the scroller and applies the scroller's current x and y
     * through scrollTo when they differ from getScrollX and getScrollY. It then runs the end
     * steps, posted to the next animation frame when postEvents is true and run at once otherwise.
     * Idle and dragging states are left untouched.
     */
    private void completeScroll(boolean postEvents) {
        boolean needPopulate = mScrollState == SCROLL_STATE_SETTLING;
        if (needPopulate) {
            mScroller.abortAnimation();
            int oldX = getScrollX();
            int oldY = getScrollY();
            int x = mScroller.getCurrX();
            int y = mScroller.getCurrY();
            if (oldX != x || oldY != y) {
                scrollTo(x, y);
            }
        }

        if (needPopulate) {
            if (postEvents) {
                ViewCompat.postOnAnimation(this, mEndScrollRunnable);
            } else {
                mEndScrollRunnable.run();
            }
        }
    }

    /**
     * Public page change: animates, and does nothing when the page is already current.
     */
    public void setCurrentItem(int item) {
        setCurrentItemInternal(item, true, false);
    }

    public int getActivePointerId() {
        return mActivePointerId;
    }

    /**
     * Moves the separator with the finger: the new x is the old one plus the finger's travel since
     * the last event, clamped to 0 through twice the client width, the full dummy width. With a
     * 1000 px dummy at 500 px, a 30 px move toward larger x gives 530 and scrollRate 0.53. Returns
     * false; the panes follow on the next UpdateHandler tick.
     */
    private boolean performDragHorizontal(float x2) {
        final float deltaX = mLastMotionX - x2;
        mLastMotionX = x2;

        float oldScrollX = getScrollPositionX();
        float scrollX = oldScrollX - deltaX;
        final int width = getClientWidth();

        float leftBound = 0;

        float rightBound = 0;
        final boolean leftAbsolute = true;
        final boolean rightAbsolute = true;

        rightBound = width * 2;

        if (scrollX < leftBound) {
            if (leftAbsolute) {
                scrollX = leftBound;
            }
        } else if (scrollX > rightBound) {
            if (rightAbsolute) {
                scrollX = rightBound;
            }
        }

        // Adjusts the reference point by the fraction that the int cast on the next line drops.
        mLastMotionX += scrollX - (int) scrollX;
        // scrollTo ignores the y argument in horizontal mode, so only x changes the stored rate.
        scrollTo((int) scrollX, getScrollY());
        pageScrolled((int) scrollX, getScrollY());
        return false;
    }

    /**
     * Vertical counterpart of performDragHorizontal, clamped to 0 through the dummy's height.
     */
    private boolean performDragVertical(float y2) {
        final float deltaY = mLastMotionY - y2;
        mLastMotionY = y2;

        float oldScrollY = getScrollPositionY();
        float scrollY = oldScrollY - deltaY;
        final int hight = getClientHeight();

        float topBound = 0;

        float bottomBound = 0;
        final boolean topAbsolute = true;
        final boolean bottomAbsolute = true;

        bottomBound = hight * 2;

        if (scrollY < topBound) {
            if (topAbsolute) {
                scrollY = topBound;
            }
        } else if (scrollY > bottomBound) {
            if (bottomAbsolute) {
                scrollY = bottomBound;
            }
        }

        mLastMotionY += scrollY - (int) scrollY;
        scrollTo(getScrollX(), (int) scrollY);
        pageScrolled(getScrollX(), (int) scrollY);
        return false;
    }

    /**
     * Leaves the view's own scroll offset alone and stores the position on the active axis as
     * scrollRate = position / (2 * client size), clamped to 0 to 1. With a 500 px client, x = 750
     * gives 0.75 and x = 1200 gives 1. Before the dummy has a size, the call changes nothing.
     */
    @Override
    public void scrollTo(int x, int y) {
        if (scrollMode == SCROLL_MODE_HORIZONTAL) {
            if (getClientWidth() > 0) {
                setScrollRate(saturateScrollRate(x / (2f * getClientWidth())));
            }
        } else if (scrollMode == SCROLL_MODE_VERTICAL) {
            if (getClientHeight() > 0) {
                setScrollRate(saturateScrollRate(y / (2f * getClientHeight())));
            }
        }
    }

    /**
     * Skips the request when there is no parent, as for a detached view.
     */
    private void requestParentDisallowInterceptTouchEvent(
            boolean disallowIntercept) {
        final ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    /**
     * Checks depth first whether a descendant under (x, y) can scroll by dx along the active axis.
     * It tries the topmost child first and shifts the point into each child's coordinates using
     * the parent's scroll and the child's position. checkV false leaves this view itself out; in
     * vertical mode dx carries the y travel.
     */
    private boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) v;
            final int scrollX = v.getScrollX();
            final int scrollY = v.getScrollY();
            final int count = group.getChildCount();
            // Count backwards - let topmost views consume scroll distance
            // first.
            for (int i = count - 1; i >= 0; i--) {
                final View child = group.getChildAt(i);
                if (x + scrollX >= child.getLeft()
                        && x + scrollX < child.getRight()
                        && y + scrollY >= child.getTop()
                        && y + scrollY < child.getBottom()
                        && canScroll(child, true, dx, x + scrollX
                                - child.getLeft(), y + scrollY
                                - child.getTop())) {
                    return true;
                }
            }
        }

        // The minus sign turns finger travel into scroll direction: a finger moving toward larger
        // x asks whether the view can scroll toward smaller x.
        return checkV
                && ((scrollMode == SCROLL_MODE_HORIZONTAL && ViewCompat
                        .canScrollHorizontally(v, -dx))
                || (scrollMode != SCROLL_MODE_HORIZONTAL && ViewCompat
                        .canScrollVertically(v, -dx)));
    }

    /**
     * True for a drag that starts within mGutterSize of the left or right edge and moves inward;
     * such drags skip the child scroll check in intercept.
     */
    private boolean isGutterDragHorizontal(float x, float dx) {
        return x < mGutterSize && dx > 0 || x > getWidth() - mGutterSize
                && dx < 0;
    }

    /**
     * Same edge test along y, against the top and bottom.
     */
    private boolean isGutterDragVertical(float y, float dy) {
        return y < mGutterSize && dy > 0 || y > getHeight() - mGutterSize
                && dy < 0;
    }

    /**
     * レイアウトの再描画 ２つのフレームレイアウトの位置と大きさを調整する
     */
    private synchronized void populate() {
        // Positions are taken from the dummy view, so nothing is placed while detached, or when
        // any of the four children is missing.
        if (getWindowToken() == null)
            return;
        if (dummyView != null && separator != null && firstContent != null
                && secondContent != null) {

            // dR and dB hold the dummy's measured width and height and serve as the right and
            // bottom edges.
            int dW = dummyView.getMeasuredWidth();
            int dH = dummyView.getMeasuredHeight();
            int dL = dummyView.getLeft();
            int dR = dummyView.getMeasuredWidth();
            int dT = dummyView.getTop();
            int dB = dummyView.getMeasuredHeight();

            int sL = 0;
            int sR = 0;
            int sT = 0;
            int sB = 0;

            int sepW = 0;
            int sepH = 0;

            int fL = 0;
            int fR = 0;
            int fT = 0;
            int fB = 0;

            int fW = 0;
            int fH = 0;

            int lL = 0;
            int lR = 0;
            int lT = 0;
            int lB = 0;

            int lW = 0;
            int lH = 0;

            if (scrollMode == SCROLL_MODE_HORIZONTAL) {
                // Horizontal: the separator is a vertical strip centered at scrollRate * dW, the
                // first pane runs from the left to it, and the second runs from it to the right.
                separatorSize = (int) getContext().getResources().getDimension(
                        R.dimen.separator_size_horizontal);
                int dHalfW = dW / 2;
                int sepHalfW = separatorSize / 2;
                int scrollPositionX = (int) (scrollRate * dW);
                sL = scrollPositionX - sepHalfW;
                sR = scrollPositionX + sepHalfW;
                sT = dT;
                sB = dB;

                // Near the left end, the first pane keeps half the dummy width and slides off the
                // left edge instead of shrinking. With dW 1000, a 20 px separator and the center
                // at 100, it spans -410 to 90 before any end-page shift.
                if (scrollPositionX < dHalfW - sepHalfW) {
                    fL = scrollPositionX - dHalfW - sepHalfW;
                } else {
                    fL = dL;
                }
                fT = dT;
                fB = dB;

                lT = dT;
                lB = dB;
                // Mirror rule near the right end: the second pane keeps half the width and runs
                // past the right edge.
                if (scrollPositionX > dHalfW + sepHalfW) {
                    lR = scrollPositionX + dHalfW + sepHalfW;
                } else {
                    lR = dR;
                }

                separator.setBackgroundColor(getContext().getResources()
                        .getColor(R.color.separator_bg_horizontal));
                // When the hosting ScrollActivity reports page 0 or 2, the separator shifts inward
                // by half its thickness. At scrollRate 0 it then spans 0 to its full size instead
                // of hanging half off screen, and the panes' inner edges follow the shifted
                // separator.
                if (getContext() instanceof ScrollActivity) {
                    ScrollActivity ctx = (ScrollActivity) getContext();
                    if (ctx.getLastPage() == PAGE_LOCAL) {
                        sL += sepHalfW;
                        sR += sepHalfW;
                    } else if (ctx.getLastPage() == PAGE_SERVER) {
                        sL -= sepHalfW;
                        sR -= sepHalfW;
                    }
                }
                // The panes meet the separator exactly, so their widths come from the separator's
                // edges.
                fR = sL;
                lL = sR;

                sepW = sR - sL;
                sepH = sB - sT;

                fW = fR - fL;
                fH = dH;

                lW = lR - lL;
                lH = dH;

            } else if (scrollMode == SCROLL_MODE_VERTICAL) {
                // Vertical: the same layout along y, with the first pane above the separator and
                // the second below, and no end-page shift.
                separatorSize = (int) getContext().getResources().getDimension(
                        R.dimen.separator_size_vertical);
                int dHalfH = dH / 2;
                int sepHalfH = separatorSize / 2;
                int scrollPositionY = (int) (scrollRate * dH);
                sL = dL;
                sR = dR;
                sT = scrollPositionY - sepHalfH;
                sB = scrollPositionY + sepHalfH;

                fL = dL;
                fR = dR;
                // Near the top, the first pane keeps half the height and slides off the top edge.
                if (scrollPositionY < dHalfH - sepHalfH) {
                    fT = scrollPositionY - dHalfH - sepHalfH;
                } else {
                    fT = dT;
                }
                fB = sT;

                lL = dL;
                lR = dR;
                lT = sB;
                // Near the bottom, the second pane keeps half the height and runs past the bottom
                // edge.
                if (scrollPositionY > dHalfH + sepHalfH) {
                    lB = scrollPositionY + dHalfH + sepHalfH;
                } else {
                    lB = dB;
                }

                sepW = sR - sL;
                sepH = sB - sT;

                fW = dW;
                fH = fB - fT;

                lW = dW;
                lH = lB - sB;

                separator.setBackgroundColor(getContext().getResources()
                        .getColor(R.color.separator_bg_vertical));
            }

            // Skips layout when any size is zero or negative, as happens before the dummy has been
            // measured.
            if (sepW > 0 && sepH > 0 && fW > 0 && fH > 0 && lW > 0 && lH > 0) {
                // Re-measures and lays out only when at least one of the six sizes changed; a move
                // that leaves every size the same is not applied here.
                if (sepW != separator.getMeasuredWidth()
                        || sepH != separator.getMeasuredHeight()
                        || fW != firstContent.getMeasuredWidth()
                        || fH != firstContent.getMeasuredHeight()
                        || lW != secondContent.getMeasuredWidth()
                        || lH != secondContent.getMeasuredHeight()) {
                    // MeasureSpec.UNSPECIFIED is 0, so each spec is EXACTLY mode with the computed
                    // size.
                    separator.measure(
                            MeasureSpec.EXACTLY | MeasureSpec.UNSPECIFIED
                                    | sepW, MeasureSpec.EXACTLY
                                    | MeasureSpec.UNSPECIFIED | sepH);
                    firstContent.measure(MeasureSpec.EXACTLY
                            | MeasureSpec.UNSPECIFIED | fW,
                            MeasureSpec.EXACTLY | MeasureSpec.UNSPECIFIED | fH);
                    secondContent.measure(MeasureSpec.EXACTLY
                            | MeasureSpec.UNSPECIFIED | lW,
                            MeasureSpec.EXACTLY | MeasureSpec.UNSPECIFIED | lH);

                    separator.layout(sL, sT, sR, sB);
                    firstContent.layout(fL, fT, fR, fB);
                    secondContent.layout(lL, lT, lR, lB);
                }
            }
        }

        if (hasFocus()) {
            View currentFocused = findFocus();
            if (currentFocused != null && firstContent != null
                    && secondContent != null) {
                if ((firstContent.hasFocus() || mCurItem != PAGE_LOCAL)
                        && !secondContent.hasFocus()) {
                }
            }
        }
    }

    /**
     * The layout's own size comes from the default measurement. The dummy and both panes are
     * measured with the parent's specs, then populate re-measures the panes and separator to their
     * computed sizes while attached.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Finds children added after construction before they are measured.
        initViews();
        if (dummyView != null) {
            dummyView.measure(widthMeasureSpec, heightMeasureSpec);
        }
        if (firstContent != null) {
            firstContent.measure(widthMeasureSpec, heightMeasureSpec);
        }
        if (secondContent != null) {
            secondContent.measure(widthMeasureSpec, heightMeasureSpec);
        }

        populate();
    }

    /**
     * Picks the scroll axis from the application's current orientation on every layout pass. When
     * the layout changed, it re-finds the children, refreshes the menu items, places the dummy at
     * the top left with its measured size, and positions the panes through populate.
     */
    @Override
    protected synchronized void onLayout(boolean changed, int l, int t, int r,
            int b) {
        setScrollMode(getContext()
                .getApplicationContext()
                .getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? getLandscapeMode()
                : getPortraitMode());
        if (changed) {
            initViews();
            initSeparaterControl();
            dummyView.layout(0, 0, dummyView.getMeasuredWidth(),
                    dummyView.getMeasuredHeight());
            if (separator != null) {
                populate();
            }
        }
    }

    /**
     * Shows or hides the separator-related menu items for the page reported by the hosting
     * ScrollActivity, and does nothing for any other context. In vertical mode the items live in
     * the menus of the fragments inside the two panes. In horizontal mode they live on the
     * separator, and the pane fragments' up and down items are hidden.
     */
    public void initSeparaterControl() {
        if (getScrollMode() == ScrollLayout.SCROLL_MODE_VERTICAL) {
            if (getContext() instanceof ScrollActivity) {
                // Fragment分離コンボの設定
                ScrollActivity ctx = (ScrollActivity) getContext();
                // Inner fragment of the first pane: the up item shows only on page 2, and the down
                // item never.
                Fragment fragment = ctx.findFragmentById(R.id.first_content);
                if (fragment instanceof RepositoryManageFragment) {
                    Fragment fragment2 = ((RepositoryManageFragment) fragment)
                            .findFragmentById(R.id.fragment_container);
                    if (fragment2 instanceof AbstFragment) {
                        AbstFragment frag = (AbstFragment) fragment2;
                        if (ctx.getLastPage() == PAGE_SERVER) {
                            frag.setMenuItemVisible(R.id.action_up_separator,
                                    true);
                            frag.setMenuItemVisible(R.id.action_down_separator,
                                    false);
                        } else {
                            frag.setMenuItemVisible(R.id.action_up_separator,
                                    false);
                            frag.setMenuItemVisible(R.id.action_down_separator,
                                    false);
                        }
                    }
                }
                // Inner fragment of the second pane: page 0 shows down only, page 1 shows up and
                // down, and page 2 shows neither.
                fragment = ctx.findFragmentById(R.id.second_content);
                if (fragment instanceof LocalManageFragment) {
                    Fragment fragment2 = ((LocalManageFragment) fragment)
                            .findFragmentById(R.id.fragment_container);
                    if (fragment2 instanceof AbstFragment) {
                        AbstFragment frag = (AbstFragment) fragment2;
                        if (ctx.getLastPage() == PAGE_LOCAL) {
                            frag.setMenuItemVisible(R.id.action_up_separator,
                                    false);
                            frag.setMenuItemVisible(R.id.action_down_separator,
                                    true);
                        } else if (ctx.getLastPage() == PAGE_SERVER_LOCAL) {
                            frag.setMenuItemVisible(R.id.action_up_separator,
                                    true);
                            frag.setMenuItemVisible(R.id.action_down_separator,
                                    true);
                        } else {
                            frag.setMenuItemVisible(R.id.action_up_separator,
                                    false);
                            frag.setMenuItemVisible(R.id.action_down_separator,
                                    false);
                        }

                        // A LocalTopResourceListFragment also shows action_dummy on pages 0 and 1,
                        // and action_dummy2 on page 1 only.
                        if (frag instanceof LocalTopResourceListFragment) {
                            LocalTopResourceListFragment localFragment = (LocalTopResourceListFragment) frag;
                            if (ctx.getLastPage() == PAGE_LOCAL) {
                                localFragment.setMenuItemVisible(
                                        R.id.action_dummy, true);
                                localFragment.setMenuItemVisible(
                                        R.id.action_dummy2, false);
                            } else if (ctx.getLastPage() == PAGE_SERVER_LOCAL) {
                                localFragment.setMenuItemVisible(
                                        R.id.action_dummy, true);
                                localFragment.setMenuItemVisible(
                                        R.id.action_dummy2, true);
                            } else {
                                localFragment.setMenuItemVisible(
                                        R.id.action_dummy, false);
                                localFragment.setMenuItemVisible(
                                        R.id.action_dummy2, false);
                            }
                        }
                    }
                }
            }
        } else {
            if (getContext() instanceof ScrollActivity) {
                ScrollActivity ctx = (ScrollActivity) getContext();
                // Separator arrows: page 0 shows right only, page 1 shows both and page 2 shows
                // left only; any other value leaves them as they were.
                if (separator instanceof FragmentMenu) {
                    FragmentMenu menu = (FragmentMenu) separator;
                    if (ctx.getLastPage() == PAGE_LOCAL) {
                        menu.setMenuItemVisible(R.id.action_left_separator,
                                false);
                        menu.setMenuItemVisible(R.id.action_right_separator,
                                true);
                    } else if (ctx.getLastPage() == PAGE_SERVER_LOCAL) {
                        menu.setMenuItemVisible(R.id.action_left_separator,
                                true);
                        menu.setMenuItemVisible(R.id.action_right_separator,
                                true);
                    } else if (ctx.getLastPage() == PAGE_SERVER) {
                        menu.setMenuItemVisible(R.id.action_left_separator,
                                true);
                        menu.setMenuItemVisible(R.id.action_right_separator,
                                false);
                    }
                }
                // In horizontal mode, both pane fragments' up and down items are hidden whatever
                // the page.
                Fragment fragment = ctx.findFragmentById(R.id.first_content);
                if (fragment instanceof RepositoryManageFragment) {
                    Fragment fragment2 = ((RepositoryManageFragment) fragment)
                            .findFragmentById(R.id.fragment_container);
                    if (fragment2 instanceof AbstFragment) {
                        AbstFragment frag = (AbstFragment) fragment2;
                        frag.setMenuItemVisible(R.id.action_up_separator, false);
                        frag.setMenuItemVisible(R.id.action_down_separator,
                                false);
                    }
                }
                fragment = ctx.findFragmentById(R.id.second_content);
                if (fragment instanceof LocalManageFragment) {
                    Fragment fragment2 = ((LocalManageFragment) fragment)
                            .findFragmentById(R.id.fragment_container);
                    if (fragment2 instanceof AbstFragment) {
                        AbstFragment frag = (AbstFragment) fragment2;
                        frag.setMenuItemVisible(R.id.action_up_separator, false);
                        frag.setMenuItemVisible(R.id.action_down_separator,
                                false);
                    }
                }
            }
        }
    }

    /**
     * Implements every callback as a no-op, so a listener overrides only the ones it needs.
     */
    public static class SimpleOnPageChangeListener implements
            OnPageChangeListener {

        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
        }

        public void onPageSelected(int position) {
        }

        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Callbacks from ScrollLayout: onPageScrolled on drag moves, position-changing animation steps
     * and jumps; onPageSelected when a scroll toward a different page starts;
     * onPageScrollStateChanged on each state change.
     */
    public interface OnPageChangeListener {

        /**
         * Called while the layout scrolls.
         *
         * @param position Scroll position in pixels along the current scroll axis.
         * @param positionOffset Offset from the position.
         * @param positionOffsetPixels Offset from the position in pixels.
         */
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels);

        /**
         * Called when a new page becomes selected.
         * Animation is not necessarily complete.
         *
         * @param position Index of the new selected page.
         */
        public void onPageSelected(int position);

        /**
         * Called when the scroll state changes.
         *
         * @param state The new scroll state.
         * @see ScrollLayout#SCROLL_STATE_IDLE
         * @see ScrollLayout#SCROLL_STATE_DRAGGING
         * @see ScrollLayout#SCROLL_STATE_SETTLING
         */
        public void onPageScrollStateChanged(int state);
    }

    /**
     * Drives the periodic relayout. Each message re-runs populate on the layout while updates are
     * enabled and the scroll state is not idle, then schedules the next message. The loop runs
     * until its messages are removed at detach, or until the layout reference is null.
     */
    public class UpdateHandler extends Handler {
        private ScrollLayout layout;
        /**
         * Set at construction and not changed afterwards, so every delay is measured against that
         * moment.
         */
        private long lastPopulateTime = 0;

        private boolean updateEnabled = false;

        public UpdateHandler() {
            lastPopulateTime = System.currentTimeMillis();
        }

        public boolean isUpdateEnabled() {
            return updateEnabled;
        }

        public void setUpdateEnabled(boolean updateEnabled) {
            this.updateEnabled = updateEnabled;
        }

        public ScrollLayout getLayout() {
            return layout;
        }

        public void setLayout(ScrollLayout layout) {
            this.layout = layout;
        }

        public synchronized void handleMessage(Message aMsg) {
            // Without a layout the loop ends, since no next message is scheduled.
            if (getLayout() == null) {
                return;
            }
            if (isUpdateEnabled() && getLayout().mScrollState != SCROLL_STATE_IDLE) {
                getLayout().populate();
            }
            // The next delay is ((elapsed - 1) mod 16) + 1 ms, which is 1 to 16 for positive
            // elapsed time. 100 ms after construction it is 4, and 112 ms after it is 16.
            long now = System.currentTimeMillis();
            long sleep = (now - lastPopulateTime - 1) % SLEEP + 1;
            sleep(sleep);
        }

        /**
         * Replaces any queued tick with a single new one, so repeated calls do not stack up loops.
         */
        public synchronized void sleep(long delay) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }
    }

    /**
     * Created in initLayout; its tick loop is stopped at detach and restarted at attach.
     */
    private UpdateHandler handler;
}
