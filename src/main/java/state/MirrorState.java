/*
 * Enumerates six mirroring states with no fields or behaviour of their own.
 */
package state;

/**
 * The mirroring state DeviceManager publishes and the main screen shows.
 */
public enum MirrorState {
    IDLE,
    WAITING,
    MIRROR_FAIL,
    MIRROR_OFF,
    MIRROR_ON,
    NO_PAIRING_INFO
}
