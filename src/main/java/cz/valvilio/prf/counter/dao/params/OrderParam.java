/*
 * Immutable value that a DAO search takes in a list, naming the attribute to sort on and which way
 * to sort it.
 */
package cz.valvilio.prf.counter.dao.params;

/**
 * One ordering criterion of a DAO search: the attribute to order by and the direction.
 */
public class OrderParam {

    /**
     * The DAO tests use ASCENT for smallest first and DESCENT for largest first.
     */
    public enum Direction {
        ASCENT, DESCENT
    }

    private final String attribute;
    private final Direction direction;

    public OrderParam(String attribute, Direction direction) {
        this.attribute = attribute;
        this.direction = direction;
    }

    public String getAttribute() {
        return attribute;
    }

    public Direction getDirection() {
        return direction;
    }
}
