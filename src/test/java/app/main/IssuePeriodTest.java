package app.main;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The publication period in a period product id ("-yyyyMMddHHmmss-yyyyMMddHHmmss/…", Tokyo time),
 * which decides whether a subscription covers an issue (syncIssueStates).
 */
@RunWith(RobolectricTestRunner.class)
public class IssuePeriodTest {

    @Test public void readsThePeriodOnThe24HourClock() throws Exception {
        // The Tokyo zone and Locale.ROOT keep the expected milliseconds independent of the
        // machine's zone and locale.
        SimpleDateFormat tokyo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        tokyo.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));

        // Noon and a late-evening end: on a 12-hour clock noon would read as midnight.
        long[] period = BaseMainActivity.parseIssuePeriod("-20240601120000-20240630230000/sample.issue");
        assertEquals(tokyo.parse("2024-06-01 12:00:00").getTime(), period[0]);
        assertEquals(tokyo.parse("2024-06-30 23:00:00").getTime(), period[1]);

        // Without a path the period runs to the end of the id.
        period = BaseMainActivity.parseIssuePeriod("-20240101000000-20240131125959");
        // Hour 12 on the end time checks the 24-hour reading for an id without a path too.
        assertEquals(tokyo.parse("2024-01-31 12:59:59").getTime(), period[1]);
    }
}
