/*
 * Holds the display settings of a week-view widget: size in cells and pixels, flags for showing
 * the date and timetable name, transparency, design id, font size and a database selector. Each
 * value has a plain getter and setter that store it unchecked, and the package-private fields can
 * also be read directly within the package. Pixel sizes and database start at -1, the flags at
 * false, the rest at 0.
 */
package com.selteren.widgets;

public class WeekViewConfig {

	int		widgetWidthInCells;
	int		widgetHeightInCells;
	/**
	 * -1 until a setter stores a size.
	 */
	int		widgetWidthInPixels	= -1;
	int		widgetHeightInPixels	= -1;

	boolean	displayDate				= false;
	boolean	displayTimetableName	= false;

	int		transparency;
	int		designID;
	int		fontSize;
	/**
	 * -1 until setDatabase is called.
	 */
	int		database = -1;

	public boolean isDisplayDate() {
		return displayDate;
	}

	public void setDisplayDate(boolean displayDate) {
		this.displayDate = displayDate;
	}

	public int getTransparency() {
		return transparency;
	}

	public void setTransparency(int transparency) {
		this.transparency = transparency;
	}

	public int getDesignID() {
		return designID;
	}

	public void setDesignID(int designID) {
		this.designID = designID;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public int getWidgetHeightInCells() {
		return widgetHeightInCells;
	}

	public void setWidgetHeightInCells(int widgetHeightInCells) {
		this.widgetHeightInCells = widgetHeightInCells;
	}

	public void setDatabase(int databaseToUse) {
		database = databaseToUse;
	}

	public int getDatabase() {
		return database;
	}

	public int getWidgetHeightInPixels() {
		return widgetHeightInPixels;
	}

	public void setWidgetHeightInPixels(int widgetHeightInPixels) {
		this.widgetHeightInPixels = widgetHeightInPixels;
	}

	public int getWidgetWidthInPixels() {
		return widgetWidthInPixels;
	}

	public void setWidgetWidthInPixels(int widgetWidthInPixels) {
		this.widgetWidthInPixels = widgetWidthInPixels;
	}

	public boolean isDisplayTimetableName() {
		return displayTimetableName;
	}

	public void setDisplayTimetableName(boolean displayTimetableName) {
		this.displayTimetableName = displayTimetableName;
	}

	public int getWidgetWidthInCells() {
		return widgetWidthInCells;
	}

	public void setWidgetWidthInCells(int widgetWidthInCells) {
		this.widgetWidthInCells = widgetWidthInCells;
	}

}
