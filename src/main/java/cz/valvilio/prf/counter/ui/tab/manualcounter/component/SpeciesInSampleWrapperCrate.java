package cz.valvilio.prf.counter.ui.tab.manualcounter.component;

import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.listener.SpeciesChangeListener;
import cz.valvilio.prf.counter.ui.tab.manualcounter.dialog.SpeciesInSampleWrapperFormDialog;
import cz.valvilio.prf.counter.ui.tab.manualcounter.model.SpeciesInSampleWrapper;

import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;

/**
 * Content of the species grid of {@link cz.valvilio.prf.counter.ui.tab.manualcounter.phase.CountPhase} - this class describes
 * grid settings and how to summon
 * {@link cz.valvilio.prf.counter.ui.tab.manualcounter.dialog.SpeciesInSampleWrapperFormDialog}.
 */
public class SpeciesInSampleWrapperCrate {
	
	/**
	 * Stop count checkbox.
	 */
	private final CheckBox onBox;
	/**
	 * Short cut label.
	 */
	private final Label shortcut;
	/**
	 * Species name label.
	 */
	private final Label species;
	/**
	 * Count total number of this species.
	 */
	private final Label total;
	/**
	 * Current amount of this species.
	 */
	private final Label current;
	/**
	 * Number of chambers counted.
	 */
	private final Label chambers;
	/**
	 * Details button.
	 */
	private final Button details;
	/**
	 * Actual model associated with this crate.
	 */
	private final SpeciesInSampleWrapper model;
	/**
	 * Maximum order, used for menu generation.
	 */
	private int maxOrder = 0;
	
	/**
	 * Create new crate object based on passed dialog model.
	 *
	 * @param model Species in sample model shown by this crate.
	 */
	public SpeciesInSampleWrapperCrate(SpeciesInSampleWrapper model) {
		this.model = model;
		onBox = new CheckBox();
		shortcut = new Label();
		species = new Label();
		total = new Label();
		current = new Label();
		chambers = new Label();
		details = new Button();
		
		details.textProperty().bind(Translator.getTranslator().getStringBinding("counter.action"));
		
		final MenuItem itemUp = new MenuItem();
		itemUp.textProperty().bind(Translator.getTranslator().getStringBinding("counter.moveup"));
		itemUp.setOnAction(e -> {
			// Menu actions that need the listener do nothing until addListener has been called.
			if (listener != null) listener.speciesMoveUp();
		});
		
		final MenuItem itemDown = new MenuItem();
		itemDown.textProperty().bind(Translator.getTranslator().getStringBinding("counter.movedown"));
		itemDown.setOnAction(e -> {
			if (listener != null) listener.speciesMoveDown();
		});
		
		final MenuItem itemDetail = new MenuItem();
		itemDetail.textProperty().bind(Translator.getTranslator().getStringBinding("counter.details"));
		itemDetail.setOnAction(e -> {
			SpeciesInSampleWrapperFormDialog speciesInSampleWrapperFormDialog
					= new SpeciesInSampleWrapperFormDialog(model);
			speciesInSampleWrapperFormDialog.showAndWait();
		});
		
		final MenuItem itemShow = new MenuItem();
		itemShow.textProperty().bind(Translator.getTranslator().getStringBinding("counter.show"));
		itemShow.setOnAction(e -> {
			model.setHide(false);
			if (listener != null) {
				// The listener receives 1 after showing and 0 after hiding.
				listener.speciesShowHide(1);
			}
		});
		
		final MenuItem itemHide = new MenuItem();
		itemHide.textProperty().bind(Translator.getTranslator().getStringBinding("counter.hide"));
		itemHide.setOnAction(e -> {
			// The hide flag changes on the model even when no listener is set.
			model.setHide(true);
			if (listener != null) {
				listener.speciesShowHide(0);
			}
		});
		
		final MenuItem itemRemove = new MenuItem();
		itemRemove.textProperty().bind(Translator.getTranslator().getStringBinding("btn.removeEntity"));
		itemRemove.setOnAction(e -> {
			if (listener != null) listener.speciesRemove(model);
		});
		
		final ContextMenu cm = new ContextMenu();
		
		details.setOnAction(e -> {
			// The menu is rebuilt on every click so its items match the current order, maximum
			// order and hide state.
			cm.getItems().clear();
			cm.getItems().add(itemDetail);
			// Orders are treated as starting at 1, so the first entry gets no move-up item.
			if (model.getOrder() > 1) {
				cm.getItems().add(itemUp);
			}
			// While maxOrder is still 0 (never set), no move-down item appears.
			if (model.getOrder() < getMaxOrder()) {
				cm.getItems().add(itemDown);
			}
			
			// Exactly one of show or hide is offered, based on the current hide flag.
			cm.getItems().add(model.getHideProperty().getValue() ? itemShow : itemHide);

			cm.getItems().add(itemRemove);
			
			cm.show(details, Side.BOTTOM, 0, 0);
			e.consume();
		});
		
		// This is bidirectional, so ticking the checkbox writes to the model's stop flag.
		onBox.selectedProperty().bindBidirectional(model.stopProperty());
		shortcut.textProperty().bind(model.shortCutProperty());
		species.textProperty().bind(model.speciesProperty().asString());
		total.textProperty().bind(model.totalProperty().asString());
		chambers.textProperty().bind(model.chambersProperty().asString());
		current.textProperty().bind(model.currentProperty().asString());
		
		// Only total and current changes notify the listener; chambers changes don't.
		model.totalProperty().addListener((observable, oldValue, newValue) -> {
			if (listener != null) {
				listener.speciesChange();
			}
		});
		
		model.currentProperty().addListener((observable, oldValue, newValue) -> {
			if (listener != null) {
				listener.speciesChange();
			}
		});
	}
	
