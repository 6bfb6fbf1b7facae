/*
 * Tracks servlet contexts that have a liverebel.xml under WEB-INF/classes, grouping them by
 * application token and linking each to a WebSource attached for that token. A source may be
 * attached before or after a context registers, and whichever comes second looks up the other.
 * Per-context data (name, token, source) sits in weak maps so a context can be collected, while
 * token-keyed maps hold context lists and sources strongly. Unregistering removes a context from
 * its token's list and unregisters the application once no context has that token.
 */
package com.talnolio.javarebel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.talnolio.javarebel.profile.InternalApplicationIntegration;
import com.talnolio.javarebel.profile.ProfileFactory;
import com.talnolio.liverebel.util.LiveRebelXml;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.RebelServletContext;

public class ServletContextRegistry {
    private static final Logger logger = LoggerFactory.getLogger(ServletContextRegistry.class);

    private static final InternalApplicationIntegration applicationIntegration = ProfileFactory.getProfile().getInternalApplicationIntegration();

    /**
     * Identity string captured at registration and used in log messages; null for a context never
     * registered.
     */
    private static final Map servletContextNames = Collections.synchronizedMap(new WeakHashMap());

    /**
     * Token of each listed context; unregisterServletContext does nothing for a context missing
     * here.
     */
    private static final Map contextTokens = Collections.synchronizedMap(new WeakHashMap());

    private static final Map sourcesByToken = Collections.synchronizedMap(new java.util.HashMap());
    /**
     * Token to a ContextList with the newest context first.
     */
    private static final Map contextsByToken = Collections.synchronizedMap(new java.util.HashMap());
    private static final Map sourcesByContext = Collections.synchronizedMap(new WeakHashMap());


    /**
     * Replaces any earlier source for the token and links it to every context already listed;
     * contexts registering later get it in the private attachSource.
     */
    public static void attachSource(String appToken, WebSource source) {
        sourcesByToken.put(appToken, source);
        List contexts = (List) contextsByToken.get(appToken);
        if (contexts!=null) {
            Iterator it = contexts.iterator();
            while (it.hasNext()) {
                RebelServletContext context = (RebelServletContext) it.next();
                sourcesByContext.put(context, source);
                if (logger.isInfoEnabled()) {
                    logger.info("Servlet context '{}' attached to the source '{}'.", getContextName(context), source);
                }
            }
        }
    }

    public static void registerServletContext(RebelServletContext context) {
        // The name is recorded first so every later log line for this context can print it.
        recordContextName(context);
        traceRegistration(context);

        LiveRebelXml config = LiveRebelXmlReader.readLiveRebelXml(context);
        if (config == null) {
            if (logger.isTraceEnabled()) {
                logger.trace("No 'liverebel.xml' found by Servlet Context '{}'", getContextName(context));
            }
        } else {
            logger.info("Found the following 'liverebel.xml' by Servlet Context '{}': {}", getContextName(context), config);
            String appToken = config.getApplicationId();
            // A file without an application id leaves the context unlisted and without a token, so
            // unregistering it later returns early.
            if(appToken!=null) {
                attachSource(appToken, context);
                applicationIntegration._registerApplication(appToken, config.getVersionId(), context);
            }
        }
    }

    private static void traceRegistration(RebelServletContext context) {
        if (logger.isTraceEnabled()) {
            String realPath = null;
            // Exit runs in the finally block, so the guard is released even when getRealPath
            // throws.
            ThreadGuard.enter();
            try {
                realPath = context.getRealPath("/");
            } catch (Throwable t) {
                // ignored, the real path is only logged
            } finally {
                ThreadGuard.exit();
            }

            String contextString = null;
            try {
                contextString = context.toString();
            } catch (Throwable t) {
                // ignored, the description is only logged
            }
            logger.trace("Registering Servlet Context '{}' [{}] ({})", new Object[]{getContextName(context), realPath, contextString});
        }
    }

    public static void unregisterServletContext(RebelServletContext context) {
        if (logger.isTraceEnabled()) {
            logger.trace("Unregistering Servlet Context '{}'", getContextName(context));
        }
        String appToken = getContextToken(context);
        if(appToken==null) {
            return;
        }

        // The context is removed from its list before the check below, which decides whether the
        // whole application goes.
        applicationIntegration._unregisterContextPath(context);
        removeContext(appToken, context);
        forgetContextName(context);
        // The application stays registered while another context has its token.
        if (getContextList(appToken) == null) {
            applicationIntegration._unregisterApplication(appToken);
        }
    }

    public static WebSource getSource(RebelServletContext context) {
        return (WebSource) sourcesByContext.get(context);
    }

    public static RebelServletContext getServletContext(String appToken) {
        List servletContexts = getContextList(appToken);
        // Index 0 holds the most recently registered context for the token.
        return (servletContexts==null) ? null : (RebelServletContext) servletContexts.get(0);
    }

    public static List getContextList(String appToken) {
        return (List) contextsByToken.get(appToken);
    }

    public static boolean hasSource(RebelServletContext context) {
        return sourcesByContext.containsKey(context);
    }


    // private methods

    private static void attachSource(String appToken, RebelServletContext context) {
        setContextToken(context, appToken);

        List contextList = null;
        // Lookup and creation share the lock so two contexts registering a new token at once end
        // up in one list.
        synchronized (contextsByToken) {
            contextList = (List) contextsByToken.get(appToken);
            if (contextList==null) {
                contextList = new ContextList();
                contextsByToken.put(appToken, contextList);
            }
        }
        contextList.add(0, context);
        if (logger.isInfoEnabled()) {
            logger.info("Added Servlet context '{}' with token '{}'.", getContextName(context), appToken);
        }

        // A source attached earlier is linked now; otherwise the public attachSource links it when
        // it arrives.
        WebSource source = (WebSource) sourcesByToken.get(appToken);
        if (source!=null) {
            sourcesByContext.put(context, source);
            if (logger.isInfoEnabled()) {
                logger.info("Servlet context '{}' attached to the source '{}'.", getContextName(context), source);
            }
        }
    }

    private static void removeContext(String appToken, RebelServletContext context) {
        clearContextToken(context);

        // Removes the context from the token's list, and the list once it is empty. The context's
        // source mapping is cleared only when the context was in a list.
        List contextList = getContextList(appToken);
        if (contextList==null || !contextList.remove(context)) {
            logger.warn(new StringBuffer().append("Servlet Context '").append(getContextName(context)).append("' not found.").toString());
        } else {
            if (logger.isInfoEnabled()) {
                logger.info("Removed Servlet context '{}' with token '{}'.", getContextName(context), appToken);
            }
            sourcesByContext.remove(context);
            // Checked under the same lock that creates lists.
            synchronized (contextsByToken) {
                if (contextList.isEmpty()) {
                    contextsByToken.remove(appToken);
                }
            }
        }
    }
    
    private static void setContextToken(RebelServletContext context, String appToken) {
        contextTokens.put(context, appToken);    
    }

    private static String getContextToken(RebelServletContext context) {
      return (String) contextTokens.get(context);
    }

    private static void clearContextToken(RebelServletContext context) {
        contextTokens.remove(context);
    }
    
    private static void recordContextName(RebelServletContext context) {
        servletContextNames.put(context, ClassNameUtils.identityToString(context));
    }

    private static void forgetContextName(RebelServletContext context) {
        servletContextNames.remove(context);
    }

    private static String getContextName(RebelServletContext context) {
        return (String)servletContextNames.get(context);
    }
}
