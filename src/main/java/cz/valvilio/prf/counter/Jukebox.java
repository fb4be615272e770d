package cz.valvilio.prf.counter;

import javafx.scene.media.AudioClip;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class holds enumerations of beep/sound files. Playing of a beep is done
 * by each enum itself.
 */
public enum Jukebox {

    /*
     * Beep and|or Sound list
     */

    THREE_BEEPS("/sounds/application/56229__pera__3beeps.mp3"),
    BAD_BEEP("/sounds/application/216090__richerlandtv__bad-beep-incorrect.mp3"),
    /**
     * BEEP_00 to BEEP_32 are also listed in ALL_BEEPS. A new beep must be added there too to be
     * reachable through that array.
     */
    BEEP_00("/sounds/beeps/258193__kodack__beep-beep.mp3"),
    BEEP_01("/sounds/beeps/237994__janhgm__beep-500hz-200ms-mono-jahoma-generated.mp3"),
    BEEP_02("/sounds/beeps/237993__janhgm__beep-1000hz-200ms-mono-jahoma-generated.mp3"),
    BEEP_03("/sounds/beeps/237991__janhgm__beep-2000hz-500ms-mono-jahoma-generated.mp3"),
    BEEP_04("/sounds/beeps/237990__janhgm__beep-500hz-100ms-mono-jahoma-generated.mp3"),
    BEEP_05("/sounds/beeps/237992__janhgm__beep-2000hz-100ms-mono-jahoma-generated.mp3"),
    BEEP_06("/sounds/beeps/178297__luis2004lima__klaxon.mp3"),
    BEEP_07("/sounds/beeps/180821__empty-bell__beep.mp3"),
    BEEP_08("/sounds/beeps/202530__kalisemorrison__scanner-beep.mp3"),
    BEEP_09("/sounds/beeps/194283__datwilightz__beep-1.mp3"),
    BEEP_10("/sounds/beeps/195912__acpascal__start-beep.mp3"),
    BEEP_11("/sounds/beeps/250104__phatcorns__computer-beep.mp3"),
    BEEP_12("/sounds/beeps/331419__warrenxg__washing-machine-beep.mp3"),
    BEEP_13("/sounds/beeps/29679__herbertboland__phonebeep.mp3"),
    BEEP_14("/sounds/beeps/195116__mattskydoodle__censor-beep.mp3"),
    BEEP_15("/sounds/beeps/53243__shukran__beep.mp3"),
    BEEP_16("/sounds/beeps/144418__zerolagtime__store-scanner-beep.mp3"),
    BEEP_17("/sounds/beeps/160223__flyineye__snare-police-radio-over-beep.mp3"),
    BEEP_18("/sounds/beeps/188383__wubitog__medium-electronic-beep.mp3"),
    BEEP_19("/sounds/beeps/54409__korgms2000b__phone-beep-2.mp3"),
    BEEP_20("/sounds/beeps/19911__ls__beep.mp3"),
    BEEP_21("/sounds/beeps/238995__qubodup__beep-ping.mp3"),
    BEEP_22("/sounds/beeps/254496__xtrgamr__first-recorder-beep-1.mp3"),
    BEEP_23("/sounds/beeps/51169__rutgermuller__telephone-placed-in-dock-beep.mp3"),
    BEEP_24("/sounds/beeps/245242__noirenex__beepping.mp3"),
    BEEP_25("/sounds/beeps/321906__bruce965__walkie-talkie-roger-beep.mp3"),
    BEEP_26("/sounds/beeps/151309__tcpp__beep1-resonant-error-beep.mp3"),
    BEEP_27("/sounds/beeps/122990__zimbot__presencebeepwithanaloglikeharmonics.mp3"),
    BEEP_28("/sounds/beeps/200813__jotliner__quindar-tone.mp3"),
    BEEP_29("/sounds/beeps/91387__metamorphmuses__galanghee.mp3"),
    BEEP_30("/sounds/beeps/271163__alienxxx__beep-008.mp3"),
    BEEP_31("/sounds/beeps/252249__reitanna__beep.mp3"),
    BEEP_32("/sounds/beeps/124897__greencouch__beeps-16.mp3");

    /*
     * A predefined list of all beeps. Useful for calling a random beep.
     */
    public static final Jukebox[] ALL_BEEPS = {BEEP_00, BEEP_01, BEEP_02, BEEP_03, BEEP_04, BEEP_05, BEEP_06, BEEP_07,
        BEEP_08, BEEP_09, BEEP_10, BEEP_11, BEEP_12, BEEP_13, BEEP_14, BEEP_15, BEEP_16, BEEP_17, BEEP_18,
        BEEP_19, BEEP_20, BEEP_21, BEEP_22, BEEP_23, BEEP_24, BEEP_25, BEEP_26, BEEP_27, BEEP_28,
        BEEP_29, BEEP_30, BEEP_31, BEEP_32};

    private static final Logger LOGGER = LoggerFactory.getLogger(Jukebox.class);
    /**
     * Settings is read once here, but isMute is checked on every play, so a mute change takes
     * effect immediately.
     */
    private static final Settings settings = Settings.getSettings();

    /*
     * Path to file with the beep file. File is stored in folder resources.
     */
    private final String filePath;

    /*
     * An AudioClip is stored here (similar to a sound cached in memory). This allows
     * a fast playing of a beep.
     */
    private AudioClip clip;

    /**
     * Only the path is kept. No file is touched until the first unmuted play.
     */
    Jukebox(String filePath) {
        this.filePath = filePath;
    }

    /*
     * Playing a beep.
     */
    public void play() {
        // if mute is enabled, nothing is played, else an AudioClip is created from a file (when not done before) and played.
        if (!settings.isMute()) {
            // The clip is created once per constant on its first unmuted play and cached for later
            // plays. A path missing from the classpath makes getResource return null, so this line
            // throws on that first play.
            if (clip == null) {
                clip = new AudioClip(Jukebox.class.getResource(filePath).toString());
            }
            clip.play();
            LOGGER.debug("Playing '{}", this);
        }
    }
}
