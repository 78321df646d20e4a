package drivers.lorawan.model;

/** Payload of a Proprietary frame (MType 111): its class is set with MType.setProprietaryPayloadMapper. */
public abstract class ProprietaryPayload implements FRMPayload {
}
