package com.cyteto.pico.hibernate;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;

/**
 * Provider of sessions.
 *
 */
public interface SessionProvider {


    /**
     * Provide a session for use.
     *
     * <p>
     *   Must be returned using returnSession(...) after use.
     * </p>
     */
    Session getSession() throws HibernateException;


    /**
     * Rollback session and transaction if transaction exists.
     *
     * @throws HibernateException on error.
     */
    void rollback() throws HibernateException;


    /**
     * Tell that a session is no longer used.
     *
     * @param sess the session to return.
     *
     * @throws HibernateException on error.
     */
    void returnSession(Session sess)
            throws HibernateException;


    /**
     * Resets session and transaction to the empty state.
     */
    void resetSession();

    /**
     * Commit Transaction and Close session.
     *
     * @param sess the session to return.
     *
     * @throws HibernateException on error.
     */
    void returnCloseSession(Session sess)
            throws HibernateException;
}
