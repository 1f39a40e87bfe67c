/*
 * Adds one floating, draggable image button to a RelativeLayout and keeps at most one such view
 * through a static field. A touch listener moves the view by translation and turns a touch that
 * stays within 10 px into a click.
 */
package com.seldelia.mls.view;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * 可拖动的悬浮按钮
 */
public class CustomDragView {

	private static ImageView dragView;

	/**
	 * 在布局右下方加一个可拖动的 ImageView 并返回它
	 */
	public static ImageView addFloatDragView(Activity activity, RelativeLayout layout) {
		// Removes the earlier button from this layout first, so repeated calls do not stack
		// buttons.
		removeview(layout);
		// 56 dp in pixels; at density 2.0 this is 112.
		int size = (int) (56 * activity.getResources().getDisplayMetrics().density);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		dragView = new ImageView(activity);
		dragView.setOnTouchListener(new View.OnTouchListener() {
			float downX, downY, startX, startY;
			boolean moved;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getRawX();
					downY = event.getRawY();
					startX = v.getTranslationX();
					startY = v.getTranslationY();
					moved = false;
					break;
				case MotionEvent.ACTION_MOVE:
					float dx = event.getRawX() - downX;
					float dy = event.getRawY() - downY;
					// Once movement passes 10 px on either axis, the gesture stays a drag even if
					// the finger returns.
					moved = moved || Math.abs(dx) > 10 || Math.abs(dy) > 10;
					v.setTranslationX(startX + dx);
					v.setTranslationY(startY + dy);
					break;
				case MotionEvent.ACTION_UP:
					if (!moved) {
						// Only a tap reaches the click listener, so a drag never triggers it.
						v.performClick();
					}
					break;
				}
				// Consuming every event keeps the move and up events coming to this listener.
				return true;
			}
		});
		layout.addView(dragView, lp);
		return dragView;
	}

	public static void removeview(RelativeLayout layout) {
		if (dragView != null) {
			layout.removeView(dragView);
			dragView = null;
		}
	}
}
