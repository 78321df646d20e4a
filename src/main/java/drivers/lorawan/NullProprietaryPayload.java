package drivers.lorawan;

import java.nio.ByteBuffer;

import drivers.lorawan.model.ProprietaryPayload;

/** Proprietary frames carry nothing this driver reads: their payload is dropped. */
public class NullProprietaryPayload extends ProprietaryPayload {

    public int length() {
        return 0;
    }

    public void toRaw(ByteBuffer bb) {
    }
}
