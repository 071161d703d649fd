package stubserver;

final class ReservasApi {
    private ReservasApi() {
    }

    static void register(BookingServer s) {
    }
}
