/*
 * Builds the settings step of the manual counter wizard, where the user picks the species to
 * count, their shortcut keys and sounds. The constructor loads the FXML layout with this object as
 * both root and controller, and initialize binds translated texts, loads the sorted species list
 * and installs listeners. Two observable lists are kept in step: the inherited speciesInSampleList
 * holds the model rows, and crates holds one set of grid controls per row. Adding a model row adds
 * a crate, which is placed in the grid; removing a crate removes its model row and redraws the
 * grid. nextPhase validates everything before handing over to the counting step, and
 * newSpeciesDialog saves a new species and may add a row for it.
 */
package cz.valvilio.prf.counter.ui.tab.manualcounter.phase;

import cz.valvilio.prf.counter.Jukebox;
import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.dao.AbstractEntityDao;
import cz.valvilio.prf.counter.dao.params.OrderParam;
import cz.valvilio.prf.counter.entity.Species;
import cz.valvilio.prf.counter.exceptions.DaoException;
import cz.valvilio.prf.counter.ui.IconAlert;
import cz.valvilio.prf.counter.ui.dialog.ConfirmationDialog;
import cz.valvilio.prf.counter.ui.dialog.ExceptionDialog;
import cz.valvilio.prf.counter.ui.dialog.form.SpeciesFormDialog;
import cz.valvilio.prf.counter.ui.tab.manualcounter.ManualCounterTab;
import cz.valvilio.prf.counter.ui.tab.manualcounter.component.SpeciesInSampleWrapperOptionsCrate;
import cz.valvilio.prf.counter.ui.tab.manualcounter.form.SampleWrapperForm;
import cz.valvilio.prf.counter.ui.tab.manualcounter.model.SampleWrapper;
import cz.valvilio.prf.counter.ui.tab.manualcounter.model.SpeciesInSampleWrapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingPhase1 extends PhaseController {
    private static final Logger LOGGER = LoggerFactory.getLogger(SettingPhase1.class);

    /**
     * Classpath location of the layout loaded in the constructor.
     */
    public static final String FXML_RESOURCE = "/fxml/tab/manualCounter/phase/SettingPhase_1.fxml";

    // FXML
    @FXML
    private SampleWrapperForm sampleForm;

    /**
     * Header labels for the left crate of each grid row; each of these fields is filled in by FXML
     * injection.
     */
    @FXML private Label labStop;
    @FXML private Label labSound;
    @FXML private Label labShort;
    @FXML private Label labSpecies;

    @FXML private Button btnAdd;
    @FXML private Button stornoBtn;
    @FXML private Button nextBtn;
    @FXML private Button newSpeciesBtn;

    /**
     * Holds the header row, the crates two per row and btnAdd below them; both refreshSpeciesGrid
     * and the crates listener write to it.
     */
    @FXML private GridPane speciesGrid;

    @FXML private Label labDetail;
    /**
     * Header labels repeated for the right crate of each row.
     */
    @FXML private Label labStop2;
    @FXML private Label labSound2;
    @FXML private Label labShort2;
    @FXML private Label labSpecies2;

    // fields
    private final ObservableList<SpeciesInSampleWrapperOptionsCrate> crates;
    /**
     * All species sorted by genus, then species; passed to every crate and extended by
     * newSpeciesDialog.
     */
    private final ObservableList<Species> speciesCachedList;


    public SettingPhase1(ManualCounterTab wizard, SampleWrapper sampleWrapper) throws IOException {
        super(wizard, sampleWrapper);
        this.wizard = wizard;

        // Both lists must exist before load(), because FXMLLoader injects the @FXML fields there
        // and calls the controller's no-argument initialize, which fills them.
        crates = FXCollections.observableArrayList();
        speciesCachedList = FXCollections.observableArrayList();

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_RESOURCE));
        fxmlLoader.setResources(translator.getResources());
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        fxmlLoader.load();
    }

    @Override
    public void initialize() throws DaoException {
        initializeLanguageBinding();
        // The species list must be loaded before any crate is built, because every crate receives
        // it.
        speciesCachedList.addAll(speciesDao.findAll(null, Arrays.asList(
                new OrderParam("genus", OrderParam.Direction.ASCENT),
                new OrderParam("species", OrderParam.Direction.ASCENT))
        ));
        // The listeners go in before the blank row is added below, so that the row gets its crate
        // and grid position from the listener.
        initializeCrateListeners();

        // entity is null Inicialization phase
        if (speciesInSampleList.size() > 0) {
            // These rows existed before the listener was installed, so their crates are created
            // here directly; each new crate still fires the crates listener, which places it in
            // the grid.
            speciesInSampleList.forEach(
                    speciesInSampleWrapper -> crates.add(new SpeciesInSampleWrapperOptionsCrate(speciesCachedList, crates, speciesInSampleWrapper))
            );
        } else {
            // An empty sample starts with one blank row, so the grid never opens without a line to
            // fill.
            speciesInSampleList.add(new SpeciesInSampleWrapper());
        }

        // Binds the sample fields of the form to the shared sample model.
        sampleForm.bindSampleWrapper(sampleWrapper);
        LOGGER.debug("Wizard SETTING stage inicializied.");
    }

    /**
     * Clears the species grid and rebuilds it: header row first, then the
     * {@link SpeciesInSampleWrapperOptionsCrate}s two per row, and the add button below them.
     */
    public void refreshSpeciesGrid() {
        speciesGrid.getChildren().clear();
        // The nine header labels cover two crates side by side: columns 0 to 4 for the left crate,
        // with labDetail over its remove control, and columns 5 to 8 for the right one.
        speciesGrid.addRow(0, labStop, labShort, labSound, labSpecies, labDetail, labStop2, labShort2, labSound2, labSpecies2);

        int size = crates.size();
        int row = 0;
        for (int i = 0; i < size; i++) {
            SpeciesInSampleWrapperOptionsCrate crate = crates.get(i);
            // Pairs crates into rows: i=0 and i=1 go to row 1, and i=2 goes to row 2. addRow
            // appends to nodes already in the row, so the second crate of a pair lands in columns
            // 5 to 9.
            if (i % 2 == 0) {
                row++;
            }
            speciesGrid.addRow(row, crate.getOnBox(), crate.getKeyPickerButton(),
                    crate.getSoundBox(), crate.getSpeciesSelectBox(), crate.getRemoveMe());
        }
        // Puts the button one row below the last crate row. For 3 crates, round(1.5)=2, so the
        // button goes to row 4 while the crates fill rows 1 and 2. With no crates it goes to row
        // 2.
        speciesGrid.add(btnAdd, 4, (int)Math.round(crates.size() / 2.0f)+2);

        LOGGER.debug("Species grid was refreshed.");
    }


    // Adds a new empty species line.
    @FXML
    private void addLine(ActionEvent event) {
        SpeciesInSampleWrapper wrapper = new SpeciesInSampleWrapper();
        // The speciesInSampleList listener turns the new wrapper into a crate and a grid row.
        speciesInSampleList.add(wrapper);
    }


    // Go to next wizard phase action.
    @FXML
    private void nextPhase(ActionEvent event) {
        // Checks run in order and stop at the first failure: the form, then a species on every
        // row, then a shortcut on every row. Each failure shows an alert that beeps when shown.
        if (!sampleForm.isValid()) {
            Alert alert = new IconAlert(Alert.AlertType.INFORMATION);
            alert.setTitle(translator.getString("dialog.information.title"));
            alert.setHeaderText(Translator.getTranslator().getString("manualCounter.setting.form.invalid"));
            alert.setOnShown(ev -> Jukebox.BAD_BEEP.play());
            alert.showAndWait();
            return;
        }

        Optional<SpeciesInSampleWrapperOptionsCrate> withoutSpecies = crates.stream()
                .filter(c -> c.getSpeciesInSampleWrapper().speciesProperty().isNull().get()).findFirst();
        if (withoutSpecies.isPresent()) {
            // Focus moves to the first offending control so the user can fix it right after
            // closing the alert.
            withoutSpecies.get().getSpeciesSelectBox().requestFocus();
            Alert alert = new IconAlert(Alert.AlertType.INFORMATION);
            alert.setTitle(translator.getString("dialog.information.title"));
            alert.setHeaderText(Translator.getTranslator().getString("manualCounter.setting.dialog.allSpecies"));
            alert.setOnShown(ev -> Jukebox.BAD_BEEP.play());
            alert.showAndWait();
            return;
        }

        Optional<SpeciesInSampleWrapperOptionsCrate> withoutShortCut = crates.stream()
                .filter(c -> c.getSpeciesInSampleWrapper().shortCutProperty().isEmpty().get()).findFirst();
        if (withoutShortCut.isPresent()) {
            withoutShortCut.get().getKeyPickerButton().requestFocus();
            Alert alert = new IconAlert(Alert.AlertType.INFORMATION);
            alert.setTitle(translator.getString("dialog.information.title"));
            alert.setHeaderText(Translator.getTranslator().getString("manualCounter.setting.dialog.allShortcuts"));
            alert.setOnShown(ev -> Jukebox.BAD_BEEP.play());
            alert.showAndWait();
            return;
        }
        // Reached only when every check has passed.
        wizard.countSample();
    }

    /*
    Shows the new species dialog, saves the species and optionally adds a species line for it
     */
    public void newSpeciesDialog() {
        // The anonymous dialog below queries this DAO for species with the same genus and species.
        AbstractEntityDao<Species> speDao = speciesDao;
        SpeciesFormDialog speciesDialog = new SpeciesFormDialog() {
            @Override
            public boolean checkDuplicity(boolean showError) {
                try {
                    Species s = this.getSpecies();
                    HashMap<String, Object> searchCriteria = new HashMap<>();
                    searchCriteria.put("genus", s.getGenus());
                    searchCriteria.put("species", s.getSpecies());

                    if (!speDao.findAll(searchCriteria).isEmpty()) {
                        if (showError) {
                            new Alert(Alert.AlertType.ERROR,
                                    SettingPhase1.this.translator.getString("speciesFormDialog.duplicity"))
                                    .showAndWait();
                        }
                        return true;
                    }
                } catch (Exception ex) {
                    new ExceptionDialog(Alert.AlertType.WARNING, ex, "exception.canNotPersist").showAndWait();
                }
                return super.checkDuplicity(showError);
            }
        };

        speciesDialog.setSpecies(new Species());
        Optional<ButtonType> result = speciesDialog.showAndWait();
        // Only OK saves. Closing the dialog or pressing another button discards the entered
        // species.
        if (result.isPresent() && ButtonType.OK.equals(result.get())) {
            try {
                Species s = speciesDao.saveOrUpdate(speciesDialog.getSpecies());
                // The saved entity returned by the DAO is cached, so it is offered in the crates'
                // species choices.
                speciesCachedList.add(s);

                String property;
                // The setting decides between asking the user every time and using a stored
                // answer. Either way, the result is a code compared with "Y" and "N" below.
                if (settings.isManualCounterNewSpecies()) {
                    ConfirmationDialog confirmationDialog = new ConfirmationDialog(Alert.AlertType.CONFIRMATION,
                            "manualCounter.countPhase.newSpecies",
                            ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);

                    Optional<ButtonType> showAndWait = confirmationDialog.showAndWait();
                    if (!showAndWait.isPresent()) {
                        return;                 // no answer
                    }

                    ButtonBar.ButtonData buttonData = showAndWait.get().getButtonData();
                    // The ButtonData type codes are "Y" for YES, "N" for NO and "C" for
                    // CANCEL_CLOSE. Cancel therefore matches no case, and the species stays saved
                    // without a new row, as with No.
                    property = buttonData.getTypeCode();
                } else {
                    property = settings.getManualCounterNewSpeciesValue();
                }

                switch (property) {
                    case "Y":
                        SpeciesInSampleWrapper wrapper = new SpeciesInSampleWrapper();
                        wrapper.setSpecies(s);
                        // Adding the wrapper creates its crate and grid row through the listener.
                        speciesInSampleList.add(wrapper);
                        break;
                    case "N":
                        break;
                }

            } catch (Exception e) {
                // Catches failures of the save and of the follow-up question. The species may
                // already be stored if the failure came after saveOrUpdate.
                new ExceptionDialog(Alert.AlertType.INFORMATION, e, "exception.canNotPersist").showAndWait();
            }
        }
    }

    private void initializeLanguageBinding() {

        // Binds texts to translator bindings instead of setting them once, so they follow a change
        // of language.
        labStop.textProperty().bind(translator.getStringBinding("grid.species.stop"));
        labSound.textProperty().bind(translator.getStringBinding("grid.species.sound"));
        labShort.textProperty().bind(translator.getStringBinding("grid.species.shortcut"));
        labSpecies.textProperty().bind(translator.getStringBinding("grid.species.species"));
        btnAdd.textProperty().bind(translator.getStringBinding("btn.add"));

        labStop2.textProperty().bind(translator.getStringBinding("grid.species.stop"));
        labSound2.textProperty().bind(translator.getStringBinding("grid.species.sound"));
        labShort2.textProperty().bind(translator.getStringBinding("grid.species.shortcut"));
        labSpecies2.textProperty().bind(translator.getStringBinding("grid.species.species"));

        stornoBtn.textProperty().bind(translator.getStringBinding("btn.storno"));
        nextBtn.textProperty().bind(translator.getStringBinding("manualCounter.setting.nextPhase"));
        newSpeciesBtn.textProperty().bind(translator.getStringBinding("btn.newSpecies"));

        LOGGER.debug("Language bindings created.");
    }

    @SuppressWarnings({"unchecked", "rawtypes"}) // expected
    private void initializeCrateListeners() {
        // Listener for observaleList of SpeciesInSample change
        speciesInSampleList.addListener(((ListChangeListener) c -> {
            while (c.next()) {
                if (c.wasAdded()) {
                    // Takes the first element of each added range and builds a crate for it, which
                    // then fires the crates listener.
                    SpeciesInSampleWrapper speciesInSampleWrapper = (SpeciesInSampleWrapper) c.getAddedSubList()
                            .get(0);
                    crates.add(new SpeciesInSampleWrapperOptionsCrate(speciesCachedList, crates, speciesInSampleWrapper));
                    LOGGER.debug("New SpeciesInSample was added."); // ListSync
                    // With continue, a change that both adds and removes is handled only as an
                    // addition.
                    continue;
                }
                if (c.wasRemoved()) {
                    SpeciesInSampleWrapper wrapper = (SpeciesInSampleWrapper) c.getRemoved().get(0);
                    // Matches by identity. When the removal started from the crates side, this
                    // finds nothing, so the two listeners do not loop.
                    crates.removeIf(p -> p.getSpeciesInSampleWrapper() == wrapper);
                    LOGGER.debug("SpeciesInSample was remowed."); //ListSync
                }
            }
        }));

        // Listener for Observable list of view representation of SpeciesInSample
        crates.addListener(((ListChangeListener) c -> {
            while (c.next()) {
                if (c.wasAdded()) {
                    SpeciesInSampleWrapperOptionsCrate crate = (SpeciesInSampleWrapperOptionsCrate) c
                            .getAddedSubList().get(0);
                    // btnAdd is taken out first because the same node cannot be added twice to the
                    // grid's children. It is re-added two rows below the new crate.
                    speciesGrid.getChildren().remove(btnAdd);
                    // Uses the same pairing as refreshSpeciesGrid, with the size already counting
                    // the new crate. For size 1, round(0.5)=1 gives row 1; size 2 stays on row 1,
                    // appended to the right; size 3 gives row 2.
                    int i = (int)Math.round(crates.size() / 2.0f);
                    speciesGrid.addRow(i, crate.getOnBox(), crate.getKeyPickerButton(),
                            crate.getSoundBox(), crate.getSpeciesSelectBox(), crate.getRemoveMe());
                    speciesGrid.add(btnAdd, 4, (i+2));

                    LOGGER.debug("New model attribute was added."); //gridSync
                    continue;
                }
                if (c.wasRemoved()) {
                    SpeciesInSampleWrapperOptionsCrate crate = (SpeciesInSampleWrapperOptionsCrate) c.getRemoved()
                            .get(0);
                    // Removing the model row keeps both lists in step.
                    speciesInSampleList.remove(crate.getSpeciesInSampleWrapper());
                    // A full rebuild is needed because removing one crate shifts every later crate
                    // to a new row or column position.
                    refreshSpeciesGrid();

                    LOGGER.debug("SpeciesOptionsCreate removed."); // gridSync
                }
            }
        }));
    }
}
