/*
 * Stores one login module entry of an authenticator: the module class name, a control flag from a
 * nested enum whose constants mirror the JAAS flags, and an options string. Values are set only
 * through the constructors or the private setters.
 */
package scanclient.model.auth;

import java.io.Serializable;

/**
 * A JAAS login module of an authenticator, with its control flag and options.
 */
public class AuthenticatorLoginModule implements Serializable {

    /** As javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag. */
    public enum LoginModuleControlFlag {
        REQUIRED,
        REQUISITE,
        SUFFICIENT,
        OPTIONAL
    }

    private String moduleClass;
    private LoginModuleControlFlag controlFlag;
    /**
     * Kept as one unparsed string.
     */
    private String options;

    AuthenticatorLoginModule() {
    }

    public AuthenticatorLoginModule(String moduleClass, LoginModuleControlFlag controlFlag, String options) {
        this.moduleClass = moduleClass;
        this.controlFlag = controlFlag;
        this.options = options;
    }

    private String getModuleClass() { return moduleClass; }
    private void setModuleClass(String moduleClass) { this.moduleClass = moduleClass; }
    private LoginModuleControlFlag getControlFlag() { return controlFlag; }
    private void setControlFlag(LoginModuleControlFlag controlFlag) { this.controlFlag = controlFlag; }
    private String getOptions() { return options; }
    private void setOptions(String options) { this.options = options; }
}
