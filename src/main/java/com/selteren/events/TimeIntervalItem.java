package com.selteren.events;

/**
 * Object that can either store start and end vertical position of an interval
 * in the day view of the week calendar or store values of the start and end
 * hours and minutes of that interval
 *
 */
public class TimeIntervalItem {

    // vertical positions for top and bottom line of interval
    private int topPosition;
    /**
     * Each constructor sets only one group of fields; the other group stays 0.
     */
    private int bottomPosition;

    // start and end values of the interval
    private int startHours;
    private int startMinutes;
    private int endHours;
    private int endMinutes;

    /**
     * Creates a new time interval item with given top and bottom positions
     *
     * @param topPosition the vertical position of the top line of the interval
     * @param bottomPosition the vertical position of the bottom line of the interval
     */
    public TimeIntervalItem(int topPosition, int bottomPosition) {
        this.topPosition = topPosition;
        this.bottomPosition = bottomPosition;
    }

    /**
     * Creates a new item that contains the start and end time of an interval
     *
     * @param startHours   start hours of the interval
     * @param startMinutes start minutes of the interval
     * @param endHours     end hours of the interval
     * @param endMinutes   end minutes of the interval
     */
    public TimeIntervalItem(int startHours, int startMinutes, int endHours,
                            int endMinutes) {
        // The constructor does not check order, so start may lie after end until one of the
        // setters runs.
        this.startHours = startHours;
        this.startMinutes = startMinutes;
        this.endHours = endHours;
        this.endMinutes = endMinutes;
    }

    /**
     * Returns the upper end position of the interval
     *
     * @return the vertical coordinate
     */
    public int getTopPosition() {
        return topPosition;
    }

    /**
     * Sets the upper end position of this interval
     *
     * @param topPosition the new vertical position
     */
    public void setTopPosition(int topPosition) {
        this.topPosition = topPosition;
    }

    /**
     * Returns the lower end position of the interval
     *
     * @return the vertical coordinate
     */
    public int getBottomPosition() {
        return bottomPosition;
    }

    /**
     * Sets the lower end position of this interval
     *
     * @param bottomPosition the new vertical position
     */
    public void setBottomPosition(int bottomPosition) {
        this.bottomPosition = bottomPosition;
    }

    /**
     * Sets the end hours and minutes equal to the start hours and minutes if the start
     * time is later
     */
    private void checkIntervalStart() {
        // hours * 100 + minutes orders times as HHMM numbers, e.g. 9:45 gives 945, before 10:05
        // giving 1005; this holds only while minutes stay within 0 to 59.
        if (startHours * 100 + startMinutes > endHours * 100 + endMinutes) {
            // For example, start moved to 14:30 while end is 13:00 gives end 14:30.
            endHours = startHours;
            endMinutes = startMinutes;
        }
    }

    /**
     * Sets the start hours and minutes equal to the end hours and minutes if the end
     * time is earlier
     */
    private void checkIntervalEnd() {
        // Here start is moved instead, so the end value the caller just set is kept.
        if (startHours * 100 + startMinutes > endHours * 100 + endMinutes) {
            startHours = endHours;
            startMinutes = endMinutes;
        }
    }

    /**
     * Gets the interval start hours
     *
     * @return the hour value of the interval start
     */
    public int getStartHours() {
        return startHours;
    }

    /**
     * Sets the interval start hours
     *
     * @param startHours the hour value of the interval start
     */
    public void setStartHours(int startHours) {
        // The check runs after each single field, so the order of calls matters: from 9:50 to
        // 11:10, setStartHours(11) gives 11:50 and pushes end to 11:50, and a following
        // setStartMinutes(20) leaves end there, while setting minutes first ends with end at
        // 11:20.
        this.startHours = startHours;

        // if this causes the start time to be later than the end time, set
        // latter equal to the new start time
        checkIntervalStart();
    }

    /**
     * Gets the interval start minutes
     *
     * @return the minute value of the interval start
     */
    public int getStartMinutes() {
        return startMinutes;
    }

    /**
     * Sets the interval start minutes
     *
     * @param startMinutes the minute value of the interval start
     */
    public void setStartMinutes(int startMinutes) {
        this.startMinutes = startMinutes;

        // if this causes the start time to be later than the end time, set
        // latter equal to the new start time
        checkIntervalStart();
    }

    /**
     * Gets the interval end hours
     *
     * @return the hour value of the interval end
     */
    public int getEndHours() {
        return endHours;
    }

    /**
     * Sets the interval end hours
     *
     * @param endHours the hour value of the interval end
     */
    public void setEndHours(int endHours) {
        this.endHours = endHours;

        // if this causes the end time to be earlier than the start time, set
        // former equal to the new end time
        checkIntervalEnd();
    }

    /**
     * Gets the interval end minutes
     *
     * @return the minute value of the interval end
     */
    public int getEndMinutes() {
        return endMinutes;
    }

    /**
     * Sets the interval end minutes
     *
     * @param endMinutes the minute value of the interval end
     */
    public void setEndMinutes(int endMinutes) {
        this.endMinutes = endMinutes;

        // if this causes the end time to be earlier than the start time, set
        // former equal to the new end time
        checkIntervalEnd();
    }

}
