/*
 * Drives the counting step of the manual counter wizard: it loads its layout from FXML, mirrors
 * the sample's species list into a list of crates, and lays the crates out in a grid whose number
 * of column groups follows the scroll pane's width. Counting runs chamber by chamber: the
 * next-chamber button toggles the calculating flag, which in turn drives the pause toggle, the
 * enabled state of the reset and next-phase buttons, and the chamber button's text. While a
 * chamber is open and pause is not selected, a key press on the tab pane whose key name matches a
 * species shortcut adds to that species and rebuilds the grid. Losing tab selection or stage focus
 * selects the pause toggle, and leaving the phase through the next-phase or exit actions removes
 * the stage focus listener.
 */
package cz.valvilio.prf.counter.ui.tab.manualcounter.phase;

import cz.valvilio.prf.counter.Jukebox;
import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.exceptions.DaoException;
import cz.valvilio.prf.counter.listener.SpeciesChangeListener;
import cz.valvilio.prf.counter.ui.IconAlert;
import cz.valvilio.prf.counter.ui.component.view.AbstractSampleView;
import cz.valvilio.prf.counter.ui.component.view.CustomView;
import cz.valvilio.prf.counter.ui.dialog.ConfirmationDialog;
import cz.valvilio.prf.counter.ui.dialog.ExceptionDialog;
import cz.valvilio.prf.counter.ui.tab.manualcounter.ManualCounterTab;
import cz.valvilio.prf.counter.ui.tab.manualcounter.component.SpeciesInSampleWrapperCrate;
import cz.valvilio.prf.counter.ui.tab.manualcounter.dialog.SpeciesInSampleWrapperFormDialog;
import cz.valvilio.prf.counter.ui.tab.manualcounter.model.SampleWrapper;
import cz.valvilio.prf.counter.ui.tab.manualcounter.model.SpeciesInSampleWrapper;

import java.io.IOException;
import java.util.Optional;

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
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GUI entity for the count phase of the manual counter wizard in the form of
 * the controller
 *
 *
 */
