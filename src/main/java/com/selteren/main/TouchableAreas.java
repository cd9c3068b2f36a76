/*
 * Keeps one rectangle per day index 0 to 6 and maps a touch point back to the day whose rectangle
 * contains it; an index outside 0 to 6 throws ArrayIndexOutOfBoundsException.
 */
package com.selteren.main;

import android.graphics.Rect;

public class TouchableAreas
{
	private Rect[]	dayAreas = new Rect [7];
	
	public void addDayArea( Rect r, int dayIndex )
	{
		dayAreas [dayIndex] = r;
	}
	
	public Rect getDayArea( int dayIndex )
	{
		return dayAreas [dayIndex];
	}
	
	public int getDayOfArea( float x, float y )
	{
		// search through all dayAreas
		for( int i = 0; i < 7; i++ )
		{
			if( dayAreas [i] != null )
			{
				if( dayAreas[i].contains( (int) x, (int) y ) )
				{
					return i;
				}
			}
		}
		// Coordinates are truncated to int, unset days are skipped, and -1 means no area matched.
		return -1;
	}
}
