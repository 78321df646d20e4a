package drivers.lorawan.model;

import java.nio.ByteBuffer;

/** The payload part of a frame, as it is written on air. */
public interface FRMPayload {

    int length();

    void toRaw(ByteBuffer bb);

    /** Reads the payload of a received Proprietary or RFU frame: a payload mapper that keeps it overrides this. */
    default void fromRaw(ByteBuffer bb) {
    }
}
