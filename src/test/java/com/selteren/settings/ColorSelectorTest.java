package com.selteren.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.widget.Button;

import com.selteren.main.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The colour selector of another version, started directly: its sixteen colours show, and a tap
 * hands the colour back as the result code.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorSelectorTest {

	@Test
	public void theSixteenColoursShowAndATapReturnsItsColour() {
		ColorSelector selector = Robolectric.buildActivity(ColorSelector.class).setup().get();
		Button[] colours = new Button[16];
		for (int i = 0; i < 16; i++) {
			colours[i] = (Button) selector.findViewById(selector.getResources().getIdentifier("color" + i, "id", selector.getPackageName()));
			assertEquals(Constants.COLORFIELDS[i], ((ColorDrawable) colours[i].getBackground()).getColor());
		}

		colours[13].performClick();
		assertTrue(selector.isFinishing());
		assertEquals(Constants.COLORFIELDS[13], shadowOf(selector).getResultCode());
	}
}
