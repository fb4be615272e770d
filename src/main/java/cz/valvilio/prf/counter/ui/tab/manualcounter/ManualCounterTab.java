package cz.valvilio.prf.counter.ui.tab.manualcounter;

import cz.valvilio.prf.counter.entity.Sample;
import cz.valvilio.prf.counter.entity.SpeciesInSample;
import cz.valvilio.prf.counter.ui.dialog.ExceptionDialog;
import cz.valvilio.prf.counter.ui.tab.TabController;
import cz.valvilio.prf.counter.ui.tab.manualcounter.entity.ManualCounterData;
import cz.valvilio.prf.counter.ui.tab.manualcounter.model.SampleWrapper;
import cz.valvilio.prf.counter.ui.tab.manualcounter.model.SpeciesInSampleWrapper;
import cz.valvilio.prf.counter.ui.tab.manualcounter.phase.CountPhase;
import cz.valvilio.prf.counter.ui.tab.manualcounter.phase.InitPhase;
import cz.valvilio.prf.counter.ui.tab.manualcounter.phase.OverviewPhase;
import cz.valvilio.prf.counter.ui.tab.manualcounter.phase.SettingPhase;
import cz.valvilio.prf.counter.ui.tab.manualcounter.phase.WizardPhases;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Comparator;

import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the main class for ManualCounter wizard tab. It handles user created content for the tab.
 *
 * @see TabController
 */
public class ManualCounterTab extends TabController {

	/**
	 * This constant holds the name of wizard.
	 */
	public static final String THIS_TYPE = "MANUAL_COUNTER";

	/**
	 * This constant holds the name of wizards bundle resource used.
	 */
	public static final String COUNTER_WIZARD_TAB_LABEL_KEY = "counterWizard.Tab";

	/**
	 * A Logger for this class.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ManualCounterTab.class);

	/**
	 * Sample wrapper for actual count sample.
	 */
	private SampleWrapper sampleWrapper;

	/**
	 * Creates new ManualCounterTab object.
	 *
	 * @throws java.io.IOException Thrown if initial phase for wizard can not be loaded.
	 */
	public ManualCounterTab() throws IOException {
		super();
		// The tab can't be closed by the user; it is removed only through forceExitWizard.
		setClosable(false);

		// Only the INITIALIZING phase runs without a sample wrapper, and sampleWrapper is still
		// null at this point.
		reload(WizardPhases.INITIALIZING);
	}

	/**
	 * Force wizard tab controller to remove this wizard (cleanup the mess).
	 */
	public void forceExitWizard() {
		TabPane tab = getTabPane();
		// The tab must currently belong to a TabPane, because getTabPane() returns null otherwise.
		tab.getTabs().remove(this);
	}

	/**
	 * Finish sample with pre-defined sample count and go to counting phase.
	 *
	 * @param sample Sample to be counted.
	 * @throws java.io.IOException Thrown when can not load counting phase.
	 */
	public void finishSample(Sample sample) throws IOException {
		LOGGER.debug("Finishing Sample (id={}) counting.", sample.getId());

		// This replaces any wrapper left from an earlier sample, so later phases work on this
		// sample.
		sampleWrapper = new SampleWrapper(sample);
		//kick set in timestamp
		sampleWrapper.sampleDayTimeProperty();

		reload(WizardPhases.COUNTING);
	}

	/**
	 * Create new sample and initiate wizards setting phase.
	 *
	 * @throws java.io.IOException Thrown if can not load setting phase.
	 */
	public void newSample() throws IOException {
		LOGGER.debug("Starting new Sample counting.");

		sampleWrapper = new SampleWrapper();
		sampleWrapper.setCounterType(THIS_TYPE);
		// The two timestamps come from separate now() calls, so they can differ slightly.
		sampleWrapper.sampleDayTimeProperty().setValue(LocalDateTime.now());
		sampleWrapper.processedDateTimeProperty().setValue(LocalDateTime.now());

		reload(WizardPhases.SETTING);
	}

