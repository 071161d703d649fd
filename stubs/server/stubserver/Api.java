package stubserver;

/** Stand-in (test scope): the endpoint groups of the booking-server stand-in; each adds its routes. */
final class Api {
    private Api() {
    }

    static void register(BookingServer s) {
        StartApi.register(s);
        LoginApi.register(s);
        ClassesApi.register(s);
        ReservasApi.register(s);
        BonosApi.register(s);
        PagosApi.register(s);
        OfficeApi.register(s);
    }
}
