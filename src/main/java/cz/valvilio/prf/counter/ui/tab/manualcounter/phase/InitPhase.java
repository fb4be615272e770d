/*
 * Controls the first screen of the manual counter wizard. It lists stored samples in two tabs,
 * shows the selected one in a sample view, and lets the user fork or finish that sample through
 * the wizard or start a new one. The FXML load in the constructor injects the controls and then
 * calls initialize(). initialize() wires the selection listeners and starts two background threads
 * that fetch finished and unfinished samples from the sample DAO. The last non-null list selection
 * is kept in the sample field, and that is what the fork and finish actions pass to the wizard.
 */
package cz.valvilio.prf.counter.ui.tab.manualcounter.phase;

import cz.valvilio.prf.counter.entity.Sample;
import cz.valvilio.prf.counter.exceptions.DaoException;
import cz.valvilio.prf.counter.ui.component.view.AbstractSampleView;
import cz.valvilio.prf.counter.ui.dialog.ExceptionDialog;
import cz.valvilio.prf.counter.ui.tab.manualcounter.ManualCounterTab;

import java.io.IOException;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initial phase controller.
 *
 * @see PhaseController
 */
public class InitPhase extends PhaseController {
    private static final Logger LOGGER = LoggerFactory.getLogger(InitPhase.class);

    /**
     * FXML resource file path for proper wizard loading.
     */
    public static final String FXML_RESOURCE = "/fxml/tab/manualCounter/phase/InitPhase.fxml";

    /**
     * Injected by FXMLLoader from the FXML; these fields stay null until load() in the constructor
     * has run.
     */
    @FXML
    private AbstractSampleView<Sample> sampleView;

    @FXML
    private Tab tabFinished;

    @FXML
    private Tab tabUnFinished;

    @FXML
    private Button btnFork;

    @FXML
    private Button btnExit;

    @FXML
    private Button btnFinish;

    @FXML
    private Button btnNew;

    @FXML
    private ListView<Sample> unfinishedSamples;

    @FXML
    private ListView<Sample> finishedSamples;

    /**
     * Inner Sample storage.
     */
    private Sample sample;


