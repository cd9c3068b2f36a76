/*
 * Holds one widget's display settings and moves them to and from SharedPreferences, with each key
 * made of a fixed prefix plus the app widget id (id 7 gives "WIDGET_TYPE_PREFIX_7"). The
 * SharedPreferences constructor reads every key with its own fallback. getDefaultWidgetConfig
 * builds the same defaults in memory, except that it uses -1 for the timetable id.
 * saveToPreferences writes all fields back under the same keys in one commit, so a later load of
 * that id restores them exactly. An instance made with the no-argument constructor keeps -1 and
 * false everywhere until its setters are called.
 */
package com.selteren.widgets;

import android.content.SharedPreferences;

public class WidgetConfig {
    /* Widget types */
    public static final int WIDGET_TYPE_WEEK = 0;
    public static final int WIDGET_TYPE_SUBJECTS = 1;
    public static final int WIDGET_TYPE_EXERCISES = 2;
    public static final int WIDGET_TYPE_EXAMS = 3;
    public static final int WIDGET_TYPE_EXERCISES_AND_EXAMS = 4;
    /* Layout types */
    public static final int WIDGET_LAYOUT_TYPE_ELEMENT = 0;
    public static final int WIDGET_LAYOUT_TYPE_LIST = 1;
    /* Content types */
    public static final int WIDGET_CONTENT_NEXT_SUBJECTS = 0;
    public static final int WIDGET_CONTENT_SUBJECTS_OF_DAY = 1;

    /* Keys to save settings to preferences */
    private static final String WIDGET_TYPE_PREFIX_ = "WIDGET_TYPE_PREFIX_";
    /**
     * The key prefixes must keep their exact spelling, including HEIGTH, because a changed prefix
     * finds none of the values already stored under the old key.
     */
    private static final String WIDGET_TIMETABLE_ID_PREFIX_ = "WIDGET_TIMETABLE_ID_PREFIX_";
    private static final String WIDGET_CONTENT_PREFIX_ = "WIDGET_CONTENT_PREFIX_";
    private static final String WIDGET_LAYOUT_TYPE_PREFIX_ = "WIDGET_LAYOUT_TYPE_PREFIX_";
    private static final String WIDGET_DISPLAY_TIMER_PREFIX_ = "WIDGET_DISPLAY_TIMER_PREFIX_";
    private static final String WIDGET_DISPLAY_HEADLINE_PREFIX_ = "WIDGET_DISPLAY_HEADLINE_PREFIX_";
    private static final String WIDGET_DISPLAY_TIMETABLE_NAME_PREFIX_ = "WIDGET_DISPLAY_TIMETABLE_NAME_PREFIX_";
    private static final String WIDGET_DESIGN_PREFIX_ = "WIDGET_DESIGN_PREFIX_";
    private static final String WIDGET_FONTSIZE_PREFIX_ = "WIDGET_FONTSIZE_PREFIX_";
    private static final String WIDGET_TRANSPARENCY_PREFIX_ = "WIDGET_TRANSPARENCY_PREFIX_";
    private static final String WIDGET_HEIGTH_CELLS_ = "WIDGET_HEIGTH_CELLS_";
    private static final String WIDGET_WIDTH_CELLS_ = "WIDGET_WIDTH_CELLS_";
    private static final String WIDGET_HEIGTH_PIXEL_ = "WIDGET_HEIGTH_PIXEL_";
    private static final String WIDGET_WIDTH_PIXEL_ = "WIDGET_WIDTH_PIXEL_";

    /**
     * Every int starts at -1 and every boolean at false. Both the loading constructor and
     * getDefaultWidgetConfig overwrite all fourteen fields, so only the bare constructor leaves
     * these starting values in place.
     */
    private int widgetType = -1; // one of the WIDGET_TYPE_* values
    private int layoutType = -1; // element or list
    private int contentType = -1; // next subjects or subjects of the day
    private int fontSize = -1;
    private int designID = -1;
    private int transparency = -1; // number from 0 to 255
    private int heightInCells = -1; // widget height in number of cells
    private int widthInCells = -1; // widget width in number of cells
    /**
     * The pixel sizes stay -1 even after loading whenever no pixel value has been stored for the
     * widget.
     */
    private int heightInPixels = -1; // widget height in absolute pixel
    private int widthInPixels = -1; // widget width in absolute pixel
    private long timetableID = -1; // ID of timetable, that widget earns on
    private boolean displayTimer = false;
    private boolean displayHeadline = false; // widget headline above next subjects
    private boolean displayTimetableName = false; // true, if timetable name has to be displayed in widget header

