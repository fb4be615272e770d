/*
 * Sample location entity. Equality checks the inherited id and both fields, and toString gives the
 * bare name that lists display.
 */
package cz.valvilio.prf.counter.entity;

import javax.persistence.Entity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Place where a sample was taken.
 */
@Entity
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class Location extends AbstractEntity {

    private String name;
    private String description;

    @Override
    public String toString() {
        return name;
    }
}
