package com.selteren.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the purchase service (in-app billing), which is not available here. The check
 * always answers "not purchased", on the UI thread.
 */
public class PremiumChecker {

	/**
	 * Starts the check. The listener gets the answer later, posted to the main looper.
	 */
	public PremiumChecker(Context context, final PremiumCheckListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onPremiumChecked(false);
			}
		});
	}

	public interface PremiumCheckListener {
		void onPremiumChecked(boolean premium);
	}
}
