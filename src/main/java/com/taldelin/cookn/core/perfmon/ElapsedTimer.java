/*
 * Times up to a fixed number of events, each bracketed by a startNewEvent call and an endEvent
 * call, and keeps a nanoTime start and end per slot in two parallel arrays. Only endEvent advances
 * count, so calls must alternate start then end. Once the arrays are full, further ends are only
 * counted as ignored. Totals, averages and extremes are derived from the stamps in milliseconds,
 * and toString joins them into one line.
 */
package com.taldelin.cookn.core.perfmon;

import java.util.Locale;

public class ElapsedTimer {

    /**
     * Divisor that turns nanoTime differences into milliseconds.
     */
    private static final double NS_IN_MS = 1000000.0;

    private String name = "";
    private int count = 0;
    private int ignored = 0;
    private final long[] eventStartTimes;
    private final long[] eventEndTimes;

    /**
     * A capacity below 1 is raised to 1, so both arrays always have at least one slot.
     */
    public ElapsedTimer(String timerName, int eventCount) {
        this.name = timerName;
        if (eventCount < 1)
            eventCount = 1;
        this.eventStartTimes = new long[eventCount];
        this.eventEndTimes = new long[eventCount];
    }

    public ElapsedTimer(String name) {
        this.name = name;
        this.eventStartTimes = new long[1];
        this.eventEndTimes = new long[1];
    }

    /**
     * Writes into the current slot without advancing count, so a second call before endEvent just
     * replaces the start time. Once capacity is reached, starts are dropped silently.
     */
    public void startNewEvent() {
        if (count < eventStartTimes.length)
            eventStartTimes[count] = System.nanoTime();
    }

    /**
     * Closes the current slot and advances count. Returns this so the call can be chained, for
     * example into toString.
     */
    public ElapsedTimer endEvent() {
        if (count < eventEndTimes.length)
            eventEndTimes[count++] = System.nanoTime();
        else
            ignored++;
        return this;
    }

    public int getEventCount() {
        return count;
    }

    public int getIgnoredEventCount() {
        return ignored;
    }

    /**
     * Wall time from the first event's start to the last recorded end, so gaps between events
     * count: events at 0–2 ms and 5–6 ms give 6.0 ms.
     */
    public double getTotalElapsedTime() {
        if (count < 1)
            return 0.0;
        long elapsed = eventEndTimes[count - 1] - eventStartTimes[0];
        double _total = elapsed;
        return _total / NS_IN_MS;
    }

    /**
     * Adds up end minus start per slot, so events at 0–2 ms and 5–6 ms give 3.0 ms.
     */
    public double getTotalEventTime() {
        if (count < 1)
            return 0.0;
        long elapsed = 0;
        for (int i = 0; i < eventStartTimes.length; i++) {
            elapsed += (eventEndTimes[i] - eventStartTimes[i]);
        }
        double _total = elapsed;
        return _total / NS_IN_MS;
    }

    /**
     * Time spent between events: 6.0 minus 3.0 gives 3.0 ms in the example above.
     */
    public double getTotalNonEventTime() {
        if (count < 1)
            return 0;

        return getTotalElapsedTime() - getTotalEventTime();
    }

    /**
     * Divides by the number of events, not by the number of gaps between them.
     */
    public double getAverageNonEventTime() {
        if (count < 1)
            return 0.0;

        double total = getTotalNonEventTime();
        double average = total / count;
        return average;
    }

    public double getAverageEventTime() {
        if (count < 1)
            return 0.0;

        double total = getTotalEventTime();
        double average = total / count;
        return average;
    }

    /**
     * Compares durations starting at the slot with index 1. With fewer than two events the loop
     * does not run, and the result is 0.
     */
    public double getSlowestEventTime() {
        long longest = 0;
        for (int i = 1; i < count; i++) {
            long eventLen = eventEndTimes[i] - eventStartTimes[i];
            if (longest < eventLen)
                longest = eventLen;
        }
        double _longest = longest;
        return _longest / NS_IN_MS;
    }

    /**
     * -1 marks that no duration has been seen yet. With fewer than two events it is returned
     * unchanged, which gives -0.000001.
     */
    public double getFastestEventTime() {
        long shortest = -1;
        for (int i = 1; i < count; i++) {
            long eventLen = eventEndTimes[i] - eventStartTimes[i];
            if (shortest < 0 || shortest > eventLen)
                shortest = eventLen;
        }
        double _shortest = shortest;
        return _shortest / NS_IN_MS;
    }

    @Override
    public String toString() {
        // Average, slowest and fastest are added only when there is more than one event.
        StringBuilder value = new StringBuilder("Timer '").append(this.name).append("' [");
        value.append("events: ").append(this.getEventCount());
        value.append(", elapsed: ").append(formatTimeString(this.getTotalElapsedTime()));
        value.append(", event time: ").append(formatTimeString(this.getTotalEventTime()));
        if (this.getEventCount() > 1) {
            value.append(", average: ").append(formatTimeString(this.getAverageEventTime()));
            value.append(", slowest: ").append(formatTimeString(this.getSlowestEventTime()));
            value.append(", fastest: ").append(formatTimeString(this.getFastestEventTime()));
        }
        value.append(", non-event time: ").append(formatTimeString(this.getTotalNonEventTime()));
        value.append(", average non-event time: ").append(formatTimeString(this.getAverageNonEventTime()));
        if (this.getIgnoredEventCount() > 0)
            value.append(", ignored events: ").append(this.getIgnoredEventCount());
        value.append(']');
        return value.toString();
    }

    /**
     * Picks a format by size. Above an hour, 3725500 ms becomes 1:02:05.500 hr. Above a minute,
     * minutes wrap at 60 and hours are not shown. Above a second, 1500.2 ms is rounded up to 1501
     * and shown as 01.501 sec. Anything smaller, such as 12.3456, prints as 12.346 ms. Locale.US
     * keeps the decimal separator a dot.
     */
    private Object formatTimeString(double totalMillis) {
        if (totalMillis > (1000.0 * 60.0 * 60.0)) { // > 1 hr
            long total = (long) Math.ceil(totalMillis);
            long mSec = total % 1000;
            long sec = total / 1000;
            sec %= 60;
            long min = total / (60 * 1000);
            min %= 60;
            long hour = total / (60 * 60 * 1000);
            // Hours wrap at 24, so whole days are not shown.
            hour %= 24;
            return String.format(Locale.US, "%d:%02d:%02d.%03d hr", hour, min, sec, mSec);
        }
        else if (totalMillis > (1000.0 * 60.0)) { // > 1 min
            long total = (long) Math.ceil(totalMillis);
            long mSec = total % 1000;
            long sec = total / 1000;
            sec %= 60;
            long min = total / (60 * 1000);
            min %= 60;
            return String.format(Locale.US, "%d:%02d.%03d min", min, sec, mSec);
        }
        else if (totalMillis > 1000.0) { // > 1 sec
            long total = (long) Math.ceil(totalMillis);
            long mSec = total % 1000;
            long sec = total / 1000;
            return String.format(Locale.US, "%02d.%03d sec", sec, mSec);
        }

        return String.format(Locale.US, "%01.3f ms", totalMillis);
    }

}
