/*
 * Applies a visual design to a view tree by walking each container's children depth-first and
 * recursing into every nested ViewGroup; a null container does nothing. modifyDesign sets text
 * colors and, for the dark design, swaps in dark backgrounds. Its tag values "box", "all_caps",
 * "widthLimiter", "heading" and "topheading" trigger extra padding, case and heading styling.
 * modifyDesignOfPopup is a lighter pass for popups. It uppercases "all_caps" text, makes checkbox
 * text white before Honeycomb, and gives each spinner a listener that recolors the selected item.
 * selectedDesign indexes the DesignConstants arrays, so it must be a valid index into them.
 */
package com.selteren.utils;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selteren.R;

public final class ActivityUtils {

	private ActivityUtils() {
		// Throwing here also blocks creation through reflection, so the class stays static-only.
		throw new AssertionError();
	}

	public static final void modifyDesign(ViewGroup mContainer, int textColor, int selectedDesign) {
		if (mContainer != null) {

			int mCount = mContainer.getChildCount();

			for (int i = 0; i < mCount; i++) {
				View mChild = mContainer.getChildAt(i);
				
				// This check stands apart from the chain below, so a dark-design spinner is also
				// styled by the branches that follow.
				if (mChild instanceof Spinner && selectedDesign == DesignConstants.DESIGN_ID_DARK) {
					((Spinner)mChild).setBackgroundResource(R.drawable.abs__spinner_ab_holo_dark);
				}
				
				// Order matters because a CheckBox is a Button and an EditText is a TextView, so
				// the subtypes must be tested first; CompoundButtons are kept out of the Button
				// branch.
				if (mChild instanceof CheckBox) {
					((CheckBox)mChild).setTextColor(textColor);
					if (selectedDesign == DesignConstants.DESIGN_ID_DARK)
						((CheckBox)mChild).setButtonDrawable(R.drawable.btn_check_holo_dark);
				} else if (mChild instanceof Button && !(mChild instanceof CompoundButton)) {
					((Button)mChild).setTextColor(textColor);
					if (selectedDesign == DesignConstants.DESIGN_ID_DARK)
						((Button)mChild).setBackgroundResource(R.drawable.xml_button_dark_selector);
				} else if (mChild instanceof EditText) {
					((EditText)mChild).setTextColor(textColor);
					if (selectedDesign == DesignConstants.DESIGN_ID_DARK) {
						((EditText)mChild).setBackgroundResource(R.drawable.abs__textfield_searchview_holo_dark);
						((EditText)mChild).setPadding(10, 10, 10, 10);
					}
				} else if (mChild instanceof ToggleButton) {
					((ToggleButton)mChild).setTextColor(GeneralUtils.getViewElementFontColor(textColor));
				} else if (mChild instanceof TextView) {
					final TextView tv = (TextView)mChild;
					
					if (selectedDesign == DesignConstants.DESIGN_ID_DARK && tv.getTag() != null && tv.getTag().equals("box")) {
						// Padding is read before the background swap because setting a background
						// can replace the view's padding with the drawable's; it is restored
						// afterwards.
						final int paddingLeft = ((TextView)mChild).getPaddingLeft();
						final int paddingRight = ((TextView)mChild).getPaddingRight();
						final int paddingTop = ((TextView)mChild).getPaddingTop();
						final int paddingBottom = ((TextView)mChild).getPaddingBottom();
						((TextView)mChild).setBackgroundResource(R.drawable.empty);
						((TextView)mChild).setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
					}
					
					if (tv.getTag() != null && tv.getTag().equals("all_caps")) {
						// Uppercasing already uppercase text changes nothing, so running the pass
						// again on the same tree is harmless.
						tv.setText(tv.getText().toString().toUpperCase());
						tv.setTextColor(DesignConstants.DESIGN_COLOR_TITLE_CAPS[selectedDesign]);
					} else {		
						tv.setTextColor(textColor);						
					}
				} else if (mChild instanceof CheckBox) {
					((CheckBox)mChild).setTextColor(textColor);
				} else if (mChild instanceof CompoundButton) {
					((CompoundButton)mChild).setTextColor(textColor);						
				} else if (mChild instanceof LinearLayout  && !(mChild instanceof FrameLayout)) {
					// A "box" layout under the dark design gets the empty background while keeping
					// its own padding, as in the TextView case.
					if (selectedDesign == DesignConstants.DESIGN_ID_DARK && ((LinearLayout)mChild).getTag() != null && ((LinearLayout)mChild).getTag().equals("box")) {
						final int paddingLeft = ((LinearLayout)mChild).getPaddingLeft();
						final int paddingRight = ((LinearLayout)mChild).getPaddingRight();
						final int paddingTop = ((LinearLayout)mChild).getPaddingTop();
						final int paddingBottom = ((LinearLayout)mChild).getPaddingBottom();
						((LinearLayout)mChild).setBackgroundResource(R.drawable.empty);
						((LinearLayout)mChild).setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
					}
				} else if (mChild instanceof RadioButton) {
					((RadioButton)mChild).setTextColor(textColor);									
				}
				
				// This runs whatever branch matched, and sets horizontal padding only when the
				// computed value is positive; otherwise the existing padding stays.
				if (mChild instanceof LinearLayout  && !(mChild instanceof FrameLayout) && ((LinearLayout)mChild).getTag() != null && ((LinearLayout)mChild).getTag().equals("widthLimiter")) {
					int padding = GeneralUtils.getViewPadding(mContainer.getContext());
					
					if (padding > 0) {
						((LinearLayout)mChild).setPadding(padding, 0, padding, 0);
					}
				}
				
				// This runs after the chain, so a "heading" TextView first gets textColor and then
				// has it replaced by DESIGN_COLOR_TITLE along with the heading background.
				if (mChild instanceof TextView && ((TextView)mChild).getTag() != null && ((TextView)mChild).getTag().equals("heading")) {						
					((TextView)mChild).setBackgroundResource(DesignConstants.DESIGN_DRAWABLE_HEADING[selectedDesign]);
					((TextView)mChild).setTextColor(DesignConstants.DESIGN_COLOR_TITLE[selectedDesign]);
				} else if (mChild instanceof TextView && ((TextView)mChild).getTag() != null && ((TextView)mChild).getTag().equals("topheading")) {						
					((TextView)mChild).setBackgroundResource(DesignConstants.DESIGN_DRAWABLE_HEADING_TOP[selectedDesign]);
					((TextView)mChild).setTextColor(DesignConstants.DESIGN_COLOR_TITLE[selectedDesign]);
				} 
				
				if (mChild instanceof ViewGroup) {
					mChild = (ViewGroup)mChild;
					// Recursing after the container itself is styled means nested children are
					// styled with the same color and design.
					modifyDesign((ViewGroup)mChild, textColor, selectedDesign);
				}
			}
		} // else there is nothing to do for us
	}	
	
