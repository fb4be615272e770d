/*
 * Base for the application's tabs: each construction fetches the shared translator and settings
 * and registers the tab as a language-change listener, whose default langChange does nothing.
 */
package cz.valvilio.prf.counter.ui.tab;

import cz.valvilio.prf.counter.Settings;
import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.listener.LangChangeListener;

import javafx.scene.control.Tab;

public abstract class TabController extends Tab implements LangChangeListener {

	/**
	 * Translator used to translate GUI elements
	 */
	protected Translator translator;
	
	/**
	 * The settings
	 */
	protected Settings settings;

	public TabController() {
		this.translator = Translator.getTranslator();
		// Registration happens in the base constructor, before any subclass fields are set.
		translator.addListener(this);
		
		settings = Settings.getSettings();
	}

	@Override
	public void langChange() {
	}

}
