package app.model.detail;

import java.util.ArrayList;
import java.util.List;

/**
 * Price and voucher sessions of a tariff, plus its supplements.
 */
public class Tariff {

    public int id;
    public float importe;
    public float sesiones;
    public float sesionesCuota;
    public List<Supplement> supplements = new ArrayList<>();
}
