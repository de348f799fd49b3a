/*
 * Keeps one lazily opened Hibernate session and its transaction per thread in two ThreadLocal
 * slots, so threads sharing this instance each get their own pair. getSession opens the session
 * and begins the transaction on a thread's first call, then returns that thread's session until
 * rollback, returnCloseSession or resetSession empties the slots. The constructor's set(null)
 * calls touch only the constructing thread's slots; other threads start empty because
 * ThreadLocal.get returns null by default. stop acts only on the slots of the thread that calls
 * it, so sessions held by other threads stay open.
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
 * Provides one Session per thread.
 *
 * <p>
 *   The session is closed when container stops.
 * </p>
 *
 */
public class ThreadLocalSessionProvider
        implements SessionProvider, Startable {

    private static Log _log = LogFactory.getLog(ThreadLocalSessionProvider.class);

    /**
     * The sessions to provide.
     */
    ThreadLocal  _session= new ThreadLocal();

    /**
     * The transactions started with the sessions.
     */
    ThreadLocal _transaction= new ThreadLocal();

    /**
     * The Hibernate session factory to use.
     */
    SessionFactory _factory;


    /**
     * Set session factory.
     *
     * @param sfp   the session factory provider.
     */
    public ThreadLocalSessionProvider(SessionFactoryProvider sfp) {
        _factory= sfp.getSessionFactory();
        _session.set(null);
        _transaction.set(null);
    }

    /* (non-Javadoc)
     * @see com.cyteto.pico.hibernate.SessionProvider#getSession()
     */
    public Session getSession() throws HibernateException {
        // Reads the calling thread's slot; both slots are filled together only after the
        // transaction has begun.
        Session sess= (Session) _session.get();
        if (sess == null) {
            sess = getFactory().openSession();
            Transaction tr = sess.beginTransaction();

            _session.set(sess);
            _transaction.set(tr);

            if (_log.isDebugEnabled()) {
                _log.debug("created session and started new transaction");
            }
        }
        return sess;
    }

    public void rollback() throws HibernateException {
        // Unlike returnCloseSession, this rolls back whenever a transaction is present, without
        // checking whether it already ended, and then empties both slots.
        Transaction tr = (Transaction) _transaction.get();

        if (tr != null) {
            tr.rollback();
        }
        _transaction.set(null);
        Session sess = (Session) _session.get();
        if (sess != null) {
            sess.close();
        }
        _session.set(null);
    }

    public void returnSession(Session sess) {
        // Nothig to do (single session use)
    }

    public void resetSession() {
        // Empties only this thread's slots without closing anything, so the next getSession on
        // this thread opens a new pair.
        _session.set(null);
        _transaction.set(null);
    }

    public void returnCloseSession(Session sess) throws HibernateException {
        Transaction tr = (Transaction) _transaction.get();

        try {
            // Commits only a live transaction; on failure it rolls back and rethrows, and the
            // finally block still closes the given session and empties the session slot.
            if (tr != null && !tr.wasCommitted() && !tr.wasRolledBack()) {
                tr.commit();
                _transaction.set(null);
            }
        } catch (HibernateException ex) {
            tr.rollback();
            _transaction.set(null);
            throw ex;
        } finally {
            sess.close();
            _session.set(null);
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

        // Only the stopping thread's slot is checked; getSession returns that existing session,
        // which is then committed and closed, with errors logged rather than thrown.
        if (_session.get() != null) {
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

    /**
     * getSession uses this accessor to open new sessions.
     */
    SessionFactory getFactory() {
        return _factory;
    }

}
