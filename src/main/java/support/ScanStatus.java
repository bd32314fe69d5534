/*
 * Three field-less constants, from idle through connecting to done.
 */
package support;

/**
 * States the QR screen's status images show. Lower case, as the screens write them.
 */
public enum ScanStatus {
    idle,
    connecting,
    done
}
