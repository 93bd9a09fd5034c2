/*
 * Checks the dialogs that BzCustomDialog.Builder makes: an alert with a title, a message and one
 * button; a list dialog whose rows report their own codes; and two loading dialogs with an
 * animated image. One recording listener serves every button and row.
 */
package com.pelvovex.app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelvovex.chekoo.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BzCustomDialogTest {
	private Activity activity;
	private final List<Integer> clicks = new ArrayList<Integer>();
	/**
	 * Records the which code of each click and then dismisses, so tests can check both the code
	 * passed and that the click closed the dialog. JUnit builds a new instance for each test, so
	 * clicks starts empty every time.
	 */
	private final DialogInterface.OnClickListener record = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			clicks.add(which);
			dialog.dismiss();
		}
	};

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void alertDialogShowsTitleMessageAndButtons() {
		Dialog dialog = new BzCustomDialog.Builder(activity).setTitle("提示").setMessage("确定退出吗？")
				.setPositiveButton(R.string.confirm, record).create();
		dialog.show();
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertEquals("提示", text(dialog, R.id.title));
		assertEquals("确定退出吗？", text(dialog, R.id.message));
		Button positive = (Button) dialog.findViewById(R.id.positiveButton);
		assertEquals("确定", positive.getText().toString());
		// Only a positive button was set, so the negative one is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.negativeButton).getVisibility());
		positive.performClick();
		assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicks.get(0));
		// The dialog closed through record's dismiss, after the click reached record with
		// BUTTON_POSITIVE.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void listDialogRowsReportTheirCodes() {
		Dialog dialog = new BzCustomDialog.Builder(activity).setBindAccountClickListener(record)
				.setUnwrapAccountClickListener(record).setExitClickListener(record).createListForZzgn();
		dialog.show();
		dialog.findViewById(R.id.unwrapAccount).performClick();
		dialog.findViewById(R.id.exit).performClick();
		dialog.findViewById(R.id.bindAccount).performClick();
		// rows without a listener do nothing
		assertFalse(dialog.findViewById(R.id.resetPassword).performClick());
		// Clicked in the order unwrap, exit, bind, the rows passed 5, 8 and 1, so each row reports
		// its own code.
		assertEquals("[5, 8, 1]", clicks.toString());
	}

	@Test
	public void loadingDialogsSpinTheirImage() {
		BzCustomDialog.Builder builder = new BzCustomDialog.Builder(activity).setMessage("正在提交，请稍候…");
		// Both loading dialogs come from the same builder and take its message. Each must show
		// that message and have an animation set on its image.
		for (Dialog dialog : new Dialog[] { builder.createProcessDialog(), builder.createProgressDialog() }) {
			dialog.show();
			assertEquals("正在提交，请稍候…", text(dialog, R.id.message));
			assertNotNull(dialog.findViewById(R.id.img).getAnimation());
			assertTrue(dialog.isShowing());
			dialog.dismiss();
		}
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
