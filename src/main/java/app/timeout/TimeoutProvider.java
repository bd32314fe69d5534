package app.timeout;

/**
 * Timeouts of the app's waits; TimeoutSettings is the implementation.
 */
public interface TimeoutProvider {
}
