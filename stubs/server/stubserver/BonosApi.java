package stubserver;

final class BonosApi {
    private BonosApi() {
    }

    static void register(BookingServer s) {
    }
}
