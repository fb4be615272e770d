/*
 * Reads and writes Location entities through JPA, opening a fresh EntityManager and transaction
 * for every call and closing it before returning, so returned entities are detached. Both shorter
 * findAll overloads pass nulls to the two-argument one, which builds a Criteria query from
 * equality filters and order parameters. saveOrUpdate picks persist or update by id, and delete is
 * a soft delete: it stamps deletedOn and saves, after which searches hide the row unless asked for
 * deleted ones. A failure rolls back an active transaction, closes the manager and is rethrown as
 * DaoException.
 */
package cz.valvilio.prf.counter.dao.impl;

import cz.valvilio.prf.counter.dao.AbstractEntityDao;
import cz.valvilio.prf.counter.dao.params.OrderParam;
import cz.valvilio.prf.counter.entity.Location;
import cz.valvilio.prf.counter.exceptions.DaoException;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Location persistence object DAO implementation using JPA.
 */
class LocationJPADao implements AbstractEntityDao<Location>{

	private static final Logger LOGGER = LoggerFactory.getLogger(LocationJPADao.class);

	/**
	 * Factory handed in by JpaFactory and shared with the other DAOs; this class only creates
	 * managers from it and never closes it.
	 */
	private final EntityManagerFactory factory;

	LocationJPADao(final EntityManagerFactory factory) {
		this.factory = factory;
	}

	@Override
	public List<Location> findAll() throws DaoException {
		// Null criteria and ordering yield every Location whose deletedOn is null, in whatever
		// order the database returns them.
		return findAll(null, null);
	}

	@Override
	public List<Location> findAll(final Map<String, Object> searchCriteria) throws DaoException {
		return findAll(searchCriteria, null);
	}

	@Override
	public List<Location> findAll(
			final Map<String, Object> searchCriteria, final List<OrderParam> orderByCriteria) throws DaoException {
		final EntityManager manager = factory.createEntityManager();
		final EntityTransaction tx = manager.getTransaction();
		tx.begin();

		// createSearchQuery runs inside the try, so an unknown attribute key or a non-boolean
		// "deleted" value also ends as DaoException after rollback.
		try {
			final List<Location> resultList = createSearchQuery(searchCriteria, orderByCriteria, manager)
					.getResultList();
			tx.commit();
			manager.close();
			return resultList;
		} catch (Exception e) {
			if (tx.isActive()) {
				tx.rollback();
			}
			manager.close();
			throw new DaoException("Unexpected exception.", e);
		}
	}

	@Override
	public Location persist(final Location location) throws DaoException {
		final var manager = factory.createEntityManager();
		final var tx = manager.getTransaction();
		tx.begin();
		try {
			manager.persist(location);
			tx.commit();
			manager.close();
			return location;
		} catch (Exception e) {
			if (tx.isActive()) {
				tx.rollback();
			}
			manager.close();
			throw new DaoException("Unable to persist entity.", e);
		}
	}

	@Override
	public Location getSingle(final int id) throws DaoException {
		final var manager = factory.createEntityManager();
		final var tx = manager.getTransaction();
		tx.begin();
		try {
			// find returns null when no row has this id; the transaction still commits and null is
			// passed back.
			final var result = manager.find(Location.class, id);
			tx.commit();
			manager.close();
			return result;
		} catch (Exception e) {
			if (tx.isActive()) {
				tx.rollback();
			}
			manager.close();
			throw new DaoException("Unable to get single result.", e);
		}
	}

	@Override
	public Location update(final Location t) throws DaoException {
		final var manager = factory.createEntityManager();
		final var tx = manager.getTransaction();
		tx.begin();
		try {
			// merge copies the argument's state onto a managed instance and returns that one; the
			// argument itself does not become managed.
			final var result = manager.merge(t);
			tx.commit();
			manager.close();
			return result;
		} catch (Exception e) {
			if (tx.isActive()) {
				tx.rollback();
			}
			manager.close();
			throw new DaoException("Unable to update Location.", e);
		}
	}

	@Override
	public Location saveOrUpdate(final Location t) throws DaoException {
		// Ids above zero count as already stored; 0 or a negative id means new, so persist is
		// used.
		if (t.getId() > 0) return update(t);
		else return persist(t);
	}

	@Override
	public void delete(final Location t) throws DaoException {
		// Rows are never removed: the timestamp stays set on the caller's object, and a Location
		// with id 0 is stored already marked deleted.
		t.setDeletedOn(LocalDateTime.now());
		saveOrUpdate(t);
	}

	private Query createSearchQuery(
			final Map<String, Object> searchCriteria, final List<OrderParam> orderByCriteria, final EntityManager manager) {
		final CriteriaBuilder criteriaBuilder = manager.getCriteriaBuilder();
		final CriteriaQuery<Location> query = criteriaBuilder.createQuery(Location.class);
		final Root<Location> root = query.from(Location.class);
		query.select(root);

		final List<Predicate> restrictions = new ArrayList<>();
		if (searchCriteria != null) {
			// Every key except "deleted" becomes an equality test on the attribute of that name;
			// e.g. {"k": 5, "deleted": true} yields only k = 5, while {"k": 5} yields k = 5 and
			// deletedOn is null.
			searchCriteria.forEach((key,value) -> {
				if (!"deleted".equals(key))
					restrictions.add(criteriaBuilder.equal(root.get(key), value));
			});
		}
		// Deleted rows are excluded unless the map holds "deleted" mapped to true; a null map or a
		// missing key keeps the filter.
		if (searchCriteria == null || !(boolean) searchCriteria.getOrDefault("deleted", false)) {
			restrictions.add(criteriaBuilder.isNull(root.get("deletedOn")));
		}

		// With an empty array, as for {"deleted": true} alone, and() is a conjunction that matches
		// every row.
		query.where(criteriaBuilder.and(restrictions.toArray(new Predicate[restrictions.size()])));
		if (orderByCriteria != null) {
			final List<Order> orderBy = new ArrayList<>();
			// Order entries apply in list order; any direction other than ASCENT, including null,
			// sorts descending.
			orderByCriteria.stream()
					.map(e -> OrderParam.Direction.ASCENT.equals(e.getDirection()) ?
							criteriaBuilder.asc(root.get(e.getAttribute())) :
							criteriaBuilder.desc(root.get(e.getAttribute()))
					)
					.forEach(orderBy::add);
			query.orderBy(orderBy);
		}

		final TypedQuery<Location> typedQuery = manager.createQuery(query);
		LOGGER.info("Query created.");
		return typedQuery;
	}
}
