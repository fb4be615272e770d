/*
 * Builds the main window: the constructor loads an FXML template with this object as both root and
 * controller, using the translator's resource bundle, so the @FXML fields are injected and
 * initialize runs before the constructor returns. initialize caches the tab pane's tab list, fills
 * the language, database and options menus, binds every menu text to a translated string, and may
 * open the manual counter at startup. Each tab-opening action keeps at most one tab of its class:
 * it searches the tab list for an instance and selects it, otherwise it creates, adds and selects
 * a new one. The Settings and Translator singletons are shared state, and language and mute
 * changes are written to settings as soon as they happen.
 */
package cz.valvilio.prf.counter.ui;

import cz.valvilio.prf.counter.H2webServer;
import cz.valvilio.prf.counter.Settings;
import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.ui.dialog.AboutDialog;
import cz.valvilio.prf.counter.ui.dialog.CreditsDialog;
import cz.valvilio.prf.counter.ui.dialog.ExceptionDialog;
import cz.valvilio.prf.counter.ui.tab.data.LocationsDataTab;
import cz.valvilio.prf.counter.ui.tab.data.SampleListTab;
import cz.valvilio.prf.counter.ui.tab.data.SpeciesDataTab;
import cz.valvilio.prf.counter.ui.tab.manualcounter.ManualCounterTab;
import cz.valvilio.prf.counter.ui.tab.settings.SettingsTab;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application root element, menu and playground for the windows.
 */
public class SceneRoot extends VBox {

    @FXML
    private TabPane playground;
    @FXML
    private Menu countMenu;
    @FXML
    private MenuItem countManualItem;
    @FXML
    private Menu optionsMenu;
    @FXML
    private MenuItem optionMenuItem;
    @FXML
    private CheckMenuItem muteMenuItem;
    @FXML
    private Menu langMenu;
    @FXML
    private Menu databaseMenu;
    @FXML
    private Menu dataMenu;
    @FXML
    private MenuItem dataLocationListItem;
    @FXML
    private MenuItem dataSpeciesListItem;
    @FXML
    private MenuItem dataSampleListItem;
    @FXML
    private Menu helpMenu;
    @FXML
    private MenuItem aboutMenuItem;
    @FXML
    private MenuItem creditsMenuItem;
    @FXML
    private MenuItem databaseWebOfMenuItem;

    /**
     * Live list of the tab pane's tabs, assigned in initialize; it is null until the FXML load
     * finishes, so getTabs and the tab actions depend on initialize having run first.
     */
    private ObservableList<Tab> tabs;

    private static final Logger LOGGER = LoggerFactory.getLogger(SceneRoot.class);
    private static final String FXML_RESOURCE = "/fxml/SceneRoot.fxml";
    /**
     * Both singletons are fetched during field initialisation, which runs before the constructor
     * body, so the translator's resource bundle is ready when the loader needs it.
     */
    private final Settings settings = Settings.getSettings();
    private final Translator translator = Translator.getTranslator();

