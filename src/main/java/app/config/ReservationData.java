/*
 * Parses reservation records from the parser callbacks and tidies the resulting list. Each opening
 * "root" element appends a Reservation that becomes current, onText writes fields into current
 * whatever the tag, and the root end tag joins the saved date text with the start and end time
 * texts into full dates. The list is null until resetReservations runs, so that call must come
 * before parsing. sortReservations orders by date, after which removeDuplicateReservations keeps
 * one reservation per day.
 */
package app.config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import app.base.PalletXmlParser;
import app.util.BitmapUtils;

public class ReservationData extends PalletXmlParser {

    private String name = "ReserveData";
    private ArrayList<Reservation> reserves = null;
    private Reservation current;

    /**
     * Raw texts of the current record, held until its root end tag combines them and cleared there
     * so the next record does not inherit them.
     */
    private String reserveDate = "";
    private String startTime = "";
    private String endTime = "";

    @Override
    protected void onText(String tag, String key, String value) {
        if(key.equals("id")){
            current.id = Integer.valueOf(value);
        }else if(key.equals("content")) {
            current.content = value;
        }else if(key.equals("author")){
            current.author = value;
        }else if(key.equals("reserve_date")){
            reserveDate = value;
            // Parsed as a date only, for sorting and per-day comparison; the raw text is kept for
            // joining with the times.
            Date d = BitmapUtils.parseDate(value, "yyyy-MM-dd");
            current.reserveDate = d;
        }else if(key.equals("reserve_time_start")){
            startTime = value;
        }else if(key.equals("reserve_time_end")){
            endTime = value;
        }else if(key.equals("modified")){
            Date d = BitmapUtils.parseDate(value, "yyyy-MM-dd HH:mm:ss");
            current.modifiedDate = d;
        }
    }

    @Override
    protected void onResourceOpened(String tag) {
        if(tag.equals("root")){
            reserves.add(new Reservation());
            current = reserves.get(reserves.size()-1);
        }
    }

    class ReservationDateComparator implements Comparator<Reservation> {
        ArrayList<Reservation> reservations;
        public ReservationDateComparator(ArrayList<Reservation> reservations) {
            this.reservations = reservations;
        }

        @Override
        public int compare(Reservation o1, Reservation o2) {
            // Earliest reserve date first; every reservation needs a parsed reserveDate.
            return o1.reserveDate.compareTo(o2.reserveDate);
        }
    }

    public void sortReservations(){
        if(reserves.size() > 1) {
            ReservationDateComparator comp = new ReservationDateComparator(reserves);
            Collections.sort(reserves,comp);
        }
    }
    
    public ArrayList<Reservation> getReservations() {
        return reserves;
    }

    public void resetReservations(){
        if(reserves != null && reserves.size() != 0){
            reserves.clear();
        }
        reserves = new ArrayList<Reservation>();
    }

    /**
     * Walks a copy so that removals from reserves do not disturb the loop. Only neighbouring
     * entries are compared, so same-day reservations must be adjacent, as after sortReservations.
     * Of two on one day, the one with the later modified date stays, and on a tie the later one in
     * the list stays. Example: same-day entries modified at 1, 3 and 2 lose the first against the
     * second and then the third against the second, leaving the second.
     */
    public void removeDuplicateReservations(){
        ArrayList<Reservation> temp = new ArrayList<>(reserves);
        Reservation previous = null;
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        for(Reservation current : temp){
            if(previous != null){
                // Comparing the formatted day text ignores any time of day.
                if(fmt.format(previous.reserveDate).equals(
                   fmt.format(current.reserveDate))){
                    if(previous.modifiedDate.getTime() > current.modifiedDate.getTime()){
                        reserves.remove(current);
                    }else{
                        reserves.remove(previous);
                        previous = current;
                    }
                }else{
                    previous = current;
                }
            }else {
                previous = current;
            }
        }
    }

    public class Reservation{
        private int id;
        private Date reserveDate = null;
        private Date startTime = null;
        private Date endTime = null;
        private Date modifiedDate = null;
        private String content = "";
        private boolean available = false;
        private String author = "";

        public String getContent() {
            return content;
        }

        public int getId() {
            return id;
        }

        public Date getStartTime() {
            return startTime;
        }

        public Date getEndTime() {
            return endTime;
        }

        public boolean isAvailable() {
            return available;
        }

        public String getAuthor() {
            return author;
        }

        public Date getReserveDate() {
            return reserveDate;
        }
    }

    @Override
    protected void onEndTag(String tag) {
        if(tag.equals("root")){
            // A start time such as "10:30:00" is joined to the date text with a space and parsed
            // with the full pattern; a missing time leaves the Date null.
            if(startTime != null && !startTime.equals("")) {
                String s = reserveDate + " " + startTime;
                Date d = BitmapUtils.parseDate(s, "yyyy-MM-dd HH:mm:ss");
                current.startTime = d;
                startTime = "";
            }
            if(endTime != null && !endTime.equals("")) {
                String s = reserveDate + " " + endTime;
                Date d = BitmapUtils.parseDate(s, "yyyy-MM-dd HH:mm:ss");
                current.endTime = d;
                endTime = "";
            }
            reserveDate = "";
        }
    }
}
