/*
 * Maps the MHDR's top 3 bits to a message type and its direction, and creates payload objects for
 * Proprietary and RFU frames from mapper classes. The mappers are static and shared by every
 * frame, and must be registered through the two setters before such a frame is parsed, or
 * mappedPayload throws.
 */
package drivers.lorawan.model;

/** Message type: bits 7..5 of the MHDR. */
public enum MType {
    /**
     * Declared in value order: from() indexes values() by the 3-bit value, so reordering would
     * change the mapping.
     */
    JOIN_REQUEST(0, Direction.UP), JOIN_ACCEPT(1, Direction.DOWN), UNCONF_DATA_UP(2, Direction.UP), UNCONF_DATA_DOWN(3, Direction.DOWN),
    CONF_DATA_UP(4, Direction.UP), CONF_DATA_DOWN(5, Direction.DOWN), RFU(6, Direction.UP), PROPRIETARY(7, Direction.UP);

    private static Class<? extends ProprietaryPayload> proprietaryMapper;
    private static Class<? extends RFUPayload> rfuMapper;

    private final byte value;
    private final Direction direction;

    MType(int value, Direction direction) {
        this.value = (byte) value;
        this.direction = direction;
    }

    public byte getValue() {
        return value;
    }

    public Direction getDirection() {
        return direction;
    }

    public static void setProprietaryPayloadMapper(Class<? extends ProprietaryPayload> mapper) {
        proprietaryMapper = mapper;
    }

    public static void setRfuPayloadMapper(Class<? extends RFUPayload> mapper) {
        rfuMapper = mapper;
    }

    static MType from(byte mhdr) {
        // E.g. MHDR 0x40 >> 5 gives 2, UNCONF_DATA_UP; & 0x07 drops the sign bits of a negative
        // byte, so 0xE0 (-32) >> 5 = -1 becomes 7, PROPRIETARY.
        return values()[(mhdr >> 5) & 0x07];
    }

    /** The payload object of a Proprietary or RFU frame, made by the mapper class set for it. */
    FRMPayload mappedPayload() throws MalformedPacketException {
        // Every type other than PROPRIETARY uses the RFU mapper.
        Class<? extends FRMPayload> c = this == PROPRIETARY ? proprietaryMapper : rfuMapper;
        if (c == null)
            throw new MalformedPacketException("no payload mapper for " + this);
        try {
            // A missing or inaccessible no-arg constructor, or one that throws, becomes
            // MalformedPacketException.
            return c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new MalformedPacketException("payload mapper " + c.getName() + " failed: " + e);
        }
    }
}
