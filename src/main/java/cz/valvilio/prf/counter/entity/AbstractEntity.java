/*
 * Mapped superclass that gives every entity an identity-generated id, creation and update stamps
 * and a soft delete mark. JPA calls onCreate before the first insert and onUpdate before each
 * update, so callers never set the stamps. Equality rests on the id alone, so two unsaved
 * entities, both with id zero, compare equal.
 */
package cz.valvilio.prf.counter.entity;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Common part of all entities: the generated id, the soft delete mark and the time stamps, which
 * fill themselves on insert and update.
 */
@MappedSuperclass
@Getter
@Setter
@EqualsAndHashCode(of = "id")
public abstract class AbstractEntity {

    /**
     * Generated on insert; zero means not stored yet.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

    /**
     * updatable = false keeps later updates from rewriting the creation time.
     */
    @Column(name = "created_on", updatable = false)
    private LocalDateTime createdOn;

    @Column(name = "last_updated_on")
    private LocalDateTime lastUpdatedOn;

    /**
     * Set by the soft delete of the DAOs; a row with it set is hidden from default searches.
     */
    @Column(name = "deleted_on")
    private LocalDateTime deletedOn;

    @PrePersist
    protected void onCreate() {
        createdOn = LocalDateTime.now();
        // Copying the same instant makes a new row's two stamps equal rather than slightly apart.
        lastUpdatedOn = createdOn;
    }

    @PreUpdate
    protected void onUpdate() {
        lastUpdatedOn = LocalDateTime.now();
    }
}
