/*
 * A JavaFX controller for the counting phase of a manual counting wizard. It loads its layout from
 * an FXML resource with itself as root and controller, wraps each species-in-sample entry in a
 * crate, and renders the crates into a flow pane between a header row and a totals footer. A
 * boolean calculating property drives the chamber cycle: the next-chamber button opens a chamber
 * by adding a checkpoint to each non-stopped species, and pressing it again closes it, while the
 * reset and next-phase buttons follow that property. During an open, unpaused chamber, key presses
 * on the tab pane count the species whose shortcut matches, and a timer-driven status image shows
 * the run, pause or stop state.
 */
package cz.valvilio.prf.counter.ui.tab.manualcounter.phase;

import cz.valvilio.prf.counter.exceptions.DaoException;
import cz.valvilio.prf.counter.listener.SpeciesChangeListener;
import cz.valvilio.prf.counter.ui.component.view.AbstractSampleView;
import cz.valvilio.prf.counter.ui.dialog.ConfirmationDialog;
import cz.valvilio.prf.counter.ui.dialog.ExceptionDialog;
import cz.valvilio.prf.counter.ui.tab.manualcounter.ManualCounterTab;
import cz.valvilio.prf.counter.ui.tab.manualcounter.component.SpeciesInSampleWrapperCrate;
import cz.valvilio.prf.counter.ui.tab.manualcounter.component.view.CountSpeciesView;
import cz.valvilio.prf.counter.ui.tab.manualcounter.dialog.SpeciesInSampleWrapperFormDialog;
import cz.valvilio.prf.counter.ui.tab.manualcounter.model.SampleWrapper;
import cz.valvilio.prf.counter.ui.tab.manualcounter.model.SpeciesInSampleWrapper;

import java.io.IOException;
import java.util.Optional;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class for counting the species.
 *
 *
 */
