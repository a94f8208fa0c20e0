/*
 * A ListView that lets rows be reordered by dragging, and that reveals row actions on a leftward
 * swipe when sorting is off. On ACTION_DOWN, onInterceptTouchEvent records the touched row. If
 * sorting is on and the touch is on the row's move handle, it snapshots the row into a bitmap and
 * shows it in a separate window. It then tells the SectionEditAdapter which position is moving and
 * has the adapter copy its list to a temp list. onTouchEvent then sends each move to onDrag, which
 * places the floating image and auto-scrolls, and to updateDragPosition, which moves the item in
 * the adapter and animates the neighbouring rows. Release or cancel runs resetDrag and then
 * stopDrag. The adapter must be a SectionEditAdapter, since every step casts to it.
 */
package com.garvirel.android.ke.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.garvirel.android.ke.R;
import com.garvirel.android.ke.adapter.SectionEditAdapter;
import com.garvirel.android.ke.bean.ItemInfo;

public class DragListView extends ListView {

	private boolean showChange;
	private ImageView dragView;
	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	
	private ViewGroup dragItem = null;
	
	/**
	 * dragPosition is the row under the finger, currentPosition is the row the dragged item
	 * currently occupies, and touchPosition is the row where the drag began; all three are set
	 * together on ACTION_DOWN.
	 */
	private int dragPosition;
	private int currentPosition;
	private int touchPosition;
	
	/**
	 * Set by getSpacing to one third and two thirds of the list height; autoScroll scrolls only
	 * while the finger is above the first or below the second.
	 */
	private int topScrollZone;
	private int bottomScrollZone;
	
	private int scrollStep;
	
	private boolean dragInProgress = false;
	private boolean animating = false;
	/**
	 * The distance between the tops of consecutive visible rows, measured once by getSpacing; it
	 * stays 0 if fewer than two rows are shown, and every neighbour animation then moves by 0.
	 */
	private int itemSpacing = 0;
	
	private int holdPosition;  //临时位置

	private boolean isSort;    //是否拖拽排序

	private boolean directionFlag = true;

	private int pendingDownPosition;
	private int pendingUpPosition;
	/**
	 * -1 before any step in the current drag, 0 after a downward step, 1 after an upward step;
	 * resetDrag returns it to -1 and it is passed to the adapter as the move direction.
	 */
	private int swapState = -1;
	private int firstVisiblePosition;
	private int dragOffsetY;// 计算MotionEvent的y值与浮动视图的左上角y方向的距离
	private int rawOffsetY;// 屏幕坐标与控件坐标在y方向的差值
	private boolean locked;
	private int downX, downY;// 手指点击位置的坐标
	private int touchSlop;
	private ItemInfo dragItemInfo;

