/*
 * Builds one species row as a Pane whose children are a leading spacer, the on-box control, the
 * shortcut, species, total, current and chambers labels, and the detail control, with spacer
 * regions between some of them. The crate constructor takes every control from the crate and
 * delegates to the control constructor. It then stores the crate and colors the five labels red or
 * black from the model's hide flag. The control constructor alone leaves crate null, so its labels
 * keep their default color.
 */
package cz.valvilio.prf.counter.ui.tab.manualcounter.component.view;

import cz.valvilio.prf.counter.ui.tab.manualcounter.component.SpeciesInSampleWrapperCrate;

import javafx.geometry.Pos;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

public class CountSpeciesView extends Pane {
    private Control onBox;
    private Control labelShortcut;
    private Control labelSpecies;
    private Control labelTotal;
    private Control labelCurrent;
    private Control labelChambers;
    private Control detail;
    private SpeciesInSampleWrapperCrate crate=null;


    public CountSpeciesView(SpeciesInSampleWrapperCrate crate) {
        this(crate.getOnBox(), crate.getShortcut(), crate.getSpecies(), crate.getTotal(), crate.getCurrent(), crate.getChambers(), crate.getDetails());
        // The crate is assigned only after the delegated constructor returns. The setTextColor
        // calls below therefore see a non-null crate, while any call made during construction
        // would do nothing.
        this.crate=crate;
        setTextColor(labelSpecies);
        setTextColor(labelShortcut);
        setTextColor(labelTotal);
        setTextColor(labelCurrent);
        setTextColor(labelChambers);
    }

    public CountSpeciesView(Control onBox, Control labelShortcut, Control labelSpecies, Control labelTotal, Control labelCurrent, Control labelChambers, Control detail) {
        this.onBox = onBox;
        this.labelShortcut = labelShortcut;
        this.labelSpecies = labelSpecies;
        this.labelTotal = labelTotal;
        this.labelCurrent = labelCurrent;
        this.labelChambers = labelChambers;
        this.detail = detail;

        // Each field takes the return value, so the child list below gets whatever setControlWidth
        // returns.
        this.labelSpecies = setControlWidth(this.labelSpecies, 120);
        this.labelShortcut = setControlWidth(this.labelShortcut, 40);
        this.labelTotal = setControlWidth(this.labelTotal, 54);
        this.labelCurrent = setControlWidth(this.labelCurrent, 54);
        this.labelChambers = setControlWidth(this.labelChambers, 54);

        Region reg = new Region();
        // Pane itself does not position its children, so this order decides only their sequence in
        // the child list. Each spacer must be its own Region, because a node may appear only once
        // among a parent's children.
        this.getChildren().addAll(
                reg,
                this.onBox,
                addRegion(),
                this.labelShortcut,
                this.labelSpecies,
                this.labelTotal,
                addRegion(),
                this.labelCurrent,
                addRegion(),
                this.labelChambers,
                addRegion(),
                this.detail);

        ((Label) this.labelShortcut).setAlignment(Pos.CENTER);
        ((Label) this.labelTotal).setAlignment(Pos.CENTER);
        ((Label) this.labelCurrent).setAlignment(Pos.CENTER);
        ((Label) this.labelChambers).setAlignment(Pos.CENTER);

        // Only onBox may be something other than a Label. The other label controls are cast
        // without a check and throw ClassCastException if they are not Labels.
        if (this.onBox instanceof Label) {
            ((Label) this.onBox).setWrapText(true);
        }
        ((Label) this.labelShortcut).setWrapText(true);
        ((Label) this.labelSpecies).setWrapText(true);
        ((Label) this.labelTotal).setWrapText(true);
        ((Label) this.labelCurrent).setWrapText(true);
        ((Label) this.labelChambers).setWrapText(true);


    }

    /**
     * Adds nothing and just defers to Pane.
     */
    @Override
    protected void updateBounds() {
        super.updateBounds();
    }

    // The width is currently not applied; the control is returned unchanged.
    public Control setControlWidth(Control label, double width) {
        return label;
    }

    /**
     * Returns a new Region on each call. Reusing one instance in the child list would be rejected
     * as a duplicate child.
     */
    public Region addRegion() {
        return new Region();
    }

    /**
     * Does nothing for non-Label controls or when no crate is set. A true hide flag gives red
     * text, false gives black. The color is set once per call, and nothing here listens for later
     * flag changes.
     */
    public void setTextColor(Control label) {
        if (label instanceof Label lab) {
            if (crate != null) {
                if (crate.getModel().getHideProperty().getValue()) {
                    lab.setTextFill(Color.RED);
                } else {
                    lab.setTextFill(Color.BLACK);
                }
            }
        }
    }

    public SpeciesInSampleWrapperCrate getCrate() {
        return crate;
    }

    /**
     * Replacing the crate does not recolor the labels; setTextColor must be called again for that.
     */
    public void setCrate(SpeciesInSampleWrapperCrate crate) {
        this.crate = crate;
    }


}
