/*
 * Serves the session calls of a client component. Login looks up the JAAS login modules of the
 * user's authenticator, builds a Configuration from them and runs a LoginContext with the given
 * name and password. Only once that succeeds does it end any earlier session, rolling back its
 * open batch transactions, and bind a new session to the user name. Every other call first
 * requires that session through ClientApi.session. The session also remembers the global script
 * last fetched, which heartbeat compares with the stored one to tell the client to fetch it again.
 */
package scanserver.clientapi;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.type.StringType;

import scanclient.clientcomp.ClientComponentInfo;
import scanclient.model.auth.AuthenticatorLoginModule;
import scanclient.model.auth.User;
import scanclient.model.notification.GlobalScriptUpdateNotification;
import scanclient.model.notification.UserNotification;
import scanclient.util.ObjUtils;

import daltetec.util.ConfigurationProperty;

import scanserver.HttpException;
import scanserver.licensing.Licensing;
import scanserver.model.ServerProperties;
import scanserver.util.hibernate.HbHelpers;
import scanserver.util.hibernate.HibernateUtil;

/**
 * Session of a client component: login, logout, heartbeat, its settings, the global script and
 * the licence.
 */
@Path("/component")
public class ClientComponentResource {

    private static final Logger LOG = LogManager.getLogger(ClientComponentResource.class);
    /**
     * ClientID of the ClientStore row that holds the global script.
     */
    private static final String GLOBAL_SCRIPT_ID = "global:conf:script";

    /** Body of a login. */
    static class LoginRequest {
        /**
         * Filled from the JSON body by field name.
         */
        String userName;
        String password;
        ClientComponentInfo componentInfo;
    }

    @POST
    @Path("login")
    @Consumes("application/json")
    public void login(RestCallContext ctx) throws Exception {
        LoginRequest req = ctx.readObjectInRequest(LoginRequest.class);
        // A missing password is sent as the empty one, which ScanserverLoginModule also assumes
        // for a user without a stored password.
        authenticate(req.userName, req.password == null ? "" : req.password);
        // The earlier session is ended only after authentication succeeded, so a failed login
        // leaves it and its transactions untouched. Invalidating it makes getSession(true) create
        // a fresh session for the new login.
        HttpSession previous = ctx.getRequest().getSession(false);
        if (previous != null) {
            BatchTransactionResource.rollbackAll(previous);
            previous.invalidate();
        }
        HttpSession session = ctx.getRequest().getSession(true);
        // ClientApi.session checks this attribute, so setting it is what marks the session as
        // logged in.
        session.setAttribute(ClientApi.ATTR_USER_NAME, req.userName);
        LOG.info("Client component {} ({}) logged in as {}", req.componentInfo.getType(), req.componentInfo.getUuid(), req.userName);
        // Answers the user with its groups and their permissions as an XML DTO.
        ctx.setReturnObject(ObjUtils.objToXml(HbHelpers.toDTO(ClientApi.sessionUser(ctx))));
    }

