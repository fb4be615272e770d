package cz.valvilio.prf.counter.ui.tab.data;

import cz.valvilio.prf.counter.Jukebox;
import cz.valvilio.prf.counter.dao.AbstractEntityDao;
import cz.valvilio.prf.counter.dao.impl.JpaFactory;
import cz.valvilio.prf.counter.entity.Sample;
import cz.valvilio.prf.counter.entity.Species;
import cz.valvilio.prf.counter.entity.SpeciesInSample;
import cz.valvilio.prf.counter.exceptions.DaoException;
import cz.valvilio.prf.counter.ui.IconAlert;
import cz.valvilio.prf.counter.ui.component.view.AbstractSampleView;
import cz.valvilio.prf.counter.ui.dialog.ExceptionDialog;
import cz.valvilio.prf.counter.ui.dialog.form.SpeciesInSampleFormDialog;
import cz.valvilio.prf.counter.ui.tab.TabController;
import cz.valvilio.prf.counter.ui.tab.manualcounter.ManualCounterTab;
import cz.valvilio.prf.counter.util.export.CsvSampleExporter;

import java.io.File;
import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class shows the detail view of a sample
 * Editation can be enabled in settings
 */
public class SampleDetailTab extends TabController {

    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SampleDetailTab.class);

    /**
     * Resource to load the FXML file
     */
    public static final String FXML_RESOURCE = "/fxml/tab/data/SampleDetailTab.fxml";
    /**
     * Table view containing species data
     */
    @FXML
    private TableView<SpeciesInSample> speciesTable;
    /**
     * Column used to display name
     */
    @FXML
    private TableColumn<SpeciesInSample, Species> speciesColumn;
    /**
     * Column used to display total
     */
    @FXML
    private TableColumn<SpeciesInSample, Integer> totalColumn;
    /**
     * Column used to display chambers
     */
    @FXML
    private TableColumn<SpeciesInSample, Integer> chambersColumn;

    /**
     * Column used to display percentage data
     */
    @FXML
    private TableColumn<SpeciesInSample, String> percentageColumn;
    /**
     * Column used to display number in m^3
     */
    @FXML
    private TableColumn<SpeciesInSample, String> inM3Column;
    /**
     * Column used to display number in dm^2
     */
    @FXML
    private TableColumn<SpeciesInSample, String> inDM2Column;
    /**
     * Column used to display number in dm^3
     */
    @FXML
    private TableColumn<SpeciesInSample, String> inDM3Column;
    @FXML
    private AbstractSampleView<Sample> sampleView;
    @FXML
    private MenuItem menuEdit;
    @FXML
    private MenuItem menuExport;
    @FXML
    private MenuItem menuSplitExport;
    @FXML
    private MenuItem menuRemove;
    @FXML
    private Button btnFork;

    /**
     * Sample to display details
     */
    private final Sample sample;
    /**
     * Data Access Object to persist changes
     */
    private final AbstractEntityDao<Sample> sampleDao;
    /**
     * Form to edit speciesInSample data
     */
    private SpeciesInSampleFormDialog editDialog;

    /**
     * The constructor needs an sample to display as a parameter
     *
     * @param sample the sample to display
     * @throws NullPointerException in case of null parameter
     * @throws IOException          in case of error during <code>fxml</code> file loading
     */
    public SampleDetailTab(final Sample sample) throws IOException, NullPointerException {
        super();
        // The null check must come before the FXML load, because initialize() runs inside load()
        // and reads sample.
        if (sample == null) {
            throw new NullPointerException(Sample.class.getName() + " cannot be null.");
        }
        // This must be assigned before load() for the same reason.
        this.sample = sample;
        LOGGER.info("View from FXML.");
        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource(SampleDetailTab.FXML_RESOURCE));
        fxmlLoader.setResources(translator.getResources());
        fxmlLoader.setController(this);
        fxmlLoader.setRoot(new HBox());
        this.setContent(fxmlLoader.load());
        LOGGER.debug("View loaded from FXML.");
        // This is assigned only after load(), so initialize() must not use sampleDao. Only the
        // action handlers, which run later, use it.
        sampleDao = JpaFactory.getSampleDao();
    }

    /**
     * Must containt initialization code
     * Must be public to be accessible from FXML
     */
    public void initialize() {
        // Setup language and data binding
        languageBindings();
        // Setup Tables
        tableInitialization();
        // Editability is read from settings once, when the tab is built.
        sampleView.setSample(sample);
        sampleView.setEditable(settings.isAllowedFinishedSampleEditing());
        // Any change reported by the view redraws the table, so the derived per-volume and
        // percentage columns are recomputed. The refresh is queued on the FX thread.
        sampleView.addSampleListener(() -> {
            Platform.runLater(() -> {
                speciesTable.refresh();
                LOGGER.debug("Species table refreshed.");
            });
            LOGGER.debug("Refreshing the Species table");
        });
        // The edit dialog is created later. Until then editDialog is null, which speciesEditAction
        // checks.
        Platform.runLater(() -> {
            // Dialog to edit species
            editDialog = new SpeciesInSampleFormDialog();
            editDialog.setEditForm(true);
        });
        // FXCollections.observableList wraps the sample's own species list rather than copying it.
        speciesTable.setItems(FXCollections.observableList(sample.getSpecies()));
        LOGGER.debug("Initialized.");
    }

    /**
     * Method to export the sample, uses FileChoser dialog
     *
     * @param event the event that fires the action
     */
    @FXML
    private void exportAction(ActionEvent event) {
        // The suggested file name is the location text, an underscore, the sample date in ISO
        // format and ".csv".
        FileChooser fileChooser = new FileChooser();
        //Set extension filter
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV", "*.csv"));
        fileChooser.setSelectedExtensionFilter(fileChooser.getExtensionFilters().get(0));
        // Set the name of the file to the location and the sample date in ISO format
        fileChooser.setInitialFileName(sample.getLocation()
                + "_"
                + sample.getSampleDate().format(DateTimeFormatter.ISO_DATE)
                + ".csv");
        fileChooser.titleProperty().bind(translator.getStringBinding("export.title").concat(sample));
        final File file = fileChooser.showSaveDialog(getTabPane().getScene().getWindow());
        // A null file means the save dialog was cancelled. Only RuntimeExceptions from the
        // exporter are caught.
        if (file != null) {
            try {
                new CsvSampleExporter().export(file, sample);
            } catch (RuntimeException e) { // When can not export file
                new ExceptionDialog(Alert.AlertType.WARNING, e, "exception.canNotExportSample").showAndWait();
            }
        }
    }

    /**
     * Opens a dialog to edit species data
     * Will update the sample if edited and store the data
     *
     * @param event the event to handle
     */
    @FXML
    private void speciesEditAction(ActionEvent event) {
        // Editing needs both the settings flag and the dialog created in initialize().
        if (settings.isAllowedFinishedSampleEditing() && editDialog != null) {
            editDialog.setSpeciesInSample(speciesTable.getSelectionModel().getSelectedItem());
            speciesTable.getSelectionModel().getSelectedItem();
            if (ButtonType.OK.equals(editDialog.showAndWait().get())) {
                try {
                    editDialog.getSpeciesInSample();
                    // The whole sample is persisted rather than the single SpeciesInSample entry.
                    sampleDao.update(sample);
                    Platform.runLater(() -> speciesTable.refresh());
                } catch (Exception exception) {
                    LOGGER.info("Can not persist sample", exception);
                    new ExceptionDialog(Alert.AlertType.WARNING, exception, "exception.canNotPersist").showAndWait();
                    // After a failed save the warning is shown and this tab is removed from its
                    // pane.
                    getTabPane().getTabs().remove(this);
                }
            }
        }
    }

    /**
     * Deletes data about single species from sample
     * The species in sample is deleted from sample, and then sample is stored in DB
     *
     * @param event the event to handle
     * @throws DaoException if can not delete species from sample for some reason
     */
    @FXML
    private void speciesRemoveAction(ActionEvent event) throws DaoException {
        // Removal is gated by the same setting as editing and needs an explicit OK. Closing the
        // dialog gives no result and removes nothing.
        if (settings.isAllowedFinishedSampleEditing()) {
            Alert confirmation = new IconAlert(Alert.AlertType.CONFIRMATION);
            confirmation.setTitle(translator.getString("confirmationDialog.title"));
            confirmation.setHeaderText(translator.getString("confirmationDialog.sample.edit"));
            confirmation.setOnShown(e -> Jukebox.THREE_BEEPS.play());
            Optional<ButtonType> dialogResult = confirmation.showAndWait();
            if (dialogResult.isPresent() && ButtonType.OK.equals(dialogResult.get())) {
                // The selected entry is removed from the sample's list through the table's
                // wrapper of it, then the whole sample is saved. A DaoException propagates out of
                // the handler.
                speciesTable.getItems().remove(speciesTable.getSelectionModel().getSelectedItem());
                sampleDao.saveOrUpdate(sample);
                speciesTable.refresh();
            }
        }
    }

    /**
     * Event to fork the sample in manual counter
     *
     * @param event not used (uses button)
     */
    @FXML
    private void forkSampleAction(ActionEvent event) {
        // The new counter tab is built on a later pulse, then added to this tab's pane and
        // selected. An IOException from its FXML load shows a warning instead.
        Platform.runLater(() -> {
            ManualCounterTab manualCounterTab;
            try {
                manualCounterTab = new ManualCounterTab();
                manualCounterTab.forkSample(sample);
                super.getTabPane().getTabs().add(manualCounterTab);
                super.getTabPane().getSelectionModel().select(manualCounterTab);
            } catch (IOException e) {
                LOGGER.error("Unable to duplicate sample.", e);
                new ExceptionDialog(Alert.AlertType.WARNING, e, "data.sample.exception.canForkSample").showAndWait();
            }
        });
    }

    /**
     * Initialize language bindings
     */
    private void languageBindings() {
        // Tab title
        this.textProperty().set(sample.toString());
        // Unlike the tab title set above, these headers are bound and follow language changes.
        speciesColumn.textProperty().bind(translator.getStringBinding("grid.species.species"));
        totalColumn.textProperty().bind(translator.getStringBinding("counter.total"));
        chambersColumn.textProperty().bind(translator.getStringBinding("counter.chambers"));
        percentageColumn.textProperty().bind(translator.getStringBinding("speciesInSample.percentage"));
        inM3Column.textProperty().bind(translator.getStringBinding("speciesInSample.inM3"));
        inDM2Column.textProperty().bind(translator.getStringBinding("speciesInSample.inDM2"));
        inDM3Column.textProperty().bind(translator.getStringBinding("speciesInSample.inDM3"));
        menuEdit.textProperty().bind(translator.getStringBinding("counter.details"));
        menuExport.textProperty().bind(translator.getStringBinding("data.menu.export"));
        menuSplitExport.textProperty().bind(translator.getStringBinding("data.menu.export"));
        menuRemove.textProperty().bind(translator.getStringBinding("data.menu.removeSpecies"));
        btnFork.textProperty().bind(translator.getStringBinding("data.sample.fork"));
        LOGGER.debug("Language initialized.");
    }

    /**
     * Initializes table column bindings to specific members
     */
    private void tableInitialization() {
        // These names must match properties or getters on SpeciesInSample. A mismatch leaves the
        // cells empty instead of failing.
        speciesColumn.setCellValueFactory(new PropertyValueFactory<>("species"));
        totalColumn.setCellValueFactory(new PropertyValueFactory<>("count"));
        chambersColumn.setCellValueFactory(new PropertyValueFactory<>("chambers"));
        // The format is read once, so a later settings change needs a new tab. It is a
        // java.util.Formatter pattern, e.g. "%.2f" shows 0.5 as "0.50".
        final String numberFormat = settings.getDecimalFormat();
        percentageColumn.setCellValueFactory(param -> Bindings.format(numberFormat, param.getValue().getPercentage()));
        inDM2Column.setCellValueFactory(param -> Bindings.format(numberFormat, param.getValue().getIndPerDM2()));
        inM3Column.setCellValueFactory(param -> Bindings.format(numberFormat, param.getValue().getIndPerM3()));
        inDM3Column.setCellValueFactory(param -> Bindings.format(numberFormat, param.getValue().getIndPerDM3()));
        // Edit and remove menu items stay disabled while no row is selected.
        menuEdit.disableProperty().bind(speciesTable.getSelectionModel().selectedItemProperty().isNull());
        menuRemove.disableProperty().bind(speciesTable.getSelectionModel().selectedItemProperty().isNull());
        LOGGER.debug("Table initialized.");
    }
}
