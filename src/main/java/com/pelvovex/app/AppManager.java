package com.pelvovex.app;

import android.app.Activity;
import android.content.Context;

import java.util.Stack;

/**
 * The stack of open activities: BaseActivity and BaseFragmentActivity push themselves when created
 * and leave when destroyed.
 */
public class AppManager {

	private static final AppManager instance = new AppManager();
	private final Stack<Activity> activityStack = new Stack<Activity>();

	public static AppManager getAppManager() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	public void removeActivity(Activity activity) {
		activityStack.remove(activity);
	}

	/** The activity created last, or null. */
	public Activity currentActivity() {
		return activityStack.isEmpty() ? null : activityStack.lastElement();
	}

	/** Leaves the app: every open activity is finished. */
	public void exit(Context context) {
		for (Activity activity : new Stack<Activity>() {{ addAll(activityStack); }}) {
			activity.finish();
		}
		activityStack.clear();
	}
}
