/*
 * Per-design lookup tables for drawables, layouts, colors and flags, each array indexed by one of
 * the design ids declared below, so a caller reads table[designId] to get every visual setting of
 * the active design. All tables are static final and filled once, in declaration order, when the
 * class is initialized. DesignUtils reads DESIGN_COLOR_TITLE and DESIGN_COLOR_TITLE_CAPS with the
 * design id it is given, so an id outside a table's length throws ArrayIndexOutOfBoundsException.
 */
package com.selteren.utils;

import android.graphics.Color;

import com.selteren.R;

public final class DesignConstants {
	/**
	 * Throwing here stops instantiation even through reflection, because the class only carries
	 * static tables.
	 */
	private DesignConstants() {
		throw new AssertionError();
	}

	/**
	 * The design ids double as array indexes (desk 0, simple 1, dark 2), so a table needs at least
	 * three entries for every id to be looked up; several tables, such as DESIGN_COLOR_TITLE, have
	 * exactly three.
	 */
	public static final int DESIGN_ID_DESK = 0;
	public static final int DESIGN_ID_SIMPLE = 1;
	public static final int DESIGN_ID_DARK = 2;

	/* own name for each design */
	public static final int[] DESIGN_NAMES = { DESIGN_ID_DESK, DESIGN_ID_SIMPLE, DESIGN_ID_DARK };

	/** background image */
	public static final int[] DESIGN_BACKGROUND_IMAGE = { R.drawable.xml_pattern_parquet_1,
			-1,
			-1 };
	/** @boolean show texture of paper or not */
	public static final boolean[] DESIGN_PATTERN = { true,
			true,
			true,
			false,
			false };
	/**
	 * -1 is not a valid Android resource id, so a -1 entry here, in DESIGN_BACKGROUND_IMAGE, in
	 * DESIGN_TABLE_DRAWABLE or in DESIGN_PAPER has to be tested for before any resource lookup.
	 */
	public static final int[] DESIGN_BACKGROUND_IMAGE_THUMB = {
			-1,
			-1,
			-1,
			-1,
			-1 };
	/**
	 * Large, normal and small subject drawables are chosen per design; the normal and small tables
	 * hold the same resource for every design.
	 */
	public static final int[] DESIGN_SUBJECT_DRAWABLE_LARGE = {
			R.drawable.button_box_large,
			R.drawable.button_box_large,
			R.drawable.button_box_large
	};

	public static final int[] DESIGN_SUBJECT_DRAWABLE_NORMAL = {
			R.drawable.button_box_small,
			R.drawable.button_box_small,
			R.drawable.button_box_small
	};

	public static final int[] DESIGN_SUBJECT_DRAWABLE_SMALL = {
			R.drawable.button_box_small,
			R.drawable.button_box_small,
			R.drawable.button_box_small,
	};

	public static final int[] DESIGN_TABLE_DRAWABLE = {
			-1,
			-1,
			-1,
			-1,
			-1 };

	/** background image for the paper behind the timetable */
	public static final int[] DESIGN_PAPER = {
			R.drawable.paper_white,
			-1,
			-1,
			-1,
			-1 };
	/** heading */
	public static final int[] DESIGN_DRAWABLE_HEADING = {
			R.drawable.empty,
			R.drawable.empty,
			R.drawable.dark_heading_top,
			R.drawable.title_background_bottom_under,
			R.drawable.title_background_bottom_under };
	/** date bar */
	public static final int[] DESIGN_DRAWABLE_DATEBAR = {
			R.drawable.xml_heading_wood_shadowtop,
			R.drawable.box_white,
			R.drawable.title_background_bottom_under,
			R.drawable.title_background_bottom_under,
			R.drawable.title_background_bottom_under };
	/** top heading */
	public static final int[] DESIGN_DRAWABLE_HEADING_TOP = {
			R.drawable.xml_heading_wood_shadowbottom,
			R.drawable.heading_simple_day,
			R.drawable.empty,
			R.drawable.title_background_top,
			R.drawable.title_background_top };
	/** background of top menu bar */
	public static final int[] DESIGN_MENU_TOP = {
			R.drawable.xml_pattern_paper_checked_top,
			0,
			R.drawable.title_background_top,
			R.drawable.dark_heading_top,
			R.drawable.title_background_top };
	/**
	 * 0 is not a resource id either; View.setBackgroundResource(0) removes the background, so a
	 * view given the simple design's entry from these menu tables ends up with none.
	 */
	public static final int[] DESIGN_MENU_BUTTOM = {
			R.drawable.xml_pattern_paper_checked_bottom,
			0,
			R.drawable.title_background_bottom_under,
			R.drawable.title_background_bottom_under,
			R.drawable.title_background_bottom_under };
	public static final int[] DESIGN_MENU = {
			R.drawable.xml_pattern_paper_checked_bottom,
			0,
			R.drawable.title_background_bottom,
			R.drawable.title_background_bottom,
			R.drawable.title_background_bottom };
	/** shadow under the menu row **/
	public static final int[] DESIGN_MENU_SHADOW = {
			R.drawable.menu_shadow,
			R.drawable.empty,
			R.drawable.empty,
			R.drawable.empty,
			R.drawable.empty };
	public static final int[] DESIGN_DRAWABLE_ACTIONBAR_TOP = {
			R.drawable.actionbar_dark,
			R.drawable.actionbar_red,
			R.drawable.actionbar_dark };