    /**
     * Leaves every field at its starting value; getDefaultWidgetConfig fills it through the
     * setters.
     */
    public WidgetConfig (){

    }

    /**
     * Each field is read under its prefix plus appWidgetId, with a fallback used when the key is
     * absent. The fallbacks match getDefaultWidgetConfig except for the timetable id.
     */
    public WidgetConfig(SharedPreferences settings, int appWidgetId) {
        // The active database value is read as an int and widened to long. A widget with no saved
        // timetable therefore follows whatever that value is at load time, and falls back to 0 if
        // it is also absent.
        final int DEFAULT_TIMETABLE_ID = settings.getInt("KEY_ACTIVE_DATABASE", 0);
        widgetType = settings.getInt(WIDGET_TYPE_PREFIX_ + appWidgetId, 0);
        layoutType = settings.getInt(WIDGET_LAYOUT_TYPE_PREFIX_ + appWidgetId, 1);
        contentType = settings.getInt(WIDGET_CONTENT_PREFIX_ + appWidgetId, 0);
        fontSize = settings.getInt(WIDGET_FONTSIZE_PREFIX_ + appWidgetId, 1);
        designID = settings.getInt(WIDGET_DESIGN_PREFIX_ + appWidgetId, 1);
        // The fallback 120 lies within the 0 to 255 transparency range.
        transparency = settings.getInt(WIDGET_TRANSPARENCY_PREFIX_ + appWidgetId, 120);
        widthInCells = settings.getInt(WIDGET_WIDTH_CELLS_ + appWidgetId, 4);
        heightInCells = settings.getInt(WIDGET_HEIGTH_CELLS_ + appWidgetId, 2);
        widthInPixels = settings.getInt(WIDGET_WIDTH_PIXEL_ + appWidgetId, -1);
        heightInPixels = settings.getInt(WIDGET_HEIGTH_PIXEL_ + appWidgetId, -1);
        // The timetable id is the only field stored as a long, so it is read with getLong to match
        // the putLong in saveToPreferences.
        timetableID = settings.getLong(WIDGET_TIMETABLE_ID_PREFIX_ + appWidgetId, DEFAULT_TIMETABLE_ID);
        displayTimer = settings.getBoolean(WIDGET_DISPLAY_TIMER_PREFIX_ + appWidgetId, false);
        displayHeadline = settings.getBoolean(WIDGET_DISPLAY_HEADLINE_PREFIX_ + appWidgetId, true);
        displayTimetableName = settings.getBoolean(WIDGET_DISPLAY_TIMETABLE_NAME_PREFIX_ + appWidgetId, false);
    }

    /**
     * Returns an unsaved config; the caller must call saveToPreferences to persist it for a widget
     * id.
     */
    public static WidgetConfig getDefaultWidgetConfig(){
        final WidgetConfig defaultConfig = new WidgetConfig();
        defaultConfig.setWidgetType(WIDGET_TYPE_WEEK);
        defaultConfig.setLayoutType(WIDGET_LAYOUT_TYPE_LIST);
        defaultConfig.setContentType(WIDGET_CONTENT_NEXT_SUBJECTS);
        defaultConfig.setFontSize(1);
        defaultConfig.setDesignID(1);
        defaultConfig.setTransparency(120);
        defaultConfig.setWidthInCells(4);
        defaultConfig.setHeightInCells(2);
        defaultConfig.setWidthInPixels(-1);
        defaultConfig.setHeightInPixels(-1);
        // Uses -1L here, whereas the loading constructor falls back to the active database value.
        defaultConfig.setTimetableID(-1L);
        defaultConfig.setDisplayTimer(false);
        defaultConfig.setDisplayHeadline(true);
        defaultConfig.setDisplayTimetableName(false);
        return defaultConfig;
    }

