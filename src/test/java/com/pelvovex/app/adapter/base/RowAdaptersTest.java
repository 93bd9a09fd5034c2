/*
 * Renders single rows from three list adapters into a plain ListView and reads back what each row
 * shows. The rows cover notice text, a tool icon and label taken from resource ids, and a photo
 * thumbnail decoded from a file. Beans are filled through Gson from JSON, and a bare activity
 * supplies the context.
 */
package com.pelvovex.app.adapter.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvovex.app.bean.base.AppNotice;
import com.pelvovex.app.bean.base.AppUploadPhoto;
import com.pelvovex.app.bean.base.MyAdapterItem;
import com.pelvovex.chekoo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RowAdaptersTest {
	private Activity activity;
	private ListView parent;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		parent = new ListView(activity);
	}

	@Test
	public void noticeRowsShowTitleContentAndTime() {
		// The adapter starts with no list and takes its notices through its add methods.
		NoticeItemAdapter adapter = new NoticeItemAdapter(activity, null);
		adapter.addNotice(notice("订单已完成", "您的洗车服务已完成", "2026-12-01 10:00"));
		adapter.addNoticeListFromHeader(Arrays.asList(notice("新活动", "注册即赠送微清", "2026-12-02 09:00")));
		// addNoticeListFromHeader puts its notices ahead of the one added earlier, so position 0
		// holds the second notice built.
		assertEquals(2, adapter.getCount());
		// A null convertView makes the adapter inflate a fresh row, and the next call hands that
		// row back to be reused.
		View row = adapter.getView(0, null, parent);
		assertEquals("新活动", text(row, R.id.notifi_title_tv));
		assertEquals("注册即赠送微清", text(row, R.id.notifi_content_tv));
		// a recycled row shows the other notice
		row = adapter.getView(1, row, parent);
		assertEquals("订单已完成", text(row, R.id.notifi_title_tv));
		assertEquals("2026-12-01 10:00", text(row, R.id.notifi_time_tv));
	}

	@Test
	public void toolRowsShowIconAndLabelFromResources() {
		// The JSON holds resource ids rather than text or images, so the adapter must resolve
		// them; the label text and the drawable's source id confirm that it does.
		MyAdapterItem item = new Gson().fromJson("{drawableId:" + R.drawable.ic_launcher + ",textId:" + R.string.feedback + "}",
				MyAdapterItem.class);
		View row = new ToolItemAdapter(activity, Arrays.asList(item)).getView(0, null, parent);
		assertEquals("意见反馈", text(row, R.id.toolbox_item_name));
		assertEquals(R.drawable.ic_launcher,
				shadowOf(((ImageView) row.findViewById(R.id.toolbox_item_icon)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void photoRowsShowTheThumbnailAtHalfSize() throws Exception {
		File file = new File(activity.getCacheDir(), "thumb.png");
		FileOutputStream out = new FileOutputStream(file);
		// An 80 by 60 PNG written to the cache directory becomes the file named by
		// thumbnailSquarePath.
		Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		JsonObject o = new JsonObject();
		o.addProperty("thumbnailSquarePath", file.getPath());
		AppUploadPhoto photo = new Gson().fromJson(o, AppUploadPhoto.class);
		MultiCaptureItemAdapter adapter = new MultiCaptureItemAdapter(activity, new ArrayList<AppUploadPhoto>());
		adapter.add(photo);
		ImageView icon = (ImageView) adapter.getView(0, null, parent).findViewById(R.id.multi_capture_thumbnail);
		Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
		assertNotNull(shown);
		// The image goes in 80 pixels wide and comes out 40, so the adapter loads the thumbnail at
		// half its size.
		assertEquals(40, shown.getWidth());
		assertEquals(ImageView.ScaleType.CENTER_CROP, icon.getScaleType());
	}

	/**
	 * Builds a notice bean from the three fields the rows show, through Gson.
	 */
	private static AppNotice notice(String title, String content, String time) {
		JsonObject n = new JsonObject();
		n.addProperty("title", title);
		n.addProperty("content", content);
		n.addProperty("noticeTime", time);
		return new Gson().fromJson(n, AppNotice.class);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
