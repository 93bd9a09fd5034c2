/*
 * Tests StoreDetailsCommentActivity under Robolectric, opened with the extras an order row's
 * comment button sends, against a shared TestServer. Before each test a new phone number logs in,
 * and each test makes its own order through Orders.add. One submits a full review and checks the
 * success dialog, the order's new state, the stored review and the store's review list. The others
 * check the toast for a refused review and the share button's toast.
 */
package com.pelvovex.app.ui.cheku.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelvovex.app.TestServer;
import com.pelvovex.app.widget.listview.XListView;
import com.pelvovex.chekoo.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The review screen (comment button of an order row or of the order detail): post, failure, share. */
@RunWith(RobolectricTestRunner.class)
public class StoreDetailsCommentTest {
	/**
	 * Static so the count survives JUnit's new instance per test: the first test logs in
	 * 13900006300, the next 13900006301.
	 */
	private static int phone = 0;
	private Application app;
	/**
	 * Customer id returned by login; it owns the orders each test creates.
	 */
	private String me;

	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		TestServer.imageLoader();
		me = TestServer.login(app, "1390000630" + phone++);
	}

	/** Opened with the extras an order row's comment button sends. */
	private StoreDetailsCommentActivity open(JsonObject order) {
		// Only orderId comes from the order; the store, product and price extras are the same for
		// every test.
		Intent i = new Intent(app, StoreDetailsCommentActivity.class).putExtra("storeName", "车库天河店")
				.putExtra("storeAddr", "广州市天河区天河路101号").putExtra("prodName", "快速洗车")
				.putExtra("createDate", "2026-12-20 10:00:00").putExtra("orderPrice", "25").putExtra("storeId", "1")
				.putExtra("orderId", order.get("id").getAsString()).putExtra("prodId", "10001")
				.putExtra("prodSkuId", "60001");
		return Robolectric.buildActivity(StoreDetailsCommentActivity.class, i).setup().get();
	}

	@Test
	public void postsTheReviewAndTheStoresReviewListShowsIt() throws Exception {
		// An order in state 10007, which the accepted review moves to 10008.
		JsonObject order = Orders.add(me, "10007");
		final StoreDetailsCommentActivity a = open(order);
		assertEquals("所选项目:快速洗车", ((TextView) a.findViewById(R.id.choose_prod_name)).getText().toString());
		((RatingBar) a.findViewById(R.id.service_ratingbar)).setRating(4);
		((CheckBox) a.findViewById(R.id.result_a)).setChecked(true);
		((CheckBox) a.findViewById(R.id.result_c)).setChecked(true);
		((TextView) a.findViewById(R.id.comment_tv)).setText("洗得快，还送了杯茶");
		((CheckBox) a.findViewById(R.id.anonymous_comment)).setChecked(true);
		a.findViewById(R.id.comment_submit).performClick();

		// The latest dialog and its txt_msg view are checked for null first, because the poll can
		// run before the dialog is built.
		TestServer.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg) != null
				&& "提交成功！".equals(text(ShadowDialog.getLatestDialog(), R.id.txt_msg)));
		// btn_neg is the button pressed to close the success dialog, and closing it finishes the
		// screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_neg).performClick();
		assertTrue(a.isFinishing());
		assertEquals("10008", Orders.state(order));
		JsonObject review = order.getAsJsonObject("review");
		assertEquals("4", review.get("score").getAsString());
		// Checkboxes result_a and result_c are stored as grounds R1 and R3, joined by a comma.
		assertEquals("R1,R3", review.get("grounds").getAsString());
		assertTrue(review.get("anonymous").getAsBoolean());

		final StoreEvaluationListActivity list = Robolectric.buildActivity(StoreEvaluationListActivity.class,
				new Intent(app, StoreEvaluationListActivity.class).putExtra("storeId", "1")).setup().get();
		final XListView lv = (XListView) list.findViewById(R.id.evaluation_list);
		// XListView wraps its rows in a HeaderViewListAdapter; rows() unwraps it so position 0 is
		// the first review, not a header.
		TestServer.waitFor(() -> rows(lv).getCount() > 0);
		assertEquals("洗得快，还送了杯茶", text(rows(lv).getView(0, null, lv), R.id.evalu_desc));
	}

	@Test
	public void aReviewTheServerRefusesShowsTheFailureToast() throws Exception {
		// An order in state 10004; the form is sent empty, the server refuses it and the state
		// stays as it was.
		JsonObject order = Orders.add(me, "10004");
		StoreDetailsCommentActivity a = open(order);
		a.findViewById(R.id.comment_submit).performClick();
		TestServer.waitFor(() -> "提交失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("10004", Orders.state(order));
	}

	@Test
	public void shareGoesToWechatMoments() throws Exception {
		// A bare PackageInfo for com.tencent.mm makes the package manager report WeChat as
		// installed, so the share goes ahead; the outcome checked is the 分享失败 toast.
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		shadowOf(app.getPackageManager()).installPackage(wechat);
		StoreDetailsCommentActivity a = open(Orders.add(me, "10007"));
		a.getSupportActionBar().getCustomView().findViewById(R.id.right_btn).performClick();
		assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
	}

	private static ListAdapter rows(XListView lv) {
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	/**
	 * Two overloads, because Dialog and View each have findViewById but share no type that
	 * declares it.
	 */
	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static String text(android.view.View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
