package stubserver;

final class OfficeApi {
    private OfficeApi() {
    }

    static void register(BookingServer s) {
    }
}
