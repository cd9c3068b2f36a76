package com.selteren.main;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Caches one WeekViewWeek per week, keyed by the week's start time in milliseconds. Changes to the
 * map are made while holding lock.
 */
public class WeekViewLoader {

	private static final String TAG = "* WeekViewLoader *";

	private final Object lock = new Object(); // semaphore

	/** Maximum number of weeks to cache */
	private static final int MAX_CACHE_SIZE = 15;

	/**
	 * The key depends on firstDayOfWeek, so the same calendar week cached under two different
	 * first days produces two separate entries.
	 */
	HashMap<Long, WeekViewWeek> weeksCache = new HashMap<Long, WeekViewWeek>();

	public WeekViewLoader() {
	}

	/**
	 * 
	 * Returns the {@link WeekViewWeek} for the {@link WeekCalendar} displayedWeek from cache if
	 * possible or creates using the other parameters.
	 * 
	 * @param context
	 *            The {@link Context}
	 * @param displayedWeek
	 *            The {@link WeekCalendar} which contains the weeks's date
	 * @param w
	 *            The width of the {@link WeekViewWeek} if it has to be created
	 * @param h
	 *            The height of the {@link WeekViewWeek} if it has to be created
	 * @param firstDayOfWeek
	 *            The first day of the week used to compute the week's start and end
	 */
	public WeekViewWeek getWeekView(Context context, WeekCalendar displayedWeek, int w, int h,
			int firstDayOfWeek) {

		WeekViewWeek week;
		long weekStartTime = displayedWeek.getWeekStartTimeInMillis(firstDayOfWeek);

		// A zero width or height skips the cache entirely. The week is rebuilt on every call and
		// never stored, so no zero-sized week can stay in the cache.
		if (w == 0 || h == 0) {
			week = WeekViewWeek.newInstance(0, weekStartTime, displayedWeek.getWeekEndTimeInMillis(firstDayOfWeek), w, h);
		}
		else {
			// Only a missing week is built. An existing entry keeps the w and h it was created
			// with even if the view size changes, until invalidate or invalidateWeek removes it.
			if (!weeksCache.containsKey(weekStartTime)) {
				synchronized (lock) {
					weeksCache.put(weekStartTime, WeekViewWeek.newInstance(0, weekStartTime, displayedWeek.getWeekEndTimeInMillis(firstDayOfWeek), w, h));
				}
			}
			week = weeksCache.get(weekStartTime);
		}

		return week;
	}

	/**
	 * Queues background builds for the weeks after and before displayedWeek if they are not
	 * cached, stepping displayedWeek in place. If the cache is empty at the check, it also queues
	 * the weeks two and three ahead, and displayedWeek is then left three weeks forward.
	 */
	private void loadAsynchronousAround(Context context, WeekCalendar displayedWeek, int w, int h,
			int firstDayOfWeek) {

		// Each forward step must be matched by a backward step here, or the caller's calendar ends
		// on a different week.
		displayedWeek.goWeekForward();
		long weekStartTime = displayedWeek.getWeekStartTimeInMillis(firstDayOfWeek);
		if (!weeksCache.containsKey(weekStartTime))
			new CacheNewWeekTask(context, w, h).execute(weekStartTime, displayedWeek.getWeekEndTimeInMillis(firstDayOfWeek));
		displayedWeek.goWeekBackward();
		displayedWeek.goWeekBackward();
		weekStartTime = displayedWeek.getWeekStartTimeInMillis(firstDayOfWeek);
		if (!weeksCache.containsKey(weekStartTime))
			new CacheNewWeekTask(context, w, h).execute(weekStartTime, displayedWeek.getWeekEndTimeInMillis(firstDayOfWeek));
		displayedWeek.goWeekForward();

		if (weeksCache.size() == 0) {
			displayedWeek.goWeekForward();
			displayedWeek.goWeekForward();
			weekStartTime = displayedWeek.getWeekStartTimeInMillis(firstDayOfWeek);
			if (!weeksCache.containsKey(weekStartTime))
				new CacheNewWeekTask(context, w, h).execute(weekStartTime, displayedWeek.getWeekEndTimeInMillis(firstDayOfWeek));
			displayedWeek.goWeekForward();
			weekStartTime = displayedWeek.getWeekStartTimeInMillis(firstDayOfWeek);
			if (!weeksCache.containsKey(weekStartTime))
				new CacheNewWeekTask(context, w, h).execute(weekStartTime, displayedWeek.getWeekEndTimeInMillis(firstDayOfWeek));
		}
	}

	/**
	 * Builds a week off the UI thread. Parameters are the start and end time in milliseconds, and
	 * the result reaches the cache in onPostExecute.
	 */
	class CacheNewWeekTask extends AsyncTask<Long, Void, WeekViewWeek> {

		Context context;
		int w, h;

		public CacheNewWeekTask(Context context, int w, int h) {
			super();
			this.context = context;
			this.w = w;
			this.h = h;
		}

		@Override
		protected WeekViewWeek doInBackground(Long... params) {
			// Needs at least two arguments: start time first, end time second.
			return WeekViewWeek.newInstance(0, params[0], params[1], w, h);
		}

		@Override
		protected void onPostExecute(WeekViewWeek result) {
			super.onPostExecute(result);
			onNewCacheEntryCreated(result);
		}
	}

	/**
	 * Clears the cache except for the given key once it holds more than MAX_CACHE_SIZE weeks.
	 * 
	 * @param keyToRetain
	 *            The week start time whose entry is kept
	 */
	public void cleanCacheIfTooLarge(long keyToRetain) {

		synchronized (lock) {
			// Up to MAX_CACHE_SIZE entries nothing is removed. At 16 entries everything except
			// keyToRetain is dropped, leaving one entry or none.
			if (weeksCache.size() > MAX_CACHE_SIZE) {
				// Iterates over a copy because removing from the map while walking its own key set
				// would throw ConcurrentModificationException.
				Set<Long> keys = new HashSet<Long>();
				keys.addAll(weeksCache.keySet());
				for (long key : keys) {
					if (key != keyToRetain) {
						weeksCache.remove(key);
					}
				}
			}
		}
	}

	/**
	 * Clears the cached data.
	 */
	public void invalidate() {
		synchronized (lock) {
			weeksCache.clear();
		}
	}

	private void onNewCacheEntryCreated(WeekViewWeek weekViewWeekCacheEntry) {

		long weekStartTime = weekViewWeekCacheEntry.getWeekStartTime(null);

		synchronized (lock) {
			// If the week was cached meanwhile, for example by getWeekView, the existing entry is
			// kept and the new result is only logged and discarded.
			if (!weeksCache.containsKey(weekStartTime)) {
				weeksCache.put(weekStartTime, weekViewWeekCacheEntry);
			}
			else {
				Log.v(TAG,
						" aber schon vorhanden!"
								+ Constants.DATEFORMAT_DD_MMM.format(new Date(weekStartTime)));
			}
		}

	}

	/**
	 * Invalidates the cached {@link WeekViewWeek} for the give week.
	 * 
	 * @param weekStartTime
	 *            The start time of the week to remove
	 */
	public void invalidateWeek(long weekStartTime) {

		synchronized (lock) {
			weeksCache.remove(weekStartTime);
		}
	}
}
