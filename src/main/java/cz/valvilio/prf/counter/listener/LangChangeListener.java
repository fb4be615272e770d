package cz.valvilio.prf.counter.listener;

/**
 * Counter language changes listener.
 */
public interface LangChangeListener {

    /**
     * This method will be called when the language on application will change.
     * The listener for changed language should change all user interface texts to new language.
     */
    void langChange();

}
