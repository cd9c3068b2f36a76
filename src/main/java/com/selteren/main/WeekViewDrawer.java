/*
 * Paints a week view from three caller-supplied lists of CanvasElement, drawing table elements
 * first, then drawable elements, then text. Each pass paints over the one before it. Every element
 * gets the same holidaysOfWeek array. The lists and the array are kept by reference, so changes
 * the caller makes to them show up on the next redraw.
 */
package com.selteren.main;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.LinkedList;

/**
 * WeekViewDrawer is responsible to draw the canvas elements of the week view.
 */
public class WeekViewDrawer extends View
{
	protected static final String TAG = "* WeekViewDrawer *";
	
	/** Lists containing all elements that shall be drawn. */
	private LinkedList<CanvasElement>		canvasElementsText = new LinkedList<CanvasElement>();
	private LinkedList<CanvasElement>		canvasElementsTable = new LinkedList<CanvasElement>();
	private LinkedList<CanvasElement>		canvasElementsDrawables = new LinkedList<CanvasElement>();
	private boolean[] holidaysOfWeek = new boolean[7];
	
	
	public WeekViewDrawer( Context context, LinkedList<CanvasElement> canvasElementsText, LinkedList<CanvasElement> canvasElementsTable, LinkedList<CanvasElement> canvasElementsDrawables, boolean[] holidaysOfWeek )
	{
		super( context );
		// These arguments replace the empty lists created at the field declarations; a null list
		// would cause a NullPointerException during drawing.
		this.canvasElementsDrawables = canvasElementsDrawables;
		this.canvasElementsTable = canvasElementsTable;
		this.canvasElementsText = canvasElementsText;
		this.holidaysOfWeek = holidaysOfWeek;
	}
	
	/**
	 * Calls the overridden draw below, so painting consists of the three element passes.
	 */
	@Override
	public void onDraw( Canvas canvas )
	{
		super.onDraw( canvas );
		draw( canvas );
	}
	
	/**
	 * The order of these steps matters: later passes cover earlier ones, which keeps text visible
	 * above table cells and drawables.
	 */
	@Override
	public void draw( Canvas canvas )
	{
		// 1.	draw table elements
		drawCanvasElementsTable( canvas, holidaysOfWeek );
		
		// 2.	draw drawable elements
		drawCanvasElementsDrawables( canvas, holidaysOfWeek );
		
		// 3.	draw text elements
		drawCanvasElementsText( canvas, holidaysOfWeek );
	}
	
	private void drawCanvasElementsTable( Canvas canvas, boolean[] holidaysOfWeek )
	{
		for( CanvasElement elem : canvasElementsTable )
			elem.draw( canvas, holidaysOfWeek );
	}

	private void drawCanvasElementsText( Canvas canvas, boolean[] holidaysOfWeek )
	{
		for( CanvasElement elem : canvasElementsText )
			elem.draw( canvas, holidaysOfWeek );
	}

	private void drawCanvasElementsDrawables( Canvas canvas, boolean[] holidaysOfWeek )
	{
		for( CanvasElement elem : canvasElementsDrawables )
			elem.draw( canvas, holidaysOfWeek );
	}
	
}
