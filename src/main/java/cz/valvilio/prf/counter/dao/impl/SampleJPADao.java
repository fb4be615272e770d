/*
 * Stores and queries Sample entities, each carrying a list of SpeciesInSample entries, with a
 * per-call EntityManager and transaction that is closed before returning. persist first swaps each
 * entry's stored species for the instance loaded in its own manager before the cascade, and update
 * merges a copy of the entry list and then restores the caller's list. The search query adds
 * inclusive date-range keys for sampleDate and processedDate on top of plain equality keys, and
 * hides soft-deleted samples unless asked. saveOrUpdate dispatches on id, and delete stamps
 * deletedOn and saves.
 */
package cz.valvilio.prf.counter.dao.impl;

import cz.valvilio.prf.counter.dao.AbstractEntityDao;
import cz.valvilio.prf.counter.dao.params.OrderParam;
import cz.valvilio.prf.counter.entity.Sample;
import cz.valvilio.prf.counter.entity.Species;
import cz.valvilio.prf.counter.entity.SpeciesInSample;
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
 * Sample persistence object DAO implementation using JPA.
 */
class SampleJPADao implements AbstractEntityDao<Sample> {

	private static final Logger LOGGER = LoggerFactory.getLogger(SampleJPADao.class);

	private final EntityManagerFactory factory;

	SampleJPADao(final EntityManagerFactory factory) {
		this.factory = factory;
	}

	@Override
	public List<Sample> findAll() throws DaoException {
		return findAll(null, null);
	}

	@Override
	public List<Sample> findAll(final Map<String, Object> searchCriteria) throws DaoException {
		return findAll(searchCriteria, null);
	}