    /**
     * Load the resources, create and initialize the user interface and show it
     * on screen after the JavaFx Application is started.
     *
     * @throws IOException when unable to load FXML resource
     */
    public SceneRoot() throws IOException {

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_RESOURCE));
        fxmlLoader.setResources(translator.getResources());
        // Setting this object as both controller and root means the template must use an fx:root
        // element and must not name its own controller.
        fxmlLoader.setController(this);
        fxmlLoader.setRoot(this);

        // Loading injects the @FXML fields and then calls the public no-argument initialize, so
        // the whole interface is wired before this constructor returns.
        fxmlLoader.load();
        LOGGER.debug("Scene created and shown.");
    }

    public void initialize() {
        // Adding to or removing from this list shows or hides tabs in the pane directly.
        tabs = playground.getTabs();

        initializeLangMenu();
        initializeDatabaseMenu();
        initializeOptionsMenu();

        // Runs after the menus are built, because it binds texts of items that the menu setup
        // relies on.
        languageBindings();

        // Opens the manual counter tab at startup when the settings ask for it. The event is never
        // read, so null is accepted.
        if (settings.isManualCounterStartUp()) {
            newCounter(null);
        }

        LOGGER.debug("Initialized successfully");
    }

    public void newCounter(ActionEvent event) {
        // Matches on the tab's class, so a second request only focuses the existing manual counter
        // tab.
        Optional<Tab> any = tabs.stream().filter(ManualCounterTab.class::isInstance).findAny();
        if (any.isPresent()) {
            playground.getSelectionModel().select(any.get());
            LOGGER.debug("Manual counter tab  is already opened.");
        } else {
            try {
                // If the constructor throws IOException, nothing is added to the tab list and the
                // user only sees the error dialog.
                ManualCounterTab wizard = new ManualCounterTab();
                tabs.add(wizard);
                playground.getSelectionModel().select(wizard);
                LOGGER.info("New manual counter tab added.");
            } catch (IOException exception) {
                LOGGER.error("Unable to initialize the ManualCounter init stage.", exception);
                // showAndWait blocks this handler until the user dismisses the dialog.
                new ExceptionDialog(Alert.AlertType.ERROR, exception, "exception.manualCounter.canNotCreate")
                        .showAndWait();
            }
        }
    }

    public void locationListAction(ActionEvent event) {
        LOGGER.debug("Opening location list tab action.");
        // Same single-instance pattern as newCounter, applied to the location data tab.
        Optional<Tab> any = tabs.stream().filter(LocationsDataTab.class::isInstance).findAny();
        if (any.isPresent()) {
            playground.getSelectionModel().select(any.get());
            LOGGER.debug("Location list tab is already opened.");
        } else {
            try {
                LocationsDataTab locationTab = new LocationsDataTab();
                tabs.add(locationTab);
                playground.getSelectionModel().select(locationTab);
                LOGGER.info("Location list opened.");
            } catch (IOException ex) {
                LOGGER.error("Unable to load fxml resources. ", ex);
                new ExceptionDialog(Alert.AlertType.ERROR, ex, "exception.settings.canNotLoad").showAndWait();
            }
            LOGGER.debug("Location list is opened.");
        }
    }

    public void speciesListAction(ActionEvent event) {
        LOGGER.debug("Opening species list tab action.");
        // Same single-instance pattern, applied to the species data tab.
        Optional<Tab> any = tabs.stream().filter(SpeciesDataTab.class::isInstance).findAny();
        if (any.isPresent()) {
            playground.getSelectionModel().select(any.get());
            LOGGER.debug("Species list tab is already opened.");
        } else {
            try {
                SpeciesDataTab speciesDataTab = new SpeciesDataTab();
                tabs.add(speciesDataTab);
                playground.getSelectionModel().select(speciesDataTab);
                LOGGER.info("Species list opened.");
            } catch (IOException ex) {
                LOGGER.error("Unable to load fxml resources. ", ex);
                new ExceptionDialog(Alert.AlertType.ERROR, ex, "exception.settings.canNotLoad").showAndWait();
            }
            LOGGER.debug("Species list is opened.");
        }
    }

    public void sampleListAction(ActionEvent event) {
        LOGGER.debug("Opening sample list tab action.");
        // Same single-instance pattern, applied to the sample list tab.
        Optional<Tab> any = tabs.stream().filter(SampleListTab.class::isInstance).findAny();
        if (any.isPresent()) {
            playground.getSelectionModel().select(any.get());
            LOGGER.debug("Sample list tab is already opened.");
        } else {
            try {
                SampleListTab sampleListTab = new SampleListTab();
                tabs.add(sampleListTab);
                playground.getSelectionModel().select(sampleListTab);
                LOGGER.info("Species list opened.");
            } catch (IOException ex) {
                LOGGER.error("Unable to load fxml resources. ", ex);
                new ExceptionDialog(Alert.AlertType.ERROR, ex, "exception.settings.canNotLoad").showAndWait();
            }
            LOGGER.debug("Species list is opened.");
        }
    }

    public void openWebConsole(ActionEvent event) {

        // Starting the server and launching the browser run on a separate thread so the JavaFX
        // thread stays responsive; every UI change from here goes through Platform.runLater.
        new Thread(() -> {
            try {
                LOGGER.info("Opening the H2 web console.");
                H2webServer.getInstance().openBrowser();
                // Shows the stop-server menu item only after the console was opened successfully.
                Platform.runLater(() -> databaseWebOfMenuItem.setVisible(true));

            } catch (ClassNotFoundException ex) {
                LOGGER.info("User has tried to run H2 web console when H2 dependencies are missing.");
                Platform.runLater(() -> {
                    Alert alert = new IconAlert(Alert.AlertType.INFORMATION);
                    Translator lang = Translator.getTranslator();
                    alert.setTitle(lang.getString("scene.appTitle"));
                    alert.setHeaderText(lang.getString("alert.title"));
                    alert.setContentText(lang.getString("alert.title"));
                    alert.show();
                });
            } catch (SQLException ex) {
                LOGGER.warn("Failed to start H2 web server", ex);
                // Dialogs must be built on the JavaFX thread.
                Platform.runLater(() -> new ExceptionDialog(Alert.AlertType.WARNING, ex, "exception.h2.canNotStart")
                        .showAndWait());
            } catch (Exception ex) {
                LOGGER.warn("Failed to open the web console", ex);
                Platform.runLater(() -> new ExceptionDialog(Alert.AlertType.WARNING, ex, "exception.h2.canNotOpen")
                        .showAndWait());
            }
        }).start();
    }

    /**
     * Runs on the JavaFX thread, so the menu item can be changed directly without
     * Platform.runLater.
     */
    public void stopWebDatabaseServerMenuAction(ActionEvent event) {
        try {
            if (H2webServer.getInstance().isRunning()) {
                H2webServer.stopH2Server();
            }
            // Visibility follows the server's real state after the stop attempt, so the item stays
            // visible if the server is still running.
            databaseWebOfMenuItem.setVisible(H2webServer.getInstance().isRunning());
        } catch (ClassNotFoundException ex) {
            LOGGER.warn("User has tried to close H2 web console when H2 dependencies are missing.");
        } catch (SQLException ex) {
            LOGGER.warn("Failed to stop the H2 web server", ex);
            // getInstance could not create a server, so none is running.
            databaseWebOfMenuItem.setVisible(false);
        }

    }

    public void settingsTabAction(ActionEvent event) {
        LOGGER.debug("Open settings tab action.");
        Optional<Tab> any = tabs.stream().filter(SettingsTab.class::isInstance).findAny();
        if (any.isPresent()) {
            playground.getSelectionModel().select(any.get());
            LOGGER.debug("Settings tab is already opened.");
        } else {
            // The SettingsTab constructor declares no checked exception, so unlike the data tabs
            // it needs no error dialog.
            SettingsTab settingsTab = new SettingsTab();
            tabs.add(settingsTab);
            playground.getSelectionModel().select(settingsTab);
        }
        LOGGER.debug("Settings tab is opened.");
    }

    public void aboutMenuAction(ActionEvent event) {
        new AboutDialog().showAndWait();
    }

    public void creditsMenuAction(ActionEvent event) {
        new CreditsDialog().showAndWait();
    }

    /**
     * Get playground component. The tab pane.
     *
     * @return tab pane element with all visible tabs
     */
    public TabPane getPlayground() {
        return playground;
    }

    /**
     * Get all currently visible tabs.
     *
     * @return list of tabs
     */
    public ObservableList<Tab> getTabs() {
        return tabs;
    }

    /**
     * Builds two mutually exclusive radio items whose user data holds the Locale to switch to;
     * neither starts selected, so the listener fires only on a user choice.
     */
    private void initializeLangMenu() {
        ToggleGroup toggleGroup = new ToggleGroup();

        RadioMenuItem enRadioItem = new RadioMenuItem("English");
        enRadioItem.setToggleGroup(toggleGroup);
        enRadioItem.setUserData(Locale.ENGLISH);

        RadioMenuItem czRadioItem = new RadioMenuItem("Česky");
        czRadioItem.setToggleGroup(toggleGroup);
        czRadioItem.setUserData(new Locale("cs", "CZ"));

        toggleGroup.selectedToggleProperty().addListener(o -> {
            // The selected toggle can become null when the group is cleared; in that case the
            // language is left unchanged.
            if (toggleGroup.getSelectedToggle() != null) {
                // The cast holds because only the two items above belong to this group, and each
                // carries a Locale.
                Locale l = (Locale) toggleGroup.getSelectedToggle().getUserData();
                translator.changeLanguage(l);
                // Persists the locale as its parts, for example cs and CZ for Czech, or en and an
                // empty country for Locale.ENGLISH.
                settings.setLanguage(l.getLanguage());
                settings.setCountry(l.getCountry());
                try {
                    // A failed store is only logged, so the new language still applies for this
                    // session.
                    settings.store();
                } catch (IOException ex) {
                    LOGGER.warn("Can not store language settings.", ex);
                }
            }
        });

        langMenu.getItems().addAll(enRadioItem, czRadioItem);
    }

    private void initializeDatabaseMenu() {
        try {
            // Probes the classpath for the H2 server class; the web console item is added only
            // when it loads.
            Class.forName("org.h2.tools.Server");
            MenuItem h2MenuItem = new MenuItem();
            // The text is bound to the translator, so it follows language changes like the menu
            // texts bound in languageBindings.
            h2MenuItem.textProperty().bind(translator.getStringBinding("menu.database.webConsole"));
            h2MenuItem.setOnAction(this::openWebConsole);
            databaseMenu.getItems().add(h2MenuItem);
        } catch (ClassNotFoundException ex) {
            LOGGER.info("H2 server is not pressent.");
        }
        // Hides the database menu entirely when it ends up with no items.
        if (databaseMenu.getItems().isEmpty()) {
            databaseMenu.setVisible(false);
        }
        LOGGER.info("Database menu initialized.");
    }

    private void initializeOptionsMenu() {
        // The saved state is applied before the listener is attached, so restoring it at startup
        // does not trigger a settings store.
        muteMenuItem.setSelected(settings.isMute());
        // Every toggle persists immediately; a failed store shows a blocking error dialog, but the
        // in-memory mute flag has already changed.
        muteMenuItem.selectedProperty().addListener((observable, oldValue, newValue) -> {
            settings.setMute(newValue);
            try {
                settings.store();
            } catch (IOException ex) {
                LOGGER.error("Could not store settings to.", ex);
                new ExceptionDialog(Alert.AlertType.ERROR, ex, "exception.settings.canNotStore").showAndWait();
            }
        });
        LOGGER.info("Options menu initialized.");
    }

    /**
     * Binds rather than sets each text, so all menu labels refresh automatically when the
     * translator switches language.
     */
    private void languageBindings() {
        countMenu.textProperty().bind(translator.getStringBinding("menu.count"));
        countManualItem.textProperty().bind(translator.getStringBinding("menu.count.manual"));

        optionsMenu.textProperty().bind(translator.getStringBinding("menu.options"));
        // The options item reuses the menu's own key, so both always show the same label.
        optionMenuItem.textProperty().bind(translator.getStringBinding("menu.options"));
        muteMenuItem.textProperty().bind(translator.getStringBinding("menu.options.mute"));
        langMenu.textProperty().bind(translator.getStringBinding("menu.language"));

        databaseMenu.textProperty().bind(translator.getStringBinding("menu.database"));
        databaseWebOfMenuItem.textProperty().bind(translator.getStringBinding("menu.database.webServerOf"));

        dataMenu.textProperty().bind(translator.getStringBinding("menu.data"));
        dataLocationListItem.textProperty().bind(translator.getStringBinding("menu.data.location"));
        dataSpeciesListItem.textProperty().bind(translator.getStringBinding("menu.data.species"));
        dataSampleListItem.textProperty().bind(translator.getStringBinding("menu.data.sample"));

        helpMenu.textProperty().bind(translator.getStringBinding("menu.help"));
        aboutMenuItem.textProperty().bind(translator.getStringBinding("menu.help.about"));
        creditsMenuItem.textProperty().bind(translator.getStringBinding("menu.help.credits"));
        LOGGER.debug("All texts have been bound correctly.");
    }
}
