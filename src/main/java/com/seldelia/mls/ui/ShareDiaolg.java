/*
 * Popup for ResultActivity holding two image buttons that share one click listener supplied by the
 * caller, which tells them apart by view id. It fills the width, wraps its height, takes focus,
 * and draws a translucent dark background. Its touch handler consumes every event and dismisses
 * the popup when a finger lifts near or above the top edge of its view.
 */
package com.seldelia.mls.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.seldelia.mls.R;

/**
 * 弹出窗口
 *
 */
public class ShareDiaolg extends PopupWindow {
	ResultActivity resultactivity;
	ImageView WXFriendCircle=null;
	ImageView WXToFriend=null;
	public View mView;

	public ShareDiaolg(ResultActivity context, View.OnClickListener itemsOnClick) {
		super(context);
		resultactivity = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(R.layout.sharedialog, null);
		WXFriendCircle = (ImageView) mView.findViewById(R.id.imageViewWX1);
		WXToFriend = (ImageView) mView.findViewById(R.id.imageViewWX2);
		WXFriendCircle.setOnClickListener(itemsOnClick);
		WXToFriend.setOnClickListener(itemsOnClick);


		// 设置弹出窗体的View
		this.setContentView(mView);
		// 设置弹出窗体的宽
		this.setWidth(LayoutParams.FILL_PARENT);
		// 设置弹出窗体的高
		this.setHeight(LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);

		// In ARGB this is black with alpha 0xB0, about 176 of 255, so the screen behind is dimmed.
		ColorDrawable dw = new ColorDrawable(0xB0000000);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);

		mView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				// Y is relative to mView and truncated to an int, so an ACTION_UP at 0.7 becomes
				// 0, which is less than 1 and dismisses, and an ACTION_UP at -5 also dismisses.
				int height = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (height < 1) {
						dismiss();
					}
				}
				// Returning true consumes every touch on mView, including those that do not
				// dismiss.
				return true;
			}
		});

	}
}
