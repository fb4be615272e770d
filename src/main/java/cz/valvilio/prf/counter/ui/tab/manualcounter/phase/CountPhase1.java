package cz.valvilio.prf.counter.ui.tab.manualcounter.phase;

import cz.valvilio.prf.counter.exceptions.DaoException;
import cz.valvilio.prf.counter.ui.component.view.AbstractSampleView;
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
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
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
import javafx.scene.control.MenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CountPhase1 extends PhaseController {

	/** Logger */
	private static final Logger LOGGER = LoggerFactory.getLogger(CountPhase1.class);

	/** Path to the FXML file */
	public static final String FXML_RESOURCE = "/fxml/tab/manualCounter/phase/CountPhase.fxml";

	/** Label in the first row "STOP" */
	@FXML
	private Label labStop;

	/** Label in the first row "Short" */
	@FXML
	private Label labShort;

	/** Label in the first row "Species" */
	@FXML
	private Label labSpecies;

	/** Label in the first row "Total" */
	@FXML
	private Label labTotal;

	/** Label in the first row "Current" */
	@FXML
	private Label labCurrent;

	/** Label in the first row "Chambers" */
	@FXML
	private Label labChambers;

	/** Toggle button for pause functionality */
	@FXML
	private ToggleButton btnPause;

	/** Adds a new species */
	@FXML
	private Button newSpeciesBtn;

	/** Exit from the wizard */
	@FXML
	private Button btnExit;

	/** Move to next chamber */
	@FXML
	private Button btnNextChamber;

	/** Reset current checkpoint */
	@FXML
	private Button btnResetChamber;

	/** Save progress */
	@FXML
	private Button btnStoreProgress;

	/** Moves to the next phase */
	@FXML
	private Button btnNext;

	/** Container for component */
	@FXML
	private VBox box;

	/** Main grid of species in this sample */
	@FXML
	private GridPane speciesGrid;

	/** Menu button for adding species detail */
	@FXML
	private MenuItem menuSpecies;

	/** Component for filling sample metadata */
	@FXML
	private AbstractSampleView<SampleWrapper> sampleInfo;

	/** Header label for report in the speciesGrid */
	@FXML
	private Label labDetail;

	/** Header label for report in the speciesGrid */
	@FXML
	private Label labStop2;

	/** Header label for report in the speciesGrid */
	@FXML
	private Label labShort2;

	/** Header label for report in the speciesGrid */
	@FXML
	private Label labSpecies2;

	/** Header label for report in the speciesGrid */
	@FXML
	private Label labTotal2;

	/** Header label for report in the speciesGrid */
	@FXML
	private Label labCurrent2;

	/** Header label for report in the speciesGrid */
	@FXML
	private Label labChambers2;

	/** Header label in the speciesGrid */
	@FXML
	private Label labTotalabundance;

	/** Just empty cell */
	@FXML
	private Label labPom;

	/** Just empty cell */
	@FXML
	private Label labPom2;

	/** Total abundance in the speciesGrid */
	@FXML
	private Label labTotalabundanceCount;

	/** Total current in the speciesGrid */
	@FXML
	private Label labTotalCurrentCount;

	/** Listener over the focus of the application window */
	private WeakChangeListener<? super Boolean> globalFocusListener;

	/** The listeners behind the weak ones; a weak listener holds them weakly, so this phase keeps them alive. */
	private ChangeListener<Boolean> tabPauseListener, stagePauseListener;

	/** Flag for determination, if some counting is ongoing. */
	private BooleanProperty calculating;

	/** List of elements in grid */
	private final ObservableList<SpeciesInSampleWrapperCrate> crates = FXCollections.observableArrayList();

	/** Stage for curret tab, needed for listener over focus */
	private final Stage stage;

	/**
	 * @param wizard
	 *          current wizard
	 * @param sampleWrapper
	 *          current sample
	 * @param currentStage
	 *          this stage for {@link Stage#focusedProperty() focus property}
	 * @throws IOException
	 *           thrown by the {@link FXMLLoader} if it can't load the fxml
	 */
	public CountPhase1(final ManualCounterTab wizard, final SampleWrapper sampleWrapper, final Stage currentStage)
		throws IOException {
		super(wizard, sampleWrapper);
		// The stage must be set before load(), because load() calls initialize(), which registers
		// the focus listener on this stage.
		this.stage = currentStage;
		// initialize node
		final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_RESOURCE));
		fxmlLoader.setResources(translator.getResources());
		// This node is both the FXML root and its controller, so the file must use fx:root and
		// declare no controller class.
		fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);
		fxmlLoader.load();
	}

	@Override
	public void initialize() throws DaoException {
		super.initialize();
		// The flag must exist before initializeLanguageBinding(), which adds a listener to it.
		// When it turns false, pause is selected; when it turns true, pause is cleared.
		calculating = new SimpleBooleanProperty(false);
		initializeLanguageBinding();

		// pause whenever no chamber is being counted
		calculating.addListener((observable, oldValue, newValue) -> btnPause.selectedProperty().set(!newValue));
		// Disable reset if no chamger is in process
		btnResetChamber.disableProperty().bind(calculating.not());
		// disable next if any species is active
		btnNext.disableProperty().bind(calculating);
		// prefill list of species in the pane
		speciesInSampleList.stream().map(SpeciesInSampleWrapperCrate::new).forEach(crates::add);

		// The crates are prefilled before this listener is registered, so existing species are not
		// added twice.
		initializeSpeciesListListener();
		initializePauseListeners();
		initializeKeystrokeListeners();
		sampleInfo.setSample(this.sampleWrapper);
		sampleInfo.setEditable(true);
		// initialize species grid
		refreshSpeciesGrid();
		LOGGER.debug("Initiatlization completed.");
	}

	/**
	 * Fills {@link #speciesGrid} by all {@link SpeciesInSampleWrapper species in sample} in this
	 * sample.
	 */
	public void refreshSpeciesGrid() {
		// clear grid
		speciesGrid.getChildren().clear();
		// fill header
		speciesGrid.addRow(0, labStop, labShort, labSpecies, labTotal, labCurrent, labChambers, labDetail, labStop2, labShort2,
				labSpecies2, labTotal2, labCurrent2, labChambers2);
		// fill crates
		final int size = crates.size();
		// Two crates share a grid row after the header row. With 3 crates, crates 0 and 1 go in
		// row 1, crate 2 goes in row 2, and the stats fill the rest of row 2. With 4 crates, the
		// stats get a new row 3. With none, they go in row 1.
		int row = 0;
		int i;
		for (i = 0; i < size; i++) {
			final SpeciesInSampleWrapperCrate crate = crates.get(i);
			if (i % 2 == 0) {
				row++;
			}
			speciesGrid.addRow(row, crate.getOnBox(), crate.getShortcut(), crate.getSpecies(), crate.getTotal(), crate.getCurrent(),
					crate.getChambers(), crate.getDetails());
		}
		// An even count means the last row is full (or no crates exist), so the stats start a new
		// row.
		if (i % 2 == 0) {
			row++;
		}
		// The sums are computed before the stats labels are placed, so the new grid shows current
		// values.
		recalculateTotalAbundance();
		recalculateTotalCount();
		// add stats
		speciesGrid.addRow(row, labPom, labPom2, labTotalabundance, labTotalabundanceCount, labTotalCurrentCount);
	}

	@FXML
	private void pauseAction(final ActionEvent event) {
		LOGGER.debug("Counting was paused by user.");
	}

	@FXML
	private void storeProgressAction(final ActionEvent event) throws DaoException {
		// Selecting pause blocks keystroke counting while the sample is stored. Disabling this
		// node blocks other input until storing returns.
		btnPause.setSelected(true);
		setDisable(true);
		try {
			super.storeSample(false);
		} finally {
			setDisable(false);
		}
	}

	@FXML
	private void nextChamberAction(final ActionEvent event) {
		// finish measure
		if (calculating.get()) {
			calculating.set(false);
			return;
		}
		// start new series
		btnNextChamber.setDisable(true);
		LOGGER.debug("Adding new checkpoint.");
		// Checkpoints are added only to species that are not stopped, and before the flag is set,
		// so keystrokes never reach a species without a current checkpoint.
		speciesInSampleList.stream().filter(p -> !p.isStopped()).forEach(SpeciesInSampleWrapper::addNewCheckPoint);
		calculating.set(true);
		btnNextChamber.setDisable(false);
	}

	@FXML
	private void resetChamberAction(final ActionEvent event) {
		// Reset applies only while a chamber is counted, and leaves stopped species untouched.
		if (!calculating.get()) {
			return;
		}
		LOGGER.debug("Adding new checkpoint.");
		speciesInSampleList.stream().filter(p -> !p.isStopped()).forEach(SpeciesInSampleWrapper::resetChamber);
	}

	@FXML
	private void nextPhaseAction(final ActionEvent event) {
		// Next is also disabled by binding while counting, so this check only guards direct calls.
		if (calculating.get()) {
			return;
		}
		wizard.overviewSample();
		// The focus listener is detached on leaving this phase, so window focus changes no longer
		// touch this pause button.
		stage.focusedProperty().removeListener(globalFocusListener);
	}

	@FXML
	private void addSpeciesDetailAction(final ActionEvent event) {
		final SpeciesInSampleWrapper wrapper = new SpeciesInSampleWrapper();
		// A species added mid-chamber gets a checkpoint, so it can be counted in the running
		// chamber.
		if (calculating.get()) {
			wrapper.addNewCheckPoint();
		}
		// The species is added before the dialog opens and is removed again unless the dialog ends
		// with OK.
		sampleWrapper.addSpeciesInSample(wrapper);
		Platform.runLater(() -> {
			final Optional<ButtonType> showAndWait = new SpeciesInSampleWrapperFormDialog(wrapper, ButtonType.OK, ButtonType.CANCEL)
					.showAndWait();
			if (!ButtonType.OK.equals(showAndWait.get())) {
				sampleWrapper.removeSpeciesInSampleList(wrapper);
			}
		});
	}

	@Override
	public void forceExitWizard(final ActionEvent event) {
		try {
			String property;
			if (settings.isManualCounterCountPhaseStore()) {
				final ConfirmationDialog confirmationDialog = new ConfirmationDialog(Alert.AlertType.CONFIRMATION,
						"manualCounter.countPhase.store.abort", ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
				final Optional<ButtonType> showAndWait = confirmationDialog.showAndWait();
				// Cancel, or closing the dialog without a choice, leaves the wizard open.
				if (!showAndWait.isPresent() || showAndWait.get() == ButtonType.CANCEL) {
					return;
				}
				final ButtonBar.ButtonData buttonData = showAndWait.get().getButtonData();
				property = buttonData.getTypeCode();
			} else {
				property = settings.getManualCounterCountPhaseStoreValue();
			}
			// The answer is compared by ButtonData type code, so only YES ("Y") stores. The stored
			// setting value must use the same codes.
			if ("Y".equals(property)) {
				super.storeSample(false);
			}
			wizard.forceExitWizard();
			stage.focusedProperty().removeListener(globalFocusListener);
		} catch (final Exception exception) {
			LOGGER.info("Can not persist sample", exception);
			new ExceptionDialog(Alert.AlertType.WARNING, exception, "exception.canNotPersist").showAndWait();
		}
	}

	private void initializeLanguageBinding() {
		labStop.textProperty().bind(translator.getStringBinding("grid.species.stop"));
		labShort.textProperty().bind(translator.getStringBinding("grid.species.shortcut"));
		labSpecies.textProperty().bind(translator.getStringBinding("grid.species.species"));
		labTotal.textProperty().bind(translator.getStringBinding("counter.total"));
		labCurrent.textProperty().bind(translator.getStringBinding("counter.current"));
		labChambers.textProperty().bind(translator.getStringBinding("counter.chambers"));
		labStop2.textProperty().bind(translator.getStringBinding("grid.species.stop"));
		labShort2.textProperty().bind(translator.getStringBinding("grid.species.shortcut"));
		labSpecies2.textProperty().bind(translator.getStringBinding("grid.species.species"));
		labTotal2.textProperty().bind(translator.getStringBinding("counter.total"));
		labCurrent2.textProperty().bind(translator.getStringBinding("counter.current"));
		labChambers2.textProperty().bind(translator.getStringBinding("counter.chambers"));
		labTotalabundance.textProperty().bind(translator.getStringBinding("grid.species.total"));
		newSpeciesBtn.textProperty().bind(translator.getStringBinding("btn.newSpecies"));
		// The chosen binding is picked once, from whether any species has a checkpoint yet. The
		// calculating listener below picks it again whenever a chamber ends.
		btnNextChamber.textProperty()
				.bind(speciesInSampleList.stream().filter(predicate -> !predicate.getCheckpoints().isEmpty()).count() == 0
						? translator.getStringBinding("manualCounter.other.firstChamber")
						: translator.getStringBinding("manualCounter.other.nextChamber"));
		btnResetChamber.textProperty().bind(translator.getStringBinding("manualCounter.other.resetChamber"));
		btnStoreProgress.textProperty().bind(translator.getStringBinding("manualCounter.other.storeProgress"));
		btnExit.textProperty().bind(translator.getStringBinding("btn.exit"));
		btnNext.textProperty().bind(translator.getStringBinding("manualCounter.countPhase.nextPhase"));
		btnPause.textProperty().bind(translator.getStringBinding("btn.pause"));
		menuSpecies.textProperty().bind(translator.getStringBinding("manualCounter.countPhase.menu.addSpecies"));

		calculating.addListener((observable, oldValue, newValue) -> {
			if (Boolean.TRUE.equals(newValue)) {
				btnNextChamber.textProperty().bind(translator.getStringBinding("manualCounter.other.finishChamber"));
			} else {
				btnNextChamber.textProperty()
						.bind(speciesInSampleList.stream().filter(predicate -> !predicate.getCheckpoints().isEmpty()).count() == 0
								? translator.getStringBinding("manualCounter.other.firstChamber")
								: translator.getStringBinding("manualCounter.other.nextChamber"));
			}
		});
		LOGGER.debug("Language bindings created.");
	}

	/**
	 * This listener listen to the modify of {@link #speciesInSampleList}. Every species added here
	 * has to be latter droped too, that is way need the {@link #speciesGrid} to listen to the change.
	 */
	private void initializeSpeciesListListener() {
		// Each change is mirrored by its first added or removed element only. Crates are matched
		// to models by identity, and the grid is rebuilt once per notification.
		speciesInSampleList.addListener((ListChangeListener<Object>) c -> {
			while (c.next()) {
				if (c.wasAdded()) {
					final SpeciesInSampleWrapper wrapper = (SpeciesInSampleWrapper) c.getAddedSubList().get(0);
					crates.add(new SpeciesInSampleWrapperCrate(wrapper));
					LOGGER.debug("Model entity added");
				} else if (c.wasRemoved()) {
					final SpeciesInSampleWrapper wrapper = (SpeciesInSampleWrapper) c.getRemoved().get(0);
					crates.removeIf(p -> p.getModel() == wrapper);
					LOGGER.debug("Model entity removed");
				}
			}
			refreshSpeciesGrid();
		});
		LOGGER.debug("Species list listener added.");
	}

	/**
	 * Add pause listeners to the tab and window. When the tab or window lost focus, then also pause
	 * functionality turns on.
	 */
	private void initializePauseListeners() {
		// Losing tab selection or window focus only selects pause. The chamber stays in progress,
		// and counting resumes once pause is cleared.
		tabPauseListener = (initial, oldvalue, newvalue) -> {
			if (Boolean.FALSE.equals(newvalue)) {
				btnPause.selectedProperty().set(true);
				LOGGER.debug("Tab lost focus. Stoping the processing.");
			}
		};
		wizard.selectedProperty().addListener(new WeakChangeListener<>(tabPauseListener));

		stagePauseListener = (initial, oldvalue, newvalue) -> {
			if (Boolean.FALSE.equals(newvalue)) {
				btnPause.selectedProperty().set(true);
				LOGGER.debug("Tab application have lost the focus. Stopping the processing");
			}
		};
		globalFocusListener = new WeakChangeListener<Boolean>(stagePauseListener);
		stage.focusedProperty().addListener(globalFocusListener);
	}

	/**
	 * Activate key listener over the individual species. Keyboard option is only available, when a
	 * chamber is being counted and counting is not paused.
	 */
	private void initializeKeystrokeListeners() {
		// this listener is listening for pressed keys and if corresponding species exists, increment
		// the current specieas
		wizard.getTabPane().setOnKeyPressed(e -> {
			final String pressed = e.getCode().getName();
			LOGGER.debug("The {} was pressed", pressed);
			// Counting by key needs a running chamber and pause not selected. The key name must
			// equal a species shortcut exactly; only the first match counts, and stopped species
			// are ignored.
			if (!btnPause.isSelected() && calculating.get()) {
				speciesInSampleList.stream().filter(p -> p.getShortCut().equals(pressed)).findFirst().ifPresent(t -> {
					LOGGER.debug("The {} represents the {}", pressed, t.getSpecies());
					if (!t.isStopped()) {
						t.add();
						recalculateTotalAbundance();
						recalculateTotalCount();
						LOGGER.debug("The {} has been registered {} times", t.getSpecies(), t.getCurrent());
					}
				});
			}
		});
		LOGGER.debug("Keyboard listener added.");
	}

	/**
	 * Sums the total of every crate's model, for example 12 + 5 = 17.
	 */
	private void recalculateTotalAbundance() {
		int totalTotalAbundance = 0;
		for (int i = 0; i < crates.size(); i++) {
			totalTotalAbundance = totalTotalAbundance + crates.get(i).getModel().totalProperty().get();
		}
		labTotalabundanceCount.setText(String.valueOf(totalTotalAbundance));
	}

	/**
	 * Sums the current count of every crate's model, for example 3 + 0 + 4 = 7.
	 */
	private void recalculateTotalCount() {
		int totalCurrent = 0;
		for (int i = 0; i < crates.size(); i++) {
			totalCurrent = totalCurrent + crates.get(i).getModel().currentProperty().get();
		}
		labTotalCurrentCount.setText(String.valueOf(totalCurrent));
	}
}
