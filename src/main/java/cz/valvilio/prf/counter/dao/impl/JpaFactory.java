/*
 * Holds one EntityManagerFactory, built from the "persistenceUnit" unit and the database
 * properties supplied by Settings when the class is first initialised. It hands out one DAO per
 * entity type, each created on its first request and reused afterwards. All three DAOs share that
 * factory, and each opens its own short-lived EntityManager per call.
 */
package cz.valvilio.prf.counter.dao.impl;

import cz.valvilio.prf.counter.Settings;
import cz.valvilio.prf.counter.dao.AbstractEntityDao;
import cz.valvilio.prf.counter.entity.Location;
import cz.valvilio.prf.counter.entity.Sample;
import cz.valvilio.prf.counter.entity.Species;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 *
 * Utility factory to hold and create all system DAOs
 */
public class JpaFactory {

	/**
	 * Built once during class initialisation, so if creation fails the first getter call throws an
	 * initialisation error and the class stays unusable afterwards.
	 */
	private static final EntityManagerFactory factory = Persistence.createEntityManagerFactory(
			"persistenceUnit", Settings.getSettings().getDatabaseProperties());
	/**
	 * Each DAO field stays null until its getter first runs; from then on that getter returns the
	 * same instance.
	 */
	private static AbstractEntityDao<Location> locationDao;
	private static AbstractEntityDao<Sample> sampleDao;
	private static AbstractEntityDao<Species> speciesDao;

	public static AbstractEntityDao<Location> getLocationDao() {
		if (locationDao == null) locationDao = new LocationJPADao(factory);
		return locationDao;
	}

	public static AbstractEntityDao<Sample> getSampleDao() {
		if (sampleDao == null) sampleDao = new SampleJPADao(factory);
		return sampleDao;
	}

	public static AbstractEntityDao<Species> getSpeciesDao() {
		if (speciesDao == null) speciesDao = new SpeciesJPADao(factory);
		return speciesDao;
	}

	/**
	 * Private constructor: the class is used only through its static getters.
	 */
	private JpaFactory() {}
}
