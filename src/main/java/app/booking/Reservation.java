package app.booking;

/**
 * Plain record of a centre menu entry; tipo meaning comes from the caller.
 */
public class Reservation {

    public String nombre;
    public String imagen;
    public String irDirecto;
    public String idEtiqueta;
    public int tipo;
}
