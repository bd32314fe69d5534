package app.timeout;

import java.util.concurrent.TimeUnit;

/**
 * Implementação padrão de TimeoutProvider.
 *
 * Singleton: os valores são imutáveis.
 * Acesse sempre por TimeoutSettings.instance, sem instanciar diretamente.
 */
public final class TimeoutSettings implements TimeoutProvider {

    /**
     * Created before the timeout fields below are set, so the constructor must never read them;
     * they would still be zero.
     */
    public static final TimeoutSettings instance = new TimeoutSettings();

    // 15 segundos, em milissegundos
    private static final int firstTimeoutMillis =
            (int) TimeUnit.SECONDS.toMillis(15);

    // 10 segundos, em milissegundos
    private static final int secondTimeoutMillis =
            (int) TimeUnit.SECONDS.toMillis(10);

    /**
     * Private so that instance stays the only object.
     */
    private TimeoutSettings() {}
}
