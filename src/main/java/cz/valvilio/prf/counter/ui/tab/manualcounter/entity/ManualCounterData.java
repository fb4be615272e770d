package cz.valvilio.prf.counter.ui.tab.manualcounter.entity;

import cz.valvilio.prf.counter.Jukebox;
import cz.valvilio.prf.counter.entity.AppData;

/**
 * Class that has been used for storing manual counter data in the serialized way.
 */
public class ManualCounterData implements AppData {

	/**
	 * Changing this value makes Java serialization reject data that was written with the old
	 * value.
	 */
	private static final long serialVersionUID = -3325143693253746548L;
	private Integer[] checkpoints;			// checkpoints values (saved position counters)
	private String shortCut;        		// keyboard shortcut of the counter
	private Jukebox sound;					// notification sound that has been played when the event occurs
	private int order;              		// order of the counter

	/**
	 * Creates the counter data without a sound.
	 * 
	 * @param checkpoints The list of an counter checkpoints
	 * @param shortCut Keyboard shortcut
	 * @param order Position of the counter in the user interface
	 */
	public ManualCounterData(Integer[] checkpoints, String shortCut, int order) {
		// Sound is optional, so getSound() returns null for counters made through this
		// constructor.
		this(checkpoints, shortCut, null, order);
	}

	/**
	 * @param checkpoints The list of an counter checkpoints
	 * @param shortCut Keyboard shortcut
	 * @param sound Optional parameter. Sound that has been played when the event occurs
	 * @param order Position of the counter in the user interface
	 */
	public ManualCounterData(Integer[] checkpoints, String shortCut, Jukebox sound, int order) {
		// The array is stored as given and the getter returns that same array, so the caller and
		// this object share it and either side sees the other's changes.
		this.checkpoints = checkpoints;
		this.shortCut = shortCut;
		this.sound = sound;
		this.order = order;
	}
	
	/**
	 * @return the checkpoints
	 */
	public Integer[] getCheckpoints() {
		return checkpoints;
	}

	/**
	 * @return the shortCut
	 */
	public String getShortCut() {
		return shortCut;
	}

	/**
	 * @param checkpoints the checkpoints to set
	 */
	public void setCheckpoints(Integer[] checkpoints) {
		this.checkpoints = checkpoints;
	}

	/**
	 * @param shortCut the shortCut to set
	 */
	public void setShortCut(String shortCut) {
		this.shortCut = shortCut;
	}

	/**
	 * @return the sound
	 */
	public Jukebox getSound() {
		return sound;
	}

	/**
	 * @param sound the sound to set
	 */
	public void setSound(Jukebox sound) {
		this.sound = sound;
	}

	/**
	 * @return the order
	 */
	public int getOrder() {
		return order;
	}

	/**
	 * @param order the order to set
	 */
	public void setOrder(int order) {
		this.order = order;
	}

}
