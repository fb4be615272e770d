/*
 * Lets callers register and unregister Listener callbacks for sample events.
 */
package cz.valvilio.prf.counter.util.observable;

public interface SampleObservable {

	void addSampleListener(Listener listener);

	void removeSampleListener(Listener listener);

}
