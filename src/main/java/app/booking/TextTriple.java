package app.booking;

/**
 * Three plain strings with public fields: the date, time and message of one access record.
 */
public class TextTriple {

    public String date;
    public String time;
    public String message;
}