public class CountPhaseRespOld extends PhaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(CountPhaseRespOld.class);

    /**
     * The FXML resource.
     */
    public static final String FXML_RESOURCE = "/fxml/tab/manualCounter/phase/CountPhase.fxml";

    @FXML
    private ToggleButton btnPause;
    @FXML
    private Button newSpeciesBtn;
    @FXML
    private Button btnExit;
    @FXML
    private Button btnNextChamber;
    @FXML
    private Button btnResetChamber;
    @FXML
    private Button btnStoreProgress;
    @FXML
    private Button btnNext;
    @FXML
    private VBox box;
    @FXML
    private FlowPane speciesGrid;
    @FXML
    private MenuItem menuSpecies;
    @FXML
    private AbstractSampleView<SampleWrapper> sampleInfo;
    @FXML
    private HBox speciesGridHeader;
    @FXML
    private HBox speciesGridFooter;
    @FXML
    private Button hiddenSpeciesBtn;
    @FXML
    private ImageView imageViewSpeciesAlarm;

    /**
     * Weak wrapper around stagePauseListener that is added to the stage focus property. It is kept
     * as a field so that nextPhaseAction and forceExitWizard can remove this same instance.
     */
    private WeakChangeListener<? super Boolean> globalFocusListener;
    /**
     * The listeners behind the weak ones; a weak listener holds them weakly, so this phase keeps
     * them alive.
     */
    private ChangeListener<Boolean> tabPauseListener, stagePauseListener;
    /**
     * True while a chamber is open, that is, between one press of the next-chamber button and the
     * next. Listeners on it set the pause button's selection and rebind the next-chamber label,
     * and bindings on it enable or disable the reset and next-phase buttons.
     */
    private BooleanProperty calculating;
    /**
     * View-side wrappers in grid order. The species list listener keeps them in step with
     * speciesInSampleList, and moveSpecies reorders them.
     */
    private final ObservableList<SpeciesInSampleWrapperCrate> crates;
    private final Stage stage;
    /**
     * Cached number of grid items that fit in one row, which sets the number of header cells. A
     * value of 0 means no real width has been measured yet, and refreshSpeciesGrid skips its
     * header check while it stays 0.
     */
    private int speciesInOneRow = 0;
    /**
     * When true, every crate gets a view in the grid. When false, crates whose hide property is
     * true are left out.
     */
    private boolean showHidden = false;
    /**
     * Number of crates marked hidden at the last refresh. It feeds the count shown on the
     * show-hidden button.
     */
    private IntegerProperty hideCount;

    /**
     * Drives the blinking run image. setImageViewAlarm replaces it with a new Timer on each run
     * state, because a cancelled java.util.Timer cannot schedule further tasks.
     */
    private java.util.Timer alertTimer = new java.util.Timer();
    /**
     * The window close filter, kept so it can be removed from the window when the phase is left.
     */
    private final EventHandler<WindowEvent> closeWindowFilter = this::closeWindowEvent;
    /**
     * Tooltip texts bound to the translator, so the tooltips built in setImageViewAlarm follow
     * language changes.
     */
    private StringProperty counterRun;
    private StringProperty counterPause;
    private StringProperty counterStop;

    /**
     * Constructor for this type of the object.
     *
     * @param wizard the connected manual counter wizard
     * @param sampleWrapper the wrapped sample entity
     * @param stage the main window stage
     */
    public CountPhaseRespOld(ManualCounterTab wizard, SampleWrapper sampleWrapper, Stage stage) throws IOException {
        super(wizard, sampleWrapper);
        // crates and stage are assigned before load(). FXMLLoader injects the @FXML fields and
        // calls a public no-argument initialize on its controller, and initialize uses both
        // fields.
        this.crates = FXCollections.observableArrayList();
        this.stage = stage;
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_RESOURCE));
        // Resources are set before load so that translated keys in the FXML resolve.
        fxmlLoader.setResources(translator.getResources());
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        fxmlLoader.load();
    }

    @Override
    public void initialize() throws DaoException {
        super.initialize();
        // These properties are created before the language bindings and listeners below, which
        // bind to them or listen on them.
        calculating = new SimpleBooleanProperty(false);
        hideCount = new SimpleIntegerProperty(0);
        counterRun = new SimpleStringProperty();
        counterPause = new SimpleStringProperty();
        counterStop = new SimpleStringProperty();

        initializeLanguageBinding();

        // Opening a chamber clears pause and closing one selects it, so key counting stops as soon
        // as a chamber ends.
        calculating.addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            this.btnPause.selectedProperty().set(!newValue);
        });
        btnResetChamber.disableProperty().bind(calculating.not());
        btnNext.disableProperty().bind(calculating);

        // One crate per existing species, in list order. Species added later arrive through the
        // list listener installed next.
        speciesInSampleList.stream()
                .map(SpeciesInSampleWrapperCrate::new)
                .forEach(crates::add);

        initializeSpeciesListListener();
        initializePauseListeners();
        initializeKeystrokeListeners();

        sampleInfo.setSample(sampleWrapper);
        sampleInfo.setEditable(true);

        // The grid is filled before its row capacity is measured. Before the first layout pass the
        // pane width is 0, so getItemsPerRow returns 0 and the header stays empty until the width
        // listener sees a real width.
        refreshSpeciesGrid();

        speciesInOneRow = getItemsPerRow(speciesGrid);
        generateSpeciesHeader();
        speciesGrid.widthProperty().addListener((ObservableValue<? extends Number> obs, Number oldWidth, Number newWidth) -> {
            // Resizes to zero width are ignored; a resize from zero takes the first real measurement.
            if (newWidth.doubleValue() > 0) {
                int itemsInRow = getItemsPerRow(speciesGrid);
                // Keeps at least one header cell even when a single item is wider than the pane.
                // Without this, getItemsPerRow would return 0 in that case.
                itemsInRow = Math.max(1, itemsInRow);
                if (itemsInRow != speciesInOneRow) {
                    this.speciesInOneRow = itemsInRow;
                    generateSpeciesHeader();
                }
            }
        });

        imageViewSpeciesAlarm.setFitWidth(24);
        imageViewSpeciesAlarm.setFitHeight(24);
        // The status icon starts in the stop state, because no chamber is open yet.
        setImageViewAlarm(0);
        // add window event
        stage.getScene().getWindow().addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST,
                closeWindowFilter);

        LOGGER.debug("Initiatlization completed.");
    }

    /**
     * Refresh the species grid.
     */
    public void refreshSpeciesGrid() {
        // Rebuilds every view from crates. A crate whose order is 0 takes its list position plus
        // one, so the third crate gets 3; a non-zero order is kept as it is.
        speciesGrid.getChildren().clear();
        int size = crates.size();
        int hideC = 0;

        for (int i = 0; i < size; i++) {

            SpeciesInSampleWrapperCrate crate = crates.get(i);
            // Passes the current crate count to each crate on every refresh, so that value follows
            // additions and removals.
            crate.setMaxOrder(size);
            if (crate.getModel().getOrderProperty().get() == 0) {
                crate.getModel().getOrderProperty().setValue(i + 1);
                System.out.println("Set: " + crate.getModel().getOrderProperty());
            } else {
                System.out.println(crate.getSpecies().getText() + " " + crate.getModel().getOrderProperty());
            }
            // Hidden crates are counted even when showHidden is true, so the button label always
            // shows the full hidden total.
            if (crate.getModel().getHideProperty().getValue()) {
                hideC++;
            }
            // A view is built for every crate, even one left out of the grid, because the move
            // callbacks below capture this view.
            CountSpeciesView speciesBox = new CountSpeciesView(crate);
            if (showHidden || (!showHidden && !crate.getModel().getHideProperty().getValue())) {
                speciesGrid.getChildren().add(speciesBox);
            }
            // The crate callbacks route back here. A count change refreshes the footer, a move
            // down or up goes to moveSpeciesButton with type 0 or 1, and a show/hide change
            // rebuilds the whole grid.
            crate.addListener(new SpeciesChangeListener() {
                @Override
                public void speciesChange() {
                    generateSpeciesFooter();
                }

                @Override
                public void speciesMoveDown() {
                    moveSpeciesButton(speciesBox, 0);
                }

                @Override
                public void speciesMoveUp() {
                    moveSpeciesButton(speciesBox, 1);
                }

                @Override
                public void speciesShowHide(int type) {
                    refreshSpeciesGrid();
                }

                @Override
                public void speciesRemove(SpeciesInSampleWrapper model) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }

            }
            );

        }
        hideCount.setValue(hideC); 
        // After the first measurement, a change in the children (for example, hidden crates now
        // shown) can change how many fit in a row, so the header is rebuilt when the count
        // differs.
        if (speciesInOneRow != 0) {
            int itemsInRow = getItemsPerRow(speciesGrid);
            if (itemsInRow != speciesInOneRow) {
                this.speciesInOneRow = itemsInRow;
                generateSpeciesHeader();
            }
        }
        // The footer is rebuilt last, so its totals cover the crates as they now stand.
        generateSpeciesFooter();
    }

    /**
     * Make the box draggable.
     *
     * @param hbox the box
     * @return the same box with the drag handlers set
     */
    private HBox createDraggableHBox(HBox hbox) {

        // Hovering sets the cursor on this phase node, not only on the box.
        hbox.setOnMouseEntered(event -> {
            setCursor(Cursor.HAND);
        });
        hbox.setOnMouseExited(event -> {
            setCursor(Cursor.DEFAULT);
        });

        // On Drag Detected
        hbox.setOnDragDetected(event -> {
            // The drag starts as a MOVE. The dragboard must carry a string, because the drag-over
            // and drop handlers test hasString.
            Dragboard db = hbox.startDragAndDrop(TransferMode.MOVE);
            ClipboardContent content = new ClipboardContent();
            content.putString(""); // Optional: a dummy string to allow drag
            db.setContent(content);
            // Here I set opacity to 0.5 to show we are draging
            hbox.setOpacity(0.5);
            event.consume();
        });

        // On Drag Over
        hbox.setOnDragOver(event -> {
            // Check if the source is different and if the dragboard has a string
            if (event.getGestureSource() != hbox && event.getDragboard().hasString()) {
                // Accept any of the transfer modes that can be used.
                event.acceptTransferModes(TransferMode.MOVE);
                hbox.setStyle("-fx-background-color: lightblue;"); // Highlight target
            }
            event.consume();
        });

        // On Drag Exited
        hbox.setOnDragExited(event -> {
            hbox.setStyle(""); // Remove highlight
            event.consume();
        });

        // On Drag Dropped
        hbox.setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            boolean success = false;
            // The drop is reported complete only when the dragboard carries a string, and the cast
            // expects the gesture source to be a CountSpeciesView.
            if (db.hasString()) {
                CountSpeciesView source = (CountSpeciesView) event.getGestureSource();
                success = true;
            }
            event.setDropCompleted(success);
            event.consume();
        });

        // On Drag Done
        hbox.setOnDragDone(event -> {
            // The drag source restores its own opacity when the gesture ends, whether or not the
            // drop succeeded.
            hbox.setOpacity(1.0); // Back to full opacity
            event.consume();
        });
        return hbox;
    }

    /**
     * Move the species row up and down.
     *
     * @param toMove the species view
     * @param type 0 moves the species down, 1 moves it up
     */
    public void moveSpeciesButton(CountSpeciesView toMove, int type) {
        // The target index is clamped to the list bounds. With 5 crates, moving index 4 down gives
        // min(5, 4) = 4, and moving index 0 up gives max(-1, 0) = 0, so both leave the crate where
        // it is.
        int index = crates.indexOf(toMove.getCrate());

        switch (type) {
            case 0:
                moveSpecies(toMove, Math.min(index + 1, crates.size() - 1));
                break;
            case 1:
                moveSpecies(toMove, Math.max(index - 1, 0));
                break;
            default:
                break;
        }
    }

    /**
     * Move the species to the defined position.
     *
     * @param toMove the entity
     * @param targetIndex the target position
     */
    public void moveSpecies(CountSpeciesView toMove, int targetIndex) {
        // The crate is removed before it is inserted, so the target index counts positions in the
        // shortened list. Moving A down in [A, B, C] gives target 1; removing A leaves [B, C], and
        // inserting at 1 gives [B, A, C].
        crates.remove(toMove.getCrate());
        crates.add(targetIndex, toMove.getCrate());
        // Renumbering every crate from 1 means no order is 0 afterwards, so refreshSpeciesGrid
        // keeps the new order instead of reassigning it.
        for (int i = 0; i < crates.size(); i++) {
            crates.get(i).getModel().setOrder(i + 1);
        }
        refreshSpeciesGrid();
    }

    @FXML
    private void hiddenSpeciesAction(ActionEvent event) {
        // Leaving show-all mode restores the count label. With 3 hidden crates the button reads
        // the translated show text followed by " (3)". A new bind replaces the previous binding on
        // the text property.
        if (showHidden) {
            showHidden = false;
            StringBinding combinedBinding = Bindings.createStringBinding(
                    () -> String.format("%s (%d)", translator
                            .getStringBinding("btn.showHiddenSpecies")
                            .get(), hideCount.get()),
                    translator.getStringBinding("btn.showHiddenSpecies"),
                    hideCount);
            hiddenSpeciesBtn.textProperty().bind(combinedBinding);
        } else {
            // In show-all mode the label switches to the hide text, and the count is not shown.
            showHidden = true;
            hiddenSpeciesBtn.textProperty().bind(translator.getStringBinding("btn.hideHiddenSpecies"));
        }
        refreshSpeciesGrid();
    }

    @FXML
    private void pauseAction(ActionEvent event) {
        LOGGER.debug("Counting was paused by user.");
        // The icon changes only while a chamber is open: pause selected shows the pause image, and
        // deselected resumes the blinking run image. This runs on the button's action; selection
        // set in code by the focus listeners does not reach it.
        if (this.calculating.get()) {
            if (this.btnPause.isSelected()) {
                setImageViewAlarm(2);
            } else {
                setImageViewAlarm(1);
            }
        }
    }

    @FXML
    private void storeProgressAction(ActionEvent event) throws DaoException {
        // Pause is selected first so no key press is counted while storing. Disabling this node
        // disables its controls, and finally re-enables them even when storeSample throws; the
        // exception still propagates.
        this.btnPause.setSelected(true);
        setDisable(true);
        try {
            super.storeSample(false);
        } finally {
            setDisable(false);
        }
    }

    @FXML
    private void nextChamberAction(ActionEvent event) {
        // A second press closes the open chamber. The icon goes to stop, and setting calculating
        // to false selects pause and rebinds the button label through the listeners.
        if (calculating.get()) {
            setImageViewAlarm(0);
            calculating.set(false);
            return;
        }
        // The button is disabled while checkpoints are added and enabled again afterwards. Setting
        // calculating to true last clears pause and relabels the button to finish only once every
        // non-stopped species has its checkpoint.
        btnNextChamber.setDisable(true);
        setImageViewAlarm(1);
        LOGGER.debug("Adding new checkpoint.");
        speciesInSampleList.stream()
                .filter(p -> !p.isStopped())
                .forEach(SpeciesInSampleWrapper::addNewCheckPoint);
        calculating.set(true);
        btnNextChamber.setDisable(false);
    }

    @FXML
    private void resetChamberAction(ActionEvent event) {
        // Reset applies only to an open chamber, and species marked stopped are left untouched.
        if (!calculating.get()) {
            return;
        }
        LOGGER.debug("Adding new checkpoint.");
        speciesInSampleList.stream()
                .filter(p -> !p.isStopped())
                .forEach(SpeciesInSampleWrapper::resetChamber);
    }

    @FXML
    private void nextPhaseAction(ActionEvent event) {
        // Leaving the phase is refused while a chamber is open, which matches the binding that
        // disables the next button in that state.
        if (calculating.get()) {
            return;
        }
        wizard.overviewSample();
        // The stage focus listener and the window close filter are removed, so the window neither
        // pauses nor keeps the phase that was left.
        this.stage.focusedProperty().removeListener(this.globalFocusListener);
        this.stage.getScene().getWindow().removeEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, closeWindowFilter);
    }

    @FXML
    private void addSpeciesDetailAction(ActionEvent event) {
        SpeciesInSampleWrapper wrapper = new SpeciesInSampleWrapper();
        // A species added during an open chamber gets a checkpoint at once, so it counts in the
        // current chamber like the others.
        if (calculating.get()) {
            wrapper.addNewCheckPoint();
        }
        this.sampleWrapper.addSpeciesInSample(wrapper);

        // The form dialog is deferred to a later FX pulse. Any result other than OK removes the
        // wrapper that was just added.
        Platform.runLater(() -> {
            Optional<ButtonType> showAndWait = new SpeciesInSampleWrapperFormDialog(wrapper, ButtonType.OK, ButtonType.CANCEL).showAndWait();
            if (!ButtonType.OK.equals(showAndWait.get())) {
                this.sampleWrapper.removeSpeciesInSampleList(wrapper);
            }
        });
    }

    @Override
    public void forceExitWizard(ActionEvent event) {
        try {
            String property;
            // When the setting asks for confirmation, a Yes/No/Cancel dialog decides. Otherwise a
            // stored value is used and compared the same way.
            if (settings.isManualCounterCountPhaseStore()) {
                ConfirmationDialog confirmationDialog = new ConfirmationDialog(Alert.AlertType.CONFIRMATION, "manualCounter.countPhase.store.abort",
                        ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
                Optional<ButtonType> showAndWait = confirmationDialog.showAndWait();
                // Cancel, or closing the dialog without a button, keeps the wizard open.
                if (!showAndWait.isPresent() || showAndWait.get() == ButtonType.CANCEL) {
                    return;
                }
                ButtonBar.ButtonData buttonData = showAndWait.get().getButtonData();
                // The answer becomes the button data type code: YES gives "Y" and NO gives "N", so
                // only Yes leads to storing below.
                property = buttonData.getTypeCode();
            } else {
                property = settings.getManualCounterCountPhaseStoreValue();
            }
            if ("Y".equals(property)) {
                super.storeSample(false);
            }
            // The timer is cancelled and the focus listener and close filter removed only after a
            // successful store. Any exception skips these steps, logs a warning and shows a
            // dialog, so the wizard stays open.
            cleanupTimer();
            wizard.forceExitWizard();
            this.stage.focusedProperty().removeListener(this.globalFocusListener);
            this.stage.getScene().getWindow().removeEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, closeWindowFilter);
        } catch (Exception exception) {
            LOGGER.info("Can not persist sample", exception);
            new ExceptionDialog(Alert.AlertType.WARNING, exception, "exception.canNotPersist").showAndWait();
        }
    }

    /**
     * Initialize the language bindings.
     */
    private void initializeLanguageBinding() {

        // Each text is bound rather than set, so it follows language changes made through the
        // translator.
        counterRun.bind(translator.getStringBinding("tooltip.counterRun"));
        counterPause.bind(translator.getStringBinding("tooltip.counterPause"));
        counterStop.bind(translator.getStringBinding("tooltip.counterStop"));

        newSpeciesBtn.textProperty().bind(translator.getStringBinding("btn.newSpecies"));
        // Recomputed whenever the translation or hideCount changes. With hideCount 2 it reads the
        // translated text followed by " (2)".
        StringBinding combinedBinding = Bindings.createStringBinding(
                () -> String.format("%s (%d)", translator
                        .getStringBinding("btn.showHiddenSpecies")
                        .get(), hideCount.get()),
                translator.getStringBinding("btn.showHiddenSpecies"),
                hideCount);
        
        hiddenSpeciesBtn.textProperty().bind(combinedBinding);
      
        // The first-chamber or next-chamber key is chosen once, when the binding is made: the
        // first-chamber text appears when no species has any checkpoint yet. The choice is not
        // re-evaluated as checkpoints change.
        btnNextChamber.textProperty().bind(speciesInSampleList.stream().filter(predicate -> !predicate.getCheckpoints().isEmpty()).count() == 0
                ? translator.getStringBinding("manualCounter.other.firstChamber")
                : translator.getStringBinding("manualCounter.other.nextChamber"));
        btnResetChamber.textProperty().bind(translator.getStringBinding("manualCounter.other.resetChamber"));
        btnStoreProgress.textProperty().bind(translator.getStringBinding("manualCounter.other.storeProgress"));
        btnExit.textProperty().bind(translator.getStringBinding("btn.exit"));
        btnNext.textProperty().bind(translator.getStringBinding("manualCounter.countPhase.nextPhase"));
        btnPause.textProperty().bind(translator.getStringBinding("btn.pause"));
        menuSpecies.textProperty().bind(translator.getStringBinding("manualCounter.countPhase.menu.addSpecies"));

        // This listener is added before the one in initialize. An open chamber shows the finish
        // text; on close the first/next choice is made again, so after the first chamber the label
        // reads next chamber.
        calculating.addListener((observable, oldValue, newValue) -> {
            if (Boolean.TRUE.equals(newValue)) {
                btnNextChamber.textProperty().bind(translator.getStringBinding("manualCounter.other.finishChamber"));
            } else {
                btnNextChamber.textProperty().bind(speciesInSampleList.stream().filter(predicate -> !predicate.getCheckpoints().isEmpty()).count() == 0
                        ? translator.getStringBinding("manualCounter.other.firstChamber")
                        : translator.getStringBinding("manualCounter.other.nextChamber"));
            }
        });

        LOGGER.debug("Language bindings created.");
    }

    /**
     * Add the listener.
     */
    private void initializeSpeciesListListener() {
        speciesInSampleList.addListener((ListChangeListener.Change<? extends SpeciesInSampleWrapper> c) -> {
            // For each change chunk, an addition wraps the first added element in a new crate, and
            // a removal drops crates whose model is the removed wrapper by identity. One refresh
            // follows all chunks.
            while (c.next()) {
                if (c.wasAdded()) {
                    SpeciesInSampleWrapper wrapper = c.getAddedSubList().get(0);
                    crates.add(new SpeciesInSampleWrapperCrate(wrapper));
                    LOGGER.debug("Model entity added");
                } else if (c.wasRemoved()) {
                    SpeciesInSampleWrapper wrapper = c.getRemoved().get(0);
                    crates.removeIf(p -> p.getModel() == wrapper);
                    LOGGER.debug("Model entity removed");
                }
            }
            refreshSpeciesGrid();
        });
        LOGGER.debug("Species list listener added.");
    }

    /**
     * Added the listener.
     */
    private void initializePauseListeners() {
        // Losing tab selection selects pause. A selected pause button blocks key counting, because
        // the key handler checks the selection.
        tabPauseListener = (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (Boolean.FALSE.equals(newValue)) {
                this.btnPause.selectedProperty().set(true);
                LOGGER.debug("Tab lost focus. Stoping the processing.");
            }
        };
        wizard.selectedProperty().addListener(new WeakChangeListener<>(tabPauseListener));

        // Losing window focus selects pause in the same way, so switching away from the
        // application cannot record key presses.
        stagePauseListener = (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (Boolean.FALSE.equals(newValue)) {
                this.btnPause.selectedProperty().set(true);
                LOGGER.debug("Tab application have lost the focus. Stopping the processing");
            }
        };
        globalFocusListener = new WeakChangeListener<>(stagePauseListener);
        this.stage.focusedProperty().addListener(globalFocusListener);
    }

    /**
     * Initialize the listener.
     */
    private void initializeKeystrokeListeners() {
        // setOnKeyPressed replaces any earlier handler on the tab pane. The key name is compared
        // with each species shortcut, and only the first match counts. Pressing a key named "A"
        // with a non-stopped species using shortcut "A" adds one and refreshes the totals.
        wizard.getTabPane().setOnKeyPressed((KeyEvent e) -> {
            String pressed = e.getCode().getName();
            LOGGER.debug("The {} was pressed", pressed);
            if (!btnPause.isSelected() && calculating.get()) {
                this.speciesInSampleList.stream()
                        .filter(p -> p.getShortCut().equals(pressed))
                        .findFirst()
                        .ifPresent(t -> {
                            LOGGER.debug("The {} represents the {}", pressed, t.getSpecies());
                            if (!t.isStopped()) {
                                t.add();
                                generateSpeciesFooter();
                                LOGGER.debug("The {} has been registered {} times", t.getSpecies(), t.getCurrent());
                            }
                        });
            }
        });
        LOGGER.debug("Keyboard listener added.");
    }

    /**
     * Return the number of items in one row.
     *
     * @param flowPane the FlowPane
     * @return the number of items in one Row
     */
    private int getItemsPerRow(final FlowPane flowPane) {
        // Sums child widths from the start of the list until the next item would overflow, with
        // the gap added after each item. With a width of 900, items of 400 and a gap of 10: 400
        // fits, 810 fits, and 1220 overflows, so the result is 2. A zero width or an empty pane
        // gives 0.
        double availableWidth = flowPane.getWidth();
        double currentRowWidth = 0;
        int countInRow = 0;
        for (Node node : flowPane.getChildren()) {
            double itemWidth = node.getBoundsInParent().getWidth();
            if (currentRowWidth + itemWidth > availableWidth) {
                break;
            }
            currentRowWidth += itemWidth + flowPane.getHgap();
            countInRow++;
        }

        return countInRow;
    }

    /**
     * Initialize or reinitialize the table header.
     */
    private void generateSpeciesHeader() {
        speciesGridHeader.getChildren().clear();
        // Each header cell takes 400 pixels, and min equals max to pin the width. With 3 items per
        // row the header is 1200 wide with three cells; with 0 it is empty and 0 wide.
        speciesGridHeader.setMaxWidth(400 * speciesInOneRow);
        speciesGridHeader.setMinWidth(speciesGridHeader.getMaxWidth());
        for (int i = 0; i < speciesInOneRow; i++) {
            // Labels start with the current text and are then bound, so they follow later language
            // changes.
            Label labStop = new Label(translator.getString("grid.species.stop"));
            Label labShort = new Label(translator.getString("grid.species.shortcut"));
            Label labSpecies = new Label(translator.getString("grid.species.species"));
            Label labTotal = new Label(translator.getString("counter.total"));
            Label labCurrent = new Label(translator.getString("counter.current"));
            Label labChambers = new Label(translator.getString("counter.chambers"));
            Label labDetail = new Label("");

            labStop.textProperty().bind(translator.getStringBinding("grid.species.stop"));
            labShort.textProperty().bind(translator.getStringBinding("grid.species.shortcut"));
            labSpecies.textProperty().bind(translator.getStringBinding("grid.species.species"));
            labTotal.textProperty().bind(translator.getStringBinding("counter.total"));
            labCurrent.textProperty().bind(translator.getStringBinding("counter.current"));
            labChambers.textProperty().bind(translator.getStringBinding("counter.chambers"));

            speciesGridHeader.getChildren().addAll(
                    new CountSpeciesView(labStop, labShort, labSpecies, labTotal, labCurrent, labChambers, labDetail)
            );
        }
    }

    /**
     * Regenerate the footer.
     */
    private void generateSpeciesFooter() {
        // Totals sum all crates, hidden ones included. Totals of 5 and 7 with current counts of 1
        // and 2 show 12 and 3. These number labels are fixed text, so the footer is rebuilt on
        // every count change.
        speciesGridFooter.getChildren().clear();

        int totalTotalAbundance = 0;
        int totalCurrent = 0;

        for (int i = 0; i < crates.size(); i++) {
            totalTotalAbundance += crates.get(i).getModel().totalProperty().get();
            totalCurrent += crates.get(i).getModel().currentProperty().get();
        }

        Label labStop = new Label("");
        Label labShort = new Label("");
        Label labSpecies = new Label(translator.getString("grid.species.total"));
        Label labTotal = new Label(String.valueOf(totalTotalAbundance));
        Label labCurrent = new Label(String.valueOf(totalCurrent));
        Label labChambers = new Label("");
        Label labDetail = new Label("");

        labSpecies.textProperty().bind(translator.getStringBinding("grid.species.total"));
        labSpecies.setStyle("-fx-font-weight: bold;");
        labTotal.setStyle("-fx-font-weight: bold;");
        labCurrent.setStyle("-fx-font-weight: bold;");

        speciesGridFooter.getChildren().addAll(
                new CountSpeciesView(labStop, labShort, labSpecies, labTotal, labCurrent, labChambers, labDetail)
        );
    }

    /**
     * Set alarm ImageView.
     *
     * @param type the run (1), pause (2) or stop (0)
     */
    public void setImageViewAlarm(int type) {
        // Any running blink is cancelled first, so two timers never toggle the image at once. Type
        // 1 blinks the run image, type 2 shows pause, and any other value shows stop; each call
        // installs a fresh tooltip bound to the matching text.
        cleanupTimer();
        Tooltip tooltip = new Tooltip();
        tooltip.setShowDelay(Duration.millis(250));
        switch (type) {
            case 1:
                // The image is cleared first, so the immediate first timer tick turns the run
                // image on.
                imageViewSpeciesAlarm.setImage(null);
                alertTimer = new java.util.Timer();
                Image runImage = new Image("/run.png");
                // The first run is immediate and later runs follow every 750 ms. Each run flips
                // the image on or off on the FX thread, so one full blink takes 1.5 s.
                alertTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        Platform.runLater(() -> {
                            if (imageViewSpeciesAlarm.getImage() == null) {
                                imageViewSpeciesAlarm.setImage(runImage);
                            } else {
                                imageViewSpeciesAlarm.setImage(null);
                            }
                        });
                    }
                }, 0, 750);
                tooltip.textProperty().bind(counterRun);
                break;
            case 2:
                imageViewSpeciesAlarm.setImage(new Image("/pause.png"));
                tooltip.textProperty().bind(counterPause);
                break;
            default:
                imageViewSpeciesAlarm.setImage(new Image("/stop.png"));
                tooltip.textProperty().bind(counterStop);
                break;
        }

        Tooltip.install(imageViewSpeciesAlarm, tooltip);
    }

    public void cleanupTimer() {
        // cancel stops future runs and purge drops the cancelled tasks from the queue. The field
        // stays non-null, so repeated calls are harmless.
        if (alertTimer != null) {
            alertTimer.cancel();
            alertTimer.purge();
        }
    }

    /**
     * Installed as a close-request filter, it does not consume the event, so the window still
     * closes. A default java.util.Timer runs on a non-daemon thread, and cancelling it lets that
     * thread end.
     */
    public void closeWindowEvent(WindowEvent event) {
        cleanupTimer();
    }

}