	/**
	 * When species in sample value changes this class needs to notify its listeners to let them know and react
	 * accordingly. This listener is used to achieve this.
	 *
	 * @see SpeciesChangeListener
	 */
	private SpeciesChangeListener listener = null;
	
	/**
	 * Be sure to set this listener as soon as crate is developed no matter if anyone will need it.
	 *
	 * @param toAdd Listener to observe this crate.
	 */
	public void addListener(SpeciesChangeListener toAdd) {
		// Only one listener is kept, and a later call replaces the earlier one.
		listener = toAdd;
	}
	
	/**
	 * Getter of stop count checkbox.
	 *
	 * @return The {@code onBox}.
	 */
	public CheckBox getOnBox() {
		return onBox;
	}
	
	/**
	 * Getter of shortcut label.
	 *
	 * @return The {@code shortcut}.
	 */
	public Label getShortcut() {
		return shortcut;
	}
	
	/**
	 * Getter of species label.
	 *
	 * @return The {@code species}.
	 */
	public Label getSpecies() {
		return species;
	}
	
	/**
	 * Getter of species total label.
	 *
	 * @return The {@code total}.
	 */
	public Label getTotal() {
		return total;
	}
	
	/**
	 * Getter of species current amount label.
	 *
	 * @return The {@code current}.
	 */
	public Label getCurrent() {
		return current;
	}
	
	/**
	 * Getter of number of chambers label.
	 *
	 * @return The {@code chambers}.
	 */
	public Label getChambers() {
		return chambers;
	}
	
	/**
	 * Getter of associated model.
	 *
	 * @return The {@code model}.
	 */
	public SpeciesInSampleWrapper getModel() {
		return model;
	}
	
	/**
	 * Getter of associated details button.
	 *
	 * @return The {@code details}.
	 */
	public Button getDetails() {
		return details;
	}
	
	/**
	 * Getter of max order.
	 *
	 * @return The {@code maxOrder}.
	 */
	public int getMaxOrder() {
		return maxOrder;
	}
	
	/**
	 * Setter of maximum order. Used only for generation of context menu for species in sample list.
	 *
	 * @param maxOrder Max order.
	 */
	public void setMaxOrder(int maxOrder) {
		this.maxOrder = maxOrder;
	}
}
