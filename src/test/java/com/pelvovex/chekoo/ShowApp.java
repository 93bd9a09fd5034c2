package com.pelvovex.chekoo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvovex.server.ChekooServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (mvn -q test -Dtest=ShowApp): starts the server replacement on 127.0.0.1
 * (HTTP 18080, push 18001), points the app at it, launches the launcher activity under
 * Robolectric as the host would, lets the looper and clock run, then opens -Dactivity=class (with
 * -Dextras=key=value;key=value) from it, follows each activity that gets started, then prints the screen's visible views and writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowApp {

	@Test
	public void show() throws Exception {
		ChekooServer server = new ChekooServer(18080, 18001);
		System.setProperty("chekoo.host", "127.0.0.1:18080");
		System.setProperty("chekoo.netty.host", "127.0.0.1");
		System.setProperty("chekoo.netty.port", "18001");
		Application app = RuntimeEnvironment.getApplication();
		// the map SDK reads the app's signature
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("0102030405") };
		Activity activity = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		String name = System.getProperty("activity");
		if (name != null && !name.isEmpty()) {
			// the launcher has set the app up; what it starts itself is not followed
			run(3000);
			shadowOf(app).clearNextStartedActivities();
			Intent intent = new Intent(activity, Class.forName(name));
			String extras = System.getProperty("extras", "");
			for (String pair : extras.isEmpty() ? new String[0] : extras.split(";")) {
				int eq = pair.indexOf('=');
				intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
			}
			activity.startActivity(intent);
			activity = open(shadowOf(app).getNextStartedActivity());
		}
		for (int hop = 0; hop < 5; hop++) {
			run(3000);
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next == null || next.getComponent() == null) break;
			activity = open(next);
		}
		run(3000);
		View root = activity.getWindow().getDecorView();
		StringBuilder out = new StringBuilder("=== " + activity.getClass().getName() + " — title: "
				+ activity.getTitle() + "\n");
		print(root, 0, out);
		System.out.println(out);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream os = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("screen written to " + png.getAbsolutePath());
		server.stop();
	}

	private static Activity open(Intent intent) throws ClassNotFoundException {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
	}

	/** Lets the main looper, its clock and the network threads run for a while. */
	private static void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	private static void print(View v, int depth, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) return;
		for (int i = 0; i < depth; i++) out.append("  ");
		out.append(v.getClass().getSimpleName());
		if (v.getId() > 0) {
			try {
				out.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
			} catch (Exception e) {
				out.append(" #").append(v.getId());
			}
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append(" \"").append(((TextView) v).getText()).append('"');
		} else if (v instanceof ImageView && v.getContentDescription() != null) {
			out.append(" [").append(v.getContentDescription()).append(']');
		}
		out.append('\n');
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), depth + 1, out);
		}
	}
}
