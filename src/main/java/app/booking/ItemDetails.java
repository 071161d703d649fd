/*
 * Plain holder for four display texts of one item line.
 */
package app.booking;

public class ItemDetails {

    public String text;
    public String detail;
    public String subtitle;
    public String extra;
}
