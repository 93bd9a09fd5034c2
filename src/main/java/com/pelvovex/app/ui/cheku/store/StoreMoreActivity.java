/*
 * Switches an ImageView between two support images every 1.2 seconds. A Timer thread sends message
 * 4659 to a Handler created on the main thread, the Handler sets the next image, and onDestroy
 * cancels the Timer.
 */
package com.pelvovex.app.ui.cheku.store;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.chekoo.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 更多内容
 *
 */

public class StoreMoreActivity extends BaseActivity {

	private static String mTitleName = "更多";
	private Resources res;
	private int[] imageIds = { R.drawable.img_support_0,R.drawable.img_support_1 };

	/**
	 * Advanced on each tick; taken modulo the array length, it picks 0, 1, 0, 1 and so on.
	 */
	private int currentImageId = 0;
	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_more);
		
		res = getResources();
		showSupportActionBar(mTitleName, true, false);

		initControls();
		
	}

	private void initControls() {
		final ImageView imageView = (ImageView) findViewById(R.id.more_image);

		// 刷新界面任务
		final Handler myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				if (msg.what == 4659) {
					// For example, a count of 5 gives 5 % 2 = 1, which shows img_support_1, and
					// the count then becomes 6.
					imageView.setImageResource(imageIds[currentImageId++ % imageIds.length]);
				}
			};
		};

		// 计时器，用来定时发送切换图片的消息
		timer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				myHandler.sendEmptyMessage(4659);
			}
		};
		// The first tick runs at once, then one every 1200 ms.
		timer.schedule(task, 0, 1200);
		
	}

	@Override
	protected void onDestroy() {
		// Stops any new ticks once the screen is destroyed; a message that is already queued is
		// still handled.
		timer.cancel();
		super.onDestroy();
	}

}
