package cz.valvilio.prf.counter;

import cz.valvilio.prf.counter.listener.LangChangeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class Translator provides accesor method to the language resources of current language & country.
 * Singleton.
 */
public class Translator {

    /**
     * Created on the first getTranslator call. That call reads the locale from Settings.
     */
    private static Translator instance;
    private static final Logger LOGGER = LoggerFactory.getLogger(Translator.class);

    private static final String TRANSLATION_FILE = "translations.lang";

    private final ObjectProperty<ResourceBundle> resources;
    private final Settings settings;

    /**
     * The Translator constructor gets the current settings and a resource
     * bundle.
     */
    private Translator() {
        settings = Settings.getSettings();
        // getBundle below uses the JVM-wide default locale, so the default is set first. This
        // changes the default for the whole application.
        Locale.setDefault(new Locale(settings.getLanguage(), settings.getCountry()));
        // Kept in a property so that bindings from getStringBinding recompute when changeLanguage
        // replaces the bundle.
        resources = new SimpleObjectProperty<ResourceBundle>(ResourceBundle.getBundle(TRANSLATION_FILE));
        LOGGER.debug("Translator created for locale:{}", Locale.getDefault());
    }

    /**
     * get a instance of this class and creates it when needed
     *
     * @return the instance of this class
     */
    public static Translator getTranslator() {
        if (instance == null) {
            instance = new Translator();
            LOGGER.debug("Language bundle instance crated.");
        }
        return instance;
    }

    public ObjectProperty<ResourceBundle> resourcesProperty() {
        return resources;
    }

    public final ResourceBundle getResources() {
        return resourcesProperty().get();
    }

    /**
     * when a new language is loaded, the current is replaced with a given one
     *
     * @param locale the new locale object
     */
    public final void changeLanguage(Locale locale) {
        // The default locale must be set before getBundle, which looks it up. Listeners run after
        // the new bundle is stored, in registration order, on the calling thread.
        Locale.setDefault(locale);
        resources.set(ResourceBundle.getBundle(TRANSLATION_FILE));
        listeners.forEach(listener -> listener.langChange());

        LOGGER.debug("Language reloaded for locale:{}", locale);
    }

    /**
     * get a binding to a translated string of key
     *
     * @param key the resource bundle key
     * @return the binding of value
     */
    public StringBinding getStringBinding(String key) {
        return new StringBinding() {
            {
                // Depends only on the bundle property, so the text updates when the language
                // changes, not when the key's value changes in place.
                bind(resourcesProperty());
            }

            @Override
            public String computeValue() {

                try {
                    return getResources().getString(key);
                } catch (MissingResourceException | NullPointerException | ClassCastException exception) {
                    LOGGER.warn("String '{}' not found.", key, exception);
                    // A missing key, a null key or a non-string value shows as "%key" instead of
                    // failing.
                    return "%" + key;
                }
            }
        };
    }

    /**
     * get a translated string for a key
     *
     * @param key the key of a string in resource bundle
     * @return the string of value
     */
    public String getString(String key) {
        try {
            return getResources().getString(key);
        } catch (MissingResourceException | NullPointerException | ClassCastException exception) {
            LOGGER.warn("String '{}' not found.", key, exception);
            return "%" + key;
        }
    }

    /*
     * Listeners notified when the language changes.
     */
    private List<LangChangeListener> listeners = new ArrayList<>();

    /**
     * Duplicates are allowed, and each registration is notified. removeListener removes only one
     * occurrence.
     */
    public void addListener(LangChangeListener toAdd) {
        listeners.add(toAdd);
    }

    /**
     * remove a listener to language change
     *
     * @param toRemove the current object to be removed
     */
    public void removeListener(LangChangeListener toRemove) {
        listeners.remove(toRemove);
    }
}
