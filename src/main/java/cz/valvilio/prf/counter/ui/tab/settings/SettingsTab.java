package cz.valvilio.prf.counter.ui.tab.settings;

import cz.valvilio.prf.counter.Jukebox;
import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.exceptions.FxmlTemplateLoadingException;
import cz.valvilio.prf.counter.ui.IconAlert;
import cz.valvilio.prf.counter.ui.dialog.ExceptionDialog;
import cz.valvilio.prf.counter.ui.tab.TabController;
import cz.valvilio.prf.counter.ui.tab.settings.form.GeneralForm;
import cz.valvilio.prf.counter.ui.tab.settings.form.ManualCounterForm;
import cz.valvilio.prf.counter.ui.tab.settings.form.SettingsAbstractForm;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tab with all the application settings.
 * Compound of {@linkplain TabPane tab pane}
 * with {@linkplain Tab tabs}
 * for each individual {@linkplain SettingsAbstractForm settings form}.
 * A number of {@linkplain Button buttons} is also provided to store the edited data into
 * the application configuration.
 * <p>
 * Stored settings take effect only after the application is restarted.
 */
public class SettingsTab extends TabController {
    /**
     * Static logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SettingsTab.class);

    /**
     * Tab's FXML file path.
     */
    public static final String FXML_TAB = "/fxml/tab/settings/SettingsTab.fxml";

    /**
     * FXML injected content of the general form.
     */
    @FXML
    private GeneralForm generalForm;
    /**
     * FXML injected content of the manual counter form.
     */
    @FXML
    private ManualCounterForm manualCounterForm;

    /**
     * FXML injected content of the inner tabs which hold all the appropriate form within.
     */
    @FXML
    private TabPane innerTabPane;

    /**
     * FXML injected general tab.
     */
    @FXML
    private Tab generalTab;
    /**
     * FXML injected manual counter tab.
     */
    @FXML
    private Tab manualCounterTab;

    /**
     * Apply and OK are enabled and disabled by the form change listeners; Cancel is always
     * enabled.
     */
    @FXML
    private Button okBtn;
    @FXML
    private Button applyBtn;
    @FXML
    private Button cancelBtn;

    /**
     * Creates tab content by loading the FXML and adding it to the tab.
     *
     * @throws FxmlTemplateLoadingException The FXML file could not be loaded or it is not formatted
     *                                      for this class.
     */
    public SettingsTab() {
        LOGGER.info("Loading Settings tab from FXML.");
        // The controller is set before load() so the FXML fills the @FXML fields of this instance
        // and calls its initialize(); the loaded VBox root becomes the tab content.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_TAB));
        // Resources must be set before load() so that the FXML's translated keys resolve.
        fxmlLoader.setResources(Translator.getTranslator().getResources());
        fxmlLoader.setController(this);
        fxmlLoader.setRoot(new VBox());
        try {
            setContent(fxmlLoader.load());
        } catch (IOException ex) {
            // The error dialog blocks until dismissed, so the user sees the cause before the
            // constructor fails and no partly built tab is returned.
            new ExceptionDialog(Alert.AlertType.ERROR, ex, "exception.settings.canNotLoad").showAndWait();
            throw new FxmlTemplateLoadingException("Could not load the Setting tab.", ex);
        }
        LOGGER.debug("Settings tab loaded from FXML.");
    }

    /**
     * Called upon attempt to {@linkplain Tab#setOnCloseRequest(EventHandler) close this tab}.
     * Logs the action and removes this tab from the {@linkplain #getTabPane() tabPane}.
     */
    public void closeRequestAction(Event event) {
        LOGGER.debug("CloseRequest action");
        // Requires this tab to be in a pane, since getTabPane() is null otherwise.
        getTabPane().getTabs().remove(this);
    }

    /**
     * Called upon attempt to {@linkplain Button perform OK operation}.
     * Logs the action and applies the changes of all forms.
     */
    public void okAction(ActionEvent event) {
        LOGGER.debug("OK action");
        applyChanges();
    }

    /**
     * Called upon attempt to {@linkplain Button perform Apply operation}.
     * Logs the action and applies the changes.
     */
    public void applyAction(ActionEvent event) {
        LOGGER.debug("Apply action");

        //    Determine active tab
        Tab selected = innerTabPane.getSelectionModel().getSelectedItem();
        // Stays false when neither known tab is selected, so no information alert is shown.
        boolean stored = false;
        //    Apply the change to that tab
        if (selected == generalTab) {
            // The selected tab is matched by identity against the injected Tab instances.
            stored = applyChanges(generalForm);
        } else if (selected == manualCounterTab) {
            stored = applyChanges(manualCounterForm);
        }

        //    Log the event and inform the user only in case of success
        if (stored) {
            LOGGER.info("New settings stored.");
            // show() is non-modal, so the handler returns at once.
            new Alert(Alert.AlertType.INFORMATION, translator.getString("information.settings.restart")).show();
        }
    }

    /**
     * Called upon attempt to {@linkplain Button perform Cancel operation}.
     * Logs the action and closes this tab by removing it from the {@link #getTabPane()}.
     */
    public void cancelAction(ActionEvent event) {
        LOGGER.debug("Cancel action");
        getTabPane().getTabs().remove(this);
    }

