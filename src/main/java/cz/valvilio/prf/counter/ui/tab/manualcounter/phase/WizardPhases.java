package cz.valvilio.prf.counter.ui.tab.manualcounter.phase;

/**
 * Phases of the manual counter wizard; SettingPhase is SETTING.
 */
public enum WizardPhases {
    INITIALIZING,

    SETTING,

    COUNTING,

    OVERVIEW
}
