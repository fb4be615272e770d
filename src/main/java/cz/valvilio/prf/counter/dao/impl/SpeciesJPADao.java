/*
 * Handles Species entities through JPA, with each method opening its own EntityManager and
 * transaction and closing it before returning, so results are detached. Searches use one equality
 * filter per attribute name plus optional ordering, and exclude soft-deleted species unless the
 * criteria carry "deleted" set to true. saveOrUpdate dispatches on id, and delete stamps deletedOn
 * and saves instead of removing the row. Failures close the manager and surface as DaoException.
 */
package cz.valvilio.prf.counter.dao.impl;

import cz.valvilio.prf.counter.dao.AbstractEntityDao;
import cz.valvilio.prf.counter.dao.params.OrderParam;
import cz.valvilio.prf.counter.entity.Species;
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
 * Species persistence object DAO implementation using JPA.
 */
class SpeciesJPADao implements AbstractEntityDao<Species> {

	private static final Logger LOGGER = LoggerFactory.getLogger(SpeciesJPADao.class);

	private final EntityManagerFactory factory;

	SpeciesJPADao(final EntityManagerFactory factory) {
		this.factory = factory;
	}

	@Override
	public List<Species> findAll() throws DaoException {
		// Null criteria: all species whose deletedOn is null, unordered.
		return findAll(null, null);
	}

	@Override
	public List<Species> findAll(final Map<String, Object> searchCriteria) throws DaoException {
		return findAll(searchCriteria, null);
	}

	@Override
	public List<Species> findAll(
			final Map<String, Object> searchCriteria, final List<OrderParam> orderByCriteria) throws DaoException{
		final EntityManager manager = factory.createEntityManager();
		final EntityTransaction tx = manager.getTransaction();
		List<Species> resultList = null;
		tx.begin();
		try {
			// Query building is inside the try, so a wrong criteria key fails as DaoException
			// after rollback.
			resultList = createSearchQuery(searchCriteria, orderByCriteria, manager).getResultList();
			tx.commit();
			manager.close();
		} catch (Exception e) {
			if (tx.isActive()) {
				tx.rollback();
			}
			manager.close();
			throw new DaoException("Unexpected exception.", e);
		}
		// Reached only after a successful commit, so resultList is set.
		LOGGER.info("{} species has been obtained from database.", resultList.size());
		return resultList;
	}

	@Override
	public Species getSingle(final int id) throws DaoException{
		final EntityManager manager = factory.createEntityManager();
		final EntityTransaction tx = manager.getTransaction();
		tx.begin();
		Species result;
		try {
			// find yields null for an unknown id; the log then prints null and null is returned.
			result = manager.find(Species.class, id);
			tx.commit();
			manager.close();
		} catch (Exception e) {
			tx.rollback();
			manager.close();
			throw new DaoException("Unable to get single result.", e);
		}
		LOGGER.info("{} species has been loaded from database.", result);
		return result;
	}

	@Override
	public Species persist(final Species t) throws DaoException{
		final EntityManager manager = factory.createEntityManager();
		final EntityTransaction tx = manager.getTransaction();
		try {
			// begin sits inside the try here; if it fails, the transaction is not active and only
			// the manager is closed.
			tx.begin();
			manager.persist(t);
			tx.commit();
			manager.close();
		} catch (Exception e) {
			if (tx.isActive()) {
				tx.rollback();
			}
			manager.close();
			throw new DaoException("Unable to persist Species.", e);
		}
		LOGGER.info("{} species has been stored with id : {}.", t, t.getId());
		// Returns the argument itself rather than a copy.
		return t;
	}

	@Override
	public Species update(final Species t) throws DaoException{
		final EntityManager manager = factory.createEntityManager();
		final EntityTransaction tx = manager.getTransaction();
		tx.begin();
		try {
			// Returns the managed copy produced by merge; callers should keep it instead of the
			// argument.
			final Species result = manager.merge(t);
			tx.commit();
			manager.close();
			return result;
		} catch (Exception e) {
			if (tx.isActive()) {
				tx.rollback();
			}
			manager.close();
			throw new DaoException("Unable to update Species.", e);
		}
	}

	@Override
	public Species saveOrUpdate(final Species t) throws DaoException{
		// Ids above zero go to update; 0 or below to persist.
		if (t.getId() > 0) return update(t);
		else return persist(t);
	}

	@Override
	public void delete(final Species t) throws DaoException{
		// The timestamp is set on the caller's object before saving, so it stays set even if
		// saving fails.
		t.setDeletedOn(LocalDateTime.now());
		saveOrUpdate(t);
	}

	private Query createSearchQuery(
			final Map<String, Object> searchCriteria, final List<OrderParam> orderByCriteria, final EntityManager manager) {
		final CriteriaBuilder criteriaBuilder = manager.getCriteriaBuilder();
		final CriteriaQuery<Species> query = criteriaBuilder.createQuery(Species.class);
		final Root<Species> root = query.from(Species.class);
		query.select(root);

		final List<Predicate> restrictions = new ArrayList<>();
		if (searchCriteria != null) {
			searchCriteria.forEach((key,value) -> {
						// Every key except "deleted" is matched by equality; e.g. {"k": "x"} gives
						// k = 'x' and deletedOn is null.
						if (!"deleted".equals(key)) {
							restrictions.add(criteriaBuilder.equal(root.get(key), value));
						}
			});
		}
		// A null map or a missing or false "deleted" keeps soft-deleted species out; a non-boolean
		// value fails the cast.
		if (searchCriteria == null || !(boolean) searchCriteria.getOrDefault("deleted", false)) {
			restrictions.add(criteriaBuilder.isNull(root.get("deletedOn")));
		}

		// All restrictions are joined with AND.
		query.where(criteriaBuilder.and(restrictions.toArray(new Predicate[restrictions.size()])));
		if (orderByCriteria != null) {
			final var orderBy = new ArrayList<Order>();
			// Entries are applied in list order; anything but ASCENT sorts descending.
			orderByCriteria.forEach(e -> orderBy.add(OrderParam.Direction.ASCENT.equals(e.getDirection()) ?
					criteriaBuilder.asc(root.get(e.getAttribute())) :
					criteriaBuilder.desc(root.get(e.getAttribute()))));
			query.orderBy(orderBy);
		}

		final TypedQuery<Species> typedQuery = manager.createQuery(query);
		LOGGER.info("Query created.");
		return typedQuery;
	}
}
