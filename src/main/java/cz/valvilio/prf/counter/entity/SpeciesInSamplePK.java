/*
 * Composite key whose int fields match SpeciesInSample's two @Id associations by name.
 */
package cz.valvilio.prf.counter.entity;

import java.io.Serializable;

import lombok.Data;

@Data
public class SpeciesInSamplePK implements Serializable {
    private int species;
    private int sample;
}
