/*
 * Callback with no arguments, notified when a sample changes.
 */
package cz.valvilio.prf.counter.util.observable;

import java.util.EventListener;

public interface Listener extends EventListener {

	void call();

}