	/**
	 * selectedDesign is final because the spinner listener below captures it.
	 */
	public static final void modifyDesignOfPopup(ViewGroup mContainer, final int selectedDesign) {
		if (mContainer != null) {
			int mCount = mContainer.getChildCount();

			for (int i = 0; i < mCount; i++) {
				View mChild = mContainer.getChildAt(i);
				
				if (mChild instanceof TextView) {
					final TextView tv = (TextView)mChild;
					
					if (tv.getTag() != null && tv.getTag().equals("all_caps")) {
						tv.setText(tv.getText().toString().toUpperCase());
					}
				}
				
				if (mChild instanceof CheckBox) {
					// On devices before Honeycomb, popup checkbox text is forced to white whatever
					// the design.
					if (!GeneralUtils.isHoneycombOrLater()) {
						((CheckBox)mChild).setTextColor(Color.WHITE);
					}
				} 
				
				if (mChild instanceof Spinner) {
					((Spinner)mChild).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							try {	
								// The selected item's view is taken as the spinner's first child,
								// and it is recolored on every selection.
								if (arg0 != null && arg0.getChildCount() > 0) {
									((TextView)arg0.getChildAt(0)).setTextColor(GeneralUtils.getViewElementFontColor(DesignConstants.DESIGN_COLOR_TEXT_BOXES_POPUP[selectedDesign]));
								}
							} catch (Throwable t) {
								// Any failure, such as that child not being a TextView, is printed
								// and swallowed, so the selection itself still completes.
								t.printStackTrace();
							}								
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {}	
					});
				}
				
				if (mChild instanceof ViewGroup) {
					modifyDesignOfPopup((ViewGroup)mChild, selectedDesign);
				}
			}
		}
	}	
}
