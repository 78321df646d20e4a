package plugins.wsmeasure;

/*
 * DX3 breaker with measurement (model 42): the same register map and reads as the DPX3.
 */
public class DX3 extends DPX3 {
}
