package cz.valvilio.prf.counter.dao;

import cz.valvilio.prf.counter.entity.AbstractEntity;
import cz.valvilio.prf.counter.exceptions.DaoException;

/**
 *
 * Abstraction representation of entity DAO.
 *
 */
public interface AbstractEntityDao<T extends AbstractEntity> extends Dao<T> {

	/**
	 * Gets single entity from storage by given id.
	 *
	 * @return
	 * 		Entity that exists in storage with the given id.
	 */
	T getSingle(int id) throws DaoException;;
}
