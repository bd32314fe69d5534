/*
 * One browser kind, DEFAULT, mapped to the int code 0 that getValue returns.
 */
package browsertype;

public enum BrowserType {
    DEFAULT(0);

    private final int value;

    BrowserType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
