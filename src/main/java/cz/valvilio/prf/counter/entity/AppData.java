/*
 * Marker type for the serializable payload kept on each species entry.
 */
package cz.valvilio.prf.counter.entity;

import java.io.Serializable;

public interface AppData extends Serializable {
    
}
