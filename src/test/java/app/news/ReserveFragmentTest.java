/*
 * Tests the reservation form reached from the history calendar: adding, editing and deleting a
 * reservation on one day, and refusing an empty title. The server is seeded with this month's
 * history, and openReserve taps the chosen day and then the calendar's third button to open the
 * form. After each submit or delete, the test waits for the history fragment to return before
 * checking the calendar marker and RootActivityImpl.reservationData.
 */
package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageButton;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.config.ReservationData;
import jp.gartador.briocaffe.AppTestSupport;
import jp.gartador.briocaffe.RootActivityImpl;
import pallet.PalletServer;

@RunWith(RobolectricTestRunner.class)
public class ReserveFragmentTest {
    private PalletServer server;
    private RootActivityImpl activity;
    private HistoryFragment history;
    private int day;

    @Before
    public void start() throws Exception {
        server = AppTestSupport.startServer(HistoryScreens.seedThisMonth());
        activity = AppTestSupport.launch();
        history = HistoryScreens.openHistory(activity);
        // Picks day 1, or day 2 when today is the 1st, so the chosen day is never today. For
        // example, on the 15th it picks day 1.
        day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) > 1 ? 1 : 2;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void reservationIsAddedEditedAndDeleted() {
        ReserveFragment reserve = openReserve();
        reserve.titleInput.setText("Coffee tasting");
        // Sets only the end time (index 1) to 15:30; the start keeps its default, asserted as
        // 00:00 below.
        pickTime(reserve, 1, 15, 30);
        // Submit is button 0. Once the calendar is back, the day shows a "reserve" marker, and the
        // stored reservation has the title, start 00:00 and end 15:30 (%tR is 24-hour HH:MM).
        button(reserve, 0).performClick();
        backToCalendar();
        assertTrue(HistoryScreens.markerShown(history, "reserve", day));
        ReservationData.Reservation added = find(day);
        assertEquals("Coffee tasting", added.getContent());
        assertEquals("00:00", String.format("%tR", added.getStartTime()));
        assertEquals("15:30", String.format("%tR", added.getEndTime()));

        // Reopening the same day loads the existing reservation: reserveId matches its id, so the
        // next submit edits it instead of adding one.
        reserve = openReserve();
        assertEquals(added.getId(), reserve.reserveId);
        assertEquals("Coffee tasting", reserve.titleInput.getText().toString());
        reserve.titleInput.setText("Cupping");
        button(reserve, 0).performClick();
        backToCalendar();
        // The title changes while the id stays the same, so the edit replaced nothing.
        assertEquals("Cupping", find(day).getContent());
        assertEquals(added.getId(), find(day).getId());

        // Delete is button 1. It removes both the marker and the stored reservation.
        button(openReserve(), 1).performClick();
        backToCalendar();
        assertFalse(HistoryScreens.markerShown(history, "reserve", day));
        assertEquals(null, find(day));
    }

    @Test
    public void emptyTitleIsNotSent() {
        ReserveFragment reserve = openReserve();
        // With no title entered, submit never starts. submitting stays false, the form remains the
        // content, and nothing is stored for the day.
        button(reserve, 0).performClick();
        AppTestSupport.waitFor(() -> true);
        assertFalse(reserve.submitting);
        assertTrue(HistoryScreens.content(activity) == reserve);
        assertEquals(null, find(day));
    }

    private ReserveFragment openReserve() {
        HistoryScreens.tapDay(activity, history, day);
        // Index 2 of the history screen's buttons opens the reservation form for the tapped day.
        HistoryScreens.button(history, 2).performClick();
        AppTestSupport.waitFor(() -> HistoryScreens.content(activity) instanceof ReserveFragment);
        return (ReserveFragment) HistoryScreens.content(activity);
    }

    private void backToCalendar() {
        AppTestSupport.waitFor(() -> HistoryScreens.content(activity) == history);
    }

    /** Sets the start (0) or end (1) time through the form's time picker. */
    private static void pickTime(ReserveFragment reserve, int index, int hour, int minute) {
        ScreenViews.find(reserve.rootLayout, Button.class).get(index).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The submit button (0) and the delete button (1) of the form. */
    private static ImageButton button(ReserveFragment reserve, int index) {
        return ScreenViews.find(reserve.rootLayout, ImageButton.class).get(index);
    }

    /**
     * Returns the first reservation whose date falls on that day of the month, without checking
     * the month, or null if there is none.
     */
    private static ReservationData.Reservation find(int day) {
        for (ReservationData.Reservation reservation : RootActivityImpl.reservationData.getReservations()) {
            Calendar date = Calendar.getInstance();
            date.setTime(reservation.getReserveDate());
            if (date.get(Calendar.DAY_OF_MONTH) == day) {
                return reservation;
            }
        }
        return null;
    }
}
