/*
 * Controller for a tab that lists finished samples from a DAO and lets the user show, fork, delete
 * and export them. The constructor loads the FXML with this object as its controller, and
 * FXMLLoader then calls initialize to bind the button texts and enabled states to the list
 * selection. Initialize also schedules creation of the filter dialog for a later pulse.
 * filterAction runs the DAO query on a background thread and hands the results back to the FX
 * thread through Platform.runLater. The loaded list then feeds the show, fork, remove and export
 * actions.
 */
package cz.valvilio.prf.counter.ui.tab.data;

import cz.valvilio.prf.counter.Jukebox;
import cz.valvilio.prf.counter.dao.AbstractEntityDao;
import cz.valvilio.prf.counter.dao.impl.JpaFactory;
import cz.valvilio.prf.counter.entity.Sample;
import cz.valvilio.prf.counter.exceptions.DaoException;
import cz.valvilio.prf.counter.ui.IconAlert;
import cz.valvilio.prf.counter.ui.component.view.AbstractSampleView;
import cz.valvilio.prf.counter.ui.dialog.ExceptionDialog;
import cz.valvilio.prf.counter.ui.dialog.filter.SampleFilterDialog;
import cz.valvilio.prf.counter.ui.dialog.form.ExportDialog;
import cz.valvilio.prf.counter.ui.tab.TabController;
import cz.valvilio.prf.counter.ui.tab.manualcounter.ManualCounterTab;
import cz.valvilio.prf.counter.util.export.CsvSampleExporter;
import cz.valvilio.prf.counter.util.export.XlsxSampleExporter;

import java.io.File;
import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Controller for the SampleListTab
 */
public class SampleListTab extends TabController {

  private static final Logger LOGGER = LoggerFactory.getLogger(SampleListTab.class);

  /**
   * The FXML file path with the {@link SampleListTab} content
   */
  public static final String FXML_RESOURCE = "/fxml/tab/data/SampleListTab.fxml";

  @FXML
  private Button btnShow;
  @FXML
  private Label  labelId;
  @FXML
  private Button btnFilter;
  @FXML
  private Button btnExport;
  @FXML
  private Button btnExportAll;
  @FXML
  private Button btnRemove;
  @FXML
  private Button btnStore;
  @FXML
  private Label iDLabel;
  @FXML
  private Pane  entityEditPane;

  @FXML
  private ListView<Sample> sampleListView;

  @FXML
  private AbstractSampleView<Sample> sampleView;

  @FXML
  private Button btnFork;

  /**
   * Assigned in initialize; filterAction and removeAction use it, so neither works before
   * initialize has run.
   */
  private AbstractEntityDao<Sample>  sampleDao;
  /**
   * Stays null until the Platform.runLater block in initialize runs, so filterAction depends on
   * that block having executed first.
   */
  private SampleFilterDialog filterDialog;

