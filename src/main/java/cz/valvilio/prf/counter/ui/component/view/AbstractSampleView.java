package cz.valvilio.prf.counter.ui.component.view;

import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.exceptions.FxmlTemplateLoadingException;
import cz.valvilio.prf.counter.util.observable.Listener;
import cz.valvilio.prf.counter.util.observable.SampleObservable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Displays information of the chosen sample.
 * Requires to set its parameter before using by the setSample(T) method.
 * In order to reflect changes in data edited by the view, its parent should register the created listener. 
 * Template: SampleView.fxml
 *
 * @param <T> the type of the sample observed by this class
 */
public abstract class AbstractSampleView<T> extends GridPane implements SampleObservable {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractSampleView.class);

    /** Location of the FXML resource of this class */
    public static final String FXML_RESOURCE = "/fxml/component/view/SampleView.fxml";

    protected final Translator translator = Translator.getTranslator();

    /**
     * The private labels hold the field captions and follow the current language. The protected
     * labels below hold the values that subclasses fill in.
     */
    @FXML private Label labelLocation;
    @FXML private Label labelSampleDate;
    @FXML private Label labelProcessingTime;
    @FXML private Label labelSampleType;
    @FXML private Label labelSurfaceArea;
    @FXML private Label labelLength;
    @FXML private Label labelHaulNumber;
    @FXML private Label labelVolume;
    @FXML private Label labelConcetratedVolume;
    @FXML private Label labelChamberVolume;
    @FXML private Label labelChamberCounted;
    @FXML private Label labelEvaluator;
    @FXML private Label labelDescription;


    /** sample location */
    @FXML protected Label locationLabel;
    /** sample date */
    @FXML protected Label sampleDateLabel;
    /** sample processing time */
    @FXML protected Label processingTimeLabel;
    /** sample type */
    @FXML protected Label sampleTypeLabel;
    /** sample surface area, <i>metadata</i> */
    @FXML protected Label surfaceAreaLabel;
    /** sample trawl length, <i>metadata</i> */
    @FXML protected Label lengthLabel;
    /** haul number, <i>metadata</i> */
    @FXML protected Label haulNumberLabel;
    /** water volume filtered through the sample */
    @FXML protected Label volumeLabel;
    /** Volume of the sample after the concentration method was applied on it */
    @FXML protected Label concetratedVolumeLabel;
    /** volume of chamber */
    @FXML protected Label chamberVolumeLabel;
    /** number of chamber counted */
    @FXML protected Label chamberCountedLabel;
    /** name of the expert who evaluated this sample */
    @FXML protected Label evaluatorLabel;
    /** sample description */
    @FXML protected Label descriptionLabel;
    /** sample description, input */
    @FXML protected Label descriptionInput;

    @FXML protected Button btnEditSample;

    /**
     * Duplicates are allowed, so a listener added twice is called twice per fire.
     */
    private final List<Listener> sampleListeners = new ArrayList<>();

    /**
     * Constructor
     */
    public AbstractSampleView() {
        // getClass() is the runtime subclass, but the path is absolute, so every subclass loads
        // the same SampleView.fxml.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_RESOURCE));
        fxmlLoader.setResources(translator.getResources());
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            // This runs inside the superclass constructor. initialize() is therefore called before
            // any subclass field initializers run, and a subclass field initializer would
            // overwrite anything set during load.
            fxmlLoader.load();
            LOGGER.debug("SampleView loaded.");
        } catch (IOException exception) {
            throw new FxmlTemplateLoadingException("Failed to load the template view.", exception);
        }

        LOGGER.debug("Successfully constructed");
    }

    /**
     * FXMLLoader calls this during load(). Calling it again rebinds the same captions, which
     * replaces the existing bindings.
     */
    public void initialize() {
        initLangBinding();
        LOGGER.debug("Successfully initialized");
    }

    /**
     * Adds Listener observing the Sample bound to this view.
     * 
     * @param listener the listener to the Sample
     */
    @Override
    public void addSampleListener(Listener listener) {
        this.sampleListeners.add(listener);
    }

    /**
     * Removes Listener observing the Sample bound to this view.
     * 
     * @param listener the listener to the Sample
     */
    @Override
    public void removeSampleListener(Listener listener) {
        // Only the first equal registration is removed.
        this.sampleListeners.remove(listener);
    }

    /**
     * Fires all the Listener s observing this view.
     */
    protected final void fireListeners() {
        // Listeners run in registration order on the caller's thread. If a listener adds or
        // removes listeners during this call, the ArrayList stream throws
        // ConcurrentModificationException.
        this.sampleListeners.stream().forEach(Listener::call);
    }

    /**
     * Sets Sample being observed in this view.
     * 
     * @param sample the sample to observe
     * @return this view
     */
    public abstract AbstractSampleView setSample(T sample);

    /**
     * Edits Sample observed in this view.
     * 
     * @param event the action event that triggered the editing
     */
    public abstract void editSample(ActionEvent event);
    /**
     * Only captions are bound here. Value labels stay empty until a subclass sets a sample.
     */
    private void initLangBinding() {
        labelLocation.textProperty().bind(translator.getStringBinding("sample.location"));
        labelSampleType.textProperty().bind(translator.getStringBinding("sample.sampleType"));
        labelSampleDate.textProperty().bind(translator.getStringBinding("sample.sampleDate"));
        labelProcessingTime.textProperty().bind(translator.getStringBinding("sample.processDate"));
        labelSurfaceArea.textProperty().bind(translator.getStringBinding("sample.surfaceArea"));
        labelLength.textProperty().bind(translator.getStringBinding("sample.length"));
        labelHaulNumber.textProperty().bind(translator.getStringBinding("sample.haulNumber"));
        labelVolume.textProperty().bind(translator.getStringBinding("sample.sampleVolume"));
        labelConcetratedVolume.textProperty().bind(translator.getStringBinding("sample.concentratedSampleVolume"));
        labelChamberVolume.textProperty().bind(translator.getStringBinding("sample.chamberVolume"));
        labelChamberCounted.textProperty().bind(translator.getStringBinding("sample.chamberCounted"));
        labelEvaluator.textProperty().bind(translator.getStringBinding("sample.evaluator"));
        labelDescription.textProperty().bind(translator.getStringBinding("sample.description"));
        btnEditSample.textProperty().bind(translator.getStringBinding("btn.edit"));
        LOGGER.debug("Labels texts have been bound.");
    }

    /**
     * Set availability of the Edit button.
     * 
     * @param editable editability
     */
    public void setEditable(boolean editable) {
        // The button is both disabled and hidden, so it cannot fire while invisible. It stays
        // managed, so it still takes its grid cell.
        btnEditSample.setDisable(!editable);
        btnEditSample.setVisible(editable);
    }
}
