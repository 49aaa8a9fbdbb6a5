/*
 * Checks the history calendar against a server seeded with records moved into the current month: a
 * reservation today and posts on the 1st and 2nd. The first test reads the month title, the
 * markers and the info frame. It then uses the four image buttons (previous, next, reserve,
 * timeline) and day taps to check that the selected reservation and post ids follow the shown
 * month. The second test sets the fragment's calendar directly to check the grey leading days of
 * an earlier month.
 */
package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.briocaffe.AppTestSupport;
import jp.gartador.briocaffe.RootActivityImpl;
import pallet.PalletServer;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {
    private PalletServer server;
    private RootActivityImpl activity;

    @Before
    public void start() throws Exception {
        // The seed is built from today's date, so the markers and the selection checked below hold
        // in any month the test runs.
        server = AppTestSupport.startServer(HistoryScreens.seedThisMonth());
        activity = AppTestSupport.launch();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void calendarShowsTheMonthWithMarkersAndOpensReservationAndTimeline() {
        HistoryFragment history = HistoryScreens.openHistory(activity);
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, hence the +1; the title is the year, its suffix, a space,
        // then the month and its suffix.
        assertEquals(now.get(Calendar.YEAR) + "年 " + (now.get(Calendar.MONTH) + 1) + "月", history.monthTitle.getText().toString());
        assertEquals(View.VISIBLE, history.todayMarker.getVisibility());
        assertTrue(HistoryScreens.markerShown(history, "reserve", today));
        assertTrue(HistoryScreens.markerShown(history, "timeline", 1));
        // the info frame shows today's reservation
        assertEquals("Birthday lunch", history.dashText.getText().toString());
        assertEquals("12:00 ～ 13:30", history.timeRangeText.getText().toString());

        HistoryScreens.button(history, 1).performClick();
        // Moving to the next month hides the reserve marker at today's cell, and going back shows
        // it again, so markers follow the shown month.
        assertFalse(HistoryScreens.markerShown(history, "reserve", today));
        HistoryScreens.button(history, 0).performClick();
        assertTrue(HistoryScreens.markerShown(history, "reserve", today));

        // a tap on the 1st selects it: no reservation there, the post's id
        HistoryScreens.tapDay(activity, history, 1);
        assertEquals(-1, history.reserveId);
        assertEquals(2, history.timelineId);
        HistoryScreens.tapDay(activity, history, today);
        // Today's cell carries the seeded reservation, whose id is 1.
        assertEquals(1, history.reserveId);
        // another month drops the selection and its reservation; back in this one, today is selected again
        HistoryScreens.button(history, 1).performClick();
        assertEquals(-1, history.reserveId);
        HistoryScreens.button(history, 0).performClick();
        assertEquals(1, history.reserveId);

        // The reserve button opens the reservation screen with the selected day in its arguments,
        // written year/month/day without zero padding, together with the reservation id.
        HistoryScreens.button(history, 2).performClick();
        AppTestSupport.waitFor(() -> HistoryScreens.content(activity) instanceof ReserveFragment);
        Bundle reserve = HistoryScreens.content(activity).getArguments();
        assertEquals(now.get(Calendar.YEAR) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + today, reserve.getString("RESERVE_DATE"));
        assertEquals(1, reserve.getInt("RESERVE_ID"));

        // Popping the back stack must bring back the same fragment instance, so the timeline
        // button is pressed on the screen whose state was just checked.
        activity.getSupportFragmentManager().popBackStack();
        AppTestSupport.waitFor(() -> HistoryScreens.content(activity) == history);
        HistoryScreens.button(history, 3).performClick();
        AppTestSupport.waitFor(() -> HistoryScreens.content(activity) instanceof TimelineDetailFragment);
    }

    @Test
    public void previousMonthDaysFollowTheShownYear() {
        HistoryFragment history = HistoryScreens.openHistory(activity);
        // Previous then moves April to March 2024, whose 1st falls on a Friday. That puts day 1 in
        // cell 5, and cells 0 to 4 hold the end of February. Since 2024 is a leap year, the last
        // grey cell must read 29, which shows that the prior month's length is taken from the
        // shown year.
        history.calendar.set(2024, Calendar.APRIL, 1);
        HistoryScreens.button(history, 0).performClick();
        // March 2024 starts on a Friday: the grey days before it end with February's 29th
        assertEquals("2024年 3月", history.monthTitle.getText().toString());
        assertEquals("25", history.dayCells.get(0).getText().toString());
        assertEquals("29", history.dayCells.get(4).getText().toString());
        assertEquals("1", history.dayCells.get(5).getText().toString());
    }
}
