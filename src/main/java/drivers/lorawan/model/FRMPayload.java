package drivers.lorawan.model;

import java.nio.ByteBuffer;

/** The payload part of a frame, as it is written on air. */
public interface FRMPayload {

    int length();

    void toRaw(ByteBuffer bb);
}
