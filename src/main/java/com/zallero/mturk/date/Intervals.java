/*
 * Collects date ranges into a list kept sorted by start, with no two entries overlapping or
 * touching, and reports the total covered time. add first tries two fast paths using the cached
 * bounds min and max. Otherwise it scans the list and merges the new range into its neighbours,
 * and every path updates those bounds.
 */
package com.zallero.mturk.date;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

/**
 * A sorted series of non-overlapping intervals
 */
public class Intervals {

    private List<Interval> intervals;

    /**
     * min starts at 0 and is only ever replaced by a smaller start, so for dates after 1970 it
     * stays 0 and the prepend branch in add is not taken.
     */
    private long min = 0;

    private long max = 0;

    public Intervals() {
        intervals = new ArrayList<>();
    }

    public void add(Date s, Date e) {
        Interval interval = new Interval(new DateTime(s), new DateTime(e));

        boolean intervalSaved = false;
        long startInMilis = interval.getStartMillis();
        long endInMilis = interval.getEndMillis();

        // Every stored interval ends at or before max, so a start strictly beyond it cannot touch
        // any of them; a start equal to max abuts the last interval and falls through to the
        // merging loop.
        if (startInMilis > this.max) {
            intervals.add(interval);
            this.max = endInMilis;
            this.min = startInMilis < this.min ? startInMilis : this.min;
            return;
        } else if (endInMilis < this.min) {
            intervals.add(0, interval);
            this.min = startInMilis;
            this.max = endInMilis > this.max ? endInMilis : this.max;
            return;
        }

        for (int i = 0; !intervalSaved && i < intervals.size(); i++) {
            Interval workingInterval = intervals.get(i);
            Interval unionInterval = union(workingInterval, interval);
            if (unionInterval != null) {
                // combined into new interval: Remove next interval that we
                // overlap to.

                // Get union between next and union
                Interval iu = unionInterval;
                // Keeps absorbing the following interval while it touches the growing union. For
                // example, with [1,3], [5,7] and [9,10] stored, adding [2,6] gives [1,6], absorbs
                // [5,7] into [1,7], then stops at [9,10].
                while (iu != null && i + 1 < intervals.size()) {
                    iu = union(intervals.get(i + 1), unionInterval);
                    if (iu != null) {
                        unionInterval = iu;
                        intervals.remove(i + 1);
                    }
                }

                intervals.set(i, unionInterval);

                intervalSaved = true;
                resetMaxMin(interval);
            } else {
                // The first stored interval lying wholly after the new one marks its sorted
                // position.
                if (workingInterval.isAfter(interval)) {
                    intervals.add(i, interval);
                    intervalSaved = true;
                    resetMaxMin(interval);
                }
            }
        }

        // no overlap and nothing after it: append at the end
        if (!intervalSaved) {
            intervals.add(interval);
            resetMaxMin(interval);
        }
    }

    private void resetMaxMin(Interval interval) {
        this.max = interval.getEndMillis() > this.max ? interval.getEndMillis() : this.max;
        this.min = interval.getStartMillis() < this.min ? interval.getStartMillis() : this.min;
    }

    public long toDurationSeconds() {
        Duration duration = Duration.ZERO;
        for (Interval i : intervals) {
            duration = duration.plus(i.toDuration());
        }

        // Entries are disjoint, so no time is counted twice; leftover milliseconds are truncated.
        return duration.getStandardSeconds();
    }

    @Override
    public String toString() {
        return this.intervals.toString();
    }

    private static Interval union(Interval i1, Interval i2) {
        Interval u = null;

        // Returns null when the two neither overlap nor abut; the result keeps i1's chronology.
        if (i1.overlaps(i2) || i1.abuts(i2)) {
            long min = Math.min(i1.getStartMillis(), i2.getStartMillis());
            long max = Math.max(i1.getEndMillis(), i2.getEndMillis());
            u = new Interval(min, max, i1.getChronology());
        }

        return u;
    }

}