	@Override
	public List<Sample> findAll(final Map<String, Object> searchCriteria, final List<OrderParam> orderByCriteria)
			throws DaoException{
		final EntityManager manager = factory.createEntityManager();
		final EntityTransaction tx = manager.getTransaction();
		// Starts as null and is assigned inside the try; the catch always throws, so the log below
		// only runs once a list is set.
		List<Sample> resultList = null;
		tx.begin();
		try {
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
		LOGGER.info("{} samples has been obtained from database.", resultList.size());
		return resultList;
	}

	@Override
	public Sample getSingle(final int id) throws DaoException{
		final EntityManager manager = factory.createEntityManager();
		final EntityTransaction tx = manager.getTransaction();
		tx.begin();

		try {
			// Returns null when no sample has this id.
			final Sample result = manager.find(Sample.class, id);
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
	public Sample persist(final Sample t) throws DaoException{
		final EntityManager manager = factory.createEntityManager();
		final EntityTransaction tx = manager.getTransaction();
		tx.begin();
		try {
			// Persisting an entry cascades to its species, which is part of its id, so a stored
			// species is taken into this manager first.
			t.getSpecies().stream().filter(e -> e.getSpecies().getId() > 0)
					.forEach(e -> e.setSpecies(manager.find(Species.class, e.getSpecies().getId())));
			// Entries whose species id is 0 or below are left untouched by the lookup above.
			manager.persist(t);
			tx.commit();
			manager.close();
			LOGGER.info("New sample has been stored in the database with id : {}.", t.getId());
			// Returns the same instance the caller passed in, not a copy.
			return t;
		} catch (Exception e) {
			if (tx.isActive()) {
				tx.rollback();
			}
			manager.close();
			throw new DaoException("Unable to persist Sample.", e);
		}
	}

	@Override
	public Sample update(final Sample t) throws DaoException{
		final EntityManager manager = factory.createEntityManager();
		final EntityTransaction tx = manager.getTransaction();
		tx.begin();
		// Captured before the try so the finally block can hand the original list back even when
		// merge fails.
		final List<SpeciesInSample> species = t.getSpecies();
		try {
			// merge returns a different instance carrying the stored state; callers should keep
			// the returned one rather than the argument. The entries go in as a plain copy, so the
			// stored entries no longer listed are deleted, also when the same sample is updated
			// again; the caller's list is put back afterwards.
			t.setSpecies(new ArrayList<>(species));
			final Sample result = manager.merge(t);
			tx.commit();
			manager.close();
			LOGGER.info("Sample id {} has been updated.", t.getId());
			return result;
		} catch (Exception e) {
			if (tx.isActive()) {
				tx.rollback();
			}
			manager.close();
			throw new DaoException("Unable to update Sample.", e);
		} finally {
			// Runs on success and failure alike, so the argument never keeps the temporary copy.
			t.setSpecies(species);
		}
	}

	@Override
	public Sample saveOrUpdate(final Sample t) throws DaoException{
		// An id above zero goes to update with merge; otherwise to persist, including the species
		// lookup.
		if (t.getId() > 0) return update(t);
		else return persist(t);
	}

	@Override
	public void delete(final Sample t) throws DaoException{
		// Soft delete: a sample with id above 0 goes through update, so its entry list is merged
		// as it stands.
		t.setDeletedOn(LocalDateTime.now());
		saveOrUpdate(t);
	}

	private Query createSearchQuery(
			final Map<String, Object> searchCriteria, final List<OrderParam> orderByCriteria, final EntityManager manager) {
		final CriteriaBuilder criteriaBuilder = manager.getCriteriaBuilder();
		final CriteriaQuery<Sample> query = criteriaBuilder.createQuery(Sample.class);
		final Root<Sample> root = query.from(Sample.class);
		query.select(root);

		final List<Predicate> restrictions = new ArrayList<>();
		if (searchCriteria != null) {
			searchCriteria.forEach((key,value) -> {
						switch (key) {
							// From and To bounds are inclusive and combine by AND; e.g.
							// sampleDateFrom a with sampleDateTo b yields a <= sampleDate <= b.
							case "sampleDateFrom": {
								// The value must be a LocalDateTime; any other type fails the
								// cast, and the caller sees DaoException.
								restrictions.add(criteriaBuilder.greaterThanOrEqualTo(
										root.get("sampleDate"), (LocalDateTime) value));
								break;
							}
							case "processedDateFrom": {
								restrictions.add(criteriaBuilder.greaterThanOrEqualTo(
										root.get("processedDate"), (LocalDateTime) value));
								break;
							}
							case "sampleDateTo": {
								restrictions.add(criteriaBuilder.lessThanOrEqualTo(
										root.get("sampleDate"), (LocalDateTime) value));
								break;
							}
							case "processedDateTo": {
								restrictions.add(criteriaBuilder.lessThanOrEqualTo(
										root.get("processedDate"), (LocalDateTime) value));
								break;
							}
							// Only skipped here; its value is read after the loop.
							case "deleted": { //deleted from DB is handled separately
								break;
							}
							default: {
								// Any other key is an equality test on the attribute of that name.
								restrictions.add(criteriaBuilder.equal(root.get(key), value));
							}
						}
			});
		}
		// Unless "deleted" maps to true, only samples whose deletedOn is null are kept; a missing
		// key defaults to false.
		if (searchCriteria == null || !(boolean) searchCriteria.getOrDefault("deleted", false)) {
			restrictions.add(criteriaBuilder.isNull(root.get("deletedOn")));
		}

		query.where(criteriaBuilder.and(restrictions.toArray(new Predicate[restrictions.size()])));
		if (orderByCriteria != null) {
			final var orderBy = new ArrayList<Order>();
			// Order entries keep list order; a direction other than ASCENT sorts descending.
			orderByCriteria.forEach(e -> orderBy.add(OrderParam.Direction.ASCENT.equals(e.getDirection()) ?
					criteriaBuilder.asc(root.get(e.getAttribute())) :
					criteriaBuilder.desc(root.get(e.getAttribute()))));
			query.orderBy(orderBy);
		}

		final TypedQuery<Sample> typedQuery = manager.createQuery(query);
		LOGGER.info("Query created.");
		return typedQuery;
	}
}
