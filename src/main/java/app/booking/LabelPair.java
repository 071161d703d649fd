/*
 * Plain holder for one label and its value.
 */
package app.booking;

public class LabelPair {

    public String label;
    public String value;
}
