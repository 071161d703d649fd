package app.booking;

import java.util.List;

/**
 * One day of the class timetable: its date ("dd-MM-yyyy") and the classes given that day.
 */
public class ServiceList {

    public String date;
    public List<ClassSession> classes;
}
