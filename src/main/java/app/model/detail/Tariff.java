package app.model.detail;

import java.util.ArrayList;
import java.util.List;

/**
 * Price range and current price for a tariff, plus its supplements.
 */
public class Tariff {

    public int id;
    public float minPrice;
    public float maxPrice;
    public float currentPrice;
    public List<Supplement> supplements = new ArrayList<>();
}
