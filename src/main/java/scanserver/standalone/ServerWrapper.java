package scanserver.standalone;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import scanclient.model.UuidUtil;

import scanserver.JndiNames;
import scanserver.WebAppLifecycleListener;
import scanserver.clientapi.ScanClientApi;
import scanserver.jndi.JndiInitialContextFactoryImpl;
import scanserver.workflow.WorkflowEngineImpl;

/**
 * This class is responsible for initialing the ScanClientApi services so that they
 * can be used offline. The way it works is by using proxy objects for the methods
 * that are invoked by the server and that normally need to be intercepted by the
 * servlet container. Only the methods that are explicitly invoked at runtime are
 * intercepted and supported.
 */
public class ServerWrapper {
    /**
     * There is only one process-wide session, so its attributes live in a single static map.
     */
    private static final Map<String, Object> sessionAttrs = new HashMap<String, Object>();
    private static final Map<String, String> servletContextParams = new HashMap<String, String>();
    private static File           basePath;
    /**
     * This is set only after every step has succeeded, so getService and saveImage keep throwing
     * if initialization failed partway.
     */
    private static boolean        initialized = false;
    /**
     * One handler serves all proxies except the ServletContext, which has its own identical one.
     * Dispatch in methodInvokedOnProxy is by proxy identity, so the static fields must hold the
     * exact instances created here.
     */
    private static InvocationHandler handler;
    private static ServletContext servletContext;
    private static WebAppLifecycleListener    lcListener;
    private static ScanClientApi  service;
    private static WebServiceContext wsc;
    private static MessageContext mc;
    private static HttpServletRequest hsreq;
    private static HttpServletResponse hsres;
    private static HttpSession    hss;
    private static String         sessionId;
    private static WorkflowEngineImpl   wflowEngine; // Cached in getWorkflowEngine
        
