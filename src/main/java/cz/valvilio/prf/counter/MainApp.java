package cz.valvilio.prf.counter;

/**
 * Begin of the application.
 */
public class MainApp {

    /**
     * Delegates to JfxApp.main, which returns only after the application exits.
     */
    public static void main(String[] args) {
        JfxApp.main(args);
    }
}
