/*
 * Hosts a stack of drag target views plus one shared number TextView, and moves the whole stack
 * together when a target is dragged. addDragTarget adds a target and records its position in
 * dragInfoList, which is kept index-aligned with targetList. Touches on a target go through
 * onTouch to onTouchView. That method moves the stack from the first entry's DragInfo and reports
 * start, move and end to OnDragListener. onLayout re-applies the same offset stacking on every
 * layout pass. When the orientation changes, it clears all targets and sends onDragEnd(null,
 * null).
 */
package jp.co.velvenia.proself.client.android.widget.layout;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.velvenia.proself.client.android.R;

/**
 * ドラッグレイアウトクラス
 */
public class DraggableLayout extends FrameLayout implements View.OnTouchListener {

	/**
	 * タッチ時情報クラス
	 */
	private class DragInfo {
		/**
		 * ドラッグなし
		 */
		static final int NODRAG = Integer.MIN_VALUE;

		/**
		 * Viewのローカル座標X
		 */
		int localX;

		/**
		 * Viewのローカル座標Y
		 */
		int localY;

		/**
		 * Viewの幅
		 */
		int localW;

		/**
		 * Viewの高さ
		 */
		int localH;

		/**
		 * ドラッグの画面座標X
		 */
		int screenX;

		/**
		 * ドラッグの画面座標Y
		 */
		int screenY;
	}

	/**
	 * 描画オフセットの基底値
	 */
	private int viewOffsetBase;

	/**
	 * ドラッグ対象View
	 */
	private ArrayList<View> targetList;

	/**
	 * ドラッグ対象情報
	 */
	private ArrayList<DragInfo> dragInfoList;

	/**
	 * レイアウト時の画面の向き
	 */
	private int orientation = Configuration.ORIENTATION_UNDEFINED;

	/**
	 * リスナ
	 */
	private OnDragListener onDragListener;

	/**
	 * ドロップ順番設定テキストView
	 */
	private TextView numberView;

	/**
	 * ドラッグリスナ設定クラス
	 *
	 */
	public  interface OnDragListener {

		/**
		 * ドラッグ開始を受信します。
		 *
		 * @param v
		 * @param event
		 */
		public abstract void onDragStart(View v, MotionEvent event);

		/**
		 * ドラッグ移動を受信します。
		 *
		 * @param v
		 * @param event
		 */
		public abstract void onDragMove(View v, MotionEvent event);

