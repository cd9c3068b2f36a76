package com.selteren.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the purchase service (in-app billing), which is not available here. The check
 * always answers "not purchased", on the UI thread; only a test may change that answer through
 * setPremiumForTest.
 */
public class PremiumChecker {

	/** The answer of this stand-in: unpaid, unless a test has set it. */
	private static boolean premiumForTest = false;

	/**
	 * Starts the check. The listener gets the answer later, posted to the main looper.
	 */
	public PremiumChecker(Context context, final PremiumCheckListener listener) {
		final boolean premium = premiumForTest;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onPremiumChecked(premium);
			}
		});
	}

	/** For tests only: the answer of the following checks. */
	public static void setPremiumForTest(boolean premium) {
		premiumForTest = premium;
	}

	public interface PremiumCheckListener {
		void onPremiumChecked(boolean premium);
	}
}