    /** Runs the JAAS login modules of the user's authenticator; 401 when they refuse. */
    private static void authenticate(String userName, String password) throws HttpException, IOException {
        // One row per login module of the authenticator named in the user's record, in the order
        // of the authenticator's module list. An unknown user gives no rows.
        List<Object[]> modules = HibernateUtil.execHbAction(s -> s.createQuery("select a.identifier, lm.moduleClass, lm.controlFlag, lm.options "
                + "from Authenticator a join a.loginModules lm, User u where u.userName = :name and a.identifier = u.authenticator "
                + "order by index(lm)", Object[].class).setParameter("name", userName, StringType.INSTANCE).list());
        // Gives the same 401 and message as a refused password.
        if (modules.isEmpty()) {
            throw new HttpException("Invalid user name or password", HttpServletResponse.SC_UNAUTHORIZED);
        }
        try {
            // The authenticator identifier from the first row names the LoginContext. The handler
            // answers only name and password callbacks; any other callback makes handle throw
            // UnsupportedCallbackException.
            new LoginContext((String) modules.get(0)[0], new Subject(), callbacks -> {
                for (javax.security.auth.callback.Callback cb : callbacks) {
                    if (cb instanceof NameCallback) {
                        ((NameCallback) cb).setName(userName);
                    } else if (cb instanceof PasswordCallback) {
                        ((PasswordCallback) cb).setPassword(password.toCharArray());
                    } else {
                        throw new UnsupportedCallbackException(cb);
                    }
                }
            }, configuration(modules)).login();
        } catch (LoginException ex) {
            // Only the exception message is logged; the client gets the generic 401.
            LOG.warn("Login of {} refused: {}", userName, ex.getMessage());
            throw new HttpException("Invalid user name or password", HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    /** The JAAS configuration of the login modules (identifier, class, control flag, options). */
    private static Configuration configuration(List<Object[]> modules) throws IOException {
        List<AppConfigurationEntry> entries = new ArrayList<>();
        for (Object[] m : modules) {
            Properties options = new Properties();
            if (m[3] != null) {
                // Options are stored as properties-file text, and null means none. For example,
                // "debug=true" becomes the option debug with value "true".
                options.load(new StringReader((String) m[3]));
            }
            AppConfigurationEntry.LoginModuleControlFlag flag;
            // Maps the stored control flag onto the JAAS one; any value not listed here, OPTIONAL
            // included, becomes OPTIONAL.
            switch ((AuthenticatorLoginModule.LoginModuleControlFlag) m[2]) {
                case REQUIRED: flag = AppConfigurationEntry.LoginModuleControlFlag.REQUIRED; break;
                case REQUISITE: flag = AppConfigurationEntry.LoginModuleControlFlag.REQUISITE; break;
                case SUFFICIENT: flag = AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT; break;
                default: flag = AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL;
            }
            // Copied into a map with String keys, because AppConfigurationEntry takes a
            // Map<String, ?> and Properties is not one.
            Map<String, Object> opts = new HashMap<>();
            options.stringPropertyNames().forEach(n -> opts.put(n, options.getProperty(n)));
            entries.add(new AppConfigurationEntry((String) m[1], flag, opts));
        }
        // Returns the same entries for whatever application name it is asked about, so it serves
        // only the LoginContext built from these rows.
        return new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return entries.toArray(new AppConfigurationEntry[0]);
            }
        };
    }

    @POST
    @Path("logout")
    @Consumes("*/*")
    public void logout(RestCallContext ctx) throws Exception {
        HttpSession session = ClientApi.session(ctx);
        LOG.info("Client component of {} logging out", session.getAttribute(ClientApi.ATTR_USER_NAME));
        // Open transactions are rolled back and their processes deleted before invalidation,
        // because the session holds the only map of them.
        BatchTransactionResource.rollbackAll(session);
        session.invalidate();
        ctx.setResponseStatus(HttpServletResponse.SC_NO_CONTENT);
    }

    /** Notifications: the global script changed since the client fetched it. */
    @GET
    @Path("heartbeat")
    public void heartbeat(RestCallContext ctx) throws Exception {
        // Answers an XML list that is empty unless this session fetched the global script and the
        // stored script has changed since. In that case the attribute is removed, so the update
        // notification goes out once until the client fetches the script again.
        HttpSession session = ClientApi.session(ctx);
        List<UserNotification> notifications = new ArrayList<>();
        String fetched = (String) session.getAttribute(ClientApi.ATTR_GLOBAL_SCRIPT);
        if (fetched != null && !fetched.equals(loadGlobalScript())) {
            session.removeAttribute(ClientApi.ATTR_GLOBAL_SCRIPT);
            notifications.add(new GlobalScriptUpdateNotification());
        }
        ctx.setReturnObject(ObjUtils.objToXml(notifications));
    }

    /** The server's client settings ("scanapp.client."), in properties file form, which the import daemon takes as system properties. */
    @GET
    @Path("importdproperties")
    public void importdProperties(RestCallContext ctx) throws Exception {
        // Called only to require a logged-in session; its result is not used.
        ClientApi.session(ctx);
        Properties props = new Properties();
        for (ConfigurationProperty p : ServerProperties.getServerConfigurationProperties("scanapp.client.")) {
            // Properties with a null value are left out, since Properties cannot hold null.
            if (p.getValue() != null) {
                props.setProperty(p.getName(), p.getValue());
            }
        }
        StringWriter out = new StringWriter();
        // store writes a timestamp comment line and then one key=value line per setting; a null
        // comment adds no other header.
        props.store(out, null);
        ctx.setReturnObject(out.toString());
    }

    @GET
    @Path("globalscript")
    public void globalScript(RestCallContext ctx) throws Exception {
        HttpSession session = ClientApi.session(ctx);
        String script = loadGlobalScript();
        // Remembered in the session so that heartbeat can detect a later change.
        session.setAttribute(ClientApi.ATTR_GLOBAL_SCRIPT, script);
        ctx.setReturnObject(script);
    }

    private static String loadGlobalScript() {
        // Read with a native query; a missing row counts as the empty script, so a heartbeat
        // compares two strings and never null.
        String script = HibernateUtil.execHbAction(s -> (String) s.createNativeQuery("select Storage from ClientStore where ClientID = :cid")
                .setParameter("cid", GLOBAL_SCRIPT_ID, StringType.INSTANCE).uniqueResult());
        return script == null ? "" : script;
    }

    /** The server's licence, or none (null). */
    @GET
    @Path("license")
    public void license(RestCallContext ctx) throws Exception {
        // Only requires the session; the licence is serialized as XML.
        ClientApi.session(ctx);
        ctx.setReturnObject(ObjUtils.objToXml(Licensing.getLicense()));
    }
}
