package app.booking;

/**
 * A plain pair of strings with public, unchecked fields.
 */
public class StringPair {

    public String first;
    public String second;
}
