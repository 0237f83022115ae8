package container;

import java.io.File;
import java.nio.file.Files;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.deploy.NamingResourcesImpl;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ContextEnvironment;
import org.apache.tomcat.util.scan.StandardJarScanner;

import scanserver.jndi.JndiInitialContextFactoryImpl;

/**
 * Stands in for the servlet container of the scan server web app: an embedded Tomcat 9 that
 * deploys the web app folder (server/) at /scanserver and does the container's part for it: the
 * HTTP connector, and the naming context (the project's in-memory JndiInitialContextFactoryImpl,
 * with the env-entries of WEB-INF/web.xml bound under java:comp/env).
 * Arguments: [web app folder, default "server"] [port, default 8080].
 */
public class TomcatLauncher {

    public static void main(String[] args) throws Exception {
        Tomcat tomcat = start(new File(args.length > 0 ? args[0] : "server"), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(tomcat), "TomcatShutdown"));
        tomcat.getServer().await();
    }

    public static Tomcat start(File webappDir, int port) throws Exception {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, JndiInitialContextFactoryImpl.class.getName());
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setPort(port);
        tomcat.getConnector();
        tomcat.setAddDefaultWebXmlToWebapp(false);
        org.apache.catalina.Context ctx = tomcat.addWebapp("/scanserver", webappDir.getCanonicalPath());
        ((StandardJarScanner) ctx.getJarScanner()).setScanClassPath(false);
        ctx.addLifecycleListener(event -> {
            // runs after ContextConfig has read web.xml and before the web app's listeners start
            if (Lifecycle.CONFIGURE_START_EVENT.equals(event.getType())) {
                bindEnvEntries(ctx.getNamingResources());
            }
        });
        tomcat.start();
        return tomcat;
    }

    private static void bindEnvEntries(NamingResourcesImpl resources) {
        try {
            Context env = (Context) new InitialContext().lookup("java:comp/env");
            for (ContextEnvironment entry : resources.findEnvironments()) {
                env.rebind(entry.getName(), entry.getValue());
            }
        } catch (Exception ex) {
            throw new RuntimeException("Error while binding the env-entries of the web app", ex);
        }
    }

    public static void stop(Tomcat tomcat) {
        try {
            tomcat.stop();
            tomcat.destroy();
        } catch (Exception ex) {
            throw new RuntimeException("Error while stopping Tomcat", ex);
        }
    }
}