	@SuppressLint("NewApi")
	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		dragItemInfo = new ItemInfo();
		initWindowManager();
	}
	
	private boolean spacingMeasured = false;
	private boolean initialized = true;
	
	private boolean scrolledToEdge = false; 

	/**
	 * The touch y is in list coordinates: subtracting dragOffsetY aligns the image top with the
	 * row top, and adding rawOffsetY converts to screen coordinates. For example, a touch at 230
	 * in a row whose top is 200, in a list 150 px below the screen top, places the image at 350.
	 */
	private void createDragView(Bitmap dragBitmap, int y) {
		layoutParams = new WindowManager.LayoutParams();
		layoutParams.gravity = Gravity.TOP;
		layoutParams.x = 0;
		layoutParams.y = y - dragOffsetY + rawOffsetY;
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// Not focusable and not touchable, so touches keep reaching the list below the floating
		// image instead of the overlay window.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		layoutParams.format = PixelFormat.TRANSPARENT;
		layoutParams.windowAnimations = 0;
		layoutParams.alpha = 0.9f;             //设置透明度
		ImageView imageView = new ImageView(getContext());
		imageView.setImageBitmap(dragBitmap);
		windowManager.addView(imageView, layoutParams);
		dragView = imageView;
	}

	private void initWindowManager() {
		windowManager = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
	}

	private void setAdapterDragging() {
		((SectionEditAdapter) (getAdapter())).setHideSelected(false);
	}

	/**
	 * Negative positions and moves onto the same position are ignored; otherwise the adapter
	 * performs the data move.
	 */
	private void swapItems(int from, int to) {
		SectionEditAdapter adapter = ((SectionEditAdapter) getAdapter());
		if (from >= 0 && to >= 0 && from != to) {
			adapter.moveItem(from, to);
			Log.i("wanggang","onChange");
		}
	}

	/**
	 * The row under the finger is found with pointToPosition; -1, meaning no row there, leaves
	 * everything unchanged. The data move happens once, from currentPosition to the new row. The
	 * loop then walks currentPosition one row at a time towards it, choosing the row to animate at
	 * each step. For example, from 2 to 4 on a first downward move, rows 3 and then 4 slide up by
	 * itemSpacing to fill the gap, and currentPosition ends at 4.
	 */
	private void updateDragPosition(int y) {
		SectionEditAdapter adapter = (SectionEditAdapter) getAdapter();
		int moveTo = pointToPosition(0, y);
		if (moveTo != -1) {
			if (moveTo != currentPosition) {
				firstVisiblePosition = getFirstVisiblePosition();
				dragPosition = moveTo;
				swapItems(currentPosition, dragPosition);

				int moveDistance = moveTo - currentPosition;
				int moveDistanceAbs = Math.abs(moveDistance);

				for (int i = 1; i <= moveDistanceAbs; i++) {
					int dist = 0;
					if (moveDistance > 0) {
						if (swapState == -1) {
							swapState = 0;
							directionFlag = true;
						}
						// A downward step right after an upward one flips directionFlag, so rows
						// that were already shifted are slid back with the reverse animation
						// instead of being shifted again.
						if (swapState == 1) {
							pendingDownPosition = moveTo;
							swapState = 0;
							directionFlag = !directionFlag;
						}
						if (directionFlag) {
							holdPosition = currentPosition + 1;
						} else {
							// While reversing, once the target passes below the row where the drag
							// began, the next row is shifted again and directionFlag returns to
							// true; until then the current row is the one slid back.
							if (touchPosition < moveTo) {
								holdPosition = currentPosition + 1;
								directionFlag = !directionFlag;
							} else {
								holdPosition = currentPosition;
							}
						}
						dist = -itemSpacing;
						currentPosition++;
					} else {
						if (swapState == -1) {
							swapState = 1;
							directionFlag = true;
						}
						if (swapState == 0) {
							pendingUpPosition = moveTo;
							swapState = 1;
							directionFlag = !directionFlag;
						}
						if (directionFlag) {
							holdPosition = currentPosition - 1;
						} else {
							if (touchPosition > moveTo) {
								holdPosition = currentPosition - 1;
								directionFlag = !directionFlag;
							} else {
								holdPosition = currentPosition;
							}
						}
						dist = itemSpacing;
						currentPosition--;
					}
					Log.e("wanggang","getFirstVisiblePosition() = " + getFirstVisiblePosition());
					Log.e("wanggang","getLastVisiblePosition() = " + getLastVisiblePosition());
					// The adapter receives the spacing, the forward or reverse flag and the
					// direction of the latest step.
					adapter.setMoveDistance(itemSpacing);
					adapter.setMoveEnabled(directionFlag);
					adapter.setMoveDirection(swapState);

					Log.e("wanggang","holdPosition() = " + holdPosition);
					// getChildAt takes an index among the visible children, so the adapter
					// position is offset by the first visible position.
					final ViewGroup moveItem = (ViewGroup) getChildAt(holdPosition
							- getFirstVisiblePosition());
					TranslateAnimation moveAnimation = null;
					// A forward step moves the row from its place by dist; a reverse step starts
					// it displaced by -dist and slides it back to rest.
					if (directionFlag) {
						moveAnimation = (TranslateAnimation) createTranslateAnimation(
								0, dist);
						moveItem.startAnimation(moveAnimation);
					} else {
						moveAnimation = (TranslateAnimation) createReverseTranslateAnimation(0, -dist);
						moveItem.startAnimation(moveAnimation);
					}

				}
			}
		}
	}

	/**
	 * Clears the adapter's moved position, lets it hide the selected row again and redraws the
	 * list.
	 */
	private void finishDrag(int x, int y) {

		SectionEditAdapter adapter = ((SectionEditAdapter)getAdapter());
		adapter.setMovedPosition(-1);
		adapter.setHideSelected(true);
		adapter.notifyDataSetChanged();
	}

	@SuppressWarnings("deprecation")
	private void getSpacing() {
		spacingMeasured = true;
		topScrollZone = (DragListView.this.getHeight() / 3);
		bottomScrollZone = DragListView.this.getHeight() * 2 / 3;
		int[] xy0 = new int[2];
		int[] xy1 = new int[2];
		int[] xy2 = new int[2];
		ViewGroup item0 = (ViewGroup) DragListView.this.getChildAt(0);
		ViewGroup item1 = (ViewGroup) DragListView.this.getChildAt(1);
		ViewGroup item2 = (ViewGroup) DragListView.this.getChildAt(2);
		if (item0 != null) {
			item0.getLocationOnScreen(xy0);
			if (item1 != null) {
				item1.getLocationOnScreen(xy1);
				itemSpacing = Math.abs(xy1[1] - xy0[1]);
				if (item2 != null) {
					item2.getLocationOnScreen(xy2);
					itemSpacing = Math.abs(xy2[1] - xy1[1]);
				}
			}
		}
	}

	/**
	 * The row moves from its own position to an absolute offset, and fillAfter keeps it at that
	 * offset after the 200 ms run. The later setInterpolator call replaces the first, so the
	 * motion accelerates.
	 */
	public Animation createTranslateAnimation(int toXDelta, int toYDelta) {
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, toXDelta,
				Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, toYDelta);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.setFillAfter(true);
		animation.setDuration(200);
				animation.setInterpolator(new AccelerateInterpolator());
		return animation;
	}

	/**
	 * Mirror of createTranslateAnimation: the row starts at the absolute offset and ends at its
	 * own position.
	 */
	public Animation createReverseTranslateAnimation(int fromXDelta,
			int fromYDelta) {
		TranslateAnimation animation = new TranslateAnimation(
				Animation.ABSOLUTE, fromXDelta, Animation.RELATIVE_TO_SELF, 0,
				Animation.ABSOLUTE, fromYDelta, Animation.RELATIVE_TO_SELF, 0);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.setFillAfter(true);
		animation.setDuration(200);
				animation.setInterpolator(new AccelerateInterpolator());
		return animation;
	}
	/**
	 * 当拖拽项到达顶部或者底部的时候，开始自动滑动
	 * @param y
     */
	public void autoScroll(int y) {
		// The step grows with the distance past a zone edge. With topScrollZone 300 and y 100 it
		// is 200/10+1 = 21 px. With bottomScrollZone 600 and y 700, integer division gives
		// -(101)/10 = -10. Re-anchoring the dragged row at its top plus the step scrolls the list
		// by that many pixels on each move event.
		if (y < topScrollZone) {
			scrollStep = (topScrollZone - y) / 10 + 1;
		} else if (y > bottomScrollZone) {
			scrollStep = -(y - bottomScrollZone + 1) / 10;
		} else {
			scrolledToEdge = false;
			scrollStep = 0;
		}

		Log.e("ON", "doScroller+dragPosition "+dragPosition);
		View view = getChildAt(dragPosition - getFirstVisiblePosition());
		int top = view.getTop();
		setSelectionFromTop(dragPosition, top + scrollStep);
	}

	/**
	 * 拖拽中
	 * @param y
     */
	public void onDrag(int y) {
		Log.e("ON", "onDrag ");
		// While the finger is so high that the image top would be above the list top, the floating
		// view stays where it was; once it moves, its alpha is set to full.
		int y2 = y - dragOffsetY;
		if (dragView != null && y2 >= 0) {
			layoutParams.alpha = 1.0f;
			layoutParams.y = y - dragOffsetY + rawOffsetY;
			windowManager.updateViewLayout(dragView, layoutParams);
		}
		autoScroll(y);
	}

	/**
	 * 松手后结束拖拽
	 * @param y
     */
	public void stopDrag(int y) {
		finishDrag(0, y);
	}

	/**
	 * 拖拽结束
	 */
	public void resetDrag() {
		// Removes the floating window, resets the direction state and has the adapter restore the
		// list copy taken by copyToTempList at the start of the drag.
		dragInProgress = false;
		if (dragView != null) {
			windowManager.removeView(dragView);
			dragView = null;
		}

		directionFlag = true;
		swapState = -1;

		SectionEditAdapter adapter = ((SectionEditAdapter)getAdapter());
		adapter.setMoveDirection(swapState);
		adapter.restoreFromTempList();
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public Animation getScaleAnimation() {
		// Scales from zero to zero around the centre, and fillAfter keeps the view at zero size.
		Animation anim = new ScaleAnimation(0f, 0f, 0f, 0f,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setFillAfter(true);
		return anim;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
    /*
     * 判断是否拦截当前的Touch事件，需要拦截时返回true。
     */

		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if(locked){//是否锁定事件的传播
					return super.onInterceptTouchEvent(ev);
				}

				if(dragInProgress || animating)//是否已经开始拖动
					return super.onInterceptTouchEvent(ev);
				downX = (int)ev.getX();
				downY = (int)ev.getY();
				// pointToPosition gives INVALID_POSITION when the touch is over no row, for
				// example below the last item.
				dragPosition = touchPosition = currentPosition = pointToPosition(downX, downY);//点击事件对应的position

				if(dragPosition == AdapterView.INVALID_POSITION){
					return super.onInterceptTouchEvent(ev);//如果点在空处，直接调用系统点击事件
				}
				ViewGroup item = (ViewGroup) getChildAt(dragPosition - getFirstVisiblePosition());
				SectionEditAdapter adapter = (SectionEditAdapter)getAdapter();
				dragItemInfo.obj = adapter.getItem(dragPosition);
				// dragOffsetY keeps the grab point fixed inside the floating image, and rawOffsetY
				// converts list y to screen y.
				dragOffsetY = downY - item.getTop();
				rawOffsetY = (int)(ev.getRawY() - downY);

				Log.e("", "dragPosition  " + dragPosition);
				View dragger = item.findViewById(R.id.section_move);
				Log.e("", "mIsSort  " + isSort);
				// A drag starts only in sort mode and only when the touch lies to the right of the
				// move handle's left edge, with 20 px of tolerance.
				if(isSort && dragger != null && downX > dragger.getLeft()-20){
					Log.e("", "draggerIcon  " + dragger);
					dragItem = item;
					// The drawing cache is rebuilt after the background is cleared to transparent,
					// and the bitmap is copied from it so the snapshot survives cache changes.
					item.destroyDrawingCache();
					item.setDrawingCacheEnabled(true);
					item.setBackgroundColor(0);
					if (!spacingMeasured) getSpacing();
					Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache(true));
					setAdapterDragging();
					adapter.setMovedPosition(touchPosition);
					adapter.notifyDataSetChanged();
					createDragView(bitmap, downY);
					dragInProgress = false;
					adapter.copyToTempList();
				}
				// Returning false on down lets the children still receive the press, while the
				// list keeps seeing later events here.
				return false;
			case MotionEvent.ACTION_MOVE:
				float x = ev.getX();
				float y = ev.getY();
				float dx = Math.abs(x - downX);
				float dy = Math.abs(y - downY);
				// A mostly horizontal move of more than 150 px with under 50 px vertically is
				// intercepted, so the list's onTouchEvent handles the swipe instead of the child.
				if(dx > 150 && dx > dy && dy < 50){
					return true;
				}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		SectionEditAdapter adapter = (SectionEditAdapter) getAdapter();
		// Without an active drag, because there is no floating view, the position is invalid or
		// the list is locked, events take normal ListView handling plus the swipe handling when
		// sorting is off.
		if (dragView == null || dragPosition == INVALID_POSITION || locked) {
			if(!isSort){
				float x = ev.getX();
				float y = ev.getY();
				switch(ev.getAction()){
					case MotionEvent.ACTION_DOWN:
						// A new press while actions are shown hides them.
						if(showChange){
							showChange = false;
							if (adapter != null) {
								adapter.resetChangeState();
							}
						}
						break;
					case MotionEvent.ACTION_MOVE:
						// Only a leftward swipe makes dx positive. A press at 400 moved to 220
						// with 20 px of vertical drift gives 180, which shows the actions on the
						// row recorded at the press.
						float dx = downX - x;
						float dy = Math.abs(y - downY);
						if(dx > 150 && dx > dy && dy < 50 && adapter != null){
							showChange = true;
							adapter.showChangeAt(dragPosition);
							return true;
						}
						break;
					case MotionEvent.ACTION_UP:
						// A swipe that showed the actions is no tap on the row.
						if (showChange) {
							ev.setAction(MotionEvent.ACTION_CANCEL);
						}
						break;
				}
		      }
		    return super.onTouchEvent(ev);
		}
		// During a drag every event is consumed, so the ListView never scrolls or clicks by
		// itself.
		int y = 0;
		switch (ev.getAction()) {
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// A cancelled drag ends as a released one. resetDrag must run first: it removes the
				// floating window and restores the list, then stopDrag clears the moved marker and
				// redraws.
				resetDrag();
				y = (int) ev.getY();
				stopDrag(y);
				break;
			case MotionEvent.ACTION_MOVE:
				y = (int) ev.getY();
				// The floating image and scrolling are updated before the data move is decided
				// from the same y.
				onDrag(y);
				updateDragPosition(y);
				break;
		}
	
		return true;
	}

	public void setIsShowChange(boolean flag){
		showChange = flag;
	}

	public void setIsSort(boolean flag){
		isSort = flag;
	}

	/**
	 * While locked, presses start neither drags nor swipes from the intercept, and onTouchEvent
	 * falls back to plain ListView handling.
	 */
	public void setLock(boolean flag){
		locked = flag;
	}
}