    /**
     * Creates new Initial phase controller.
     * @param wizard corresponding wizard (for toggling stages)
     * @throws IOException if the FXML file is not loaded properly
     */
    public InitPhase(ManualCounterTab wizard) throws IOException {
        // No sample wrapper exists yet in this phase, so the superclass leaves its sample wrapper
        // and species list null.
        super(wizard, null);
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_RESOURCE));
        // Resources must be set before load() so the translated keys in the FXML resolve.
        // setRoot(this) makes this HBox the FXML root, and load() injects the @FXML fields and
        // then calls initialize().
        fxmlLoader.setResources(translator.getResources());
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        fxmlLoader.load();
    }

    /**
     * Initializes the initial phase controller.
     * All list selections are listened.
     *
     * @throws DaoException if {@link #sampleDao} fails
     */
    @Override
    public void initialize() throws DaoException {
        super.initialize();
        languageBindings();
        // Both lists share one listener body, so a selection in either list drives the same sample
        // view and buttons.
        listListener(finishedSamples);
        listListener(unfinishedSamples);
        // Switching between the Finished and Unfinished tabs clears both selections. Each list
        // listener then sees null and disables the sample view, so a sample from the hidden tab is
        // not left open for editing.
        tabFinished.getTabPane().getSelectionModel().selectedItemProperty().addListener(o -> {
            LOGGER.debug("Samples tab selection model chaged.");
            finishedSamples.getSelectionModel().clearSelection();
            unfinishedSamples.getSelectionModel().clearSelection();
        });

        // Edits in the sample view can change what the list cells display, so both lists are
        // redrawn with refresh(), which keeps the same items.
        sampleView.addSampleListener(() -> {
            LOGGER.debug("Samples has been changed.");
            finishedSamples.refresh();
            unfinishedSamples.refresh();
        });

        // The DAO query runs off the FX application thread so the window does not block, and the
        // list is only touched on the FX thread through Platform.runLater. The two loads run
        // concurrently, but each writes only its own list, so their finishing order does not
        // matter.
        new Thread(() -> {
            try {
                HashMap<String, Object> searchCriteria = new HashMap<>();
                // Finished samples are fetched for every counter type.
                searchCriteria.put("finished", true);

                ObservableList<Sample> samples = FXCollections.observableArrayList(sampleDao.findAll(searchCriteria));

                Platform.runLater(() -> {
                    finishedSamples.setItems(samples);
                });
            } catch (Exception e) {
                // On failure the list keeps the items it had from the FXML, and a warning dialog
                // is shown on the FX thread.
                LOGGER.warn("Failed to load finished samples from database.", e);
                Platform.runLater(() -> new ExceptionDialog(Alert.AlertType.WARNING, e, "manualCounter.exception.load.unfinished").show());
            }
        }).start();

        new Thread(() -> {
            try {
                HashMap<String, Object> searchCriteria = new HashMap<>();
                searchCriteria.put("finished", false);
                // Unfinished samples are limited to the manual counter type, so only samples this
                // wizard works with appear here.
                searchCriteria.put("counterType", "MANUAL_COUNTER");

                ObservableList<Sample> samples = FXCollections.observableArrayList(sampleDao.findAll(searchCriteria));

                Platform.runLater(() -> {
                    unfinishedSamples.setItems(samples);
                });
            } catch (Exception e) {
                LOGGER.warn("Failed to load unfinished samples from database.", e);
                Platform.runLater(() -> new ExceptionDialog(Alert.AlertType.WARNING, e, "manualCounter.exception.load.unfinished").show());
            }
        }).start();
    }

    /**
     * Attaches a selection listener that loads the newly selected sample into the view. Finished
     * samples are shown read-only with Finish disabled, while Fork is enabled for any sample. A
     * null selection only disables the view and leaves the buttons and the sample field as they
     * were.
     */
    private void listListener(ListView<Sample> listView) {
        listView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                sample = newValue;

                sampleView.setSample(sample);
                btnFinish.setDisable(sample.isFinished());
                btnFork.setDisable(false);
                sampleView.setEditable(!sample.isFinished());
            }
            sampleView.setDisable(newValue == null);
        });
    }

    /**
     * Bind the stage controller's labels with the current translation.
     */
    private void languageBindings() {
        // Bindings, rather than one-off setText calls, keep these labels following the translator
        // when the language changes.
        tabFinished.textProperty().bind(translator.getStringBinding("manualCounter.init.tabFinished"));

        tabUnFinished.textProperty().bind(translator.getStringBinding("manualCounter.init.tabUnFinished"));

        btnExit.textProperty().bind(translator.getStringBinding("btn.exit"));
        btnFinish.textProperty().bind(translator.getStringBinding("btn.finish"));
        btnFork.textProperty().bind(translator.getStringBinding("manualCounter.init.fork"));
        btnNew.textProperty().bind(translator.getStringBinding("manualCounter.init.newSample"));

        LOGGER.debug("Labels texts have been bound.");
    }

    /**
     * @param event not used
     * @see PhaseController#forceExitWizard(ActionEvent)
     */
    @Override
    public void forceExitWizard(ActionEvent event) {
        wizard.forceExitWizard();
    }

    /**
     * Creates new editable Sample with properties inherit
     * from the selected Sample in the list view.
     *
     * @param event not used
     */
    public void forkSampleAction(ActionEvent event) {
        // The null check covers Fork being pressed before any list item has been selected.
        try {
            if (sample != null) {
                wizard.forkSample(sample);
            }
        } catch (IOException e) {
            new ExceptionDialog(Alert.AlertType.ERROR, e, "exception.manualCounter.canNotLoadStage").showAndWait();
        }
    }

    /**
     * Get's user to the "New sample" phase.
     *
     * @param event not used
     */
    public void newAction(ActionEvent event) {
        try {
            wizard.newSample();
        } catch (IOException e) {
            showCanNotShowLoadStage(e);
        }
    }

    /**
     * Continues to the data entry phase.
     *
     * @param event not used
     */
    public void finishSampleAction(ActionEvent event) {
        // As with fork, nothing happens until a sample has been selected. A stage that fails to
        // load is logged and reported in a modal error dialog.
        try {
            if (sample != null) {
                wizard.finishSample(sample);
            }
        } catch (IOException e) {
            showCanNotShowLoadStage(e);
        }
    }

    private void showCanNotShowLoadStage(IOException e) {
        LOGGER.error("Unable to initialize the ManualCounter COUNTING stage.", e);
        new ExceptionDialog(Alert.AlertType.ERROR, e, "exception.manualCounter.canNotLoadStage").showAndWait();
    }

    /**
     * List cells are redrawn so their text is rebuilt after a language change; the tab and button
     * labels follow through their bindings.
     */
    @Override
    public void langChange() {
        finishedSamples.refresh();
        unfinishedSamples.refresh();
    }

}
