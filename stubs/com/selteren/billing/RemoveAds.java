package com.selteren.billing;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.selteren.R;

/**
 * Stand-in for the purchase panel of the purchase service, which is not available here. It only
 * says that the purchase is not available and buys nothing.
 */
public class RemoveAds extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView message = new TextView(this);
		message.setText(R.string.purchase_not_available);
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		message.setPadding(padding, padding, padding, padding);
		setContentView(message);
	}
}
