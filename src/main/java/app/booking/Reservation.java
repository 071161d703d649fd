package app.booking;

/**
 * Plain reservation record; status meaning comes from the caller.
 */
public class Reservation {

    public String reservationId;
    public String courtName;
    public String date;
    public String time;
    public int status;
}
