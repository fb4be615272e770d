package cz.valvilio.prf.counter;

import cz.valvilio.prf.counter.ui.tab.settings.Database;
import cz.valvilio.prf.counter.ui.tab.settings.dialog.DatabaseSettingsDialog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class Settings has the interface to all application wide settings/properties. <br />
 * All settings are stored in the file and settings variable. <br />
 * <br />
 * Application supports default properties and external settings. These differ in their priority 
 * and are listed from the lowest priority to the highest.
 * <ul>
 *      <li>Default properties: Build-in properties stored in the application resources.</li>
 *      <li>External properties: These are user defined properties, stored in an external file .counter.properties 
 *      in the user home. It uses the same notation as the default properties.</li>
 * </ul>
 *
 */
public class Settings {

    private static final Logger LOGGER = LoggerFactory.getLogger(Settings.class);
    /**
     * Created eagerly when the class initialises. The constructor may show a dialog and exit the
     * JVM, so the first use of Settings can end the program.
     */
    private static Settings instance = new Settings();
    private Properties settings;
    /**
     * The user-specific layer is read from this file in the constructor and written back to it by
     * store.
     */
    private final String external = System.getProperty("user.home") + "/.counter.properties";
    private Properties configuration;

    private Settings() {
        LOGGER.info("External settings are stored in: {}", external);
        try {
            Properties def = new Properties();
            try (InputStream in = getClass().getResourceAsStream("/properties/userDefaultSettings.properties")) {
                def.load(in);
            }
            // Defaults form a fallback layer: getProperty checks this object's own entries first
            // and then def. Keys loaded later from the external file override the defaults.
            settings = new Properties(def);
            
            Locale l = Locale.getDefault();
            // This runs before the external file is loaded. The OS locale is used only when
            // neither key is present, and values from the external file still replace it.
            if (settings.getProperty("language") == null && settings.getProperty("country") == null) {       
                settings.setProperty("language", l.getLanguage());
                settings.setProperty("country", l.getCountry());
            }
            
            configuration = new Properties();
            try (InputStream in = getClass().getResourceAsStream("/properties/config.properties")) {
                configuration.load(in);
            }
        } catch (Exception e) {
            LOGGER.error("Could not load default settings.", e);
            new Alert(Alert.AlertType.ERROR, "Unable to load internal preferences.", ButtonType.OK).showAndWait();
            System.exit(1);
        }

        // A missing file is normal on first run. Other read errors show a dialog, and the run
        // continues with defaults only.
        try (InputStream stream = new FileInputStream(external)) {
            settings.load(stream);
        } catch (FileNotFoundException ex) {
            LOGGER.debug("No external settings found.");
        } catch (IOException e) {
            LOGGER.warn("Could not load settings from " + external + ".", e);
            new Alert(Alert.AlertType.ERROR, "Unable to read external preferences in " + external, ButtonType.OK)
                    .showAndWait();
        }
    }

