/*
 * Restyles an inflated view tree for the selected design. modifyDesign walks a ViewGroup depth
 * first, picks one styling branch per child by its widget class and tag string ("box", "all_caps",
 * "widthLimiter", "heading", "topheading"), and then recurses into child groups. Colors come from
 * DesignConstants tables indexed by selectedDesign, so the id must fit the three-entry
 * DESIGN_COLOR_TITLE whenever such a lookup happens. modifyDesignOfPopup only upper-cases tagged
 * text, and the setCursorDrawableColor overloads tint an edit field's cursor through reflection
 * and are called for dark-design edit fields.
 */
package com.selteren.utils;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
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

import java.lang.reflect.Field;

public final class DesignUtils {
    /**
     * Throws so that no instance can be created, even by reflection.
     */
    private DesignUtils() {
        throw new AssertionError();
    }

    // Recursively applies the selected design's colors and backgrounds to all child views
    public static final void modifyDesign(ViewGroup mContainer, int textColor, int selectedDesign) {
        // A null container is ignored; textColor is the default text color, and selectedDesign
        // indexes the DesignConstants tables.
        if (mContainer != null) {
            final int mCount = mContainer.getChildCount();
            for (int i = 0; i < mCount; i++) {
                View mChild = mContainer.getChildAt(i);
                if (mChild instanceof Spinner) {
                }
                // Branch order matters because the widget classes inherit from each other.
                // CheckBox and ToggleButton are CompoundButtons, CompoundButton extends Button,
                // and Button and EditText extend TextView, so the specific checks must come before
                // the TextView branch. Only the first matching branch runs.
                if (mChild instanceof CheckBox) {
                    ((CheckBox) mChild).setTextColor(textColor);
                } else if (mChild instanceof Button && !(mChild instanceof CompoundButton)) {
                    ((Button) mChild).setTextColor(textColor);
                    // Only the dark design swaps plain buttons to the dark selector background;
                    // other designs keep the layout's background.
                    if (selectedDesign == DesignConstants.DESIGN_ID_DARK) {

                        ((Button) mChild).setBackgroundResource(R.drawable.xml_button_dark_selector);
                    }
                } else if (mChild instanceof EditText) {
                    ((EditText) mChild).setTextColor(textColor);
                    // In the dark design, edit fields get 10 px padding on every side, a cursor
                    // tinted with the dark title color, and a hint color from resources.
                    if (selectedDesign == DesignConstants.DESIGN_ID_DARK) {
                        ((EditText) mChild).setPadding(10, 10, 10, 10);
                        setCursorDrawableColor(((EditText) mChild), DesignConstants.DESIGN_COLOR_TITLE[selectedDesign]);
                        ((EditText) mChild).setHintTextColor(mContainer.getContext().getResources().getColor(R.color.grey_on_black));
                    }
                } else if (mChild instanceof ToggleButton) {
                    ((ToggleButton) mChild).setTextColor(GeneralUtils.getViewElementFontColor(textColor));
                } else if (mChild instanceof TextView) {
                    // Reached by plain TextViews and by CompoundButtons other than CheckBox and
                    // ToggleButton, such as RadioButton, because the Button branch excludes
                    // CompoundButtons.
                    TextView tv = ((TextView) mChild);
                    if (selectedDesign == DesignConstants.DESIGN_ID_DARK) {
                        if (tv.getTag() != null && tv.getTag().equals("box")) {
                            // setBackgroundResource can replace a view's padding with the new
                            // drawable's padding, so the four values are saved first and restored
                            // right after, keeping the layout unchanged while the box background
                            // is removed.
                            int paddingLeft = ((TextView) mChild).getPaddingLeft();
                            int paddingRight = ((TextView) mChild).getPaddingRight();
                            int paddingTop = ((TextView) mChild).getPaddingTop();
                            int paddingBottom = ((TextView) mChild).getPaddingBottom();
                            ((TextView) mChild).setBackgroundResource(R.drawable.empty);
                            ((TextView) mChild).setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                        }
                    }
                    // Text tagged all_caps is upper-cased in the default locale and colored from
                    // DESIGN_COLOR_TITLE_CAPS; running the method again leaves already upper-cased
                    // text as it is.
                    if (tv.getTag() != null && tv.getTag().equals("all_caps")) {
                        tv.setText(tv.getText().toString().toUpperCase());
                        tv.setTextColor(DesignConstants.DESIGN_COLOR_TITLE_CAPS[selectedDesign]);
                    } else {
                        tv.setTextColor(textColor);
                    }
                } else if (mChild instanceof CheckBox || mChild instanceof CompoundButton) {
                    ((CheckBox) mChild).setTextColor(textColor);
                } else if (mChild instanceof LinearLayout && !(mChild instanceof FrameLayout)) {
                    // Performs the same box background removal as for TextViews, saving and
                    // restoring padding for the same reason.
                    if (selectedDesign == DesignConstants.DESIGN_ID_DARK && ((LinearLayout) mChild).getTag() != null
                            && ((LinearLayout) mChild).getTag().equals("box")) {
                        int paddingLeft = ((LinearLayout) mChild).getPaddingLeft();
                        int paddingRight = ((LinearLayout) mChild).getPaddingRight();
                        int paddingTop = ((LinearLayout) mChild).getPaddingTop();
                        int paddingBottom = ((LinearLayout) mChild).getPaddingBottom();
                        ((LinearLayout) mChild).setBackgroundResource(R.drawable.empty);
                        ((LinearLayout) mChild).setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                    }

                } else if (mChild instanceof RadioButton) {
                    ((RadioButton) mChild).setTextColor(textColor);
                }

                // This check runs outside the branch chain, so a widthLimiter layout may already
                // have been handled above. A padding of 0 or less from GeneralUtils.getViewPadding
                // leaves the layout untouched; a positive value sets both sides and resets top and
                // bottom to 0.
                if (mChild instanceof LinearLayout && !(mChild instanceof FrameLayout) && ((LinearLayout) mChild).getTag() != null && ((LinearLayout) mChild).getTag().equals("widthLimiter")) {
                    int padding = GeneralUtils.getViewPadding(mContainer.getContext());
                    if (padding > 0) {
                        ((LinearLayout) mChild).setPadding(padding, 0, padding, 0);
                    }
                }

                // This comes after the branch chain so heading colors override the textColor just
                // set; a TextView tagged heading or topheading ends up with the design's
                // DESIGN_COLOR_TITLE.
                if (mChild instanceof TextView && ((TextView) mChild).getTag() != null && ((TextView) mChild).getTag().equals("heading")) {
                    ((TextView) mChild).setTextColor(DesignConstants.DESIGN_COLOR_TITLE[selectedDesign]);
                } else if (mChild instanceof TextView && ((TextView) mChild).getTag() != null && ((TextView) mChild).getTag().equals("topheading")) {
                    ((TextView) mChild).setTextColor(DesignConstants.DESIGN_COLOR_TITLE[selectedDesign]);
                }

                // Recursion happens after the group itself is styled, so each descendant is
                // visited once per call and the recursion depth equals the hierarchy depth.
                if (mChild instanceof ViewGroup) {
                    mChild = (ViewGroup) mChild;
                    modifyDesign((ViewGroup) mChild, textColor, selectedDesign);
                }
            }

        }
    }