		/**
		 * ドラッグ終了を受信します。
		 *
		 * @param v
		 * @param event
		 */
		public abstract void onDragEnd(View v, MotionEvent event);
	}

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 */
	public DraggableLayout(Context context) {
		super(context);
		initLayout();
	}

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 * @param attrs 属性セット
	 */
	public DraggableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout();
	}

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 * @param attrs 属性セット
	 * @param defStyle デフォルトスタイル
	 */
	public DraggableLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLayout();
	}

	/**
	 * デストラクタ相当
	 */
	public void onDestroy() {
		releaseTargetList();
	}

	/**
	 * 継承したレイアウトでの独自の初期処理を実装します。
	 */
	public void init() {
	}

	/**
	 * 初期処理
	 */
	private void initLayout() {

		// getDimension returns pixels as a float; the cast drops the fraction. Each stacked view
		// is shifted by this amount times its depth.
		viewOffsetBase = (int) getContext().getResources().getDimension(R.dimen.view_offset_base);

		// Children never receive focus, so touch listeners rather than focus changes drive the
		// targets.
		setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		targetList = new ArrayList<View>();
		dragInfoList = new ArrayList<DragInfo>();
		// ドロップ順番設定テキストView
		numberView = new TextView(getContext());
		numberView.setTextColor(getContext().getResources().getColor(R.color.white));
		numberView.setGravity(Gravity.CENTER_HORIZONTAL);
		// TextView.setTextSize(float) takes scaled pixels (sp), so the digits follow the user's
		// font scale.
		numberView.setTextSize(40);
	}

	/**
	 * 受信リスナを取得します。
	 *
	 * @return 受信リスナ
	 */
	public OnDragListener getOnDragListener() {
		return onDragListener;
	}

	/**
	 * ドラッグリスナを設定します。
	 *
	 * @param listener ドラッグリスナ
	 */
	public void setOnDragListener(OnDragListener listener) {
		onDragListener = listener;
	}

	/**
	 * ドラッグ対象Viewを取得します。
	 *
	 * @param index インデックス番号
	 * @return ドラッグ対象View
	 */
	public synchronized View getDragTarget(int index) {
		// The outer synchronized method locks this and the inner block locks the list, the same
		// order the other methods use. An index at or past the size yields null.
		View view = null;
		synchronized (targetList) {
			if (index < targetList.size()) {
				view = targetList.get(index);
			}
		}
		return view;
	}

	/**
	 * ドラッグ対象Viewを設定します。
	 *
	 * @param target ドラッグ対象View
	 */
	public synchronized void addDragTarget(View target) {
		addDragTarget(target, 0, 0, 0, 0);
	}

	/**
	 * ドラッグ対象Viewを位置指定で設定します。
	 *
	 * @param target ドラッグ対象View
	 * @param localX ローカルX座標
	 * @param localY ローカルY座標
	 * @param localW 幅
	 * @param localH 高さ
	 */
	public synchronized void addDragTarget(View target, int localX, int localY, int localW, int localH) {
		// releaseTarget first takes the target and numberView out of the layout. The following
		// addView calls then always leave numberView as the last child, drawn over every target.
		if (target != null) {
			// クリーンアップ
			releaseTarget(target);

			// ターゲット追加
			addView(target);

			// ドロップ順設定TextView追加
			numberView.setText(Integer.toString(targetList.size() + 1));
			addView(numberView);

			// A zero size falls back to the target's current size, which is itself 0 if the target
			// has never been laid out.
			if (localW == 0) {
				localW = target.getWidth();
			}
			if (localH == 0) {
				localH = target.getHeight();
			}

			// レイアウト修正
			target.measure(localW | MeasureSpec.EXACTLY, localH | MeasureSpec.EXACTLY);
			// The measure above ORs the pixel size into an EXACTLY MeasureSpec. Layout then places
			// the target at the given local origin, and numberView is placed on the same
			// rectangle.
			target.layout(localX, localY, localX + localW, localY + localH);

			// ドロップ順設定TextViewレイアウト
			numberView.measure(localW | MeasureSpec.EXACTLY, localH | MeasureSpec.EXACTLY);
			numberView.layout(localX, localY, localX + localW, localY + localH);

			// リスナ設定
			target.setOnTouchListener(this);

			// リストに追加
			synchronized (targetList) {
				// Both lists change together under the targetList lock, so index i of each always
				// describes the same view.
				targetList.add(target);
				DragInfo info = new DragInfo();
				info.localX = localX;
				info.localY = localY;
				info.localW = localW;
				info.localH = localH;
				dragInfoList.add(info);
			}
		}
	}

	/**
	 * ドラッグ対象Viewを削除します。
	 *
	 * @param target ドラッグ対象View
	 */
	public synchronized void removeDragTarget(View target) {
		if (target != null) {
			// The loop runs backwards and stops at the first match, so only one entry is removed
			// even if the view was added twice.
			int size = targetList.size();
			synchronized (targetList) {
				for (int i = size - 1; i >= 0; i--) {
					if (target == targetList.get(i)) {
						// クリーンアップ
						releaseTarget(target);
						targetList.remove(i);
						dragInfoList.remove(i);
						break;
					}
				}
			}
		}
	}

	/**
	 * ドラッグ対象Viewを解放してViewから削除します。
	 */
	public void releaseTargetList() {
		// Teardown path used by onDestroy. Afterwards both lists are null, which onLayout checks
		// before touching them.
		synchronized (this) {
			int size = targetList.size();
			synchronized (targetList) {
				for (int i = size - 1; i >= 0; i--) {
					View view = targetList.get(i);
					releaseTarget(view);
					targetList.remove(i);
					dragInfoList.remove(i);
				}
				dragInfoList.clear();
				dragInfoList = null;
				targetList.clear();
				targetList = null;
			}
		}
	}

	/**
	 * ドラッグ対象Viewを解放してViewから削除します。
	 */
	public void clearTargetList() {
		// Same release loop as releaseTargetList, but the emptied lists stay allocated so targets
		// can be added again, for example after rotation.
		synchronized (this) {
			int size = targetList.size();
			synchronized (targetList) {
				for (int i = size - 1; i >= 0; i--) {
					View view = targetList.get(i);
					releaseTarget(view);
					targetList.remove(i);
					dragInfoList.remove(i);
				}
				dragInfoList.clear();
				targetList.clear();
			}
		}
	}

	/**
	 * 指定したドラッグ対象Viewを解放します。
	 *
	 * @param v ドラッグ対象View
	 */
	public synchronized void releaseTarget(View v) {
		// numberView is removed even when v is null. Removing any single target therefore hides
		// the number until the next addDragTarget re-adds it.
		if (v != null) {
			removeView(v);
			// クリーンアップ
			v.setOnTouchListener(null);
		}
		if (numberView != null) {
			removeView(numberView);
		}
	}

	/**
	 * OnTouchListenerを処理します。
	 * <p>
	 * スクロールレイアウトの場合は、インターセプトを判定します
	 *
	 * @param v TouchされたView
	 * @param event イベント
	 * @return イベントを処理したときtrue
	 */
	@Override
	public synchronized boolean onTouch(View v, MotionEvent event) {
		boolean consumed = false;
		// For a ScrollLayout, the event is forwarded only while interception is off and the action
		// index equals the layout's active pointer id. The drag is then applied to the first
		// target rather than to the layout itself.
		if (v instanceof ScrollLayout) {
			// スクロールレイアウトの場合
			ScrollLayout layout = (ScrollLayout) v;
			if (!layout.isInterceptEnabled() &&
					MotionEventCompat.getActionIndex(event) == layout.getActivePointerId()) {
				// インターセプトが無効な場合は、一個目のターゲット
				if (targetList.size() > 0) {
					consumed = onTouchView(targetList.get(0), event);
				}
			}
		} else {
			consumed = onTouchView(v, event);
		}
		return consumed;
	}

	/**
	 * OnTouchListenerを処理します。
	 *
	 * @param v TouchされたView
	 * @param event イベント
	 * @return イベントを処理したときtrue
	 */
	public boolean onTouchView(View v, MotionEvent event) {
		// Locks this, then targetList, matching the order in the other methods.
		synchronized (this) {
			synchronized (targetList) {
				// 一個目並び順が一番上
				DragInfo info = null;
				int size = targetList.size();
				if (size > 0) {
					// Only the first entry's DragInfo holds the drag position; every view in the
					// stack is placed relative to it.
					View first = targetList.get(0);
					info = dragInfoList.get(0);
				} else {
					// With no targets, v is nulled so the switch is skipped, but the event is
					// still reported as consumed.
					v = null;
				}
				if (v != null) {
					// スクリーン座標
					final int X = (int) event.getRawX();
					final int Y = (int) event.getRawY();
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						// DRAG開始
						info.localX = v.getLeft();
						info.localY = v.getTop();
						// The NODRAG sentinel makes the first MOVE after DOWN only record the
						// finger position without shifting the stack.
						info.screenX = DragInfo.NODRAG;
						info.screenY = DragInfo.NODRAG;
						if (onDragListener != null) {
							onDragListener.onDragStart(v, event);
						}
						break;
					case MotionEvent.ACTION_MOVE:
						// DRAG中
						if (info.screenX != DragInfo.NODRAG) {
							// Example: previous screenX 100 and current X 130 give dx = -30.
							// localX -= dx then moves the stack 30 px right.
							final int dx = info.screenX - X;
							final int dy = info.screenY - Y;

							info.localX -= dx;
							info.localY -= dy;
						}

						v.layout(info.localX,
								info.localY,
								info.localX + v.getWidth(),
								info.localY + v.getHeight());

						// Index size-1, the last added target, gets depth j=0 and no offset, and
						// numberView sits on it. Example: with a base of 10 and 3 targets, indices
						// 2, 1 and 0 get offsets 0, 10 and 20. Every view takes the width and
						// height of v.
						int index = size - 1;
						for (int i = index; i > -1; i--) {
							int j = index - i;
							View view = targetList.get(i);
							int offset = j * viewOffsetBase;
							int left = info.localX + offset;
							int top = info.localY + offset;
							int right = left + v.getWidth();
							int bottom = top + v.getHeight();
							view.layout(left, top, right, bottom);
							if (j == 0) {
								numberView.layout(left, top, right, bottom);
							}
						}
						info.screenX = X;
						info.screenY = Y;
						if (onDragListener != null) {
							onDragListener.onDragMove(v, event);
						}
						break;
					case MotionEvent.ACTION_UP:
						// DRAG終了
						if (onDragListener != null) {
							onDragListener.onDragEnd(v, event);
						}
						break;
					default:
						break;
					}
				}
			}
		}
		// Always true, so a target keeps receiving the rest of the gesture even when no stacking
		// happened.
		return true;
	}

	/**
	 * レイアウト時に画面の向きの変化を検出し、ドラッグ対象Viewを配置します。
	 *
	 * @param changed サイズまたは位置が変わったときtrue
	 * @param left 左端
	 * @param top 上端
	 * @param right 右端
	 * @param bottom 下端
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// 今回の向きを取得する。
		int orientation = getContext().getResources().getConfiguration().orientation;
		// orientation starts as ORIENTATION_UNDEFINED, so the first changed layout also clears
		// targets. Listeners must therefore accept onDragEnd with null arguments.
		if (changed && this.orientation != orientation) {
			// 回転検出
			clearTargetList();
			if (onDragListener != null) {
				onDragListener.onDragEnd(null, null);
			}
			// 今回の向きを保存する。
			this.orientation = orientation;
		}
		if (targetList != null) {
			synchronized (targetList) {
				int size = targetList.size();
				if (size > 0) {
					View view0 = targetList.get(0);
					DragInfo info = dragInfoList.get(0);
					// All views are measured from the first entry's stored size. Each right and
					// bottom edge uses view0's measured size, so the stack stays uniform.
					view0.measure(info.localW | MeasureSpec.EXACTLY, info.localH | MeasureSpec.EXACTLY);
					int index = size - 1;
					for (int i = index; i > -1; i--) {
						int j = index - i;
						View view = targetList.get(i);
						if (view != null) {
							view.measure(info.localW | MeasureSpec.EXACTLY, info.localH | MeasureSpec.EXACTLY);

							// Same depth rule as in onTouchView. Example: a base of 10 with localX
							// 50 puts the deepest of 3 views at l = 70.
							int offset = j * viewOffsetBase;
							int l = info.localX + offset;
							int t = info.localY + offset;
							int r = l + view0.getMeasuredWidth();
							int b = t + view0.getMeasuredHeight();
							view.layout(l, t, r, b);
							if (j == 0) {
								numberView.measure(info.localW | MeasureSpec.EXACTLY, info.localH | MeasureSpec.EXACTLY);
								numberView.layout(l, t, r, b);
							}
						}
					}
				}
			}
		}
	}
}
