package drivers.lorawan.model;

/** A PHYPayload that cannot be parsed. */
public class MalformedPacketException extends Exception {
    private static final long serialVersionUID = 1L;

    public MalformedPacketException(String message) {
        super(message);
    }
}
