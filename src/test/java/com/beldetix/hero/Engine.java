package com.beldetix.hero;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** Reads what the engine stand-in (libhero) logged under the tag "hero" in this test. */
public final class Engine {
	private Engine() {}

	/** The logged calls that start with prefix, e.g. "AdsManager.onAdShown", in order. */
	public static List<String> calls(String prefix) {
		List<String> found = new ArrayList<String>();
		// Robolectric resets ShadowLog between tests, so only this test's messages are seen,
		// matched by their start only.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("hero")) {
			if (item.msg.startsWith(prefix)) {
				found.add(item.msg);
			}
		}
		return found;
	}
}
