package cz.valvilio.prf.counter.ui.tab.manualcounter.phase;

import cz.valvilio.prf.counter.Settings;
import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.dao.AbstractEntityDao;
import cz.valvilio.prf.counter.dao.impl.JpaFactory;
import cz.valvilio.prf.counter.entity.Sample;
import cz.valvilio.prf.counter.entity.Species;
import cz.valvilio.prf.counter.exceptions.DaoException;
import cz.valvilio.prf.counter.listener.LangChangeListener;
import cz.valvilio.prf.counter.ui.IconAlert;
import cz.valvilio.prf.counter.ui.tab.manualcounter.ManualCounterTab;
import cz.valvilio.prf.counter.ui.tab.manualcounter.model.SampleWrapper;
import cz.valvilio.prf.counter.ui.tab.manualcounter.model.SpeciesInSampleWrapper;

import java.util.Comparator;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.layout.HBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common superclass for the phase controllers.
 *
 */
public abstract class PhaseController extends HBox implements LangChangeListener{

    /** The corresponding wizard for toggling the phases. */
    protected ManualCounterTab wizard;

    /** The dataset storage for the phases. */
    protected ObservableList<SpeciesInSampleWrapper> speciesInSampleList;

    /** The currently processed Sample. */
    protected SampleWrapper sampleWrapper;

    protected AbstractEntityDao<Sample> sampleDao;

    protected AbstractEntityDao<Species> speciesDao;

    private static final Logger LOGGER = LoggerFactory.getLogger(PhaseController.class);

    protected Settings settings;

    protected Translator translator;


    /**
     * Create new phase controller.
     *
     * @param wizard the corresponding wizard for toggling the phases.
     * @param sampleWrapper the currently processed Sample.
     */
    public PhaseController(ManualCounterTab wizard, SampleWrapper sampleWrapper) {
        this.wizard = wizard;
        // The wrapper may be null, as it is for the initial phase. In that case storeSample() and
        // getModelList() have no data to work on.
        if (sampleWrapper != null) {
            this.speciesInSampleList = sampleWrapper.getSpeciesInSampleList();
            // The wrapper's own list is sorted in place, so every view sharing it sees the species
            // in their defined order.
            speciesInSampleList.sort(Comparator.comparing(SpeciesInSampleWrapper::getOrder));
            this.sampleWrapper = sampleWrapper;
        }
        translator = Translator.getTranslator();
        // Every instance registers itself to receive language changes.
        translator.addListener(this);
        settings = Settings.getSettings();
        sampleDao = JpaFactory.getSampleDao();
        speciesDao = JpaFactory.getSpeciesDao();
    }

    /**
     * FXMLLoader calls this after field injection. Subclasses call super first.
     */
    public void initialize() throws DaoException {
        LOGGER.debug("Phase controller initialized.");
    }

    /**
     * Exits the wizard; subclasses may do some postprocessing first.
     *
     * @param event not used
     * @throws DaoException may be thrown in subclasses
     */
    public void forceExitWizard(ActionEvent event) throws DaoException {
        wizard.forceExitWizard();
    }

    /**
     * Store current sample in database.
     *
     * @param finished whether the stored sample is marked as finished
     * @throws DaoException if saving fails due to any error
     */
    protected void storeSample(boolean finished) throws DaoException {
        // A new entity is built from the wrapper each time, and the finished flag passed in
        // overrides its state.
        Sample s = sampleWrapper.generateSample();
        s.setFinished(finished);
        sampleDao.saveOrUpdate(s);
        // The confirmation appears only after saveOrUpdate returns without throwing. show() does
        // not block, so the caller continues while the alert is open.
        Alert alert = new IconAlert(Alert.AlertType.INFORMATION);
        alert.setTitle(translator.getString("manualCounter.information.sampleStored.title"));
        alert.setHeaderText(translator.getString("manualCounter.information.sampleStored.header") + " " + sampleWrapper.getId());
        alert.show();

    }

    /**
     * Get's wizard.
     *
     * @return Corresponding wizard for toggling the phases.
     */
    protected ManualCounterTab getWizard() {
        return wizard;
    }

    /**
     * Get's dataset.
     *
     * @return Dataset storage for the phases.
     */
    protected ObservableList<SpeciesInSampleWrapper> getModelList() {
        return speciesInSampleList;
    }

    /**
     * Does nothing by default. Phases that display translated cell text override it to redraw.
     */
    @Override
    public void langChange() {

    }
}