    /**
     * Walks the tree like modifyDesign but only upper-cases TextViews tagged all_caps, leaving
     * colors, backgrounds and padding as they are.
     */
    public static final void modifyDesignOfPopup(ViewGroup mContainer, int selectedDesign) {

        if (mContainer != null) {
            final int mCount = mContainer.getChildCount();
            for (int i = 0; i < mCount; i++) {
                View mChild = mContainer.getChildAt(i);
                if (mChild instanceof TextView) {
                    TextView tv = (TextView) mChild;
                    if (tv.getTag() != null && tv.getTag().equals("all_caps"))
                        tv.setText(tv.getText().toString().toUpperCase());
                }
                if (mChild instanceof ViewGroup) {
                    modifyDesignOfPopup((ViewGroup) mChild, selectedDesign);
                }
            }

        }

    }

    // Tints the text cursor via reflection on private TextView/Editor fields
    public static void setCursorDrawableColor(EditText editText, int color) {
        // Reads the cursor drawable's resource id from TextView's private mCursorDrawableRes and
        // fetches the private mEditor object. It then replaces the editor's mCursorDrawable with
        // two freshly loaded copies tinted in SRC_IN mode, which keeps each pixel's alpha and
        // swaps in the given color.
        try {
            Field fCursorDrawableRes =
                    TextView.class.getDeclaredField("mCursorDrawableRes");
            fCursorDrawableRes.setAccessible(true);
            int mCursorDrawableRes = fCursorDrawableRes.getInt(editText);
            Field fEditor = TextView.class.getDeclaredField("mEditor");
            fEditor.setAccessible(true);
            Object editor = fEditor.get(editText);
            // The field is looked up on the editor's runtime class, and getDeclaredField does not
            // search superclasses, so the field must be declared on that exact class.
            Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
            fCursorDrawable.setAccessible(true);
            Drawable[] drawables = new Drawable[2];
            drawables[0] = editText.getContext().getResources().getDrawable(mCursorDrawableRes);
            drawables[1] = editText.getContext().getResources().getDrawable(mCursorDrawableRes);
            drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            // Any throwable before or during this set, such as a missing field, a null editor or
            // an absent resource, is swallowed and leaves the cursor unchanged.
            fCursorDrawable.set(editor, drawables);
        } catch (Throwable ignored) {
        }
    }

    /**
     * This overload has the same body; since AutoCompleteTextView extends EditText, overload
     * resolution picks it whenever the argument's static type is AutoCompleteTextView.
     */
    public static void setCursorDrawableColor(AutoCompleteTextView editText, int color) {
        try {
            Field fCursorDrawableRes =
                    TextView.class.getDeclaredField("mCursorDrawableRes");
            fCursorDrawableRes.setAccessible(true);
            int mCursorDrawableRes = fCursorDrawableRes.getInt(editText);
            Field fEditor = TextView.class.getDeclaredField("mEditor");
            fEditor.setAccessible(true);
            Object editor = fEditor.get(editText);
            Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
            fCursorDrawable.setAccessible(true);
            Drawable[] drawables = new Drawable[2];
            drawables[0] = editText.getContext().getResources().getDrawable(mCursorDrawableRes);
            drawables[1] = editText.getContext().getResources().getDrawable(mCursorDrawableRes);
            drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            fCursorDrawable.set(editor, drawables);
        } catch (Throwable ignored) {
        }
    }
}