	public static final int[] DESIGN_DRAWABLE_ACTIONBAR_BOTTOM = {
			R.drawable.actionbar_dark_bottom,
			R.drawable.actionbar_red_bottom,
			R.drawable.actionbar_dark_bottom };

	public static final int[] DESIGN_DRAWABLE_HOLIDAY = {
			R.drawable.holiday_background_light,
			R.drawable.holiday_background_light,
			R.drawable.holiday_background_dark,
	};

	/**
	 * Colors are packed ARGB ints with the alpha byte first, so 0xff in the top byte makes the
	 * color opaque.
	 */
	public static final int[] DESIGN_COLOR_APPLICATION_PRIMARY = {
			0xff222222,
			0xffef5350,
			0xff000000
	};
	/**
	 * All three ids share one dark primary color, and DESIGN_COLOR_TIME and
	 * DESIGN_COLOR_DATE_ARROW copy its entry at index 1.
	 */
	public static final int[] DESIGN_COLOR_APPLICATION_PRIMARY_DARK = {
			0xffcc0000,
			0xffcc0000,
			0xffcc0000
	};
	public static final int[] DESIGN_COLOR_APPLICATION_ACCENT = {
			0xff000000,
			0xffef5350,
			0xff444444
	};

	/** background of the view which is between two views */
	public static final int[] DESIGN_WALL_BACKGROUND_COLOR = {
			0xFFFFFFFF,
			0xFFEDEDED,
			0xFF000000,
			0xFFFFFFFF,
			0xFFFFFFFF };
	public static final int[] DESIGN_BACKGROUND_COLOR = {
			0xFF000000,
			0xFFFFFFFF,
			0xFF000000,
			0xFFFFFFFF,
			0xFF000000 };
	/** font color of text in week view */
	public static final int[] DESIGN_COLOR_TEXT_WEEKVIEW = {
			0xFFFFFFFF,
			0xFF555555,
			0xFFFFFFFF,
			0xFF000000,
			Color.parseColor("#ffc62b")
	};
	/** font color of text in boxes */
	public static final int[] DESIGN_COLOR_TEXT_BOXES = { 0xFF000000, 0xFF555555, 0xFFFFFFFF, 0xFF000000,
			Color.parseColor("#ffc62b") };
	/**
	 * Color.parseColor runs once during class initialization, and a malformed string would make
	 * the whole class fail to initialize.
	 */
	public static final int[] DESIGN_COLOR_TEXT_BOXES_POPUP = { 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000,
			Color.parseColor("#ffc62b") };
	/** font color of text in widget */
	public static final int[] DESIGN_COLOR_TEXT_WIDGET = {
			0xFFFFFFFF,
			0xFF000000,
			0xFFFFFFFF,
			0xFF000000,
			Color.parseColor("#ffc62b")
	};
	/** font color of time text */
	public static final int[] DESIGN_COLOR_TIME = { 0xFF000000,
			DESIGN_COLOR_APPLICATION_PRIMARY_DARK[1],
			0xFFcc0000 };
	/**
	 * This refers to an entry of a table declared above; referencing a static field by simple name
	 * before its declaration is an illegal forward reference in Java, so the source table has to
	 * stay above this line.
	 */
	public static final int[] DESIGN_COLOR_TIME_WIDGET = { 0xFF000000,
			DESIGN_COLOR_APPLICATION_PRIMARY[1],
			0xFFcc0000
	};
	/** color of headings */
	public static final int[] DESIGN_COLOR_TITLE = {
			0xFFFFFFFF,
			0xFF646464,
			0xFFcc0000
	};
	/** color of text displayed in capitals */
	public static final int[] DESIGN_COLOR_TITLE_CAPS = { 0xFFA0A0A0, 0xFFA0A0A0, 0xFFA0A0A0, 0xFFA0A0A0, 0xFFA0A0A0,
			0xFFA0A0A0 };
	/**
	 * 0x000000 and 0x00000000 are the same int, 0, whose alpha is 0, so it draws nothing; only the
	 * desk design at index 0 gets a visible shadow.
	 */
	public static final int[] DESIGN_WIDGET_SHADOW_TEXT = { 0x70000000, 0x00000000, 0x00000000, 0x000000, 0x000000 };
	public static final int[] DESIGN_WIDGET_SHADOW_TIME = { 0x80FFFFFF, 0x00000000, 0x00000000, 0x000000, 0x000000 };

