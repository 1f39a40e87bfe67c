/*
 * Shows a yes/no dialog over ResultActivity and reports the choice back by calling setResultYes or
 * setResultNo, then closes itself. The back key is kept from the dialog's default handling, so one
 * of the two buttons is the expected way to close it.
 */
package com.seldelia.mls.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.seldelia.mls.R;

/**
 * 自定义Dialog
 *
 */
public class MyDialog extends Dialog implements View.OnClickListener {
	Button mButtonOk; // 自定义Dialog里的控件
	Button mButtonCancel;
	ResultActivity resultactivity;


	public MyDialog(ResultActivity context, int theme) { // 自定义的样式文件
		super(context, theme);
		resultactivity = context;
	}

	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mydialog);  // 自己设.xml文件
		mButtonOk = (Button) findViewById(R.id.Dialogbuttonyes);
		mButtonOk.setOnClickListener(this); // 事件响应
		mButtonCancel = (Button) findViewById(R.id.Dialogbuttonno);  //事件响应
		mButtonCancel.setOnClickListener(this);
		
		// These sizes are in pixels and override whatever the layout sets.
		mButtonOk.setWidth(150);
		mButtonOk.setHeight(90);
		mButtonCancel.setWidth(150);
		mButtonCancel.setHeight(90);
		
	}

	// 按钮响应事件
	public void onClick(View view) {
		// Clicks from any other view are ignored.
		switch (view.getId()) {
		case R.id.Dialogbuttonyes:
			
			resultactivity.setResultYes();
			dismiss();
			break;
		case R.id.Dialogbuttonno:
			resultactivity.setResultNo();
			dismiss();
			break;

		default:
			break;
		}

	}

	// 返回按钮消失
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Returning without calling super means the base class never sees BACK; every other
			// key goes to the default handling.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
