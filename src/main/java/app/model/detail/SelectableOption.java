/*
 * Plain holder for an option with id, name, price and a mandatory flag.
 */
package app.model.detail;

public class SelectableOption {

    public int id;
    public String name;
    public float price;
    public boolean mandatory;
}
