package drivers.lorawan;

import java.nio.ByteBuffer;

import drivers.lorawan.model.RFUPayload;

/** Frames of the reserved MType carry nothing this driver reads: their payload is dropped. */
public class NullRFUPayload extends RFUPayload {

    public int length() {
        return 0;
    }

    public void toRaw(ByteBuffer bb) {
    }
}
