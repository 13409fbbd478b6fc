/*
 * Stand-in (replacement) for the carrier billing SDK's context holder, which no registry serves:
 * the activity the SDK's dialogs are built on, its screen size, and the SDK's usage counters.
 */
package mm.purchasesdk.util;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;

public final class AppContext {

	public static int screenWidth;
	public static float density = 1f;

	private static Context context;
	private static final Map<String, Integer> stats = new HashMap<String, Integer>();

	private AppContext() {
	}

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context c) {
		context = c;
		if (c != null) {
			DisplayMetrics dm = c.getResources().getDisplayMetrics();
			screenWidth = dm.widthPixels;
			density = dm.density;
		}
	}

	/** Counts one use of the step named by event. */
	public static synchronized void recordStat(String event) {
		Integer n = stats.get(event);
		stats.put(event, n == null ? 1 : n + 1);
		Logger.d("AppContext", "stat " + event + ": " + stats.get(event));
	}

	/** The carrier's notice for the result dialog: the stand-in's server sends none. */
	public static String getNotice() {
		return null;
	}
}
