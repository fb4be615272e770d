/*
 * Shows the per-species results of the sample being counted in a table, next to a form bound to
 * the same sample wrapper. From here the user can go back to counting, save progress, finish the
 * sample, or open a species detail dialog. The constructor loads the FXML with this object as both
 * root and controller, which triggers initialize(). initialize() binds the labels, sets up the
 * columns, binds the form and puts the wrapper's species list, already sorted by order in the
 * superclass constructor, into the table. Saving goes through the inherited storeSample, which
 * builds a Sample from the wrapper and saves it through the sample DAO.
 */
package cz.valvilio.prf.counter.ui.tab.manualcounter.phase;

import cz.valvilio.prf.counter.entity.Species;
import cz.valvilio.prf.counter.exceptions.DaoException;
import cz.valvilio.prf.counter.ui.tab.manualcounter.ManualCounterTab;
import cz.valvilio.prf.counter.ui.tab.manualcounter.dialog.SpeciesInSampleWrapperFormDialog;
import cz.valvilio.prf.counter.ui.tab.manualcounter.form.SampleWrapperForm;
import cz.valvilio.prf.counter.ui.tab.manualcounter.model.SampleWrapper;
import cz.valvilio.prf.counter.ui.tab.manualcounter.model.SpeciesInSampleWrapper;

import java.io.IOException;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sample overview phase.
 */
public class OverviewPhase extends PhaseController {
    private static final Logger LOGGER = LoggerFactory.getLogger(OverviewPhase.class);

    /** The FXML resource path.**/
    public static final String FXML_RESOURCE = "/fxml/tab/manualCounter/phase/OverviewPhase.fxml";

    @FXML
    private TableView<SpeciesInSampleWrapper> speciesTable;

    @FXML
    private TableColumn<SpeciesInSampleWrapper, Species> speciesColumn;

    @FXML
    private TableColumn<SpeciesInSampleWrapper, Integer> totalColumn;

    @FXML
    private TableColumn<SpeciesInSampleWrapper, Integer> chambersColumn;

    @FXML
    private TableColumn<SpeciesInSampleWrapper, String> percentageColumn;

    @FXML
    private TableColumn<SpeciesInSampleWrapper, String> inM3Column;

    @FXML
    private TableColumn<SpeciesInSampleWrapper, String> inDM2Column;

    @FXML
    private TableColumn<SpeciesInSampleWrapper, String> inDM3Column;

    @FXML
    private SampleWrapperForm sampleForm;

    @FXML
    private Button stornoBtn;

    @FXML
    private Button btnStoreProgress;

    @FXML
    private Button finishBtn;

    @FXML
    private MenuItem menuDetails;

