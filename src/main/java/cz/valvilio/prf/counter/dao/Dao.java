package cz.valvilio.prf.counter.dao;

import cz.valvilio.prf.counter.dao.params.OrderParam;
import cz.valvilio.prf.counter.exceptions.DaoException;

import java.util.List;
import java.util.Map;

/**
 *
 * Data access object.
 * This object is being used to handle a persist object storage.
 *
 * @param <T>
 * 		type of a persist object (Entity).
 */
public interface Dao<T> {

	/**
	 * Finds all available persist objects in the storage without any filter or ordering.
	 *
	 * @return
	 * 		List of persist objects.
	 */
	List<T> findAll() throws DaoException;

	/**
	 * Finds persist objects in the storage with the given search criteria without ordering.
	 *
	 * @param searchCriteria
	 * 		map of search criteria where key represents a restricted attribute and value that attribute's value.
	 *
	 * @return
	 * 		List of persist objects.
	 */
	List<T> findAll(final Map<String, Object> searchCriteria) throws DaoException;

	/**
	 *	Finds persist objects in the storage with the given search criteria with ordering.
	 *
	 * @param searchCriteria
	 * 		map of search criteria where key represents a restricted attribute and value that attribute's value.
	 * @param orderByCriteria
	 * 		list of order criteria to apply.
	 * @return
	 * 		List of persist objects.
	 */
	List<T> findAll(final Map<String, Object> searchCriteria, final List<OrderParam> orderByCriteria)
			throws DaoException;

	/**
	 * Stores a new persist object to the storage.
	 *
	 * @param t
	 * 		persist object to store.
	 * @return
	 * 		stored persist object.
	 */
	T persist(T t) throws DaoException;

	/**
	 *  Updates a persist object with new values.
	 *
	 * @param t
	 * 		persist object to update.
	 *
	 * @return
	 * 		persist object instance managed by persistence context.
	 */
	T update(T t) throws DaoException;

	/**
	 * Determines if persist object argument is a completely new object which need to be stored to database
	 * or there is an already existing object which needs to be updated.
	 * This decision is taken dependently on current id of an argument itself.
	 *
	 * @param t
	 * 		persist object to store or update.
	 * @return
	 * 		persist object instance that has been stored or updated.
	 */
	T saveOrUpdate(T t) throws DaoException;

	/**
	 * Marks a persist object as deleted in the storage.
	 *
	 * @param t
	 * 		persist object to delete.
	 */
	void delete(T t) throws DaoException;
}