	/**
	 * Copy sample settings and go back to setting phase to finalize them.
	 *
	 * @param sample Sample to fork.
	 * @throws java.io.IOException Thrown if can not load setting phase.
	 */
	public void forkSample(Sample sample) throws IOException {
		LOGGER.debug("Forking Sample (id={}).", sample.getId());

		// The fork is a fresh Sample that gets only the source's settings. Species are added below
		// as new wrappers, so no counts are carried over.
		Sample fork = new Sample();

		fork.setChamberVolume(sample.getChamberVolume());
		fork.setConcentratedSampleVolume(sample.getConcentratedSampleVolume());
		// The counter type is always this wizard's type, whatever the source used.
		fork.setCounterType(THIS_TYPE);
		fork.setDescription(sample.getDescription());
		fork.setEvaluatorName(sample.getEvaluatorName());
		fork.setLength(sample.getLength());
		fork.setHaulNumber(sample.getHaulNumber());
		fork.setLocation(sample.getLocation());
		// The processed date is reset to now, while the sample date is kept from the source.
		fork.setProcessedDate(LocalDateTime.now());
		fork.setSampleDate(sample.getSampleDate());
		fork.setSampleType(sample.getSampleType());
		fork.setSampleVolume(sample.getSampleVolume());
		fork.setSurfaceArea(sample.getSurfaceArea());

		sampleWrapper = new SampleWrapper(fork);

		ObservableList<SpeciesInSampleWrapper> speciesInSampleList = sampleWrapper.getSpeciesInSampleList();
		speciesInSampleList.sort(Comparator.comparing(SpeciesInSampleWrapper::getOrder));

		// Shortcut and sound are read only when the source was counted by this wizard. Only then
		// is its app data cast to ManualCounterData, and other counter types could fail that cast.
		boolean cross = ManualCounterTab.THIS_TYPE.equals(sample.getCounterType());
		sample.getSpecies().stream().forEach((SpeciesInSample originalSpecies) -> {

			SpeciesInSampleWrapper speciesWrapper = new SpeciesInSampleWrapper();
			speciesWrapper.setSpecies(originalSpecies.getSpecies());
			speciesWrapper.setSample(fork);
			if (cross && originalSpecies.getAppData() != null) {
				ManualCounterData appData = (ManualCounterData) originalSpecies.getAppData();
				speciesWrapper.setShortCut(appData.getShortCut());
				speciesWrapper.setSound(appData.getSound());

				LOGGER.debug("Shortcut set.");
			}

			// New wrappers are appended in the order of the source's species.
			speciesInSampleList.add(speciesWrapper);
		});

		reload(WizardPhases.SETTING);
	}

	/**
	 * Initiate counting phase.
	 */
	public void countSample() {
		reload(WizardPhases.COUNTING);
	}

	/**
	 * Initiate overview phase.
	 */
	public void overviewSample() {
		reload(WizardPhases.OVERVIEW);
	}

	/**
	 * Reload this tabs content to newly asked phase.
	 *
	 * @param phase Wizard phase to load.
	 * @throws IllegalArgumentException Thrown if invalid phase is used.
	 */
	private void reload(WizardPhases phase) {
		try {
			switch (phase) {
				case INITIALIZING:
					setContent(new InitPhase(this));
					this.textProperty().bind(translator.getStringBinding(COUNTER_WIZARD_TAB_LABEL_KEY));
					break;
				case SETTING:
					// SETTING, COUNTING and OVERVIEW all need sampleWrapper set beforehand by
					// newSample, forkSample or finishSample.
					setContent(new SettingPhase(this, sampleWrapper));
					// The title is a live binding, e.g. "label-location, date", and it replaces
					// whatever binding the previous phase set.
					this.textProperty().bind(translator.getStringBinding(COUNTER_WIZARD_TAB_LABEL_KEY)
							.concat("-").concat(sampleWrapper.locationProperty().asString()
									.concat(", ").concat(sampleWrapper.sampleDateProperty().asString())));
					break;
				case COUNTING:
					// The tab must be in a TabPane whose scene is shown in a Stage, because that
					// window is handed to CountPhase.
					Stage s = (Stage) getTabPane().getScene().getWindow();
					setContent(new CountPhase(this, sampleWrapper, s));
					this.textProperty().bind(translator.getStringBinding(COUNTER_WIZARD_TAB_LABEL_KEY)
							.concat("-").concat(sampleWrapper.locationProperty().asString()
									.concat(", ").concat(sampleWrapper.sampleDateProperty().asString())));
					break;
				case OVERVIEW:
					setContent(new OverviewPhase(this, sampleWrapper));
					this.textProperty().bind(translator.getStringBinding(COUNTER_WIZARD_TAB_LABEL_KEY)
							.concat("-").concat(sampleWrapper.locationProperty().asString()
									.concat(", ").concat(sampleWrapper.sampleDateProperty().asString())));
					break;
				default:
					throw new IllegalArgumentException("The " + phase + " is unknown.");
			}
		} catch (IOException exception) {
			// IOException is logged and shown in a dialog, not rethrown, so the tab keeps its
			// previous content.
			LOGGER.error("Unable to initialize the ManualCounter COUNTING stage." + phase, exception);
			new ExceptionDialog(Alert.AlertType.ERROR, exception, "exception.manualCounter.canNotLoadStage")
					.showAndWait();
		}
	}
}
