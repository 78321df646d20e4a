package drivers.lorawan.model;

/** Payload of a frame of the reserved MType 110: its class is set with MType.setRfuPayloadMapper. */
public abstract class RFUPayload implements FRMPayload {
}
