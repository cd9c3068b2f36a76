/*
 * Builds a colour-picker dialog from the arguments stored by newInstance, lays the swatches out in
 * a table, and passes a swatch's choice on to a listener. The listener is a plain field, not part
 * of the arguments. If the fragment is recreated, it stays null until set again, and a choice then
 * only closes the dialog.
 */
package com.selteren.settings;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.selteren.R;

/**
 * A dialog with a grid of colour swatches. A click or long click on a swatch is passed on to the
 * listener together with the swatch's palette index, and closes the dialog.
 */
public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {

	/**
	 * newInstance and onCreateDialog must use the same keys.
	 */
	private static final String KEY_TITLE_ID = "title_id";
	private static final String KEY_COLORS = "colors";
	private static final String KEY_SELECTED_COLOR = "selected_color";
	private static final String KEY_COLUMNS = "columns";
	private static final String KEY_SIZE = "size";

	private ColorPickerSwatch.OnColorSelectedListener listener;

	/**
	 * @param size 1 for large swatches, 2 for small ones
	 */
	public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor, int columns, int size) {
		// The values go into the argument bundle rather than fields, so a recreated fragment still
		// gets them.
		ColorPickerDialog dialog = new ColorPickerDialog();
		Bundle args = new Bundle();
		args.putInt(KEY_TITLE_ID, titleResId);
		args.putIntArray(KEY_COLORS, colors);
		args.putInt(KEY_SELECTED_COLOR, selectedColor);
		args.putInt(KEY_COLUMNS, columns);
		args.putInt(KEY_SIZE, size);
		dialog.setArguments(args);
		return dialog;
	}

	public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		int[] colors = args.getIntArray(KEY_COLORS);
		int selectedColor = args.getInt(KEY_SELECTED_COLOR);
		int columns = args.getInt(KEY_COLUMNS);

		Resources res = getResources();
		int swatchLength, marginSize;
		// Every size other than 1 gets small swatches, not only 2.
		if (args.getInt(KEY_SIZE) == 1) {
			swatchLength = res.getDimensionPixelSize(R.dimen.color_swatch_large);
			marginSize = res.getDimensionPixelSize(R.dimen.color_swatch_margins_large);
		} else {
			swatchLength = res.getDimensionPixelSize(R.dimen.color_swatch_small);
			marginSize = res.getDimensionPixelSize(R.dimen.color_swatch_margins_small);
		}

		// Rows of <columns> swatches; the index in the colour array is the swatch's field index
		TableLayout table = new TableLayout(getActivity());
		table.setGravity(Gravity.CENTER);
		table.setPadding(marginSize, marginSize, marginSize, marginSize);
		TableRow row = null;
		// A new row starts at each multiple of columns. With 10 colours and 4 columns, the rows
		// hold 4, 4 and 2 swatches. columns must be above 0, or the modulo throws.
		for (int i = 0; i < colors.length; i++) {
			if (i % columns == 0) {
				row = new TableRow(getActivity());
				row.setGravity(Gravity.CENTER);
				table.addView(row);
			}
			// A swatch is checked when its colour equals selectedColor exactly, so repeated
			// colours would all be checked.
			ColorPickerSwatch swatch = new ColorPickerSwatch(getActivity(), colors[i], colors[i] == selectedColor, i, this);
			TableRow.LayoutParams params = new TableRow.LayoutParams(swatchLength, swatchLength);
			params.setMargins(marginSize, marginSize, marginSize, marginSize);
			swatch.setLayoutParams(params);
			row.addView(swatch);
		}

		// The title is read back as a string resource ID.
		return new AlertDialog.Builder(getActivity())
				.setTitle(args.getInt(KEY_TITLE_ID))
				.setView(table)
				.create();
	}

	@Override
	public void onColorSelected(int color, boolean longClick, int fieldIndex) {
		// Closes the dialog before telling the listener. With no listener, a click only closes it.
		dismiss();
		if (listener != null) {
			listener.onColorSelected(color, longClick, fieldIndex);
		}
	}
}
