package cz.valvilio.prf.counter.ui.form;

import cz.valvilio.prf.counter.util.form.FormInterface;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.layout.VBox;

/**
 * Abstract class for the forms representing the entity. 
 * Adds the common properties like changed state and editation state.
 * 
 * @param <T> The generic type of the entity
 */
public abstract class AbstractEntityForm<T> extends VBox implements FormInterface<T>{

    /**
     * Starts false. Subclasses reset it to false after loading an entity, and their listeners then
     * remove the "changed" style from the inputs.
     */
    protected BooleanProperty changed = new SimpleBooleanProperty(false);
	/**
	 * Null means no entity is being edited. Subclasses listen here to fill their inputs, or to
	 * clear and disable them.
	 */
	private final ObjectProperty<T> editedEntity = new SimpleObjectProperty<>();
	protected boolean editForm;

	@Override
	public BooleanProperty changedProperty() {
		return changed;		
	}

	public ObjectProperty<T> editedDataProperty() {
		return editedEntity;
	}
	
	/**
	 * Plain field, not observable, so toggling it does not restyle inputs already marked.
	 */
	@Override
	public boolean isEditForm() {
		return editForm;
	}

	@Override
	public void setEditForm(boolean editForm) {
		this.editForm = editForm;
	}
	
	@Override
	public boolean isChanged() {
		return changed.get();
	}

	@Override
	public void setChanged(boolean changed) {
		this.changed.set(changed);
	}
}
