/*
 * Times a run of back-to-back events as laps. Slot 0 of events holds the start stamp, and each
 * eventElapsed call stores the next nanoTime stamp, so each event lasts from the previous stamp to
 * its own. The array has one slot more than the event capacity, and stamps past capacity are only
 * counted as ignored. Names may be MessageFormat patterns. Results are derived in milliseconds,
 * and toString joins them into one line.
 */
package com.taldelin.cookn.core.perfmon;

import java.text.MessageFormat;
import java.util.Locale;

public class EventTimer {

    private static final double NS_IN_MS = 1000000.0;

    private String name = "";
    private int count = 0;
    private int ignored = 0;
    private final long[] events;

    /**
     * The clock starts at construction. A capacity below 1 is raised to 1, which gives an array of
     * at least two slots.
     */
    private EventTimer(String timerName, int eventCount) {
        this.name = timerName;
        if (eventCount < 1)
            eventCount = 1;
        this.events = new long[eventCount + 1];
        this.events[0] = System.nanoTime();
    }

    public EventTimer(int eventCount, String timerName) {
        this(timerName, eventCount);
    }

    /**
     * The name is a MessageFormat pattern filled with params, so "load {0}" with 3 gives "load 3".
     */
    public EventTimer(int eventCount, String timerName, Object... params) {
        this(MessageFormat.format(timerName, params), eventCount);
    }

    public EventTimer(String timerName) {
        this(timerName, 1);
    }

    public EventTimer(String timerName, Object... params) {
        this(MessageFormat.format(timerName, params), 1);
    }

    /**
     * Restarts the clock only while no event has been recorded. After the first event the call has
     * no effect.
     */
    public void start() {
        if (count < 1)
            events[0] = System.nanoTime();
    }

    /**
     * Pre-increments count so that stamp n lands in slot n. With capacity 2, the third call is
     * ignored.
     */
    public EventTimer eventElapsed() {
        if (count < events.length - 1)
            events[++count] = System.nanoTime();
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
     * With no events, count is 0 and both indexes are 0, so the result is 0.0.
     */
    public double getTotalTime() {
        long total = events[count] - events[0];
        double _total = total;
        return _total / NS_IN_MS;
    }

    /**
     * Divides in whole nanoseconds before converting, so the remainder is dropped: 10 ns over 3
     * events gives 3 ns.
     */
    public double getAverageEventTime() {
        if (count < 1)
            return 0.0;

        long total = events[count] - events[0];
        long average = total / count;
        double _average = average;
        return _average / NS_IN_MS;
    }

    /**
     * Each lap runs from the previous stamp, so the first event is measured from the start stamp.
     * With no events the result is 0.
     */
    public double getSlowestEventTime() {
        long longest = 0;
        for (int i = 1; i <= count; i++) {
            long eventLen = events[i] - events[i - 1];
            if (longest < eventLen)
                longest = eventLen;
        }
        double _longest = longest;
        return _longest / NS_IN_MS;
    }

    /**
     * -1 marks that no lap has been seen yet. With no events it is returned unchanged, which gives
     * -0.000001.
     */
    public double getFastestEventTime() {
        long shortest = -1;
        for (int i = 1; i <= count; i++) {
            long eventLen = events[i] - events[i - 1];
            if (shortest < 0 || shortest > eventLen)
                shortest = eventLen;
        }
        double _shortest = shortest;
        return _shortest / NS_IN_MS;
    }

    @Override
    public String toString() {
        // Average, slowest, fastest and the event count appear only with two or more events.
        // Ignored events are reported whenever there are any.
        StringBuilder value = new StringBuilder("Timer '").append(this.name).append("' [");
        value.append("total: ").append(formatTimeString(this.getTotalTime()));
        int eventCount = this.getEventCount();
        if (eventCount > 1) {
            value.append(", average: ").append(formatTimeString(this.getAverageEventTime()));
            value.append(", slowest: ").append(formatTimeString(this.getSlowestEventTime()));
            value.append(", fastest: ").append(formatTimeString(this.getFastestEventTime()));
            value.append(", events: ").append(eventCount);
        }
        if (this.getIgnoredEventCount() > 0)
            value.append(", ignored events: ").append(this.getIgnoredEventCount());
        value.append(']');
        return value.toString();
    }

    /**
     * Uses the same thresholds and formats as ElapsedTimer's formatter, so 90000 ms, being above a
     * minute, gives 1:30.000 min.
     */
    private String formatTimeString(double totalMillis) {
        if (totalMillis > (1000.0 * 60.0 * 60.0)) { // > 1 hr
            long total = (long) Math.ceil(totalMillis);
            long mSec = total % 1000;
            long sec = total / 1000;
            sec %= 60;
            long min = total / (60 * 1000);
            min %= 60;
            long hour = total / (60 * 60 * 1000);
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