    /**
     * Creates new Sample overview phase controller.
     *
     * @param wizard corresponding wizard (for toggling the phases)
     * @param sampleWrapper corresponding sampleWrapper
     * @throws IOException if the FXML file is not loaded properly
     */
    public OverviewPhase(ManualCounterTab wizard, SampleWrapper sampleWrapper) throws IOException {
        // The superclass sorts the wrapper's species list by order before the FXML is loaded, so
        // the table later shows the species in that order.
        super(wizard, sampleWrapper);
        LOGGER.debug("Loading Overview stage.");

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_RESOURCE));
        // Resources are set before load() so translated keys in the FXML resolve; load() injects
        // the @FXML fields and then calls initialize().
        fxmlLoader.setResources(translator.getResources());
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        fxmlLoader.load();

        LOGGER.debug("Overview stage loaded.");
    }

    /**
     * Initializes the Sample overview phase controller.
     * All the tables are initialized here with values.
     */
    @Override
    public void initialize() throws DaoException {
        super.initialize();
        languageBindings();
        tableInitialization();
        sampleForm.bindSampleWrapper(sampleWrapper);
        // Form edits can change the values the table cells display. The refresh is queued with
        // Platform.runLater, so it runs later on the FX thread, after the form's change has been
        // handled.
        sampleForm.addListener(c -> {
            Platform.runLater(() -> {
                speciesTable.refresh();
                LOGGER.debug("Species table refreshed.");
            });
            LOGGER.debug("Refreshing the Species table");
        });
        // The table uses the wrapper's own list, so later changes to that list appear without
        // setting the items again.
        speciesTable.setItems(sampleWrapper.getSpeciesInSampleList());
        LOGGER.debug("Overview phase initialized.");
    }

    /**
     * Switches to the chambers counting phase of the counter stage.
     * 
     * @param event Not used
     */
    public void backAction(ActionEvent event) {
        // No save happens in this method; the wizard is simply switched back to counting.
        wizard.countSample();
    }

    /**
     * Stores the current sample and continues counting.
     *
     * @param event not used
     * @throws DaoException if {@link PhaseController#storeSample(boolean)} fails
     */
    public void storeProgressAction(ActionEvent event) throws DaoException {
        // The whole phase is disabled during the save so its buttons cannot be pressed again. The
        // finally block re-enables it even when the DAO throws, and the exception then propagates
        // to the caller.
        setDisable(true);
        try {
            // Stores the sample with finished set to false, which is the flag InitPhase's
            // unfinished list queries for.
            super.storeSample(false);
        } finally {
            setDisable(false);
        }
    }

    /**
     * Finishes the current Sample and stores the final Sample into the database.
     *
     * @param event not used
     * @throws DaoException if {@link PhaseController#storeSample(boolean)} fails
     */
    @Override
    public void forceExitWizard(ActionEvent event) throws DaoException {
        // The sample is stored as finished before the wizard exits. If the save throws, the exit
        // call is never reached and the wizard stays open.
        super.storeSample(true);
        wizard.forceExitWizard();
    }

    /**
     * Shows a dialog with some details about the selected Species.
     *
     * @param event not used
     */
    public void showSpeciesDetailAction(ActionEvent event) {
        // The Details menu item is disabled while no row is selected, so when triggered from that
        // menu the selected item is non-null.
        new SpeciesInSampleWrapperFormDialog(this.speciesTable.getSelectionModel().getSelectedItem()).showAndWait();
    }

    /**
     * Binds column headers, buttons and the menu item to translator bindings so they follow
     * language changes.
     */
    public void languageBindings() {
        speciesColumn.textProperty().bind(translator.getStringBinding("grid.species.species"));
        totalColumn.textProperty().bind(translator.getStringBinding("counter.total"));
        chambersColumn.textProperty().bind(translator.getStringBinding("counter.chambers"));
        percentageColumn.textProperty().bind(translator.getStringBinding("speciesInSample.percentage"));
        inM3Column.textProperty().bind(translator.getStringBinding("speciesInSample.inM3"));
        inDM2Column.textProperty().bind(translator.getStringBinding("speciesInSample.inDM2"));
        inDM3Column.textProperty().bind(translator.getStringBinding("speciesInSample.inDM3"));

        stornoBtn.textProperty().bind(translator.getStringBinding("manualCounter.overview.back"));
        btnStoreProgress.textProperty().bind(translator.getStringBinding("manualCounter.other.storeProgress"));
        finishBtn.textProperty().bind(translator.getStringBinding("manualCounter.overview.finish"));
        menuDetails.textProperty().bind(translator.getStringBinding("counter.details"));
    }

    /**
     * Prepare the Species table for work.
     */
    private void tableInitialization() {
        // PropertyValueFactory finds a property or getter with that name on each row object by
        // reflection; for example, "total" uses totalProperty() or getTotal().
        speciesColumn.setCellValueFactory(new PropertyValueFactory<>("species"));
        totalColumn.setCellValueFactory(new PropertyValueFactory<>("total"));
        chambersColumn.setCellValueFactory(new PropertyValueFactory<>("chambers"));
        // The pattern is read from settings once, when the table is set up, and each cell factory
        // below captures this value.
        String numberFormat = settings.getDecimalFormat();
        System.out.println(numberFormat);
        // Bindings.format applies the pattern with String.format rules in the default locale, so
        // the pattern must consume one numeric argument. For example, a pattern of "%.2f" would
        // show 12.345 as 12.35.
        percentageColumn.setCellValueFactory((TableColumn.CellDataFeatures<SpeciesInSampleWrapper, String> param) -> Bindings.format(numberFormat, param.getValue().getPercentage()));
        inDM2Column.setCellValueFactory((TableColumn.CellDataFeatures<SpeciesInSampleWrapper, String> param) -> Bindings.format(numberFormat, param.getValue().getIndPerDM2()));
        inM3Column.setCellValueFactory((TableColumn.CellDataFeatures<SpeciesInSampleWrapper, String> param) -> Bindings.format(numberFormat, param.getValue().getIndPerM3()));
        inDM3Column.setCellValueFactory((TableColumn.CellDataFeatures<SpeciesInSampleWrapper, String> param) -> Bindings.format(numberFormat, param.getValue().getIndPerDM3()));

        // Ties the Details menu item's enabled state to whether a table row is selected.
        menuDetails.disableProperty().bind(speciesTable.getSelectionModel().selectedItemProperty().isNull());
    }
}
