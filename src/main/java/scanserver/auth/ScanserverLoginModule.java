package scanserver.auth;

import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.hibernate.type.StringType;

import scanclient.util.EncryptUtils;

import scanserver.util.hibernate.HibernateUtil;

/**
 * JAAS login module of the "SystemAuthenticator": checks the password against the one stored
 * (encrypted, as the project stores its passwords) with the user of that name; a user without one
 * has the empty password.
 */
public class ScanserverLoginModule implements LoginModule {

    private Subject subject;
    private CallbackHandler callbackHandler;
    private ScanserverPrincipal principal;

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
    }

    @Override
    public boolean login() throws LoginException {
        NameCallback nameCb = new NameCallback("user");
        PasswordCallback pwdCb = new PasswordCallback("password", false);
        try {
            callbackHandler.handle(new Callback[]{nameCb, pwdCb});
        } catch (Exception ex) {
            throw new LoginException("Cannot read the credentials: " + ex);
        }
        String name = nameCb.getName();
        String password = pwdCb.getPassword() == null ? "" : new String(pwdCb.getPassword());
        List<String> stored = HibernateUtil.execHbAction(s -> s.createQuery("select u.password from User u where u.userName = :name", String.class)
                .setParameter("name", name, StringType.INSTANCE).list());
        // a user without a stored password (admin as the database is initialized) has the empty one
        if (stored.isEmpty() || !password.equals(stored.get(0) == null ? "" : EncryptUtils.decryptString(stored.get(0)))) {
            throw new FailedLoginException("Invalid user name or password");
        }
        principal = new ScanserverPrincipal(name);
        return true;
    }

    @Override
    public boolean commit() {
        subject.getPrincipals().add(principal);
        return true;
    }

    @Override
    public boolean abort() {
        principal = null;
        return true;
    }

    @Override
    public boolean logout() {
        subject.getPrincipals().remove(principal);
        return true;
    }
}
