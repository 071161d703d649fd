/*
 * Plain data holder for one article: identity fields, labelled concepts, item details and price
 * totals that start at zero.
 */
package app.booking;

import java.util.List;

public class ArticleInfo {

    public int id;
    public String name;
    public String code;
    public String date;
    public List<LabelPair> concepts;
    public List<ItemDetails> items;
    public float basePrice = 0.0f;
    public float vatAmount = 0.0f;
    public float total = 0.0f;
}
