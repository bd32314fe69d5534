/*
 * Immutable result of BrowserResolver.resolve. As resolve builds it, it holds either a package
 * name with unsupported false, or null with unsupported true.
 */
package browser;

public class BrowserInfo {
    /**
     * The browser's package; null when no default browser is set.
     */
    public final String packageName;
    /**
     * True when no browser is the default, so the system would ask the user to choose.
     */
    public final boolean unsupported;

    public BrowserInfo(String packageName, boolean unsupported) {
        this.packageName = packageName;
        this.unsupported = unsupported;
    }
}
