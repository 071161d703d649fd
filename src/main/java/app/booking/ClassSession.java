package app.booking;

import org.json.JSONObject;

/**
 * One collective class of a timetable day, as shown by ActivityAdapter. The timetable fills the
 * class fields; the booking fields and ids come only with the member's timetable and stay at their
 * defaults (not reserved, no capacity) when the list comes from the public timetable.
 */
public class ClassSession {

    // class
    public String name;
    /** Start as a timestamp with the time at index 11, e.g. "2024-01-05T18:30:00". */
    public String startTime;
    public String zoneName;
    /** ARGB colour of the class; tints the row frame. */
    public int color;

    // images
    public boolean hasImage;
    public int imageId;
    public String imageModifiedDate;
    /** Second argument of the image loaders. */
    public int defaultValue;

    // trainer
    public String trainerName;
    public boolean trainerHasImage;
    public int trainerId;

    // occupancy
    public int capacity;
    public int bookingsMade;
    public boolean allowsWaitingList;

    // ids the member's timetable books with
    public int classId;
    /** Zone of the room's places (the seat map); 0 when the room has no places. */
    public int placesZoneId;

    // reservation of the logged-in person
    public boolean isReserved;
    /** Greater than 0 when the booking is on the waiting list. */
    public int waitingListPosition;
    public String reservedSeatName;
    /** Non-null when the logged-in person may book this class. */
    public String reservationReason;

    // intensity icons
    /** Icon-font class name such as "fas fa-fire"; empty for none. */
    public String icon = "";
    public int intensity;
    public int totalIntensity;
    public int iconColor = 0xFF000000;

    /** Reads the room, the occupancy, the person's booking and the ids, where the timetable sends them. */
    public void readBooking(JSONObject clase) {
        classId = clase.optInt("IdClaseColectiva");
        placesZoneId = clase.optInt("IdZonaPlazas");
        zoneName = clase.isNull("Sala") ? null : clase.optString("Sala");
        capacity = clase.optInt("Aforo");
        bookingsMade = clase.optInt("Ocupacion");
        allowsWaitingList = clase.optBoolean("PermiteListaEspera");
        isReserved = clase.optBoolean("Reservada");
        waitingListPosition = clase.optInt("PosicionListaEspera");
        reservedSeatName = clase.isNull("NombrePlaza") ? null : clase.optString("NombrePlaza");
        reservationReason = clase.isNull("MotivoReserva") ? null : clase.optString("MotivoReserva");
    }
}
