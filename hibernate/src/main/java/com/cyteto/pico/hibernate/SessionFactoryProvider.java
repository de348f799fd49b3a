package com.cyteto.pico.hibernate;

import net.sf.hibernate.SessionFactory;

/**
 * The Hibernate session factory provider.
 *
 */
public interface SessionFactoryProvider {

    /**
     * Provide a session factory.
     *
     */
    SessionFactory getSessionFactory();
}
