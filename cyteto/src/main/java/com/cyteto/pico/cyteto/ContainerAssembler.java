/*
 * Fills PicoContainer containers for three web scopes (application, session, request) from XML
 * resources found through the thread's context class loader. The constructor parses the request
 * and session configurations once, recording the registrations into two recorders.
 * composeContainer then picks a branch by the runtime type of the scope: it replays a recorder
 * into the given container for a session or request, or parses the application configuration
 * afresh for a servlet context. Any other scope object leaves the container unchanged.
 */
package com.cyteto.pico.cyteto;

import java.io.InputStreamReader;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nanocontainer.integrationkit.ContainerComposer;
import org.nanocontainer.integrationkit.PicoCompositionException;
import org.nanocontainer.integrationkit.ContainerRecorder;
import org.nanocontainer.reflection.DefaultContainerRecorder;
import org.nanocontainer.script.xml.XStreamContainerBuilder;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.defaults.DefaultPicoContainer;

public class ContainerAssembler implements ContainerComposer {


    /**
     * Resource names looked up on the context class loader, not file paths.
     */
    public static final String APPLICATION_CONFIG = "unitracc-application.xml";
    public static final String SESSION_CONFIG = "unitracc-session.xml";
    public static final String REQUEST_CONFIG = "unitracc-request.xml";


    private static Log _log = LogFactory.getLog(ContainerAssembler.class);


    /**
     * Each recorder holds registrations captured once in the constructor, so every later session
     * or request container gets the same set without reparsing XML.
     */
    ContainerRecorder _requestRecorder;
    ContainerRecorder _sessionRecorder;


    public ContainerAssembler() {

        // getResource yields null for a missing resource, so these lines show whether each
        // configuration is visible to the class loader.
        if (_log.isDebugEnabled()) {

            _log.debug("instantiating container assembler");

            _log.debug("request config: " + Thread.currentThread().getContextClassLoader().getResource(REQUEST_CONFIG));
            _log.debug("session config: " + Thread.currentThread().getContextClassLoader().getResource(SESSION_CONFIG));
            _log.debug("application config: " + Thread.currentThread().getContextClassLoader().getResource(APPLICATION_CONFIG));
        }

        _requestRecorder = new DefaultContainerRecorder(new DefaultPicoContainer());
        _sessionRecorder = new DefaultContainerRecorder(new DefaultPicoContainer());

        XStreamContainerBuilder reqBuilder = new XStreamContainerBuilder(
            new InputStreamReader(
                Thread.currentThread().getContextClassLoader().
                    getResourceAsStream(REQUEST_CONFIG)
            )
            , Thread.currentThread().getContextClassLoader()
        );
        // Populating the proxy rather than a real container is what makes the registrations
        // recordable for replay.
        reqBuilder.populateContainer(_requestRecorder.getContainerProxy());

        XStreamContainerBuilder sessionBuilder = new XStreamContainerBuilder(
            new InputStreamReader(
                Thread.currentThread().getContextClassLoader().
                    getResourceAsStream(SESSION_CONFIG)
            )
            , Thread.currentThread().getContextClassLoader()
        );
        sessionBuilder.populateContainer(_sessionRecorder.getContainerProxy());

        if (_log.isDebugEnabled()) {

            _log.debug("populated container recorders");
        }
    }


    /**
     * The scope's type, not the container, decides which configuration is applied; a scope
     * matching none of the three types is ignored silently.
     */
    public void composeContainer(MutablePicoContainer container, Object scope) {

        if (scope instanceof ServletContext) {

            // Unlike session and request, the application configuration is read and parsed again
            // on each call, with no recorder.
            XStreamContainerBuilder appBuilder = new XStreamContainerBuilder(
                new InputStreamReader(
                    Thread.currentThread().getContextClassLoader().getResourceAsStream(APPLICATION_CONFIG)
                )
                , Thread.currentThread().getContextClassLoader()
            );
            appBuilder.populateContainer(container);

            if (_log.isDebugEnabled()) {

                _log.debug("populated application: " + container.getComponentAdapters().size());
            }

        } else if (scope instanceof HttpSession) {

            try {
                // Replaying copies the recorded registrations into this container; any failure is
                // rethrown as PicoCompositionException with the scope named.
                _sessionRecorder.replay(container);

                if (_log.isDebugEnabled()) {

                    _log.debug("populated session: " + container.getComponentAdapters().size());
                }

            } catch (Exception ex) {

                throw new PicoCompositionException("session container composition", ex);
            }

        } else if (scope instanceof HttpServletRequest) {

            try {
                // Same pattern as the session branch, using the request recorder.
                _requestRecorder.replay(container);

                if (_log.isDebugEnabled()) {

                    _log.debug("populated request: " + container.getComponentAdapters().size());
                }

            } catch (Exception ex) {

                throw new PicoCompositionException("request container composition", ex);
            }
        }
    }
}