    /**
     * Writes all fourteen fields under the same prefix-plus-id keys the loading constructor reads,
     * so saving and then loading the same id round-trips every value.
     */
    public void saveToPreferences(SharedPreferences settings, int appWidgetId){
        final SharedPreferences.Editor editor = settings.edit();
        editor.putInt(WIDGET_TYPE_PREFIX_ + appWidgetId, widgetType);
        editor.putInt(WIDGET_LAYOUT_TYPE_PREFIX_ + appWidgetId, layoutType);
        editor.putInt(WIDGET_CONTENT_PREFIX_ + appWidgetId, contentType);
        editor.putInt(WIDGET_FONTSIZE_PREFIX_ + appWidgetId, fontSize);
        editor.putInt(WIDGET_DESIGN_PREFIX_ + appWidgetId, designID);
        editor.putInt(WIDGET_TRANSPARENCY_PREFIX_ + appWidgetId, transparency);
        editor.putInt(WIDGET_HEIGTH_CELLS_ + appWidgetId, heightInCells);
        editor.putInt(WIDGET_WIDTH_CELLS_ + appWidgetId, widthInCells);
        editor.putInt(WIDGET_HEIGTH_PIXEL_ + appWidgetId, heightInPixels);
        editor.putInt(WIDGET_WIDTH_PIXEL_ + appWidgetId, widthInPixels);
        editor.putLong(WIDGET_TIMETABLE_ID_PREFIX_ + appWidgetId, timetableID);
        editor.putBoolean(WIDGET_DISPLAY_TIMER_PREFIX_ + appWidgetId, displayTimer);
        editor.putBoolean(WIDGET_DISPLAY_HEADLINE_PREFIX_ + appWidgetId, displayHeadline);
        editor.putBoolean(WIDGET_DISPLAY_TIMETABLE_NAME_PREFIX_ + appWidgetId, displayTimetableName);
        // commit writes synchronously, so the values can be read back as soon as this method
        // returns.
        editor.commit();
    }

    /////////////////////// Getter & Setter ///////////////////////////////////////////////////////

    public int getWidgetType() {
        return widgetType;
    }

    /**
     * Expects one of the WIDGET_TYPE_* values, but the value is not checked and is stored and
     * saved as given.
     */
    public void setWidgetType(int widgetType) {
        this.widgetType = widgetType;
    }

    public int getLayoutType() {
        return layoutType;
    }

    public void setLayoutType(int layoutType) {
        this.layoutType = layoutType;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public int getDesignID() {
        return designID;
    }

    public void setDesignID(int designID) {
        this.designID = designID;
    }

    public int getTransparency() {
        return transparency;
    }

    /**
     * No range check is made: a value outside 0 to 255 is kept and saved unchanged.
     */
    public void setTransparency(int transparency) {
        this.transparency = transparency;
    }

    public long getTimetableID() {
        return timetableID;
    }

    /**
     * Values up to the full long range are kept, because saving uses putLong.
     */
    public void setTimetableID(long timetableID) {
        this.timetableID = timetableID;
    }

    public boolean isDisplayTimer() {
        return displayTimer;
    }

    public void setDisplayTimer(boolean displayTimer) {
        this.displayTimer = displayTimer;
    }

    public boolean isDisplayHeadline() {
        return displayHeadline;
    }

    public void setDisplayHeadline(boolean displayHeadline) {
        this.displayHeadline = displayHeadline;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public int getHeightInCells() {
        return heightInCells;
    }

    public void setHeightInCells(int heightInCells) {
        this.heightInCells = heightInCells;
    }

    public int getWidthInCells() {
        return widthInCells;
    }

    public void setWidthInCells(int widthInCells) {
        this.widthInCells = widthInCells;
    }

    public int getHeightInPixels() {
        return heightInPixels;
    }

    public void setHeightInPixels(int heightInPixels) {
        this.heightInPixels = heightInPixels;
    }

    public int getWidthInPixels() {
        return widthInPixels;
    }

    public void setWidthInPixels(int widthInPixels) {
        this.widthInPixels = widthInPixels;
    }

    public boolean isDisplayTimetableName() {
        return displayTimetableName;
    }

    public void setDisplayTimetableName(boolean displayTimetableName) {
        this.displayTimetableName = displayTimetableName;
    }
}