  /**
   * Default Constructor
   * <p>
   *   Load FXML and set its controller to this value (and it's children controller)
   * </p>
   *
   * @throws IOException if the FXML can be either not found or not loaded
   */
  public SampleListTab() throws IOException {
    LOGGER.info("Loading Data tab from FXML.");
    // The resources are set before load so that resource keys referenced in the FXML resolve; the
    // loaded node, with the supplied HBox as root, becomes the tab content.
    final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_RESOURCE));
    fxmlLoader.setResources(translator.getResources());
    fxmlLoader.setController(this);

    fxmlLoader.setRoot(new HBox());
    setContent(fxmlLoader.load());
    LOGGER.debug("Settings tab loaded from FXML.");
  }

  /**
   * {@inheritDoc}
   * <p>
   *   This method binds disable property to ListView selection, load langugage resources, set some listeners, etc.
   * </p>
   */
  public void initialize() {
    LOGGER.debug("Initializing the texts");
    bindTexts();

    // With MULTIPLE selection this property holds only the most recently selected item, but it is
    // null exactly when nothing is selected, so the four buttons below are disabled only in that
    // case.
    final ReadOnlyObjectProperty<Sample> selectedItemProperty = sampleListView.getSelectionModel().selectedItemProperty();
    btnShow.disableProperty().bind(selectedItemProperty.isNull());
    btnRemove.disableProperty().bind(selectedItemProperty.isNull());
    btnExport.disableProperty().bind(selectedItemProperty.isNull());
    btnFork.disableProperty().bind(selectedItemProperty.isNull());

    // Keeps the ID label and the detail view in step with the selection; the view is editable only
    // when settings allow editing finished samples and a sample is actually selected.
    selectedItemProperty.addListener((observable, oldValue, newValue) -> {
      if (newValue != null) {
        iDLabel.setText(String.valueOf(newValue.getId()));
      } else {
        iDLabel.setText(null);
      }
      sampleView.setSample(newValue);
      final boolean editable = settings.isAllowedFinishedSampleEditing() && newValue != null;
      sampleView.setEditable(editable);
    });

    // When the view reports a change to its sample, the list is redrawn so that the cells show the
    // edited values.
    sampleView.addSampleListener(sampleListView::refresh);

    // Set SelectionMode to Multiple in order to allow selection of several samples
    sampleListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

    sampleDao = JpaFactory.getSampleDao();


    // Deferred to a later pulse; if the start-up setting is on, filterAction runs immediately,
    // which opens the filter dialog before any samples are loaded.
    Platform.runLater(() -> {
      filterDialog = new SampleFilterDialog();
      LOGGER.debug("Filter Dialog ready.");

      if (settings.isDataFilterOnStart()) {
        filterAction(new ActionEvent(this, this));
      }
    });
  }

  @FXML
  public void showAction(final ActionEvent event) throws IOException {
    // Opens a new detail tab for the selected sample and switches to it; each call adds another
    // tab.
    final SampleDetailTab sampleDetailTab = new SampleDetailTab(sampleListView.getSelectionModel().selectedItemProperty().get());
    super.getTabPane().getTabs().add(sampleDetailTab);
    super.getTabPane().getSelectionModel().select(sampleDetailTab);
  }

  @FXML
  private void forkSampleAction(final ActionEvent event) {
    // The new counter tab gets a copy of the selected sample through forkSample; if the tab's
    // loading throws IOException, a warning is shown and no tab is added.
    Platform.runLater(() -> {
      try {
        final ManualCounterTab manualCounterTab = new ManualCounterTab();
        manualCounterTab.forkSample(sampleListView.getSelectionModel().selectedItemProperty().get());
        super.getTabPane().getTabs().add(manualCounterTab);
        super.getTabPane().getSelectionModel().select(manualCounterTab);
      } catch (final IOException e) {
        LOGGER.error("Unable to duplicate sample.", e);
        new ExceptionDialog(Alert.AlertType.WARNING, e, "data.sample.exception.canForkSample").showAndWait();
      }
    });
  }

  @FXML
  public void filterAction(ActionEvent event) {
    // Only OK starts a query; cancelling or closing the dialog leaves the current list untouched.
    final Optional<ButtonType> result = filterDialog.showAndWait();
    if (result.isPresent() && ButtonType.OK.equals(result.get())) {
      LOGGER.debug("Loading items.");

      // Disabled while the background query runs, so a second query cannot start concurrently.
      // It is enabled again when the query ends, whether or not it failed.
      btnFilter.setDisable(true);

      new Thread(() -> {
        // Finished samples only !!
        final Map<String, Object> searchParams = filterDialog.getFilterParams();
        // Forced to true after the user's filter values are read, so the list only ever contains
        // finished samples whatever the dialog returns.
        searchParams.put("finished", true);

        try {
          // The DAO query runs off the FX thread; every change to controls below is posted back
          // through Platform.runLater.
          final ObservableList<Sample> samples = FXCollections.observableArrayList(sampleDao.findAll(searchParams));
          Platform.runLater(() -> {
            sampleListView.setItems(samples);
            btnFilter.setDisable(false);
            // Export-all is enabled only when the query returned at least one sample.
            btnExportAll.setDisable(samples.isEmpty());
            LOGGER.debug("Items successfully loaded.");
          });
        } catch (DaoException e) {
          LOGGER.error("Failed to load all the available samples.", e);
          // On failure the filter button is enabled again and the previous list stays on screen.
          Platform.runLater(() -> {
            btnFilter.setDisable(false);
            new ExceptionDialog(Alert.AlertType.WARNING, e, "manualCounter.exception.load.unfinished").showAndWait();
          });
        }
      }).start();
    }
  }

  @FXML
  private void exportAction(final ActionEvent event) {
    // Two or more selected samples go to the array overload (ExportDialog, CSV only). A single
    // sample goes to the file-chooser overload, so selecting 3 samples opens ExportDialog while
    // selecting 1 opens a save dialog.
    final ObservableList<Sample> selectedItems = sampleListView.getSelectionModel().getSelectedItems();
    if (selectedItems.isEmpty()) {
      return;
    }

    try {
      final boolean exported;
      if (selectedItems.size() > 1) {
        exported = exportSample(selectedItems.toArray(new Sample[selectedItems.size()]));
      } else {
        exported = exportSample(selectedItems.get(0));
      }

      // Both overloads return false when the user cancels, so the confirmation sound and alert
      // appear only after a file was written.
      if (exported) {
        final Alert alert = new IconAlert(Alert.AlertType.INFORMATION);
        alert.setTitle(translator.getString("dialog.information.title"));
        alert.setHeaderText(translator.getString("export.finished"));
        alert.setOnShown(e -> Jukebox.THREE_BEEPS.play());
        alert.showAndWait();
      }

    } catch (RuntimeException e) {
      // Mainly reached from the array overload; the single-sample overload catches and reports its
      // own RuntimeException.
      new ExceptionDialog(Alert.AlertType.WARNING, e, "exception.canNotExportSample").showAndWait();
    }
  }

  @FXML
  private void exportAllAction(final ActionEvent event) {
    // Uses the same branching as exportAction, but on every sample currently listed instead of the
    // selection.
    final ObservableList<Sample> items = sampleListView.getItems();
    if (items.isEmpty()) {
      return;
    }

    try {
      boolean exported = false;
      if (items.size() > 1) {
        exported = exportSample(items.toArray(new Sample[items.size()]));
      } else {
        exported = exportSample(items.get(0));
      }

      if (exported) {
        final Alert alert = new IconAlert(Alert.AlertType.INFORMATION);
        alert.setTitle(translator.getString("dialog.information.title"));
        alert.setHeaderText(translator.getString("export.finished"));
        alert.setOnShown(e -> Jukebox.THREE_BEEPS.play());
        alert.showAndWait();
      }

    } catch (RuntimeException e) {
      new ExceptionDialog(Alert.AlertType.WARNING, e, "exception.canNotExportSample").showAndWait();
    }
  }

  @FXML
  public void removeAction(final ActionEvent event) {
    // Only the single selected item is deleted, even under multiple selection; it leaves the list
    // only if the DAO delete did not throw.
    final Alert alert = new Alert(Alert.AlertType.CONFIRMATION, translator.getString("confirmationDialog.sample.delete"), ButtonType.YES, ButtonType.CANCEL);
    alert.showAndWait().ifPresent(b -> {
      if (ButtonType.YES.equals(b)) {
        final Sample sample = sampleListView.getSelectionModel().selectedItemProperty().get();
        try {
          sampleDao.delete(sample);
          sampleListView.getItems().remove(sample);
        } catch (final Exception e) {
          new ExceptionDialog(Alert.AlertType.WARNING, e, "exception.canNotRemove").showAndWait();
        }
      }
    });
  }

  /**
   * The texts are bound rather than set, so they follow language changes without further calls.
   */
  private void bindTexts() {
    textProperty().bind(translator.getStringBinding("dataTab.sample.tab"));

    LOGGER.debug("Binding texts to language bundle...");
    btnFilter.textProperty().bind(translator.getStringBinding("data.sampleList.filter"));
    btnShow.textProperty().bind(translator.getStringBinding("data.sampleList.show"));
    btnRemove.textProperty().bind(translator.getStringBinding("data.sampleList.remove"));
    btnExport.textProperty().bind(translator.getStringBinding("data.sampleList.export"));
    btnExportAll.textProperty().bind(translator.getStringBinding("data.sampleList.exportAll"));
    btnFork.textProperty().bind(translator.getStringBinding("data.sample.fork"));
    LOGGER.debug("Buttons text bind to language bundle.");

    labelId.textProperty().bind(translator.getStringBinding("id"));
    LOGGER.debug("Labels text bind to language bundle.");
  }

  /**
   * Exports one sample; the format follows the extension of the chosen file name. Returns true
   * only when a file was written, and false on cancel or on a reported error.
   */
  private boolean exportSample(final Sample sample) {
    final FileChooser fileChooser = new FileChooser();

    final FileChooser.ExtensionFilter csvFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
    final FileChooser.ExtensionFilter xlsxFilter = new FileChooser.ExtensionFilter("Excel files (*.xlsx)", "*.xlsx");
    fileChooser.getExtensionFilters().addAll(csvFilter, xlsxFilter);
    fileChooser.setSelectedExtensionFilter(csvFilter);

    // For location "Brno" and sample date 2020-05-03 this gives "Brno_2020-05-03"; the extension
    // comes from the chooser.
    fileChooser.setInitialFileName(
          sample.getLocation()
        + "_"
        + sample.getSampleDate().format(DateTimeFormatter.ISO_DATE));
    fileChooser.titleProperty().bind(translator.getStringBinding("export.title").concat(sample));

    final File file = fileChooser.showSaveDialog(getTabPane().getScene().getWindow());
    if (file != null) {
      try {
        // The name decides the format, not the selected filter: a name ending in ".xlsx" gets
        // XLSX, and any other name gets CSV.
        if (file.getName().endsWith(".xlsx")) {
          new XlsxSampleExporter().export(file, sample);
        } else {
          new CsvSampleExporter().export(file, sample);
        }
        return true;
      } catch (final RuntimeException e) {
        LOGGER.error("Unable to export sample.", e);
        new ExceptionDialog(Alert.AlertType.WARNING, e, "exception.canNotExportSample").showAndWait();
        return false;
      }
    }
    return false;
  }

  private boolean exportSample(final Sample[] samples) {
    final ExportDialog exportDialog = new ExportDialog();
    // An empty dialog result makes get() throw NoSuchElementException, a RuntimeException that
    // both calling actions catch. Path and calculation type come from the dialog, and the output
    // is always CSV.
    if (ButtonType.OK.equals(exportDialog.showAndWait().get())) {
      new CsvSampleExporter().export(
            new File(exportDialog.getPath())
          , exportDialog.getCalculationType()
          , samples);
      return true;
    }

    return false;
  }

  @Override
  public void langChange() {
    // Only a redraw is needed, because the cells render their text on each refresh.
    sampleListView.refresh();
  }
}
