/*
 * Species variant of the generic data tab. After the base initialize, it binds the tab title and
 * installs a species edit form and the species DAO. Adding a species runs a duplicate check on
 * genus and species before saving, and removal asks for confirmation first. Export writes every
 * listed species to CSV, import reads a CSV or XLSX file through SpeciesImporter, and the list is
 * sorted by each species' string form.
 */
package cz.valvilio.prf.counter.ui.tab.data;

import cz.valvilio.prf.counter.dao.AbstractEntityDao;
import cz.valvilio.prf.counter.dao.impl.JpaFactory;
import cz.valvilio.prf.counter.entity.Species;
import cz.valvilio.prf.counter.ui.IconAlert;
import cz.valvilio.prf.counter.ui.dialog.ExceptionDialog;
import cz.valvilio.prf.counter.ui.dialog.form.SpeciesFormDialog;
import cz.valvilio.prf.counter.ui.form.AbstractEntityForm;
import cz.valvilio.prf.counter.ui.form.SpeciesForm;
import cz.valvilio.prf.counter.util.export.CsvSpeciesExporter;
import cz.valvilio.prf.counter.util.importer.SpeciesImporter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpeciesDataTab extends DataTab<Species> {

  private static final Logger LOGGER = LoggerFactory.getLogger(SpeciesDataTab.class);

  public SpeciesDataTab() throws IOException {
  }

  @Override
  public void initialize() {
    // The base initialize runs first, so the title binding and the form and DAO set here override
    // whatever it set.
    super.initialize();
    textProperty().bind(translator.getStringBinding("dataTab.species.tab"));

    LOGGER.debug("Binding the change of values.");

    try {
      // If the form's FXML fails to load, the error is logged and the tab continues without an
      // edit form.
      AbstractEntityForm<Species> entityEditForm = new SpeciesForm();
      entityEditForm.setEditForm(true);
      super.setEntityForm(entityEditForm);
    } catch (IOException ex) {
      LOGGER.error("Can not load SpeciesEditForm from fxml", ex);
    }

    super.setDao(JpaFactory.getSpeciesDao());
    LOGGER.debug("Initialization finished.");
  }

  @FXML
  @Override
  public void removeEntityAction(final ActionEvent event) {
    final Alert alert = new Alert(Alert.AlertType.CONFIRMATION, translator.getString("confirmationDialog.species.delete"), ButtonType.YES, ButtonType.CANCEL);
    alert.showAndWait().ifPresent(b -> {
      if (ButtonType.YES.equals(b)) {
        final Species species = entityListView.getSelectionModel().selectedItemProperty().get();
        // The selection may be empty after the user confirms, so nothing is deleted in that case.
        if (species != null) {
          try {
            super.getDao().delete(species);
            entityListView.getItems().remove(species);
          } catch (final Exception e) {
            new ExceptionDialog(Alert.AlertType.WARNING, e, "exception.canNotRemove").showAndWait();
          }
        }
      }
    });
  }

  @FXML
  @Override
  public void addNewEntityAction(final ActionEvent event) {
    final AbstractEntityDao<Species> speDao = super.getDao();
    // The duplicate check looks for any stored species with the same genus and species and reports
    // a duplicate if one is found. If none is found, or the DAO query throws (a warning is shown),
    // the dialog's own check decides.
    final SpeciesFormDialog dialog = new SpeciesFormDialog() {
      @Override
      public boolean checkDuplicity(boolean showError) {
        try {
          final Species s = getSpecies();

          final HashMap<String, Object> searchCriteria = new HashMap<>();
          searchCriteria.put("genus", s.getGenus());
          searchCriteria.put("species", s.getSpecies());

          if (!speDao.findAll(searchCriteria).isEmpty()) {
            if (showError) {
              final Alert alert = new IconAlert(Alert.AlertType.ERROR, SpeciesDataTab.this.translator.getString("speciesFormDialog.duplicity"));
              alert.showAndWait();
            }
            return true;
          }
        } catch (Exception ex) {
          new ExceptionDialog(Alert.AlertType.WARNING, ex, "exception.canNotPersist").showAndWait();
        }
        return super.checkDuplicity(showError);
      }
    };
    dialog.setSpecies(new Species());
    dialog.showAndWait().ifPresent(b -> {
      if (ButtonType.OK.equals(b)) {
        final Species s = dialog.getSpecies();
        try {
          // The entity returned by saveOrUpdate is added, not the dialog's instance; the refresh
          // and the re-sort run on a later pulse.
          entityListView.getItems().add(super.getDao().saveOrUpdate(s));
          Platform.runLater(() -> {
            entityListView.refresh();
            sortEntityList();
          });
        } catch (Exception ex) {
          new ExceptionDialog(Alert.AlertType.WARNING, ex, "exception.canNotPersist").showAndWait();
        }
      }
    });
  }

  @FXML
  @Override
  public void exportAction(final ActionEvent event) {
    final FileChooser fileChooser = new FileChooser();
    fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV", "*.csv"));
    fileChooser.setSelectedExtensionFilter(fileChooser.getExtensionFilters().get(0));
    fileChooser.setInitialFileName("export_species.csv");
    fileChooser.titleProperty().bind(translator.getStringBinding("export.title"));

    final File file = fileChooser.showSaveDialog(getTabPane().getScene().getWindow());
    if (file != null) {
      try {
        // Every species currently listed is exported, not just the selection.
        new CsvSpeciesExporter().export(file, entityListView.getItems());
      } catch (RuntimeException e) {
        LOGGER.error("Unable to export species.", e);
        new ExceptionDialog(Alert.AlertType.WARNING, e, "exception.canNotExportSpecies").showAndWait();
      }
    }
  }

  @FXML
  @Override
  public void importAction(final ActionEvent event){
    final FileChooser fileChooser = new FileChooser();
    // A single filter admits both .csv and .xlsx files.
    fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("CSV", "*.csv", "*.xlsx"));
    fileChooser.titleProperty().bind(translator.getStringBinding("import.title"));

    final File file = fileChooser.showOpenDialog(getTabPane().getScene().getWindow());
    if (file != null) {
      try {
        // The importer receives the DAO and the list view itself rather than returning results to
        // this method.
        new SpeciesImporter().importer(file, getDao(), entityListView);
      } catch (RuntimeException e) {
        LOGGER.error("Unable to import species.", e);
        new ExceptionDialog(Alert.AlertType.WARNING, e, "exception.canNotImportSpecies").showAndWait();
      }
    }
  }

  @Override
  public void sortEntityList() {
    // An empty list is left as it is.
    if (!entityListView.getItems().isEmpty()) {
      final ObservableList<Species> list = entityListView.getItems();
      // Sorts in place with String.compareTo on toString, which is case-sensitive: "Zea" sorts
      // before "abies" because uppercase letters come first.
      list.sort((o1, o2) -> o1.toString().compareTo(o2.toString()));
      entityListView.setItems(list);
    }
  }
}
