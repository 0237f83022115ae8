package scanclient.model.auth;

/**
 * An authenticator chosen for the users whose name matches an expression (null: any user).
 */
public class AuthenticatorMatcher extends Authenticator {
    private String matchExpression;

    AuthenticatorMatcher() {
    }

    public AuthenticatorMatcher(String identifier, int sortOrder, String matchExpression, String principalClass,
                                String configuration) {
        super(identifier, sortOrder, principalClass, configuration);
        this.matchExpression = matchExpression;
    }

    private String getMatchExpression() { return matchExpression; }
    private void setMatchExpression(String matchExpression) { this.matchExpression = matchExpression; }
}
