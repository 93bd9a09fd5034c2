/*
 * Shows a pushed notification's title and message in a window without a title bar, and closes when
 * its button is tapped. onCreate reads two callback names from private preferences into fields and
 * logs every notification extra from the launching intent. It then fills the inflated layout's
 * title and message views. createView builds a white vertical layout in code from a title and a
 * message, with a centered close button.
 */
package com.pelvovex.pn.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvovex.chekoo.R;

public class NotificationDetailsActivity extends Activity {
	private static final String LOGTAG = LogUtil
			.makeLogTag(NotificationDetailsActivity.class);

	private String callbackActivityPackageName;
	private String callbackActivityClassName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The title bar is removed before setContentView below, because window features must be
		// requested before any content is added.
		super.onCreate(savedInstanceState);
		Log.e("开启", "开启");
		// Both callback names fall back to an empty string when their keys are absent from the
		// private "secrecy" preferences file.
		final SharedPreferences sharedPrefs = getSharedPreferences("secrecy",
				Context.MODE_PRIVATE);
		callbackActivityPackageName = sharedPrefs
				.getString("CALLBACK_ACTIVITY_PACKAGE_NAME", "");
		callbackActivityClassName = sharedPrefs.getString(
				"CALLBACK_ACTIVITY_CLASS_NAME", "");

		final Intent intent = getIntent();

		// Each extra is read as a string and is null when the sender did not include it, so the
		// logs below can print null.
		final String notificationId = intent
				.getStringExtra("NOTIFICATION_ID");
		final String notificationApiKey = intent
				.getStringExtra("NOTIFICATION_API_KEY");
		final String notificationTitle = intent
				.getStringExtra("NOTIFICATION_TITLE");
		final String notificationMessage = intent
				.getStringExtra("NOTIFICATION_MESSAGE");
		final String notificationUri = intent
				.getStringExtra("NOTIFICATION_URI");

		// 通知信息
		Log.d(LOGTAG, "notificationId=" + notificationId);
		Log.d(LOGTAG, "notificationApiKey=" + notificationApiKey);
		Log.d(LOGTAG, "notificationTitle=" + notificationTitle);
		Log.d(LOGTAG, "notificationMessage=" + notificationMessage);
		Log.d(LOGTAG, "notificationUri=" + notificationUri);

		// The layout is inflated only after the extras are read. A null title or message given to
		// setText simply shows no text.
		setContentView(R.layout.notification_details);

		TextView titleTextView = (TextView) findViewById(R.id.notification_details_title);
		titleTextView.setText(notificationTitle);

		TextView descriptionTextView = (TextView) findViewById(R.id.notification_details_message);
		descriptionTextView.setText(notificationMessage);

		// The close button only finishes the activity and sets no result.
		Button okButton = (Button) findViewById(R.id.notification_details_close_btn);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				NotificationDetailsActivity.this.finish();
			}
		});
	}

	/**
	 * Builds a vertical LinearLayout that fills its parent, with a white background and 5px
	 * padding. It holds a bold, centered 20dip title, a centered 16dip message, and a row
	 * containing a single button.
	 */
	private View createView(String title, String message, String uri) {
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setBackgroundColor(Color.WHITE);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setPadding(5, 5, 5, 5);

		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		linearLayout.setLayoutParams(linearLayoutParams);

		TextView txtTitle = new TextView(this);
		txtTitle.setText(title);
		txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		txtTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		txtTitle.setTextColor(Color.WHITE);
		txtTitle.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// setMargins takes raw pixels (left 30, top 30, right 30, bottom 0), unlike the dip text
		// sizes above.
		layoutParams.setMargins(30, 30, 30, 0);
		txtTitle.setLayoutParams(layoutParams);
		linearLayout.addView(txtTitle);

		TextView txtDetails = new TextView(this);
		txtDetails.setText(message);
		txtDetails.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		txtDetails.setTextColor(Color.WHITE);
		txtDetails.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams1.setMargins(30, 10, 30, 20);
		txtDetails.setLayoutParams(layoutParams1);
		linearLayout.addView(txtDetails);

		Button okButton = new Button(this);
		okButton.setText("\ufffd\u0631\ufffd");
		// setWidth also takes pixels, so the button is 100px wide whatever the screen density.
		okButton.setWidth(100);
		okButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				NotificationDetailsActivity.this.finish();
			}
		});
		// The button sits in its own LinearLayout with center gravity, so it appears centered
		// rather than against the left edge.
		LinearLayout inner = new LinearLayout(NotificationDetailsActivity.this);
		inner.setGravity(Gravity.CENTER);
		inner.addView(okButton);
		linearLayout.addView(inner);

		return linearLayout;
	}
}