    /**
     * Static accessor method to get settings, singleton
     *
     * @return settings instance
     */
    public static Settings getSettings() {
        // instance is already set during class initialisation, so this branch creates nothing in
        // the code shown.
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    /**
     * Get property for key, if not found returns null
     *
     * @param key name of the property
     * @return property value when found, else null
     */
    @Deprecated
    public String getProperty(String key) {
        return settings.getProperty(key);
    }

    /**
     * makes current properties write to external file.
     *
     * @throws IOException when the external file can not be written
     */
    public void store() throws IOException {
        // Replaces the whole external file. Properties.store writes only this object's own
        // entries, never the def fallback layer.
        try (OutputStream out = new FileOutputStream(external)) {
            settings.store(out, null);
            LOGGER.info("Settings stored in {}", external);
        }
    }

    /**
     * Sets property to the internal settings.
     *
     * @param key the property key
     * @param value the property value
     */
    @Deprecated
    public void setProperty(String key, String value) {
        settings.setProperty(key, value);
    }

    /**
     * Returns database settings. Shows the database dialog and asks for the
     * password to database. If clicked to cancel, program exits.
     *
     * @return The properties loaded from properties file or null when error
     * occurs
     */
    public Properties getDatabaseProperties() {

        // show the database password settings
        DatabaseSettingsDialog databaseDialog = new DatabaseSettingsDialog();
        Optional<ButtonType> showAndWait = databaseDialog.showAndWait();

        // when nothing or not OK clicked, program ends, else continue
        if (!showAndWait.isEmpty() && ButtonType.OK.equals(showAndWait.get())) {

            // try to read the default properties for database
            try {
                Properties def = new Properties();
                try (InputStream in = getClass().getResourceAsStream("/properties/database.properties")) {
                    def.load(in);
                }
                LOGGER.debug("Default database properties loaded.");
                // add user specific settings to the properties
                def.setProperty("javax.persistence.jdbc.user", getDatabaseUser());
                def.setProperty("javax.persistence.jdbc.password", databaseDialog.getDatabasePassword());
                def.setProperty("javax.persistence.jdbc.url", getDatabaseUrl());
                LOGGER.debug("User specific database settings added.");
                return def;
            } catch (Exception e) {
                LOGGER.error("Could not load default database settings.", e);
                new Alert(Alert.AlertType.WARNING, "Unable to load internal preferences.").showAndWait();
                return null;
            }
        } else {
            // System.exit does not return normally. The return only satisfies the method's return
            // type.
            System.exit(0);
            return null;
        }
    }

    /**
     * get actual used language
     *
     * @return the language string
     */
    public String getLanguage() {
        return settings.getProperty("language");
    }

    /**
     * set used language
     *
     * @param language the language string
     * @return the previous value
     */
    public Object setLanguage(String language) {
        return settings.setProperty("language", language);
    }

    /**
     * get actual used country
     *
     * @return the country string
     */
    public String getCountry() {
        return settings.getProperty("country");
    }

    /**
     * set used country
     *
     * @param country the country string
     * @return the previous value
     */
    public Object setCountry(String country) {
        return settings.setProperty("country", country);
    }

    /**
     * get actual number format
     *
     * @return the number format string
     */
    public String getDecimalFormat() {
        return settings.getProperty("general.numberFormat");
    }

    /**
     * set decimal number format
     *
     * @param format the format string
     * @return the previous value
     */
    public Object setNumberFormat(String format) {
        return settings.setProperty("general.numberFormat", format);
    }

    /**
     * get mute state
     *
     * @return true when mute on enabled
     */
    public boolean isMute() {
        // A missing key or any text other than "true" (case ignored) means not muted.
        return Boolean.parseBoolean(settings.getProperty("jukebox.mute"));
    }

    /**
     * mute on
     *
     * @param mute mute on when true
     * @return the previous value
     */
    public Object setMute(boolean mute) {
        return settings.setProperty("jukebox.mute", String.valueOf(mute));
    }

    /**
     * get database prefix
     *
     * @return the database prefix
     */
    public String getDatabaseUrlPrefix() {
        return settings.getProperty("database.urlPrefix");
    }

    /**
     * set database prefix
     *
     * @param urlPrefix the database url prefix
     * @return the previous value
     */
    public Object setDatabaseUrlPrefix(String urlPrefix) {
        return settings.setProperty("database.urlPrefix", urlPrefix);
    }

    /**
     * get database user name
     *
     * @return the user name
     */
    public String getDatabaseUser() {
        return settings.getProperty("database.user");
    }

    /**
     * set database user
     *
     * @param user the user name
     * @return the previous value
     */
    public Object setDatabaseUser(String user) {
        return settings.setProperty("database.user", user);
    }

    /**
     * get database url
     *
     * @return the url string
     */
    public String getDatabaseUrl() {
        return settings.getProperty("database.url");
    }

    /**
     * set database url string
     *
     * @param url the url
     * @return the previous value
     */
    public Object setDatabaseUrl(String url) {
        return settings.setProperty("database.url", url);
    }

    /**
     * get status of "Manual counter starts automatically" switch
     *
     * @return true when this is set
     */
    public boolean isManualCounterStartUp() {
        // Boolean.valueOf follows the same rule: a missing key reads as false.
        return Boolean.valueOf(settings.getProperty("manualCounter.startUp"));
    }

    /**
     * Set start up of the manual counter
     *
     * @param startUp on true, manual counter starts with opening the main
     * window
     * @return the previous value
     */
    public Object setManualCounterStartUp(boolean startUp) {
        return settings.setProperty("manualCounter.startUp", String.valueOf(startUp));
    }

    /**
     * Let the manual counter count elapsed checkpoint phase as a new sample
     *
     * @return true when settings is on
     */
    public boolean isManualCounterCheckpointStore() {
        return Boolean.valueOf(settings.getProperty("manualCounter.countPhase.checkpointStore"));
    }

    /**
     * Set "Counter uses checkpoint as a new sample"
     *
     * @param checkpointStore on true, manual counter store the lapsed count
     * phase as a new sample
     * @return the previous value
     */
    public Object setManualCounterCheckpointStore(boolean checkpointStore) {
        return settings.setProperty("manualCounter.countPhase.checkpointStore", String.valueOf(checkpointStore));
    }

    /**
     * Manual counter stores counted species on abort of checkpoint/count phase
     *
     * @return true when this is set
     */
    public boolean isManualCounterCountPhaseStore() {
        return Boolean.valueOf(settings.getProperty("manualCounter.countPhase.store.abort"));
    }

    /**
     * Set "Manual counter stores counted species on abort of checkpoint/count
     * phase"
     *
     * @param storeAbort on true, stores the elapsed phase when aborted
     * @return the previous value
     */
    public Object setManualCounterCountPhaseStore(boolean storeAbort) {
        return settings.setProperty("manualCounter.countPhase.store.abort", String.valueOf(storeAbort));
    }

    /**
     * Manual counter stores counted species when max not reached
     *
     * @return value string
     */
    public String getManualCounterCountPhaseStoreValue() {
        return settings.getProperty("manualCounter.countPhase.store.abort.value");
    }

    /**
     * Set "Manual counter stores counted species when max not reached"
     *
     * @param storeAbortValue the value string
     * @return the previous value
     */
    public Object setManualCounterCountPhaseStoreValue(String storeAbortValue) {
        // The argument goes through String.valueOf, so null is stored as the text "null" instead
        // of throwing.
        return settings.setProperty("manualCounter.countPhase.store.abort.value", String.valueOf(storeAbortValue));
    }

    /**
     * Manual counter refuses to start, when new species group is used
     *
     * @return true when this is set
     */
    public boolean isManualCounterNewSpecies() {
        return Boolean.valueOf(settings.getProperty("manualCounter.countPhase.newSpecies"));
    }

    /**
     * Set "Manual counter refuses to start and shows a message, when new
     * species group is used"
     *
     * @param newSpecies on true, show a message
     * @return the previous value
     */
    public Object setManualCounterNewSpecies(boolean newSpecies) {
        return settings.setProperty("manualCounter.countPhase.newSpecies", String.valueOf(newSpecies));
    }

    /**
     * Message shown when new species group is used
     *
     * @return the message string
     */
    public String getManualCounterNewSpeciesValue() {
        return settings.getProperty("manualCounter.countPhase.newSpecies.value");
    }

    /**
     * Set value to the message of new species group
     *
     * @param newSpeciesValue the string to display
     * @return the previous value
     */
    public Object setManualCounterNewSpeciesValue(String newSpeciesValue) {
        return settings.setProperty("manualCounter.countPhase.newSpecies.value", newSpeciesValue);
    }

    /**
     * When true, data tab is in On/OFF filter state, else is Off
     *
     * @return true if on
     */
    public boolean isDataFilterOnStart() {
        return Boolean.valueOf(settings.getProperty("data.sample.list.filterOnStart"));
    }

    /**
     * Set data filter on|off on start
     *
     * @param filterOnStart when true, data tab is filtered on start
     * @return the previous value
     */
    public Object setDataFilterOnStart(boolean filterOnStart) {
        return settings.setProperty("data.sample.list.filterOnStart", String.valueOf(filterOnStart));
    }

    /**
     * if finished of deleted samples are allowed to edit and delete from the GUI.
     *
     * @return if true, button displays
     */
    public boolean isAllowedFinishedSampleEditing() {
        return Boolean.valueOf(settings.getProperty("data.sample.allow.edit"));
    }

    /**
     * Allows completed sample editing
     *
     * @param edit shows edit button in data tab and on manual counter when
     * true
     * @return the previous value
     */
    public Object setAllowedFinishedSampleEditing(boolean edit) {
        return settings.setProperty("data.sample.allow.edit", String.valueOf(edit));
    }

    /**
     * CSV separator between columns
     *
     * @return the separator
     */
    public String getCsvColumnSeparator() {
        return settings.getProperty("export.cvsColumnSeparator");
    }

    /**
     * Set "CSV separator between columns"
     *
     * @param separator the separator
     * @return the previous value
     */
    public Object setCsvColumnSeparator(String separator) {
        return settings.setProperty("export.cvsColumnSeparator", separator);
    }

    /**
     * Address of the update server
     *
     * @return the url string
     */
    public String getUpdateUrl() {
        return settings.getProperty("update.url");
    }

    /**
     * Get application supported extensions of a database file
     *
     * @return all extensions in all lower-case characters space separated
     */
    public String getDatabaseExtensions() {
        // Configuration comes only from the internal resource. The external file never overrides
        // it, and store never writes it.
        return configuration.getProperty("databaseExtensions");
    }

    /**
     * Get regex expression for state/version of database file
     *
     * @return the regex string
     */
    public String getDatabaseExtensionRegex() {
        return configuration.getProperty("databaseExtensionRegex");
    }

    /**
     * Gets a list of stored database.
     *
     * @return the observable list of databases
     */
    public ObservableList<Database> getDatabaseList() {
        ObservableList<Database> databases = FXCollections.observableArrayList();

        // Entries are numbered from 1 and read until the first index missing name, username or
        // url. For example, with database.1 and database.3 present, only entry 1 is returned.
        for (int i = 1;; i++) {
            String name = settings.getProperty("database." + i + ".name");
            String username = settings.getProperty("database." + i + ".username");
            String url = settings.getProperty("database." + i + ".url");

            if (name == null || username == null || url == null) {
                break;
            }
            databases.add(new Database(name, username, url));
        }

        return databases;
    }

    /**
     * Sets a list of databases to settings.
     *
     * @param databases the list of databases
     */
    public void setDatabaseList(ObservableList<Database> databases) {
        // Clears the numbered entries of the old list only; database.url, database.user and
        // database.urlPrefix stay. Default entries are not affected.
        settings.keySet().removeIf(k -> k.toString().matches("database\\.\\d+\\..*"));

        Database database = null;

        for (int i = 0; i < databases.size(); i++) {
            database = databases.get(i);
            // Numbering is 1-based and contiguous, matching what getDatabaseList reads.
            String prefix = "database." + (i + 1);
            settings.setProperty(prefix + ".name", database.getName());
            settings.setProperty(prefix + ".username", database.getUsername());
            settings.setProperty(prefix + ".url", database.getUrl());
        }
    }
    
    
     /**
      * E is divided by 100 before use. Example: A=10, B=2, C=5, D=3 gives hustota = 10/(2*5)*3 =
      * 3. Then E=50 and F=2 give 50/100*2 = 1, and with G=4 the result is 3/1*4 = 12. A zero
      * divisor yields Infinity or NaN, not an exception.
      */
     public static double getIndPerM3Vertical(double A, double B, int C, int D, double E, double F, int G) {
        // hustota v sekci
        double hustota = A / (B * C) * D;

        // percentuálny koeficient
        double jmenovatel = E / 100 * F;

        return (hustota / jmenovatel) * G;           
    }
     
    /**
     * Example: A=10, B=2, C=5, D=3 gives hustota = 3, and with E=1.5 the result is 3/1.5 = 2.
     */
    public static double getIndPerM3Presny(double A, double B, int C, int D, double E) {
        // hustota v sekci
        double hustota = A / (B * C) * D;

        return (hustota / E);           
    }
     
     /**
      * Example: hustota = 3 as above, with E=0.5 and G=3, gives 3/(0.5*3) = 2.
      */
     public static double getIndPerDM2(double A, double B, int C, int D, double E, int G) {
        // hustota v sekci
        double hustota = A / (B * C) * D;

        return hustota / (E * G);           
    }

}
