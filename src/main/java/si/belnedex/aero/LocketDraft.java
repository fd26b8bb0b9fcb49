/*
 * Holds one process-wide reviewed transcript, tagged with the destination it was staged for, until
 * a screen picks it up. Staging replaces any earlier draft. A take for the matching destination
 * returns the text only while it is under two minutes old, and clears it in either case. Times are
 * elapsedRealtime values from the caller, and one weakly held Runnable runs whenever the text is
 * set or cleared.
 */
package si.belnedex.aero;

import java.lang.ref.WeakReference;

final class LocketDraft {
	/**
	 * 120,000 ms: a draft saved at 10,000 is returned by takes at times 10,000 through 129,999.
	 */
	private static final long LIFETIME = 120_000L;

	private enum Destination { CHAT, MODELS, ALARM }

	private static String text = "";
	private static long savedAt = 0L;
	private static Destination destination;
	/**
	 * Held weakly so a screen that never unwatches can still be collected; only one watcher is
	 * kept, and watch replaces it.
	 */
	private static WeakReference<Runnable> listener = new WeakReference<>(null);

	private LocketDraft() {}

	/** Stage a reviewed transcript for the main chat. */
	static synchronized boolean stage(String reviewedText, long elapsedRealtime) {
		return stage(reviewedText, elapsedRealtime, Destination.CHAT);
	}

	/** Stage a reviewed transcript for the model chat. */
	static synchronized boolean stageForModels(String reviewedText, long elapsedRealtime) {
		return stage(reviewedText, elapsedRealtime, Destination.MODELS);
	}

	/** Stage a reviewed transcript for the alarm destination. */
	static synchronized boolean stageForAlarm(String reviewedText, long elapsedRealtime) {
		return stage(reviewedText, elapsedRealtime, Destination.ALARM);
	}

	/**
	 * Reached only through the synchronized stage methods, which hold the class lock. The text is
	 * trimmed and must be 1 to 4000 characters; rejected input leaves the current draft unchanged.
	 */
	private static boolean stage(String reviewedText, long elapsedRealtime, Destination nextDestination) {
		if (reviewedText == null) return false;
		String trimmed = reviewedText.trim();
		if (trimmed.isEmpty() || trimmed.length() > 4000) return false;
		text = trimmed;
		savedAt = elapsedRealtime;
		destination = nextDestination;
		changed();
		return true;
	}

	/** Consume a fresh regular-chat transcript exactly once. */
	static synchronized String take(long elapsedRealtime) {
		return destination == Destination.CHAT ? takeAny(elapsedRealtime) : "";
	}

	/** Consume a fresh model-chat transcript exactly once. */
	static synchronized String takeForModels(long elapsedRealtime) {
		return destination == Destination.MODELS ? takeAny(elapsedRealtime) : "";
	}

	/** Consume a fresh alarm-phrase transcript exactly once. */
	static synchronized String takeForAlarm(long elapsedRealtime) {
		return destination == Destination.ALARM ? takeAny(elapsedRealtime) : "";
	}

	private static String takeAny(long elapsedRealtime) {
		// A time earlier than savedAt counts as stale.
		String result = elapsedRealtime >= savedAt
				&& elapsedRealtime - savedAt < LIFETIME ? text : "";
		// The listener runs only if there was text to clear.
		boolean changed = !text.isEmpty();
		text = "";
		if (changed) changed();
		return result;
	}

	static synchronized void expire(long elapsedRealtime) {
		// Clears stale text whatever its destination.
		if (!text.isEmpty() && (elapsedRealtime < savedAt || elapsedRealtime - savedAt >= LIFETIME)) {
			text = "";
			changed();
		}
	}

	/** Whether this process has retained a fresh regular-chat transcript. */
	static synchronized boolean ready(long elapsedRealtime) {
		// Uses the same freshness rule as takeAny but does not consume the draft.
		return destination == Destination.CHAT && !text.isEmpty()
				&& elapsedRealtime >= savedAt && elapsedRealtime - savedAt < LIFETIME;
	}

	static synchronized void watch(Runnable callback) {
		listener = new WeakReference<>(callback);
	}

	static synchronized void unwatch(Runnable callback) {
		// Clears only when the caller is the current watcher, so an older screen's unwatch cannot
		// remove a newer watcher.
		if (listener.get() == callback) listener.clear();
	}

	private static void changed() {
		Runnable callback = listener.get();
		// Runs on the calling thread while the class lock is held, since every caller is inside a
		// synchronized method.
		if (callback != null) callback.run();
	}
}
