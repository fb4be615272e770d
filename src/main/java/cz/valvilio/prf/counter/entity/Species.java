/*
 * Species entity named by genus and an optional species. Equality covers the inherited id and all
 * three fields.
 */
package cz.valvilio.prf.counter.entity;

import javax.persistence.Entity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Species counted in samples, named by its genus and species.
 */
@Entity
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class Species extends AbstractEntity {

    private String genus;
    /**
     * May be empty when only the genus is known.
     */
    private String species;
    private String description;

    public Species(String genus, String species) {
        this.genus = genus;
        this.species = species;
    }

    @Override
    public String toString() {
        // A null or empty species gives only the genus, so Bosmina with "" shows as Bosmina;
        // otherwise one space joins genus and species.
        return species == null || species.isEmpty() ? genus : genus + " " + species;
    }
}
