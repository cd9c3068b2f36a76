package com.selteren.settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selteren.R;

/**
 * A colour circle which reports clicks and long clicks to its listener.
 */
public class ColorPickerSwatch extends FrameLayout implements View.OnClickListener, View.OnLongClickListener {

	public interface OnColorSelectedListener {
		/**
		 * @param fieldIndex palette slot of the swatch, -1 if it is no palette slot
		 */
		void onColorSelected(int color, boolean longClick, int fieldIndex);
	}

	private final int color;
	private final int fieldIndex;
	private final OnColorSelectedListener listener;

	public ColorPickerSwatch(Context context, int color, boolean checked, int fieldIndex, OnColorSelectedListener listener) {
		super(context);
		this.color = color;
		this.fieldIndex = fieldIndex;
		this.listener = listener;
		LayoutInflater.from(context).inflate(R.layout.color_picker_swatch, this);

		// An oval with a darker border, so white and transparent stay visible. The checked
		// swatch gets a thick black or white ring.
		GradientDrawable circle = new GradientDrawable();
		circle.setShape(GradientDrawable.OVAL);
		circle.setColor(color);
		float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		if (checked) {
			circle.setStroke((int) (3 * dp), Color.red(color) + Color.green(color) + Color.blue(color) > 384 ? Color.BLACK : Color.WHITE);
		} else {
			circle.setStroke((int) dp, Color.GRAY);
		}
		((ImageView) findViewById(R.id.color_picker_swatch)).setImageDrawable(circle);

		setOnClickListener(this);
		setOnLongClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			listener.onColorSelected(color, false, fieldIndex);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (listener != null) {
			listener.onColorSelected(color, true, fieldIndex);
		}
		return true;
	}
}
