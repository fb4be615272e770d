package cz.valvilio.prf.counter.listener;

import cz.valvilio.prf.counter.ui.tab.manualcounter.model.SpeciesInSampleWrapper;

/**
 * Listener for species changes.
 */
public interface SpeciesChangeListener {

    /**
     * This method will be called when there are changes to species displaying list.
     */
    void speciesChange();

    /**
     * This method will be called when a species in a list is moved down.
     */
    void speciesMoveDown();

    /**
     * This method will be called when a species in a list is moved up.
     */
    void speciesMoveUp();

    /**
     * This method is called when a list item show/hide button is pressed.
     *
     * @param itemIndex index of the item in the list
     */
    void speciesShowHide(int itemIndex);

    /**
     * This method is called when a list item remove button is pressed.
     *
     * @param speciesInSampleWrapper species to be removed
     */
    void speciesRemove(SpeciesInSampleWrapper speciesInSampleWrapper);
}
