/*
 * Shows 16 color buttons whose colors come from this activity's private preferences, falling back
 * to Constants.COLORFIELDS. A tap returns the tapped button's color as the result code and closes
 * the screen. A long press opens an AmbilWarna picker that recolors that button. Each button keeps
 * its current color as its IME action id, which the click handler, the picker and save() all read.
 * The colors are written back on pause. The static colors array is shared by every instance, and
 * onDestroy empties it only while it still holds this instance's views.
 */
package com.selteren.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import android.view.MenuItem;
import java.util.Arrays;
import com.selteren.R;
import com.selteren.main.Constants;
import com.selteren.main.TimetableActivity;

import yuku.ambilwarna.AmbilWarnaDialog;

public class ColorSelector extends TimetableActivity{
	private static final String TAG = "* ColorSelector *";
	private static final String KEY_COLOR_ = "color";
	
	/**
	 * Static, so a newer instance's onCreate overwrites the slots of an older one; slot i matches
	 * view color{i} and preference key "color"+i.
	 */
	public static Button colors[] = new Button[16];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		buildDesign(R.layout.colorselector, new int[] {5,3});
		
		colors[0] = (Button)findViewById(R.id.color0);
		colors[1] = (Button)findViewById(R.id.color1);
		colors[2] = (Button)findViewById(R.id.color2);
		colors[3] = (Button)findViewById(R.id.color3);
		
		colors[4] = (Button)findViewById(R.id.color4);
		colors[5] = (Button)findViewById(R.id.color5);
		colors[6] = (Button)findViewById(R.id.color6);
		colors[7] = (Button)findViewById(R.id.color7);
		
		colors[8] = (Button)findViewById(R.id.color8);
		colors[9] = (Button)findViewById(R.id.color9);
		colors[10] = (Button)findViewById(R.id.color10);
		colors[11] = (Button)findViewById(R.id.color11);
		
		colors[12] = (Button)findViewById(R.id.color12);
		colors[13] = (Button)findViewById(R.id.color13);
		colors[14] = (Button)findViewById(R.id.color14);
		colors[15] = (Button)findViewById(R.id.color15);
		
		// This is the same activity-private preference file that save() writes, so colors saved on
		// pause are read back here.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		
		// Finds the clicked view by identity and returns its stored color as the result code, e.g.
		// a button holding 0xFFFF0000 returns -65536.
		View.OnClickListener olc = new View.OnClickListener() {
			public void onClick(View v) {			
				for (int i = 0; i < 16; i++) {
					if (colors [i] == v) {
						setResult(colors[i].getImeActionId());
				    	finish();
					}
				}
			}   	
	    };
	    
	    // Returning true consumes the long press, so no click, and no result, follows the picker
	    // opening.
	    View.OnLongClickListener olcl = new View.OnLongClickListener() {
			public boolean onLongClick(View v) {			
				for (int i = 0; i < 16; i++) {
					if (colors [i] == v) {
						startColorPickerDialog(colors [i]);
					}
				}
				return true;
			}   	
	    };	    	    
	    
		for (int i = 0; i < 16; i++) {
			// COLORFIELDS must hold at least 16 entries, or a missing saved color at a high index
			// throws.
			colors[i].setBackgroundColor(settings.getInt(KEY_COLOR_+ i, Constants.COLORFIELDS[i]));
			// The IME action id carries the color for later reads, with the empty label unused;
			// background and id must always be set together.
			colors[i].setImeActionLabel("", settings.getInt(KEY_COLOR_+ i, Constants.COLORFIELDS[i]));				
			colors[i].setOnClickListener(olc); 	
			colors[i].setOnLongClickListener(olcl);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}	
	
	@Override
	protected void onPause() {
		// Saving before super means a color changed in the picker persists whenever the screen
		// leaves the foreground.
		save();
		super.onPause();
	}
	
	private void save() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
	   
		for (int i = 0; i < 16; i++) {
			editor.putInt(KEY_COLOR_+ i, colors[i].getImeActionId()); 
		}
	    // commit writes synchronously, so the values are stored before onPause returns.
	    editor.commit();
	}
	
	/**
	 * begin color picker concept
	 */
	private void startColorPickerDialog(final Button button) {
		// Only onOk changes the button, updating background and id together; cancelling leaves the
		// old color.
		AmbilWarnaDialog.OnAmbilWarnaListener listener = new AmbilWarnaDialog.OnAmbilWarnaListener() {
			
			@Override
			public void onOk(AmbilWarnaDialog dialog, int color) {
				button.setBackgroundColor(color);
				button.setImeActionLabel("", color);
			}
			
			@Override
			public void onCancel(AmbilWarnaDialog dialog) {
				// nothing to do here
			}
		};
		
		// The picker opens on the button's current stored color.
		AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, button.getImeActionId(), listener);		

		dialog.show();
	}
	/**
	 * end color picker concept
	 */	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (backgroundDrawable != null) {
			// Clearing the callback detaches the drawable from this activity before the reference
			// is dropped.
			backgroundDrawable.setCallback(null);
		    backgroundDrawable = null;
		}
		// Release the buttons only if they still belong to this instance.
		if (colors[0] == findViewById(R.id.color0)) {
			// A later instance would have replaced slot 0 with its own view, so this check keeps a
			// closing instance from emptying buttons still in use.
			Arrays.fill(colors, null);
		}
	}
}