	/** @color grid color in week view */
	public static final int[] DESIGN_GRID_COLOR = { 0xFFCCCCCC, 0xFFDDDDDD, 0xFF444444, 0xFF000000, 0xff000000 };
	public static final int[] DESIGN_GRID_INTERVAL_COLOR = { 0xFFCCCCCC, 0xFFDDDDDD, 0xFF071B22, 0xFF000000, 0xff000000 };

	public static final int[] DESIGN_COLOR_DATE_ARROW = {
			0xFFFFFFFF,
			DESIGN_COLOR_APPLICATION_PRIMARY_DARK[1],
			0xFFcc0000 };

	public static final int[] DESIGN_ICON_COLOR = {
			0xFF333333,
			0xFF606060,
			0xFFDDDDDD };

	public static final int[] DESIGN_ICON_COLOR_BACKROUND = {
			0xFFFFFFFF,
			0xFF888888,
			0xFFDDDDDD };

	/**
	 * Alpha 0 makes the divider invisible for desk and dark, so only the simple design draws it.
	 */
	public static final int[] DESIGN_COLOR_DATE_DIVIDER = {
			0x00000000,
			0xFFDDDDDD,
			0x00000000 };

	/** @int transparency of elements in week view */
	public static final int[] DESIGN_SUBJECT_TRANSPARENCY = {
			0xFF,
			0xFF,
			0xFF,
			200,
			0xFF
	};
	/**
	 * On the same scale as DESIGN_SUBJECT_TRANSPARENCY, 0x0 is 0 and 0xFF is 255; only the entries
	 * at indexes 3 and 4 are nonzero here.
	 */
	public static final int[] DESIGN_BACKGROUND_TRANSPARENCY = {
			0x0,
			0x0,
			0x0,
			200,
			150
	};
	/**
	 * For ids 0 to 2, each of these three flag tables is false.
	 */
	public static final boolean[] DESIGN_VERTICAL_LINES = {
			false,
			false,
			false,
			true,
			true };
	public static final boolean[] DESIGN_CUSTOMIZABLE = {
			false,
			false,
			false,
			true,
			true };
	public static final boolean[] DESIGN_ROUND_CORNERS = {
			false,
			false,
			false,
			true,
			true };
	public static final int[] DESIGN_POPUP_BACKGROUND_COLOR = {
			0,
			0,
			0,
			0,
			0 };

	/** layouts of note, exercise and exam elements */
	public static final int[] DESIGN_LAYOUT_NOTE = {
			R.layout.noteelement_desk,
			R.layout.noteelement_simple,
			R.layout.noteelement_dark,
			0,
			0 };
	/**
	 * Layout ids per design for inflating exercise items; indexes 3 and 4 hold 0, which is not a
	 * layout resource.
	 */
	public static final int[] DESIGN_LAYOUT_EXERCISE = {
			R.layout.exerciseelement_desk,
			R.layout.exerciseelement_simple,
			R.layout.exerciseelement_dark,
			0,
			0 };
	public static final int[] DESIGN_LAYOUT_EXAM = {
			R.layout.examelement_desk,
			R.layout.examelement_simple,
			R.layout.examelement_dark,
			0,
			0 };

	/**
	 * Each icon table maps all three designs to the same empty drawable.
	 */
	public static final int[] DESIGN_ICON_CHANGELOG = { R.drawable.empty,
			R.drawable.empty,
			R.drawable.empty };

	public static final int[] DESIGN_ICON_A = { R.drawable.empty,
			R.drawable.empty,
			R.drawable.empty };

	public static final int[] DESIGN_ICON_B = { R.drawable.empty,
			R.drawable.empty,
			R.drawable.empty };

	public static final int[] DESIGN_ICON_C = { R.drawable.empty,
			R.drawable.empty,
			R.drawable.empty };

}