public class CountPhase extends PhaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(CountPhase.class);

    /**
     * FXML resource for this component
     */
    public static final String FXML_RESOURCE = "/fxml/tab/manualCounter/phase/CountPhase.fxml";

    /**
     * The pause button for this phase
     */
    @FXML
    private ToggleButton btnPause;

    /**
     * The new species button for this phase
     */
    @FXML
    private Button newSpeciesBtn;

    /**
     * The exit button for this phase
     */
    @FXML
    private Button btnExit;

    /**
     * The next chamber button for this phase
     */
    @FXML
    private Button btnNextChamber;

    /**
     * The reset chamber button for this phase
     */
    @FXML
    private Button btnResetChamber;

    /**
     * The store progress button for this phase
     */
    @FXML
    private Button btnStoreProgress;

    /**
     * The next button for this phase
     */
    @FXML
    private Button btnNext;

    /**
     * VBox that represents the phase for wizard {@link #wizard }
     */
    @FXML
    private VBox box;

    /**
     * The grid with all subspecies
     */
    @FXML
    private GridPane speciesGrid;

    /**
     * Scroll Pane
     */
    @FXML
    private ScrollPane speciesScrollPane;

    /**
     * The popup menu for the actions with the species
     */
    @FXML
    private MenuItem menuSpecies;

    /**
     * The view of the sample that groups the summary information about the
     * sample
     */
    @FXML
    private AbstractSampleView<SampleWrapper> sampleInfo;

    /**
     * The button for showing/hidden subspecies
     */
    @FXML
    private Button hiddenSpeciesBtn;

    /**
     * The image of the alarm
     */
    @FXML
    private ImageView imageViewSpeciesAlarm;

    /**
     * Flag for showing hidden species
     */
    private boolean showHidden;

    /**
     * Count of hidden species
     */
    private IntegerProperty hideCount;

    /**
     * The string property for the tooltip hint of the alarm icon when the count
     * phase is running
     */
    private StringProperty counterRun;

    /**
     * The string property for the tooltip hint of the alarm icon when the count
     * phase is paused
     */
    private StringProperty counterPause;

    /**
     * The string property for the tooltip hint of the alarm icon when the count
     * phase is stopped
     */
    private StringProperty counterStop;

    /**
     * One crate per species in the sample, kept in display order; the grid, drag and drop and the
     * move buttons all index into this list, and each model's order is renumbered from it.
     */
    private final ObservableList<SpeciesInSampleWrapperCrate> crates;

    /**
     * The listener for the focus of the main stage
     */
    private WeakChangeListener<? super Boolean> globalFocusListener;

    /**
     * The listeners behind the weak ones; a weak listener holds them weakly, so this phase keeps
     * them alive.
     */
    private ChangeListener<Boolean> tabPauseListener, stagePauseListener;

    /**
     * The varaible for binding with global control for actual value phase
     * (stop/run)
     */
    private BooleanProperty calculating;

    /**
     * The cont of species in one row
     */
    private int speciesInRow = 1;

    /**
     * The main stage of the application
     */
    private final Stage stage;

    /**
     * Constructor for the phase
     *
     * @param wizard the wizard phases
     * @param sampleWrapper the sample to work on
     * @param stage the main stage for listening on stage events
     * @throws IOException if creation fails
     */
    public CountPhase(ManualCounterTab wizard, SampleWrapper sampleWrapper, Stage stage) throws IOException {
        super(wizard, sampleWrapper);
        // Assigned before load(), because load() injects the @FXML fields and, by FXMLLoader's
        // convention, calls the no-argument initialize() of its controller, which fills this list
        // and reads the stage.
        crates = FXCollections.observableArrayList();
        this.stage = stage;
        showHidden = false;

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_RESOURCE));
        // The translator's resource bundle lets resource keys in the FXML resolve at load time.
        fxmlLoader.setResources(translator.getResources());
        // The phase itself serves as both root node and controller for the loaded layout.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        fxmlLoader.load();
    }

    @Override
    public void initialize() throws DaoException {
        super.initialize();

        // Created before initializeLanguageBinding, which binds the three tooltip strings, uses
        // hideCount in the hidden-species button text and adds a second listener on calculating.
        calculating = new SimpleBooleanProperty(false);
        hideCount = new SimpleIntegerProperty(0);
        counterRun = new SimpleStringProperty();
        counterPause = new SimpleStringProperty();
        counterStop = new SimpleStringProperty();

        initializeLanguageBinding();

        // Keeps the pause toggle in step with the chamber state: true unselects it, false selects
        // it.
        calculating.addListener((observable, oldValue, newValue) -> {
            btnPause.selectedProperty().set(!newValue);
        });
        // Reset works only inside an open chamber, and the next phase only between chambers.
        btnResetChamber.disableProperty().bind(calculating.not());
        btnNext.disableProperty().bind(calculating);
        // Seeds the crates from the species already in the sample; later additions and removals
        // arrive through the list listener.
        speciesInSampleList.stream().map(SpeciesInSampleWrapperCrate::new).forEach(crates::add);
        initializeSpeciesListListener();
        initializePauseListeners();
        initializeKeystrokeListeners();

        sampleInfo.setSample(sampleWrapper);
        sampleInfo.setEditable(true);

        // Starts with one column group; the scroll pane listeners widen it once real widths are
        // known.
        speciesInRow = 1;
        refreshSpeciesGrid();

        // runLater defers the check until after the current layout pass; a zero grid width or an
        // unchanged viewport width is skipped, and the width is remembered only after a check
        // runs.
        speciesScrollPane.viewportBoundsProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {

                if (speciesGrid.getWidth() != 0 && oldviewportWidth != newVal.getWidth()) {
                    checkHorizontalScrollBar(speciesScrollPane);
                    oldviewportWidth = newVal.getWidth();
                }
            });
        });
        // Each new content node gets a layout-bounds listener, so growth of the grid itself also
        // re-evaluates the column count.
        speciesScrollPane.contentProperty().addListener((obs, oldContent, newContent) -> {
            Platform.runLater(() -> {
                if (newContent != null) {
                    newContent.layoutBoundsProperty().addListener((obs2, oldBounds, newBounds) -> {
                        checkHorizontalScrollBar(speciesScrollPane);
                    });
                }
            });
        });

        imageViewSpeciesAlarm.setFitWidth(24);
        imageViewSpeciesAlarm.setFitHeight(24);
        // Starts with the stop icon because no chamber is open yet.
        setImageViewAlarm(0);
        LOGGER.debug("Initiatlization completed.");
    }

    /**
     * Viewport width seen at the last column check made by the viewport listener; starts at 0.
     */
    private double oldviewportWidth;

    /**
     * Recomputes how many column groups fit the viewport and rebuilds the grid only when that
     * number changes, which keeps a rebuild from looping back through the content bounds listener.
     * One group's width is estimated as the content width divided by the current group count.
     */
    private void checkHorizontalScrollBar(ScrollPane scrollPane) {
        // Získanie šírky obsahu vo vnútri ScrollPane

        Node content = scrollPane.getContent();
        if (content != null) {
            double viewportWidth = scrollPane.getViewportBounds().getWidth();
            double contentWidth = scrollPane.getContent().getLayoutBounds().getWidth();
            double estimatedBoxWidth = contentWidth / Math.max(1, speciesInRow);
            int calcrow = (int) Math.floor(viewportWidth / estimatedBoxWidth);
            // Visible species are all crates, minus hideCount unless hidden ones are shown; the
            // group count is the smaller of that and calcrow, at least 1. Example: content 900
            // wide with 3 groups gives 300 per group, and a viewport 650 wide gives floor(650 /
            // 300) = 2; with 10 visible species that is 2 groups, with 1 visible species it is 1,
            // and a calcrow of 0 is raised to 1.
            int newSpeciesInRow = Math.max(1, (crates.size() - (showHidden ? 0 : hideCount.getValue())) > calcrow ? calcrow : crates.size() - (showHidden ? 0 : hideCount.getValue()));

            if (newSpeciesInRow != speciesInRow) {
                speciesInRow = newSpeciesInRow;
                refreshSpeciesGrid();
            }
        }
    }

    /**
     * Rebuilds the whole grid from crates: a header in row 0, one row per species slot, then a
     * bold totals row. Along the way it assigns missing orders, recounts hidden species into
     * hideCount, and sums total and current counts over all crates, hidden ones included. It runs
     * after every change that affects the grid, including each counted keystroke.
     */
    public void refreshSpeciesGrid() {
        speciesGrid.getChildren().clear();
        int size = crates.size();
        int row = 0;

        int hideC = 0;
        int totalTotalAbundance = 0;
        int totalCurrent = 0;

        // addRow appends to the end of row 0, so each pass adds one more seven-label header group
        // to the right. Each label gets its text now and is also bound to the translator, so
        // headers follow a language change without a rebuild.
        for (int h = 0; h < speciesInRow; h++) {
            Label labStop = new Label(translator.getString("grid.species.stop"));
            Label labShort = new Label(translator.getString("grid.species.shortcut"));
            Label labSpecies = new Label(translator.getString("grid.species.species"));
            Label labTotal = new Label(translator.getString("counter.total"));
            Label labCurrent = new Label(translator.getString("counter.current"));
            Label labChambers = new Label(translator.getString("counter.chambers"));
            Label labDetail = new Label("");
            labStop.setPadding(new Insets(0, 2, 0, 0));
            labShort.setPadding(new Insets(0, 2, 0, 0));
            labSpecies.setPadding(new Insets(0, 2, 0, 0));
            labTotal.setPadding(new Insets(0, 2, 0, 0));
            labCurrent.setPadding(new Insets(0, 2, 0, 0));
            labChambers.setPadding(new Insets(0, 2, 0, 0));
            labStop.textProperty().bind(translator.getStringBinding("grid.species.stop"));
            labShort.textProperty().bind(translator.getStringBinding("grid.species.shortcut"));
            labSpecies.textProperty().bind(translator.getStringBinding("grid.species.species"));
            labTotal.textProperty().bind(translator.getStringBinding("counter.total"));
            labCurrent.textProperty().bind(translator.getStringBinding("counter.current"));
            labChambers.textProperty().bind(translator.getStringBinding("counter.chambers"));
            speciesGrid.addRow(0,
                    labStop,
                    labShort,
                    labSpecies,
                    labTotal,
                    labCurrent,
                    labChambers,
                    labDetail);

        }
        // Rows cover every crate, hidden ones included, because the index below runs over all
        // crates; a hidden species leaves an empty cell. Example: 7 species over 3 column groups
        // gives ceil(7 / 3) = 3 rows.
        int rows = (int) Math.ceil((double) size / speciesInRow);

        for (int r = 0; r < rows; r++) {
            row = r + 1;
            for (int c = 0; c < speciesInRow; c++) {
                // Column-major fill: each column group holds consecutive crates. With 7 crates and
                // 3 groups (3 rows), group 0 gets crates 0, 1 and 2, group 1 gets 3, 4 and 5, and
                // group 2 gets crate 6; indexes 7 and 8 fail the bound check below.
                int index = r + (c * rows);
               
                if (index < crates.size()) {

                    SpeciesInSampleWrapperCrate crate = crates.get(index);
                    // Passes the crate count, hidden crates included, as the crate's maximum
                    // order.
                    crate.setMaxOrder(size);
                    // An order of 0 counts as unset and takes the crate's 1-based position; a
                    // nonzero order is kept.
                    if (crate.getModel().getOrderProperty().get() == 0) {
                        crate.getModel().getOrderProperty().setValue(index + 1);
                    }

                    // Counts hidden species over all crates. The hideCount update after the loop stores this recount,
                    // overriding the +1/-1 steps from speciesShowHide.
                    if (crate.getModel().getHideProperty().getValue()) {
                        hideC++;
                    }
                    // These three views are built even for hidden crates because the move
                    // listeners below use cvTotal to find the crate.
                    CustomView cvTotal = new CustomView(crate.getTotal(), crate);
                    CustomView cvCurrent = new CustomView(crate.getCurrent(), crate);
                    CustomView cvChambers = new CustomView(crate.getChambers(), crate);
                    GridPane.setHalignment(cvTotal.getControl(), HPos.CENTER);
                    GridPane.setHalignment(cvCurrent.getControl(), HPos.CENTER);
                    GridPane.setHalignment(cvChambers.getControl(), HPos.CENTER);

                    // Hidden crates get no cells but still count toward the totals and still
                    // receive a listener.
                    if (showHidden || (!showHidden && !crate.getModel().getHideProperty().getValue())) {
                        speciesGrid.addRow(row,
                                createDraggable(new CustomView(crate.getOnBox(), crate).getControl()),
                                createDraggable(new CustomView(crate.getShortcut(), crate).getControl()),
                                createDraggable(new CustomView(crate.getSpecies(), crate).getControl()),
                                createDraggable(cvTotal.getControl()),
                                createDraggable(cvCurrent.getControl()),
                                createDraggable(cvChambers.getControl()),
                                createDraggable(new CustomView(crate.getDetails(), crate).getControl()));
                    }

                    totalTotalAbundance += crate.getModel().totalProperty().get();
                    totalCurrent += crate.getModel().currentProperty().get();
                    // Routes the crate's events back to this phase: changes rebuild the grid,
                    // moves go through moveSpeciesButton, and show/hide adjusts hideCount before a
                    // column check and a rebuild.
                    crate.addListener(new SpeciesChangeListener() {
                        @Override
                        public void speciesChange() {
                            refreshSpeciesGrid();
                        }

                        @Override
                        public void speciesMoveDown() {
                            moveSpeciesButton(cvTotal, 0);
                        }

                        @Override
                        public void speciesMoveUp() {
                            moveSpeciesButton(cvTotal, 1);
                        }

                        @Override
                        public void speciesShowHide(int type) {
                            // Type 0 means one more hidden species; any other value means one
                            // fewer.
                            hideCount.setValue(hideCount.getValue() + ((type == 0) ? 1 : -1));
                            checkHorizontalScrollBar(speciesScrollPane);
                            refreshSpeciesGrid();
                        }

                        @Override
                        public void speciesRemove(SpeciesInSampleWrapper model) {
                            // Removal happens only after OK in a confirmation that plays three
                            // beeps when shown; the sample is then set on the summary view again
                            // so it reflects the removal.
                            Alert alert = new IconAlert(Alert.AlertType.CONFIRMATION);
                            alert.setTitle(Translator.getTranslator().getString("dialog.confirmation.title"));
                            alert.setHeaderText(Translator.getTranslator().getString("confirmation.removeSpecies"));
                            alert.setOnShown(ev -> Jukebox.THREE_BEEPS.play());
                            Optional<ButtonType> ans = alert.showAndWait();
                            if (ButtonType.OK.equals(ans.get())) {
                                sampleWrapper.removeSpeciesInSampleList(model);
                                sampleInfo.setSample(sampleWrapper);
                            }

                        }

                    });
                }
            }
        }
        hideCount.setValue(hideC);
        // The totals row goes one below the last species row; with no crates, rows is 0 and it
        // lands in row 1 under the header.
        row++;
        Label labStop = new Label("");
        Label labShort = new Label("");
        Label labSpecies = new Label(translator.getString("grid.species.total"));
        // Totals are plain numbers captured at rebuild time, so they change only when the grid is
        // rebuilt.
        Label labTotal = new Label(String.valueOf(totalTotalAbundance));
        Label labCurrent = new Label(String.valueOf(totalCurrent));
        Label labChambers = new Label("");
        Label labDetail = new Label("");
        labSpecies.textProperty().bind(translator.getStringBinding("grid.species.total"));
        labSpecies.setStyle("-fx-font-weight: bold;");
        labTotal.setStyle("-fx-font-weight: bold;");
        labCurrent.setStyle("-fx-font-weight: bold;");
        GridPane.setHalignment(labTotal, HPos.CENTER);
        GridPane.setHalignment(labCurrent, HPos.CENTER);
        speciesGrid.addRow(row,
                labStop,
                labShort,
                labSpecies,
                labTotal,
                labCurrent,
                labChambers,
                labDetail);

    }

    /**
     * Makes a grid cell both a drag source and a drop target for reordering species, and returns
     * the same control. Hovering sets the hand cursor on the whole phase, not just the cell. The
     * drop handler relies on each control's user data being the CustomView that created it, whose
     * parent is the crate.
     */
    private Control createDraggable(Control control) {

        control.setOnMouseEntered(event -> setCursor(Cursor.HAND));
        control.setOnMouseExited(event -> setCursor(Cursor.DEFAULT));

        control.setOnDragDetected(event -> {
            Dragboard db = control.startDragAndDrop(TransferMode.MOVE);
            ClipboardContent content = new ClipboardContent();
            // The dragboard must hold string content because the over and drop handlers check
            // hasString; the content itself is never read.
            content.putString("");
            db.setContent(content);
            control.setOpacity(0.5);
            event.consume();
        });

        control.setOnDragOver(event -> {
            // A cell accepts a drag only from a different control and is highlighted while the
            // drag is over it; drag exit clears the highlight.
            if (event.getGestureSource() != control && event.getDragboard().hasString()) {
                event.acceptTransferModes(TransferMode.MOVE);
                control.setStyle("-fx-background-color: lightblue;");

            }
            event.consume();
        });

        control.setOnDragExited(event -> {
            control.setStyle("");
            event.consume();
        });

        control.setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            boolean success = false;
            if (db.hasString()) {
                // Source and target crates are found through user data, and the target's current
                // index in crates becomes the insertion point passed to moveSpecies.
                CustomView<?> source = (CustomView<?>) ((Control) event.getGestureSource()).getUserData();
                int targetIndex = crates.indexOf(((CustomView<?>) control.getUserData()).getParent());
                moveSpecies(source, targetIndex);
                success = true;
            }
            event.setDropCompleted(success);
            event.consume();
        });

        control.setOnDragDone(event -> {
            // Runs on the source cell and restores the opacity lowered when the drag began.
            control.setOpacity(1.0);
            event.consume();
        });

        return control;
    }

    /**
     * Moves a crate one step: type 0 moves it down, 1 moves it up, any other value does nothing.
     * The target is clamped, so moving the first crate up or the last one down keeps its place,
     * though orders are still renumbered and the grid rebuilt.
     */
    public void moveSpeciesButton(CustomView toMove, int type) {
        int index = crates.indexOf(toMove.getParent());
        switch (type) {
            case 0:
                //moveDown
                moveSpecies(toMove, Math.min(index + 1, crates.size() - 1));
                break;
            case 1:
                //moveUp
                moveSpecies(toMove, Math.max(index - 1, 0));
                break;
        }
    }

    /**
     * Removes the crate and then inserts it at targetIndex, so the index applies to the shortened
     * list. Example: [A, B, C, D] with A moved to 2 gives [B, C, A, D]; with D moved to 1 it gives
     * [A, D, B, C]. Every model's order is then renumbered 1 to n from list position, so orders
     * stay contiguous.
     */
    public void moveSpecies(CustomView toMove, int targetIndex) {
        crates.remove(toMove.getParent());
        crates.add(targetIndex, toMove.getParent());
        for (int i = 0; i < crates.size(); i++) {
            crates.get(i).getModel().setOrder(i + 1);
        }
        // The column check may rebuild on its own when the group count changes; the rebuild after
        // it runs in any case.
        checkHorizontalScrollBar(speciesScrollPane);
        refreshSpeciesGrid();

    }

    /**
     * Toggles whether hidden species appear. When they are hidden again, the button shows the
     * show-hidden label with the live hidden count, as set up in initializeLanguageBinding; while
     * they are shown, it offers to hide them. The visible count changes, so the column count is
     * checked before the rebuild.
     */
    @FXML
    private void hiddenSpeciesAction(ActionEvent event) {
        if (showHidden) {
            showHidden = false;
            StringBinding combinedBinding = Bindings.createStringBinding(
                    () -> String.format("%s (%d)", translator.getStringBinding("btn.showHiddenSpecies").get(), hideCount.get()),
                    translator.getStringBinding("btn.showHiddenSpecies"),
                    hideCount
            );
            hiddenSpeciesBtn.textProperty().bind(combinedBinding);
        } else {
            showHidden = true;
            hiddenSpeciesBtn.textProperty().bind(translator.getStringBinding("btn.hideHiddenSpecies"));
        }
        checkHorizontalScrollBar(speciesScrollPane);
        refreshSpeciesGrid();
    }

    /**
     * Method to pause the counting
     *
     * @param event input event
     */
    @FXML
    private void pauseAction(ActionEvent event) {
        LOGGER.debug("Counting was paused by user.");
        // Changes only the icon, and only during a chamber: selected shows the pause icon,
        // unselected the run icon. Counting itself stops because the keystroke handler checks the
        // toggle.
        if (calculating.get()) {
            if (btnPause.isSelected()) {
                setImageViewAlarm(2);
            } else {
                setImageViewAlarm(1);
            }
        }

    }

    /**
     * Method to store the progress of the counting
     *
     * @param event input event
     */
    @FXML
    private void storeProgressAction(ActionEvent event) throws DaoException {
        // Selecting pause stops keystrokes from counting while the sample is stored; the phase is
        // disabled for the duration and re-enabled even when storeSample throws, and its
        // DaoException still reaches the caller.
        btnPause.setSelected(true);
        setDisable(true);
        try {
            super.storeSample(false);
        } finally {
            setDisable(false);
        }
    }

    /**
     * Method to start a new chamber, or to finish the actual one
     *
     * @param event intput event
     */
    @FXML
    private void nextChamberAction(ActionEvent event) {
        // Acts as a toggle. During a chamber it closes it: stop icon and calculating set to false,
        // which through its listeners selects pause, disables reset, enables the next phase and
        // rebinds the button text.
        if (calculating.get()) {
            setImageViewAlarm(0);
            calculating.set(false);
        } else {
            // Otherwise it opens a chamber: the button is disabled while a checkpoint is added to
            // each species that is not stopped, the summary view is refreshed, and calculating set
            // to true unselects pause and shows the finish text.
            btnNextChamber.setDisable(true);
            setImageViewAlarm(1);

            LOGGER.debug("Adding new checkpoint.");
            speciesInSampleList.stream().filter(p -> !p.isStopped()).forEach(SpeciesInSampleWrapper::addNewCheckPoint);
            sampleInfo.setSample(sampleWrapper);
            calculating.set(true);
            btnNextChamber.setDisable(false);

        }
    }

    /**
     * Method to reset actual chamber counts
     *
     * @param event intput event
     */
    @FXML
    private void resetChamberAction(ActionEvent event) {
        // Resetting applies only to an open chamber and skips stopped species.
        if (!calculating.get()) {
            return;
        }
        LOGGER.debug("Adding new checkpoint.");
        speciesInSampleList.stream().filter(p -> !p.isStopped()).forEach(SpeciesInSampleWrapper::resetChamber);

    }

    /**
     * Method for transition to the overview phase
     *
     * @param event intput event
     */
    @FXML
    private void nextPhaseAction(ActionEvent event) {
        // Leaving for the overview is refused during a chamber, matching the button's disabled
        // binding; removing the focus listener afterwards keeps stage focus loss from selecting
        // pause once the phase is left.
        if (calculating.get()) {
            return;
        }
        wizard.overviewSample();
        stage.focusedProperty().removeListener(globalFocusListener);
    }

    /**
     * Method to add a species to the sample
     *
     * @param event intput event
     */
    @FXML
    private void addSpeciesDetailAction(ActionEvent event) {
        // A species added during an open chamber gets a checkpoint, matching the ones
        // nextChamberAction gave the other species.
        SpeciesInSampleWrapper wrapper = new SpeciesInSampleWrapper();
        if (calculating.get()) {
            wrapper.addNewCheckPoint();
        }
        // The species joins the sample before its form is shown, and anything but OK in the form
        // removes it again; runLater opens the form after this event handler returns.
        sampleWrapper.addSpeciesInSample(wrapper);
        Platform.runLater(() -> {
            Optional<ButtonType> showAndWait = new SpeciesInSampleWrapperFormDialog(wrapper, ButtonType.OK, ButtonType.CANCEL).showAndWait();
            if (!ButtonType.OK.equals(showAndWait.get())) {
                sampleWrapper.removeSpeciesInSampleList(wrapper);
            }
        });

    }

    @Override
    public void forceExitWizard(ActionEvent event) {
        try {

            String property;
            // When the setting asks the user, the chosen button's type code decides. YES maps to
            // "Y", and only "Y" stores the sample. Cancel, or an empty dialog result, returns and
            // keeps the wizard open. Otherwise the stored setting value is compared directly.
            if (settings.isManualCounterCountPhaseStore()) {
                ConfirmationDialog confirmationDialog = new ConfirmationDialog(Alert.AlertType.CONFIRMATION, "manualCounter.countPhase.store.abort", ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
                Optional<ButtonType> showAndWait = confirmationDialog.showAndWait();
                if (!showAndWait.isPresent() || showAndWait.get() == ButtonType.CANCEL) {
                    return;
                }
                ButtonBar.ButtonData buttonData = showAndWait.get().getButtonData();
                property = buttonData.getTypeCode();
            } else {
                property = settings.getManualCounterCountPhaseStoreValue();
            }

            if ("Y".equals(property)) {
                super.storeSample(false);
            }
            // If storing or the dialog throws, the exception is logged and shown as a warning, and
            // the wizard stays open with its focus listener still attached.
            wizard.forceExitWizard();
            stage.focusedProperty().removeListener(globalFocusListener);
        } catch (Exception ex) {
            LOGGER.info("Can not persist sample", ex);
            new ExceptionDialog(Alert.AlertType.WARNING, ex, "exception.canNotPersist").showAndWait();
        }
    }

    /**
     * Binds every translated text so a language change updates the phase without a rebuild; it
     * needs calculating, hideCount and the three tooltip properties to exist, which fixes its
     * place in initialize.
     */
    private void initializeLanguageBinding() {
        counterRun.bind(translator.getStringBinding("tooltip.counterRun"));
        counterPause.bind(translator.getStringBinding("tooltip.counterPause"));
        counterStop.bind(translator.getStringBinding("tooltip.counterStop"));
        newSpeciesBtn.textProperty().bind(translator.getStringBinding("btn.newSpecies"));
        // Recomputed whenever the translated label or hideCount changes; 2 hidden species give the
        // label followed by " (2)".
        StringBinding combinedBinding = Bindings.createStringBinding(
                () -> String.format("%s (%d)", translator.getStringBinding("btn.showHiddenSpecies").get(), hideCount.get()),
                translator.getStringBinding("btn.showHiddenSpecies"),
                hideCount
        );
        hiddenSpeciesBtn.textProperty().bind(combinedBinding);
        // The first/next chamber text is chosen once, by whether any species already has a
        // checkpoint. The calculating listener below chooses it again each time counting stops.
        btnNextChamber.textProperty().bind(
                speciesInSampleList.stream()
                        .filter(predicate -> (!predicate.getCheckpoints().isEmpty())).count() == 0
                        ? translator.getStringBinding("manualCounter.other.firstChamber")
                        : translator.getStringBinding("manualCounter.other.nextChamber")
        );
        btnResetChamber.textProperty().bind(translator.getStringBinding("manualCounter.other.resetChamber"));
        btnStoreProgress.textProperty().bind(translator.getStringBinding("manualCounter.other.storeProgress"));
        btnExit.textProperty().bind(translator.getStringBinding("btn.exit"));
        btnNext.textProperty().bind(translator.getStringBinding("manualCounter.countPhase.nextPhase"));
        btnPause.textProperty().bind(translator.getStringBinding("btn.pause"));
        menuSpecies.textProperty().bind(translator.getStringBinding("manualCounter.countPhase.menu.addSpecies"));
        // Binding again replaces the button text's earlier binding: an open chamber shows the
        // finish text, and closing one picks the first or next text afresh.
        calculating.addListener((observable, oldValue, newValue) -> {
            if (Boolean.TRUE.equals(newValue)) {
                btnNextChamber.textProperty().bind(translator.getStringBinding("manualCounter.other.finishChamber"));
            } else {
                btnNextChamber.textProperty().bind(
                        speciesInSampleList.stream().filter(predicate -> (!predicate.getCheckpoints().isEmpty())).count() == 0
                                ? translator.getStringBinding("manualCounter.other.firstChamber")
                                : translator.getStringBinding("manualCounter.other.nextChamber")
                );
            }
        });

        LOGGER.debug("Language bindings created.");
    }

    /**
     * Keeps crates in step with the sample's species list. An addition appends a new crate at the
     * end of crates; a removal drops the crate holding that exact model instance. After each
     * change the column count is checked and the grid rebuilt.
     */
    private void initializeSpeciesListListener() {
        speciesInSampleList.addListener((ListChangeListener) c -> {
            while (c.next()) {
                if (c.wasAdded()) {
                    SpeciesInSampleWrapper wrapper = (SpeciesInSampleWrapper) c.getAddedSubList().get(0);
                    crates.add(new SpeciesInSampleWrapperCrate(wrapper));
                    LOGGER.debug("Model entity added");
                } else if (c.wasRemoved()) {
                    SpeciesInSampleWrapper wrapper = (SpeciesInSampleWrapper) c.getRemoved().get(0);
                    crates.removeIf(p -> p.getModel() == wrapper);
                    LOGGER.debug("Model entity removed");
                }
            }
            checkHorizontalScrollBar(speciesScrollPane);
            refreshSpeciesGrid();
        });
        LOGGER.debug("Species list listener added.");
    }

    /**
     * Losing tab selection or stage focus selects the pause toggle, which the keystroke handler
     * checks; regaining selection or focus changes nothing, so the user must unpause. The weak
     * stage listener is kept in a field so the exit paths can remove it.
     */
    private void initializePauseListeners() {
        tabPauseListener = (observable, oldValue, newValue) -> {
            if (Boolean.FALSE.equals(newValue)) {
                btnPause.selectedProperty().set(true);
                LOGGER.debug("Tab lost focus. Stoping the processing.");
            }
        };
        wizard.selectedProperty().addListener(new WeakChangeListener<>(tabPauseListener));

        stagePauseListener = (observable, oldValue, newValue) -> {
            if (Boolean.FALSE.equals(newValue)) {
                btnPause.selectedProperty().set(true);
                LOGGER.debug("Tab application have lost the focus. Stopping the processing");
            }
        };
        globalFocusListener = new WeakChangeListener<>(stagePauseListener);
        stage.focusedProperty().addListener(globalFocusListener);

    }

    /**
     * Registers this phase's key handler on the wizard's tab pane, replacing any handler set there
     * before.
     */
    private void initializeKeystrokeListeners() {
        wizard.getTabPane().setOnKeyPressed(e -> {
            String pressed = e.getCode().getName();
            LOGGER.debug("The {} was pressed", pressed);
            // Keys count only while a chamber is open and pause is not selected. The key name,
            // such as "A" for the A key, is matched exactly against each species shortcut; the
            // first match in list order wins, and a stopped species ignores the key.
            if (!btnPause.isSelected() && calculating.get()) {

                speciesInSampleList.stream()
                        .filter(p -> p.getShortCut().equals(pressed))
                        .findFirst().ifPresent(t -> {
                            LOGGER.debug("The {} represents the {}", pressed, t.getSpecies());
                            if (!t.isStopped()) {
                                t.add();
                                checkHorizontalScrollBar(speciesScrollPane);
                                refreshSpeciesGrid();
                                LOGGER.debug("The {} has been registered {} times", t.getSpecies(), t.getCurrent());
                            }
                        });
            }
        });
        LOGGER.debug("Keyboard listener added.");
    }

    private int getItemsPerRow(GridPane gridPane) {
        double availableWidth = gridPane.getWidth();
        double currentRowWidth = 0;
        int countInRow = 0;

        for (Node node : gridPane.getChildren()) {
            double itemWidth = node.getBoundsInParent().getWidth();

            if (currentRowWidth + itemWidth > availableWidth) {
                // Pridanie itemu by presiahlo šírku GridPane, prerušíme cyklus
                break;
            }

            currentRowWidth += itemWidth + gridPane.getHgap();
            countInRow++;
        }

        return countInRow;
    }

    /**
     * Method for set image view
     *
     * @param type type of status
     */
    public void setImageViewAlarm(int type) {

        // Sets the alarm icon and tooltip for a state: 1 is run, 2 is pause, and any other value
        // is stop. The tooltip text is bound to the translated property so it follows a language
        // change; each call installs a new tooltip with a 250 ms show delay.
        Tooltip tooltip = new Tooltip();
        tooltip.setShowDelay(Duration.millis(250));
        switch (type) {
            case 1:
                imageViewSpeciesAlarm.setImage(new Image("/run.png"));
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

}
