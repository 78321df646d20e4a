package drivers.lorawan.model;

/** Frame direction: UP device to network, DOWN network to device (the Dir byte of the AES blocks). */
public enum Direction {
    UP, DOWN
}
