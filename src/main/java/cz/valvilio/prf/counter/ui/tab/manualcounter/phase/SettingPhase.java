/*
 * Drives the setup step of the manual counter. It loads its own FXML layout and fills a sorted
 * species cache from the DAO. It keeps one options crate for each species-in-sample wrapper and
 * lays the crates out in a grid. Two list listeners keep the wrapper list and the crate list in
 * step, and each crate addition or removal rebuilds the grid. Width listeners recompute how many
 * crate groups fit side by side. The next button checks the form, species and shortcuts before
 * calling the wizard's counting step, and the new-species dialog can save a species and add it to
 * the sample.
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
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingPhase extends PhaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(SettingPhase.class);

    public static final String FXML_RESOURCE = "/fxml/tab/manualCounter/phase/SettingPhase.fxml";

    @FXML
    private SampleWrapperForm sampleForm;

    @FXML
    private Button btnAdd;

    @FXML
    private Button stornoBtn;

    @FXML
    private Button nextBtn;

    @FXML
    private Button newSpeciesBtn;

    @FXML
    private GridPane speciesGrid;

    @FXML
    private ScrollPane speciesScrollPane;

    /**
     * Number of crate groups placed side by side in the grid, each group taking five grid columns.
     * It starts at 1 and is changed only by the width listeners.
     */
    private int speciesInRow = 1;

    /**
     * One crate per wrapper in speciesInSampleList, kept in step by the listeners in
     * initializeCrateListeners. Grid placement follows this list's order.
     */
    private final ObservableList<SpeciesInSampleWrapperOptionsCrate> crates;

    /**
     * Species sorted by genus, then species, and handed to every crate. Species saved later are
     * appended at the end, not in sorted position.
     */
    private final ObservableList<Species> speciesCachedList;

    public SettingPhase(ManualCounterTab wizard, SampleWrapper sampleWrapper) throws IOException {
        super(wizard, sampleWrapper);
        this.wizard = wizard;
        this.crates = FXCollections.observableArrayList();
        this.speciesCachedList = FXCollections.observableArrayList();

        // The loader uses this object as both root and controller, so the @FXML fields and the
        // addLine and nextPhase handlers are bound to it. The fields stay null until load returns.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_RESOURCE));
        fxmlLoader.setResources(translator.getResources());
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        fxmlLoader.load();
    }

    @Override
    public void initialize() throws DaoException {
        initializeLanguageBinding();

        // The cache must be filled before any crate is built, because each crate is given this
        // list.
        speciesCachedList.addAll(speciesDao.findAll(null, Arrays.asList(
                new OrderParam("genus", OrderParam.Direction.ASCENT),
                new OrderParam("species", OrderParam.Direction.ASCENT))));

        // The listeners must be installed before the list is touched. The else branch relies on
        // the wrapper listener to turn the new empty wrapper into a crate, and the crate listener
        // rebuilds the grid for each crate the if branch adds.
        initializeCrateListeners();
        // Wrappers already in the list fire no add event, so their crates are built here directly.
        if (speciesInSampleList.size() > 0) {
            speciesInSampleList.forEach(speciesInSampleWrapper -> crates.add(new SpeciesInSampleWrapperOptionsCrate(speciesCachedList, crates, speciesInSampleWrapper)));
        } else {
            speciesInSampleList.add(new SpeciesInSampleWrapper());
        }

        sampleForm.bindSampleWrapper(sampleWrapper);

        speciesInRow = 1;

        speciesScrollPane.widthProperty().addListener((obs, oldWidth, newWidth) -> {
            if (speciesGrid.getWidth() != 0) {
                // The grid width divided by the number of groups shown (at most the crate count)
                // estimates one group's width. The new pane width divided by that gives the number
                // that fit. Example: the pane grows to 900 while the grid is 300 with one group
                // and three crates, so 900 / 300 = 3. The result is at least 1. The zero-width
                // check skips the case where the grid has no size yet.
                int newSpeciesInRow = Math.max((int) Math.floor(newWidth.doubleValue() / (speciesGrid.getWidth() / (crates.size() >= speciesInRow ? speciesInRow : crates.size()))),1);

                if (newSpeciesInRow != speciesInRow) {
                    System.out.println("Scroll - Old: " + speciesInRow + " New: " + newSpeciesInRow);
                    speciesInRow = newSpeciesInRow;
                    refreshSpeciesGrid();
                }
            }
        });

        speciesGrid.widthProperty().addListener((obs, oldWidth, newWidth) -> {
            // Same estimate as above, driven by the grid's own width change. A rebuilt grid that
            // ends up wider or narrower than the pane therefore adjusts the group count again.
            int newSpeciesInRow = Math.max((int) Math.floor(speciesScrollPane.getWidth() / (newWidth.doubleValue() / (crates.size() >= speciesInRow ? speciesInRow : crates.size()))), 1);

            if (newSpeciesInRow != speciesInRow) {
                System.out.println(speciesScrollPane.getWidth() + " " + newWidth.doubleValue() + " " + crates.size() + " " + speciesInRow);
                System.out.println("Grid - Old: " + speciesInRow + " New: " + newSpeciesInRow);
                speciesInRow = newSpeciesInRow;
                refreshSpeciesGrid();
            }
        });

        LOGGER.debug("Wizard SETTING stage inicializied.");
    }

    public void refreshSpeciesGrid() {
        System.out.println("refreshSpeciesGrid");

        // Clearing also removes btnAdd, so it is added again at the end.
        speciesGrid.getChildren().clear();

        // One header set for each shown group, appended along row 0. With fewer crates than
        // speciesInRow, only as many header sets as crates are drawn.
        for(int i=0; i< (crates.size() >= speciesInRow ? speciesInRow : crates.size()); i++){
            Label labStop = new Label();
            Label labSound = new Label();
            Label labShort = new Label();
            Label labSpecies = new Label();
            Label labEmpty = new Label("");
            labStop.textProperty().bind(translator.getStringBinding("grid.species.stop"));
            labSound.textProperty().bind(translator.getStringBinding("grid.species.sound"));
            labShort.textProperty().bind(translator.getStringBinding("grid.species.shortcut"));
            labSpecies.textProperty().bind(translator.getStringBinding("grid.species.species"));
            speciesGrid.addRow(0, labStop, labShort, labSound, labSpecies, labEmpty);
        }

        // Rows needed for speciesInRow groups to hold every crate. For example, 5 crates in 2
        // groups give ceil(2.5) = 3 rows.
        int rows = (int) Math.ceil((double) crates.size() / speciesInRow);

        int row = 0, index;
        SpeciesInSampleWrapperOptionsCrate crate;
        for (int r = 0; r < rows; r++) {
            // Crate rows start at 1 because row 0 holds the headers.
            row = r+1;
            for (int c = 0; c < speciesInRow; c++) {
                // crates fill the grid column by column
                index = r+c*rows;
                // With 5 crates and 3 rows, the first group gets indices 0, 1 and 2, and the
                // second gets 3 and 4. This check leaves the slot for index 5 empty.
                if(index < crates.size()) {
                    crate = crates.get(index);
                    speciesGrid.addRow(row, crate.getOnBox(), crate.getKeyPickerButton(), crate.getSoundBox(), crate.getSpeciesSelectBox(), crate.getRemoveMe());
                }

            }
        }
        // btnAdd goes in column index 4, one row under the last crate row. With no crates, row
        // stays 0 and the button lands in row 1.
        speciesGrid.add(btnAdd, 4, row+1);

        LOGGER.debug("Species grid was refreshed.");

    }

    /**
     * Only adds a wrapper. The wrapper listener creates its crate, and the crate listener then
     * redraws the grid.
     */
    @FXML
    private void addLine(ActionEvent event) {
        SpeciesInSampleWrapper wrapper = new SpeciesInSampleWrapper();
        speciesInSampleList.add(wrapper);
    }

    /**
     * Checks run in order and stop at the first failure: form validity, then a species on every
     * crate, then a shortcut on every crate. For the crate checks, the first offending crate's
     * control gets focus before the alert. Each alert plays the bad beep when shown. The wizard
     * moves to counting only when all checks pass.
     */
    @FXML
    private void nextPhase(ActionEvent event) {
        if (!sampleForm.isValid()) {
            Alert alert = new IconAlert(Alert.AlertType.INFORMATION);
            alert.setTitle(translator.getString("dialog.information.title"));
            alert.setHeaderText(Translator.getTranslator().getString("manualCounter.setting.form.invalid"));
            alert.setOnShown(ev -> Jukebox.BAD_BEEP.play());
            alert.showAndWait();
            return;
        }

        Optional<SpeciesInSampleWrapperOptionsCrate> withoutSpecies = crates.stream().filter(c
                -> c.getSpeciesInSampleWrapper().speciesProperty().isNull().get()).findFirst();
        if (withoutSpecies.isPresent()) {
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

        wizard.countSample();

    }

    /**
     * Opens a species form for a new Species and saves it on OK. It then adds the species to the
     * cache and, depending on settings or the user's answer, adds it to the sample as a new line.
     */
    public void newSpeciesDialog() {
        AbstractEntityDao<Species> speDao = speciesDao;
        SpeciesFormDialog speciesDialog = new SpeciesFormDialog() {

            // Reports a duplicate when any stored species has the same genus and species, and
            // showError controls the error alert. When nothing matches, the base class check
            // decides. If the lookup throws, a warning dialog is shown and the base class check
            // also decides.
            @Override
            public boolean checkDuplicity(boolean showError) {
                try {
                    Species s = getSpecies();
                    HashMap<String, Object> searchCriteria = new HashMap<>();
                    searchCriteria.put("genus", s.getGenus());
                    searchCriteria.put("species", s.getSpecies());
                    if (!speDao.findAll(searchCriteria).isEmpty()){
                        if(showError) {
                            new Alert(Alert.AlertType.ERROR, translator.getString("speciesFormDialog.duplicity")).showAndWait();
                        }
                        return true;
                    }
                } catch (Exception ex) {
                    ExceptionDialog ed = new ExceptionDialog(Alert.AlertType.WARNING, ex, "exception.canNotPersist");
                    ed.showAndWait();
                }
                return super.checkDuplicity(showError);
            }
        };
        speciesDialog.setSpecies(new Species());
        Optional<ButtonType> result = speciesDialog.showAndWait();
        if (result.isPresent()) {
            if (ButtonType.OK.equals(result.get())) {
                try {
                    // The instance returned by saveOrUpdate is the one that goes into the cache
                    // and into any new wrapper.
                    Species s = speciesDao.saveOrUpdate(speciesDialog.getSpecies());
                    speciesCachedList.add(s);
                    String property;
                    // With this setting on, the user picks Yes, No or Cancel, and closing the
                    // dialog without a choice ends the method here. Otherwise the stored setting
                    // value is used.
                    if(settings.isManualCounterNewSpecies()) {
                        ConfirmationDialog confirmationDialog = new ConfirmationDialog(Alert.AlertType.CONFIRMATION, "manualCounter.countPhase.newSpecies", ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
                        Optional<ButtonType> showAndWait = confirmationDialog.showAndWait();
                        if(!showAndWait.isPresent()) {
                            return;
                        }
                        ButtonBar.ButtonData buttonData = showAndWait.get().getButtonData();
                        // The button data's type code gives Y, N or C for the YES, NO and CANCEL
                        // buttons, matching the switch cases below.
                        property = buttonData.getTypeCode();
                    } else {
                        property = settings.getManualCounterNewSpeciesValue();
                    }
                    // Y adds a wrapper for the new species, which the listener chain turns into a
                    // crate, then falls through to C's break. N returns. A value that matches no
                    // case does nothing, and the species stays saved and cached in every case.
                    switch (property) {
                        case "Y":
                            SpeciesInSampleWrapper wrapper = new SpeciesInSampleWrapper();
                            wrapper.setSpecies(s);
                            speciesInSampleList.add(wrapper);
                        case "C":
                            break;
                        case "N":
                            return;
                    }
                } catch (Exception e) {
                    ExceptionDialog ed = new ExceptionDialog(Alert.AlertType.INFORMATION, e, "exception.canNotPersist");
                    ed.showAndWait();
                }
            }
        }
    }

    /**
     * Binding, rather than setting text once, makes the button labels update whenever the
     * translator's bindings change.
     */
    private void initializeLanguageBinding() {
        btnAdd.textProperty().bind(translator.getStringBinding("btn.add"));
        stornoBtn.textProperty().bind(translator.getStringBinding("btn.storno"));
        nextBtn.textProperty().bind(translator.getStringBinding("manualCounter.setting.nextPhase"));
        newSpeciesBtn.textProperty().bind(translator.getStringBinding("btn.newSpecies"));

        LOGGER.debug("Language bindings created.");
    }

    /**
     * Links the two lists both ways. Adding a wrapper creates its crate, and adding a crate
     * redraws the grid. Removing a crate removes its wrapper and redraws the grid, and removing a
     * wrapper removes its crate.
     */
    private void initializeCrateListeners() {

        speciesInSampleList.addListener((ListChangeListener<Object>) c -> {
            while (c.next()) {
                if (c.wasAdded()) {
                    // Only the first element of each added range is turned into a crate.
                    SpeciesInSampleWrapper speciesInSampleWrapper = (SpeciesInSampleWrapper) c.getAddedSubList().get(0);
                    crates.add(new SpeciesInSampleWrapperOptionsCrate(speciesCachedList, crates, speciesInSampleWrapper));
                    LOGGER.debug("New SpeciesInSample was added.");
                } else if (c.wasRemoved()) {
                    SpeciesInSampleWrapper wrapper = ((SpeciesInSampleWrapper) c.getRemoved().get(0));
                    // Matching is by identity. If the crate was removed first, this wrapper was
                    // removed by the crate listener below, so nothing matches here and no further
                    // event fires. This keeps the two listeners from looping.
                    crates.removeIf(p -> p.getSpeciesInSampleWrapper() == wrapper);
                    LOGGER.debug("SpeciesInSample was remowed.");
                }
            }
        }
        );

        crates.addListener((ListChangeListener<Object>) c -> {
            while (c.next()) {
                if (c.wasAdded()) {
                    SpeciesInSampleWrapperOptionsCrate crate = (SpeciesInSampleWrapperOptionsCrate) c.getAddedSubList().get(0);
                    refreshSpeciesGrid();
                    LOGGER.debug("New model attribute was added.");
                } else if (c.wasRemoved()) {
                    SpeciesInSampleWrapperOptionsCrate crate = (SpeciesInSampleWrapperOptionsCrate) c.getRemoved().get(0);
                    // Removing a wrapper that is already gone changes nothing and fires no event,
                    // which ends the chain when the removal started from the wrapper list.
                    speciesInSampleList.remove(crate.getSpeciesInSampleWrapper());
                    refreshSpeciesGrid();
                    LOGGER.debug("SpeciesOptionsCreate removed.");
                }
            }
        }
        );

    }

}
