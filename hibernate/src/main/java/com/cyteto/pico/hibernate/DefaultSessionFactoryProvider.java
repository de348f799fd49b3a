package com.cyteto.pico.hibernate;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.SessionFactory;
import net.sf.hibernate.cfg.Configuration;

/**
 * Provides SessionFactory.
 *
 * <p>
 *   Does not need to be started/stopped.
 * </p>
 *
 */
public class DefaultSessionFactoryProvider
        implements SessionFactoryProvider {

    SessionFactory _sessionFactory;


    /**
     * Set configuration and create Hibernate session factory.
     *
     * @param configuration the hibernate configuration.
     * @throws HibernateException
     *      on error.
     */
    public DefaultSessionFactoryProvider(Configuration configuration)
            throws HibernateException {
        // Built once here, so getSessionFactory always returns this same factory; if the build
        // fails, the constructor throws and no provider exists.
        _sessionFactory = configuration.buildSessionFactory();
    }


    /* (non-Javadoc)
     * @see com.cyteto.pico.hibernate.SessionFactoryProvider#getSessionFactory()
     */
    public SessionFactory getSessionFactory() {
        // Needs no start or stop step, because the factory already exists once construction
        // succeeds.
        return _sessionFactory;
    }
}