    /**
     * Applies changes for each form one by one.
     * If all forms were stored, application information is displayed.
     * <strong>It is obvious that this method should be executed in the UI thread all together.</strong>
     *
     * @return {@code true} if all forms were successfully stored, {@code false} otherwise.
     */
    private boolean applyChanges() {
        // The forms are stored in order, and each one calls settings.store() on its own. If the
        // manual counter form fails, the general form is already written.
        boolean stored = applyChanges(generalForm);
        // The manual counter form is tried only if the general form succeeded.
        if (stored) {
            stored = applyChanges(manualCounterForm);
            LOGGER.info("New settings stored.");
        }

//    Log the event and inform the user only in case of success
        if (stored) {
            //    Let the user know that new settings are applied only after application restart
            Alert alert = new IconAlert(Alert.AlertType.INFORMATION);
            alert.setHeaderText(translator.getString("information.settings.restart"));
            alert.setTitle(translator.getString("dialog.information.title"));
            alert.show();
        }
        return stored;
    }

    /**
     * Apply changes from the supplied form. If the form is not
     * {@linkplain SettingsAbstractForm#isValid() valid}, nothing will be updated.
     * Application settings will be as well stored to its configuration file.
     * <p>
     * If the action was successfully completed, form
     * {@linkplain SettingsAbstractForm#changedProperty() is no longer changed}.
     * If not, form will stay with the same changed state as the method has been called.
     *
     * @param form The form which contains the new data to be applied.
     * @return {@code true} if the form was {@linkplain SettingsAbstractForm#isValid() valid} and the
     * data were successfully {@linkplain SettingsAbstractForm#commitValues() committed} to the
     * application settings and consequently stored to the configuration file, {@code false} otherwise.
     */
    private boolean applyChanges(SettingsAbstractForm form) {
        try {
            // An invalid form is neither committed nor stored; the user only hears the beep.
            if (form.isValid()) {
                form.commitValues();
                // This runs after commitValues() so the stored file holds the new values.
                settings.store();
                // Cleared only once stored. This fires the listeners from
                // registerFormChangeListener, which update Apply and OK and drop the tab's
                // "changed" style.
                form.setChanged(false);
                return true;
            } else {
                Jukebox.BAD_BEEP.play();
                return false;
            }
        } catch (IOException ex) {
            // A storage failure is shown in a blocking error dialog and counts as not stored.
            LOGGER.error("Could not store settings to.", ex);
            new ExceptionDialog(Alert.AlertType.ERROR, ex, "exception.settings.canNotStore").showAndWait();
            return false;
        }
    }

    /**
     * Initializes icons and labels content, closing handler and changed forms listeners.
     */
    public void initialize() {
        LOGGER.debug("Initializing the texts.");

        // Bound texts follow the translator's current language. A bound text cannot be set
        // directly without unbinding first.
        bindTexts();

        //    Set close request event handler
        setOnCloseRequest(this::closeRequestAction);

        //    Update tab styles and the enabled property of all buttons based on changes of each form separately
        registerFormChangeListener(generalForm, generalTab);
        // Both listeners drive the same two buttons: Apply follows the form that changed, OK stays
        // enabled while either form is changed.
        registerFormChangeListener(manualCounterForm, manualCounterTab);

        //    On inner tab change, the apply button is enabled only when the form of the
        //    selected tab has changed
        innerTabPane.getSelectionModel().selectedItemProperty()
                .addListener((observable, oldValue, newValue) ->
                        applyBtn.setDisable(!(newValue == generalTab && generalForm.isChanged()
                                || newValue == manualCounterTab && manualCounterForm.isChanged())));

        //    Change this tab style if ANY form is changed
        generalForm.changedProperty().or(manualCounterForm.changedProperty())
                .addListener((observable, oldValue, newValue) -> {
                    // The OR binding notifies only when its result flips, so the outer tab keeps
                    // "changed" while at least one form is changed.
                    if (newValue) {
                        getStyleClass().add("changed");
                    } else {
                        getStyleClass().remove("changed");
                    }
                });

        //    Update all forms for editing
        generalForm.setEditForm(true);
        manualCounterForm.setEditForm(true);

        LOGGER.debug("Initialization finished.");
    }

    /**
     * Register change listener for the {@link SettingsAbstractForm#changedProperty() changed} property
     * of the given form which, on change, updates tab style and significant buttons availability.
     *
     * @param form The form to register change listener to.
     * @param tab  The tab to update style of.
     * @throws NullPointerException Any of the parameters is {@code null}.
     */
    private void registerFormChangeListener(SettingsAbstractForm form, Tab tab) {
        form.changedProperty().addListener((observable, oldValue, newValue) -> {
            //    Change the tab style
            if (newValue) {
                // Change listeners fire only when the value actually flips, so this listener
                // alternates add and remove and never adds the class twice.
                tab.getStyleClass().add("changed");
            } else {
                tab.getStyleClass().remove("changed");
            }
            //    Enable or disable the apply button
            applyBtn.setDisable(!newValue);
            //    Enable or disable the ok button, which stays enabled while any form is changed
            okBtn.setDisable(!generalForm.isChanged() && !manualCounterForm.isChanged());
        });
    }

    /**
     * Bind this tab as well as its child's text to {@link #translator}.
     */
    private void bindTexts() {
        // A bound property cannot be set directly, so changing these texts elsewhere requires
        // unbinding first.
        textProperty().bind(translator.getStringBinding("settings.tab"));
        okBtn.textProperty().bind(translator.getStringBinding("btn.ok"));
        applyBtn.textProperty().bind(translator.getStringBinding("btn.apply"));
        cancelBtn.textProperty().bind(translator.getStringBinding("btn.cancel"));
        generalTab.textProperty().bind(translator.getStringBinding("settings.general"));
        manualCounterTab.textProperty().bind(translator.getStringBinding("settings.manualCounter"));
        LOGGER.debug("Labels text bind to language bundle.");
    }
}
