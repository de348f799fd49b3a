/*
 * Hands out a single lazily opened Hibernate session, with a transaction begun on it, and keeps
 * both in plain fields so every caller of this instance shares the same pair. getSession opens the
 * pair on its first call and then returns the same session until rollback, returnCloseSession or
 * resetSession clears the fields. After that, the next getSession opens a fresh pair.
 * returnCloseSession commits, rollback undoes, and the container's stop commits and closes any
 * session still held.
 */
package com.cyteto.pico.hibernate;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;
import net.sf.hibernate.Transaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.picocontainer.Startable;

/**
 * Provides one Session per request.
 *
 */
public class RequestSessionProvider 
    implements SessionProvider,
               Startable {

    private static Log _log = LogFactory.getLog(RequestSessionProvider.class);

    /**
     * The session to provide.
     */
    Session _session= null;

    /**
     * The transaction started with the session.
     */
    Transaction _transaction= null;

    /**
     * The Hibernate session factory to use.
     */
    SessionFactory _factory;


    /**
     * Set session factory.
     *
     * @param sfp   the session factory provider.
     */
    public RequestSessionProvider(SessionFactoryProvider sfp) {
        // The factory is read once at construction, and getFactory returns this stored reference.
        _factory= sfp.getSessionFactory();
    }

    /* (non-Javadoc)
     * @see com.cyteto.pico.hibernate.SessionProvider#getSession()
     */
    public Session getSession() throws HibernateException {
        // The transaction begins together with the session, so every session handed out is inside
        // a transaction that returnCloseSession or rollback has to end.
        if (_session == null) {
            _session = getFactory().openSession();
            _transaction = _session.beginTransaction();

            if (_log.isDebugEnabled()) {
                _log.debug("created session and started new transaction");
            }
        }
        return _session;
    }

    public void rollback() throws HibernateException {
        // Rolls back only a transaction that is still open, then clears both fields either way so
        // that a later getSession opens a fresh session.
        if (_transaction != null && !_transaction.wasCommitted() && !_transaction.wasRolledBack()) {
            _transaction.rollback();
        }
        _transaction = null;
        if (_session != null) {
            _session.clear();
            _session.close();
        }
        _session = null;
    }

    public void returnSession(Session sess) {
        // Nothig to do (single session use)
    }

    public void resetSession() {
        // Forgets the session and transaction without closing or ending them, and the next
        // getSession opens a new pair.
        _session= null;
        _transaction= null;
    }

    public void returnCloseSession(Session sess) throws HibernateException {

        if (_log.isDebugEnabled()) {
            _log.debug("rcommit transaction and close session");
        }

        try {
            // Commits only a live transaction; if the commit throws, the transaction is rolled
            // back and the exception is rethrown.
            if (_transaction != null && !_transaction.wasCommitted() && !_transaction.wasRolledBack()) {
                _transaction.commit();
                _transaction = null;
            }
        } catch (HibernateException ex) {
            _transaction.rollback();
            _transaction = null;
            throw ex;
        } finally {
            // Closes the session passed in, which need not be the stored one, but clears the
            // stored field in every case, including after a failed commit.
            sess.close();
            _session = null;
        }

        if (_log.isDebugEnabled()) {
            _log.debug("returned session and closed it");
        }

    }

    /* (non-Javadoc)
     * @see org.picocontainer.Startable#start()
     */
    public void start() {
        if (_log.isDebugEnabled()) {
            _log.debug("started");
        }
    }

    /* (non-Javadoc)
     * @see org.picocontainer.Startable#stop()
     */
    public void stop() {
        if (_log.isDebugEnabled()) {
            _log.debug("stoping");
        }
        // Because the field is non-null, getSession returns the existing session here, so stop
        // commits and closes it; errors are logged rather than thrown, so stopping still
        // completes.
        if (_session != null) {
            try {
                if (_log.isDebugEnabled()) {
                    _log.debug("closing session");
                }

                returnCloseSession(getSession());

                if (_log.isDebugEnabled()) {
                    _log.debug("closed session");
                }
            } catch (HibernateException ex) {
                _log.error("error while closing session", ex);
            }
        }
        if (_log.isDebugEnabled()) {
            _log.debug("stopped");
        }
    }

    SessionFactory getFactory() {
        return _factory;
    }

}
