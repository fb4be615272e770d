/*
 * Wraps a control together with the crate it belongs to and stores itself as the control's user
 * data, so code holding only the control can reach the wrapper and its parent.
 */
package cz.valvilio.prf.counter.ui.component.view;

import cz.valvilio.prf.counter.ui.tab.manualcounter.component.SpeciesInSampleWrapperCrate;

import javafx.geometry.Insets;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;

public class CustomView<A extends Control> {

    private final SpeciesInSampleWrapperCrate parent;

    protected final A control;

    public CustomView(A control, SpeciesInSampleWrapperCrate parent) {
        this.control = control;
        this.parent = parent;
        this.control.setUserData(this);

        // Only labels are styled: 5 px side padding, and red text if the parent's hide property is
        // true, otherwise black.
        if (this.control instanceof Label lab) {
            this.control.setPadding(new Insets(0, 5, 0, 5));
            if (parent.getModel().getHideProperty().getValue()) {
                lab.setTextFill(Color.RED);
            } else {
                lab.setTextFill(Color.BLACK);
            }
        }

    }

    public A getControl() {
        return control;
    }

    public SpeciesInSampleWrapperCrate getParent() {
        return parent;
    }
}
