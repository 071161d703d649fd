package app.booking;

import java.util.List;

/**
 * A titled list of service categories.
 */
public class ServiceList {

    public String title;
    public List<ServiceCategory> groups;
}