    /**
     * Initializes the ScanClientApi class to be used offline. All the interfaces that are
     * used are put as proxies.
     */
    public static void initialize(File licDir, String imagesDir, Properties dbProps) {
        // First lookup the base dir where all the web application files are. If we are in the IDE, then
        // this should be the build/web directory. If not, then:
        String devFlag = System.getProperty("netbeans");
        boolean inDevEnv = devFlag != null && devFlag.equals("true");
        if (inDevEnv)
            basePath = new File("../server/build/web");
        else
            basePath = new File("../server");

        // Create the instance of InitialContext to allow services to use JNDI
        System.setProperty("java.naming.factory.initial", JndiInitialContextFactoryImpl.class.getName());

        // Need to save the images' root directory as an environment entry inside of the JNDI:
        try {
            // The lookup only works because the initial context factory property has just been
            // set.
            Context     envCtx = (Context) InitialContext.doLookup("java:comp/env");
            envCtx.bind("images.dir", imagesDir);
        } catch (NamingException ex) {
            throw new RuntimeException("Error while initializing server environment", ex);
        }

        // preload all the parameters for the servlet context:
        servletContextParams.put("datasource.params", "bonecp.partitionCount = 1\n" +
                "bonecp.maxConnectionsPerPartition = 5\n" +
                "bonecp.minConnectionsPerPartition = 1\n" +
                "bonecp.acquireIncrement = 1\n" +
                "bonecp.closeConnectionWatch = true\n" +
                "bonecp.closeConnectionWatchTimeout = 30000\n" +
                "bonecp.idleMaxAge = 5");
        servletContextParams.put("async.startup", "false");

        handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                return methodInvokedOnProxy(proxy, method, args);
            }
        };

        servletContext = (ServletContext)Proxy.newProxyInstance(
                ServerWrapper.class.getClassLoader(), new Class[] { ServletContext.class },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        return methodInvokedOnProxy(proxy, method, args);
                    }
                });

        // Create the life cycle listener for this class:
        lcListener = new WebAppLifecycleListener();
        // The standalone settings must be in place before contextInitialized, which receives the
        // proxied ServletContext.
        lcListener.setInStandaloneMode(true);
        lcListener.setStandaloneDbConfig(dbProps);
        lcListener.setStandaloneLicensingDir(licDir);
        lcListener.contextInitialized(new ServletContextEvent(servletContext));

        wsc = (WebServiceContext)Proxy.newProxyInstance(
                ServerWrapper.class.getClassLoader(), new Class[] { WebServiceContext.class },
                handler);
        mc = (MessageContext)Proxy.newProxyInstance(ServerWrapper.class.getClassLoader(),
                new Class[] { MessageContext.class }, handler);
        hsreq = (HttpServletRequest)Proxy.newProxyInstance(ServerWrapper.class.getClassLoader(),
                new Class[] { HttpServletRequest.class }, handler);
        hsres = (HttpServletResponse)Proxy.newProxyInstance(ServerWrapper.class.getClassLoader(),
                new Class[] { HttpServletResponse.class }, handler);

        // No container injects wsContext, so it is set by reflection. It is only set after
        // initPostConstruct, so the field still holds no proxy while post-construct runs.
        Field wsContextField = null;
        try {
            wsContextField = ScanClientApi.class.getDeclaredField("wsContext");
            wsContextField.setAccessible(true);
        } catch (Exception ex) {
            throw new RuntimeException("Error while making ScanClientApi::wsContext accessible", ex);
        }

        service = new ScanClientApi();
        service.initPostConstruct();
        try {
            wsContextField.set(service, wsc);
        } catch (Exception ex) {
            throw new RuntimeException("Error while setting ScanClientApi::wsContext field", ex);
        }

        initialized = true;
    }

    /**
     * Returns the running instance of the web service class.
     * 
     * @return  An instance of {@link ScanClientApi} which has already been initialized ---
     *              post-construct has already occurred.
     */
    public static Object getService() {
        if (!initialized)
            throw new IllegalStateException("Not initialized");
        return service;
    }

    /**
     * Saves the image in the <code>imgData</code> using the file name <code>fileName</code> for the
     * specified batch ID and job ID through the workflow engine.
     *
     * @param    trxProc 
     *              The workflow process of the transaction.
     * @param    fileName 
     *              The file name to use to save.
     * @param    imgData 
     *              The image data itself.
     * @param    batchID  
     *              The batch ID for which the image is obtained from.
     * @param    batchUUID 
     *              Identifier used to lock a batch.
     * @param    jobId 
     *              The ID of the job.
     */
    public static void saveImage(com.miriria.workflow.Process trxProc, String fileName, InputStream imgData,
            long batchID, String batchUUID, long jobId)
    {
        if (!initialized)
            throw new IllegalStateException("Not initialized");

        // The workflow engine is looked up from JNDI, so it must be bound by the time this is
        // called.
        getWorkflowEngine().saveFileWithTransaction(trxProc, fileName, imgData, batchID, batchUUID, jobId,
                null);
    }

    /**
     * Loads an image for the specified batch with the name <code>filename</code>.
     * 
     * @param   batchId     ID of the batch.
     * @param   filename    File name to load.
     * @return  An input stream containing the image data, or null if the file cannot be found.
     * 
     * @throws  IOException If the base directory for the file does not exist.
     */
    public static InputStream loadImage(long batchId, String filename) throws IOException {
        // A missing batch directory is an error, but a missing file only yields null. The caller
        // owns and must close the returned stream.
        File            batchDir = getWorkflowEngine().batchDir(batchId);
        if (!batchDir.exists())
            throw new IOException("No directory for batch " + batchId);

        File            imgFile = new File(batchDir, filename);
        if (!imgFile.exists())
            return null;

        return new FileInputStream(imgFile);
    }

    /**
     * The engine is cached after the first successful lookup. A failed lookup is not cached, so it
     * is retried on the next call.
     */
    private static WorkflowEngineImpl getWorkflowEngine() {
        if (wflowEngine == null) {
            try {
                wflowEngine = (WorkflowEngineImpl)InitialContext.doLookup(JndiNames.SUBCONTEXT + "/" + 
                        JndiNames.WFLOW_ENGINE);
            } catch (NamingException ex) {
                throw new RuntimeException("Could not find workflow engine in JNDI", ex);
            }
        }
        return wflowEngine;
    }

    /**
     * The actual method executed when a method is invoked on one of the proxies defined in
     * {@link #initialize(File, String, Properties) }.
     * 
     * @param proxy         The proxy on which the method is invoked.
     * @param method        The method invoked.
     * @param args          An array of arguments passed in to the method.
     * @return              The object returned by the method depending on the proxy type and method name.
     */
    private static Object methodInvokedOnProxy(Object proxy, Method method, Object[] args) {
        // Every proxy must answer toString. The exception message at the end formats the proxy
        // with %s, which calls toString on it again. Without this branch that call would recurse
        // until the stack overflows. equals and hashCode are not handled and throw.
        if (method.getName().equals("toString"))
            return proxy == servletContext ? "ServletContext" :
                    proxy == wsc ? "WebServiceContext" :
                    proxy == mc ? "MessageContext" :
                    proxy == hsreq ? "HttpServletRequest" :
                    proxy == hsres ? "HttpServletResponse" :
                    proxy == hss ? "HttpSession" :
                    "Unknown";

        if (proxy == servletContext) {
            if (method.getName().equals("getRealPath")) {
                // A leading slash is dropped so the path resolves under basePath. For example
                // "/WEB-INF/conf" gives the canonical path of basePath/WEB-INF/conf.
                String path = (String)args[0];
                try {
                    if (path.startsWith("/"))
                        path = path.substring(1);
                    return new File(basePath, path).getCanonicalPath();
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            } else if (method.getName().equals("getInitParameter")) {
                // Names not preloaded above return null.
                return servletContextParams.get((String)args[0]);
            }
        } else if (proxy == wsc) {
            if (method.getName().equals("getMessageContext"))
                return mc;
        } else if (proxy == mc) {
            if (method.getName().equals("get")) {
                String prop = (String)args[0];
                // Only the servlet request and response keys are supported. Any other key throws.
                if (prop.equals("javax.xml.ws.servlet.request"))
                    return hsreq;
                else if (prop.equals("javax.xml.ws.servlet.response"))
                    return hsres;
                else
                    throw new RuntimeException("Unknown MessageContext property: " + prop);
            }
        } else if (proxy == hsreq) {
            if (method.getName().equals("getSession")) {
                // The no-argument getSession() creates a session, like getSession(true).
                boolean     create = true;
                // args is null for the no-argument getSession()
                if (args != null && args.length > 0)
                    create = (Boolean)args[0];
                // All requests share one session. getSession(false) returns null until a session
                // exists. After invalidate, the next creating call makes a new session with a new
                // UUID.
                if (create && hss == null) {
                   // Generate a valid UUID for the session ID 
                   sessionId = UuidUtil.generateUuid();
                   hss = (HttpSession)Proxy.newProxyInstance(ServerWrapper.class.getClassLoader(),
                            new Class[] { HttpSession.class }, handler);
                   return hss;
                } else
                    return hss;
            } else if (method.getName().equals("getRemoteAddr")) {
                return "127.0.0.1";
            } else if (method.getName().equals("getServerName")) {
                return "localhost";
            } else if (method.getName().equals("getServerPort")) {
                // The Integer is unboxed to the int return type of getServerPort.
                return 8080;
            } else if (method.getName().equals("getHeader")) {
                // Every header is reported as an empty string.
                return "";
            }
        } else if (proxy == hss) {
            if (method.getName().equals("getAttribute")) {
                return sessionAttrs.get((String)args[0]);
            } else if (method.getName().equals("setAttribute")) {
                sessionAttrs.put((String)args[0], args[1]);
                return null;
            } else if (method.getName().equals("removeAttribute")) {
                sessionAttrs.remove((String)args[0]);
                return null;
            } else if (method.getName().equals("getId")) {
                return sessionId;
            } else if (method.getName().equals("invalidate")) {
                // Invalidation drops the session, its ID and all attributes together.
                hss = null;
                sessionId = null;
                sessionAttrs.clear();
                return null;
            }
        }

        // Every method not matched above ends here, including other methods of a known proxy.
        throw new RuntimeException(String.format("Unsupported method %s on proxy %s", method, proxy));
    }

    /**
     * This requires initialize to have run first, because lcListener is only assigned there. The
     * listener receives a null event.
     */
    public static void shutdown() {
        // Just call our listener's context destroyed...
        lcListener.contextDestroyed(null);
    }
}
