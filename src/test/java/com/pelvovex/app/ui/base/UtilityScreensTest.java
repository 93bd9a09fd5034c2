/*
 * Opens screens that no other screen starts by building their intents by hand, then checks what
 * each one shows and the intents it fires. These screens are a barcode result, an image preview, a
 * camera screen and a notification detail. The photo tests write a real JPEG with an EXIF
 * orientation into the cache dir, so the preview's scaling and rotation can be checked by the
 * bitmap's size. The camera test feeds a result back through Robolectric's ShadowActivity, as if
 * the system camera had answered.
 */
package com.pelvovex.app.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvovex.app.TestServer;
import com.pelvovex.chekoo.R;
import com.pelvovex.pn.client.NotificationDetailsActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The screens nothing in the app starts yet: scan result, photo preview, camera, notification details. */
@RunWith(RobolectricTestRunner.class)
public class UtilityScreensTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	@Test
	public void barcodeResultCopiesTheTextAndOpensLinks() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BarcodeResultActivity.class)
				.putExtra(BarcodeResultActivity.BARCODE_RESULT, "CK-20261201-0001");
		Activity activity = Robolectric.buildActivity(BarcodeResultActivity.class, intent).setup().get();
		assertEquals("CK-20261201-0001", ((TextView) activity.findViewById(R.id.barcode_result_tv)).getText().toString());
		// Plain text must not start anything when the screen opens.
		assertNull(shadowOf(activity).getNextStartedActivity());
		activity.findViewById(R.id.copy_content_btn).performClick();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("CK-20261201-0001", clipboard.getText().toString());
		// The copy is confirmed with an alert dialog's message, not a toast.
		assertEquals("已复制到剪贴板", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// The same intent is reused with its extra overwritten, so only the result text differs
		// between the two screens.
		intent.putExtra(BarcodeResultActivity.BARCODE_RESULT, "https://example.com/coupon?id=7");
		activity = Robolectric.buildActivity(BarcodeResultActivity.class, intent).setup().get();
		// A link result starts the browser during setup, with no click needed.
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.com/coupon?id=7", browser.getDataString());
	}

	@Test
	public void previewTurnsThePhotoAsItsExifSays() throws Exception {
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		// The source is 80 wide by 40 high, landscape, so a portrait result can only come from the
		// rotation.
		Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		// The orientation tag is written back into the file that the preview will read.
		exif.saveAttributes();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePreviewActivity.class)
				.putExtra(ImagePreviewActivity.IMAGE_PATH, photo.getPath());
		Activity activity = Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup().get();
		Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.preview_image_view)).getDrawable())
				.getBitmap();
		// a quarter of each side, then a quarter turn
		assertEquals(10, shown.getWidth());
		// 80 and 40 each divided by four give 20 by 10, and the quarter turn swaps them to 10 by
		// 20.
		assertEquals(20, shown.getHeight());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a phone does: null for a missing file
	public void previewOfAPhotoThatIsGoneStaysEmpty() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePreviewActivity.class)
				.putExtra(ImagePreviewActivity.IMAGE_PATH, "/sdcard/gone.jpg");
		Activity activity = Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup().get();
		// An unreadable path leaves the image view with no drawable at all, not a blank bitmap.
		assertNull(((ImageView) activity.findViewById(R.id.preview_image_view)).getDrawable());
	}

	@Test
	public void cameraShowsTheThumbnailAndHandsItOn() {
		Activity activity = Robolectric.buildActivity(MyCameraActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		activity.findViewById(R.id.open_camera_btn).performClick();
		ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
		assertEquals("android.media.action.IMAGE_CAPTURE", capture.intent.getAction());

		Bitmap thumb = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
		// The camera's reply carries its thumbnail under the "data" extra, as the capture action
		// returns it.
		shadow.receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("data", thumb));
		ImageView result = (ImageView) activity.findViewById(R.id.result_iv);
		// assertSame checks that the thumbnail is shown as the same instance, not a decoded copy.
		assertSame(thumb, ((BitmapDrawable) result.getDrawable()).getBitmap());
		Intent handOff = shadow.getNextStartedActivity();
		// Once the thumbnail is shown, the screen starts the multi-capture action with the new
		// image attached.
		assertEquals("com.ztesoft.app.intent.action.MultiCapture", handOff.getAction());
		assertTrue(handOff.hasExtra("new_image"));
	}

	@Test
	public void notificationDetailsShowTitleAndMessageAndClose() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationDetailsActivity.class)
				.putExtra("NOTIFICATION_TITLE", "订单状态").putExtra("NOTIFICATION_MESSAGE", "您的车辆已洗好，请到店取车");
		Activity activity = Robolectric.buildActivity(NotificationDetailsActivity.class, intent).setup().get();
		assertEquals("订单状态", ((TextView) activity.findViewById(R.id.notification_details_title)).getText().toString());
		assertEquals("您的车辆已洗好，请到店取车",
				((TextView) activity.findViewById(R.id.notification_details_message)).getText().toString());
		activity.findViewById(R.id.notification_details_close_btn).performClick();
		assertTrue(activity.isFinishing());
	}
}
