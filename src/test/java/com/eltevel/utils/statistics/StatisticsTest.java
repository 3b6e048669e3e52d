/*
 * Tests the statistics counters: StatisticsTimeMonitor's summary text, StatisticsMaxInt's running
 * maximum, and the once-a-minute log lines of StatisticsPercent and the monitor started by
 * StatisticsTimeMonitor.main. The log lines are caught by an appender.
 */
package com.eltevel.utils.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class StatisticsTest {

	@Test
	public void timeMonitorAveragesSuccessfulCallsAndRatesErrors() {
		StatisticsTimeMonitor monitor = new StatisticsTimeMonitor("db");
		monitor.exeNormal(10);
		monitor.exeError();
		monitor.exeNormal(30);
		// Trace: three calls with one error give 1/3 and 33.33%. The average counts only the
		// successful calls: (10 + 30) / 2 = 20.00 ms.
		assertEquals("db:1/3,33.33%,20.00ms", monitor.msg());
		monitor.clear();
		// no calls, or errors only: the zero divisors give 0
		assertEquals("db:0/0,0.00%,0.00ms", monitor.msg());
		// With one error and no successes the rate is 100.00%, and the average falls back to 0.00
		// ms.
		monitor.exeError();
		assertEquals("db:1/1,100.00%,0.00ms", monitor.msg());
	}

	@Test
	public void maxIntKeepsTheLargestFromZero() {
		StatisticsMaxInt max = new StatisticsMaxInt();
		// The maximum starts at 0, so a negative value leaves it there. compare returns the
		// maximum after the comparison.
		assertEquals(0, max.compare(-5));
		max.compare(7);
		assertEquals(7, max.compare(3));
		assertEquals(7, max.getMaxInt());
	}

	/** Both log their counters once a minute: this waits for the first run. */
	@Test(timeout = 90000)
	public void percentAndTimeMonitorLogEachMinute() throws Exception {
		final List<String> lines = new CopyOnWriteArrayList<String>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				lines.add(event.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		// The same appender is put on both loggers, so one list collects the lines of both.
		Logger.getLogger(StatisticsPercent.class).addAppender(appender);
		Logger.getLogger(StatisticsTimeMonitor.class).addAppender(appender);
		try {
			StatisticsPercent percent = new StatisticsPercent("hits");
			percent.increment(true);
			percent.increment(false);
			percent.incrementTrue(2);
			percent.incrementFalse(1);
			StatisticsTimeMonitor.main(new String[0]);
			// Trace: trues are 1 + 2 = 3 and the total is 2 + 3 = 5, giving 60.00%. The loop has
			// no end of its own; the 90-second test timeout bounds it.
			while (!(lines.contains("hits,3,5,60.00%") && hasTvpLine(lines))) {
				Thread.sleep(500);
			}
		} finally {
			// Removing the appender stops it from collecting lines after the test, since the
			// loggers and their timers outlive it.
			Logger.getLogger(StatisticsPercent.class).removeAppender(appender);
			Logger.getLogger(StatisticsTimeMonitor.class).removeAppender(appender);
		}
		assertTrue(lines.toString(), hasTvpLine(lines));
	}

	private static boolean hasTvpLine(List<String> lines) {
		for (String line : lines) {
			// Zero errors in one call, with any average time, as logged for the "tvp times"
			// monitor.
			if (line.matches("tvp times:0/1,0\\.00%,\\d+\\.\\d\\dms")) {
				return true;
			}
		}
		return false;
	}
}
