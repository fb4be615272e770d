/*
 * Contract for a form that reports whether its input is valid, returns its data, and tracks edit
 * mode and a changed flag.
 */
package cz.valvilio.prf.counter.util.form;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;

public interface FormInterface<T> {

	boolean isValid();

	T getData() throws IllegalArgumentException;

	void addListener(InvalidationListener listener);

	BooleanProperty changedProperty();

    boolean isEditForm();

    void setEditForm(boolean isEditForm);

    boolean isChanged();

    void setChanged(boolean isChanged);


}
