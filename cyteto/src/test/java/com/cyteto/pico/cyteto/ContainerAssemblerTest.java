/*
 * Checks that ContainerAssembler builds nested Pico containers for application, HTTP-session and
 * request scopes whose SessionProvider hands out Hibernate sessions that commit, roll back and
 * close against an in-memory HSQLDB table. Class-level setup creates the database, the table, one
 * assembler and a shared session-scope container. Each test either composes request containers
 * beneath that container or uses its provider directly. Rows are written through a Hibernate
 * session's JDBC connection and counted through the separate setup connection, and each test uses
 * its own ids so counts do not depend on test order.
 */
package com.cyteto.pico.cyteto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.FutureTask;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;

import org.junit.BeforeClass;
import org.junit.Test;
import org.nanocontainer.integrationkit.PicoCompositionException;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoContainer;
import org.picocontainer.defaults.DefaultPicoContainer;

import com.cyteto.pico.hibernate.SessionProvider;

public class ContainerAssemblerTest {

    static Connection database;
    static ContainerAssembler assembler;
    static MutablePicoContainer session;

    @BeforeClass
    public static void composeApplicationAndSession() throws Exception {
        database = DriverManager.getConnection("jdbc:hsqldb:mem:unitracc", "sa", "");
        // MVCC mode lets the counting connection read committed rows while Hibernate sessions hold
        // their own transactions.
        database.createStatement().execute("set database transaction control mvcc");
        database.createStatement().execute("create table item (id int)");
        assembler = new ContainerAssembler();
        // Builds an application container with no parent under the ServletContext scope, then a
        // child container under the HttpSession scope.
        session = compose(compose(null, ServletContext.class), HttpSession.class);
    }

    @Test
    public void requestSessionIsCommittedWhenRequestStopsAndGoneAfterRollback() throws Exception {
        MutablePicoContainer request = compose(session, HttpServletRequest.class);
        SessionProvider provider = provider(request);
        Session hibernateSession = provider.getSession();
        // Within one request the provider keeps returning the same session.
        assertSame(hibernateSession, provider.getSession());
        insert(hibernateSession, 1);
        // Stopping the request container commits its session, so the separate connection then
        // counts one row with id 1.
        request.stop();
        assertEquals(1, count(database, 1));

        provider = provider(compose(session, HttpServletRequest.class));
        Session rolledBack = provider.getSession();
        insert(rolledBack, 2);
        // Rollback closes the session, and a later getSession yields a fresh session whose return
        // commits nothing, leaving zero rows with id 2.
        provider.rollback();
        assertFalse(rolledBack.isOpen());
        provider.returnCloseSession(provider.getSession());
        assertEquals(0, count(database, 2));
    }

    @Test
    public void sessionProviderGivesEachThreadItsOwnSessionCommitsOnReturnCloseAndStartsAnewAfterRollback() throws Exception {
        SessionProvider provider = provider(session);
        Session mine = provider.getSession();
        // Runs on another thread, so a session different from mine shows that sessions are kept
        // per thread.
        FutureTask<Session> other = new FutureTask<>(() -> {
            Session theirs = provider.getSession();
            provider.returnCloseSession(theirs);
            return theirs;
        });
        new Thread(other).start();
        assertNotSame(mine, other.get());

        insert(mine, 3);
        provider.returnCloseSession(mine);
        assertEquals(1, count(database, 3));

        insert(provider.getSession(), 4);
        // Discards row 4. The next session on this thread is new, and returning it commits row 5.
        provider.rollback();
        Session next = provider.getSession();
        insert(next, 5);
        provider.returnCloseSession(next);
        assertEquals(0, count(database, 4));
        assertEquals(1, count(database, 5));
    }

    @Test
    public void failedCommitStillClosesTheSession() throws Exception {
        // Runs the same failure check against a request-scoped provider and a session-scoped
        // provider.
        for (SessionProvider provider : new SessionProvider[] {provider(compose(session, HttpServletRequest.class)), provider(session)}) {
            Session failing = provider.getSession();
            // Disconnecting makes the commit inside returnCloseSession throw, yet the session must
            // still end up closed and be replaced.
            failing.disconnect();
            assertThrows(HibernateException.class, () -> provider.returnCloseSession(failing));
            assertFalse(failing.isOpen());
            Session next = provider.getSession();
            assertNotSame(failing, next);
            provider.returnCloseSession(next);
        }
    }

    @Test
    public void replayingIntoAContainerThatHoldsTheRequestComponentsFails() {
        MutablePicoContainer request = compose(session, HttpServletRequest.class);
        // Applying request scope a second time to a container that already holds its components
        // must be rejected.
        assertThrows(PicoCompositionException.class, () -> assembler.composeContainer(request, scope(HttpServletRequest.class)));
    }

    static MutablePicoContainer compose(PicoContainer parent, Class<?> scope) {
        MutablePicoContainer container = new DefaultPicoContainer(parent);
        assembler.composeContainer(container, scope(scope));
        // Started before it is returned, so a later stop, as in the request test, runs the
        // lifecycle that commits.
        container.start();
        return container;
    }

    static Object scope(Class<?> type) {
        // Only the proxy's interface type matters here, because every method call on it returns
        // null.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> null);
    }

    static SessionProvider provider(PicoContainer container) {
        return (SessionProvider) container.getComponentInstanceOfType(SessionProvider.class);
    }

    static void insert(Session hibernateSession, int id) throws Exception {
        hibernateSession.connection().createStatement().execute("insert into item values (" + id + ")");
    }

    static int count(Connection connection, int id) throws Exception {
        ResultSet rs = connection.createStatement().executeQuery("select count(*) from item where id = " + id);
        // count(*) yields exactly one row, so a single next() positions on it.
        rs.next();
        return rs.getInt(1);
    }
}
