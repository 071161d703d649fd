/*
 * Carries one slot through a Parcel, writing and reading every field in the same fixed order.
 * Lists use a count prefix, and -1 marks a null list, so a null tarifas or articulos comes back
 * null while an empty one comes back empty. Each supplement has a 1/0 presence flag before its
 * fields, so null entries survive the trip in their positions. Booleans travel as ints, 1 for true
 * and 0 for false. Any field added must be written and read at the same point in both methods, or
 * every later value is read from the wrong offset.
 */
package app.main.booking.detail;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import app.model.detail.SelectableOption;
import app.model.detail.Supplement;
import app.model.detail.Tariff;

/**
 * A slot being booked: the activity, zone and start chosen on the slots screen, and the options
 * the server offers for it (tariffs with their supplements, articles, balances and the ways of
 * paying it allows). Passed to the options screen in its arguments.
 */
public class BookingDetail implements Parcelable {

    /** Chosen on the slots screen. */
    public int idActividad;
    /**
     * Zone of the slot, sent with the booking next to idActividad.
     */
    public int idZona;
    /** Start of the slot, URL-encoded so it can go straight into a query string. */
    public String fechaHoraDeseada;
    /** Start of the slot as the server sent it ("yyyy-MM-dd'T'HH:mm:ss"), for display. */
    public String hora;
    public String nombreActividad;
    public String nombreZona;

    /** Filled from the booking-options reply. */
    public float cantidadBonos;
    /**
     * Money balance; BookingOptionsFragment offers paying by credit only when it covers the whole
     * amount.
     */
    public float cantidadCredito;
    public float cantidadBonosCuota;
    /**
     * Each flag turns one way of paying on or off in the options screen.
     */
    public boolean permitirPagosPendientes;
    public boolean permitirPagarPaypal;
    public boolean permitirPagarTPV;
    public boolean permitirPagarBonos;
    public boolean permitirPagarBonosCuota;
    /**
     * May be null after construction; the options screen replaces a null list with an empty one.
     */
    public List<Tariff> tarifas;
    public List<SelectableOption> articulos;

    public BookingDetail() {
    }

    /**
     * Reads in exactly the order writeToParcel writes.
     */
    protected BookingDetail(Parcel in) {
        idActividad = in.readInt();
        idZona = in.readInt();
        fechaHoraDeseada = in.readString();
        hora = in.readString();
        nombreActividad = in.readString();
        nombreZona = in.readString();
        cantidadBonos = in.readFloat();
        cantidadCredito = in.readFloat();
        cantidadBonosCuota = in.readFloat();
        permitirPagosPendientes = in.readInt() == 1;
        permitirPagarPaypal = in.readInt() == 1;
        permitirPagarTPV = in.readInt() == 1;
        permitirPagarBonos = in.readInt() == 1;
        permitirPagarBonosCuota = in.readInt() == 1;

        // -1 leaves tarifas null; 0 gives an empty list.
        int count = in.readInt();
        if (count >= 0) {
            tarifas = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                Tariff tariff = new Tariff();
                tariff.id = in.readInt();
                tariff.importe = in.readFloat();
                tariff.sesiones = in.readFloat();
                tariff.sesionesCuota = in.readFloat();
                int supplements = in.readInt();
                // The flag tells which shape follows. Example: a tariff with supplements [A, null]
                // was written as count 2, then 1 followed by A's four fields, then a lone 0.
                for (int j = 0; j < supplements; j++) {
                    // Supplement.parse gives null for a malformed entry; such entries keep
                    // their place.
                    if (in.readInt() == 0) {
                        tariff.supplements.add(null);
                        continue;
                    }
                    Supplement supplement = new Supplement();
                    supplement.id = in.readInt();
                    supplement.name = in.readString();
                    supplement.price = in.readFloat();
                    supplement.mandatory = in.readInt() == 1;
                    tariff.supplements.add(supplement);
                }
                tarifas.add(tariff);
            }
        }

        // Same -1/null rule as tarifas, but articles have no presence flag, so every entry holds
        // four fields.
        count = in.readInt();
        if (count >= 0) {
            articulos = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                SelectableOption item = new SelectableOption();
                item.id = in.readInt();
                item.name = in.readString();
                item.price = in.readFloat();
                item.mandatory = in.readInt() == 1;
                articulos.add(item);
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(idActividad);
        dest.writeInt(idZona);
        dest.writeString(fechaHoraDeseada);
        dest.writeString(hora);
        dest.writeString(nombreActividad);
        dest.writeString(nombreZona);
        dest.writeFloat(cantidadBonos);
        dest.writeFloat(cantidadCredito);
        dest.writeFloat(cantidadBonosCuota);
        dest.writeInt(permitirPagosPendientes ? 1 : 0);
        dest.writeInt(permitirPagarPaypal ? 1 : 0);
        dest.writeInt(permitirPagarTPV ? 1 : 0);
        dest.writeInt(permitirPagarBonos ? 1 : 0);
        dest.writeInt(permitirPagarBonosCuota ? 1 : 0);

        // -1 is the null marker the reading constructor checks for with count >= 0.
        if (tarifas == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(tarifas.size());
            for (Tariff tariff : tarifas) {
                dest.writeInt(tariff.id);
                dest.writeFloat(tariff.importe);
                dest.writeFloat(tariff.sesiones);
                dest.writeFloat(tariff.sesionesCuota);
                // The count includes null entries, which the reading loop needs to stay aligned.
                dest.writeInt(tariff.supplements.size());
                for (Supplement supplement : tariff.supplements) {
                    if (supplement == null) {
                        dest.writeInt(0);
                        continue;
                    }
                    dest.writeInt(1);
                    dest.writeInt(supplement.id);
                    dest.writeString(supplement.name);
                    dest.writeFloat(supplement.price);
                    dest.writeInt(supplement.mandatory ? 1 : 0);
                }
            }
        }

        if (articulos == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(articulos.size());
            for (SelectableOption item : articulos) {
                dest.writeInt(item.id);
                dest.writeString(item.name);
                dest.writeFloat(item.price);
                dest.writeInt(item.mandatory ? 1 : 0);
            }
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors in the Parcel, so no special contents flags.
        return 0;
    }

    /**
     * Lets Android rebuild the object from fragment arguments or saved state via the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<BookingDetail> CREATOR = new Parcelable.Creator<BookingDetail>() {
        @Override
        public BookingDetail createFromParcel(Parcel in) {
            return new BookingDetail(in);
        }

        @Override
        public BookingDetail[] newArray(int size) {
            return new BookingDetail[size];
        }
    };
}
