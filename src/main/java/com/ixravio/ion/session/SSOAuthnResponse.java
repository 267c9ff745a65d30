package com.ixravio.ion.session;

import com.ixravio.ion.gson.IonModel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Represents a response from an authn operation.
 *<p>
 * Warning: This class is not thread-safe.
 */

public final class SSOAuthnResponse extends IonModel {


    // The badge color.
    private String badgeColor = null;

    // The features.
    private Map<String, Boolean> features = new HashMap<>();

    // The IDSP description.
    private String idspDescription = null;

    // The user's capabilities.
    private Capabilities capabilities = new Capabilities();

    // The unlock restriction mode of the user.
    private String unlockRestrictionMode = null;

    // The time remaining until the user can be unlocked.
    private int timeRemainingForUnlock = 0;

    // The user.
    private SSOUser user = null;

    // The user's tenant.
    private String tenant = null;

    // The secret to unlock a badge.
    private String unlockSecret = null;

    // The authz redirection URI.
    private String authzURI = null;

    // The status of the provisioned badge.
    private String status = null;

    // The ion-server sessionId.
    private String ionServerSessionId = null;

    // The csrfToken of the session.
    private String csrfToken = null;

    // Whether the session is an SSO session.
    private boolean isSSOSession;

    // The sessionId for the sso session
    private String sessionId = null;

    /**
     * Create a new SSOAuthnResponse.
     *
     * @param user         The user.
     * @param capabilities The user's capabilities.
     * @param features     The user features.
     * @param status       The status of the provisioned badge.
     * @return The new SSOAuthnResponse.
     */
    public static SSOAuthnResponse newSSOAuthnResponse(
            final SSOUser user,
            final Capabilities capabilities,
            final Map<String, Boolean> features,
            final String status) {
        final SSOAuthnResponse response = new SSOAuthnResponse();
        response.user = user;
        response.capabilities = capabilities;
        response.features = features;
        response.status = status;
        return response;
    }

    // Private constructor
    private SSOAuthnResponse() {
    }

    // @see java.lang.Object::equals
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        final SSOAuthnResponse other = (SSOAuthnResponse) obj;

        if (!Objects.equals(capabilities, other.capabilities)) {
            return false;
        }

        if (!Objects.equals(features, other.features)) {
            return false;
        }

        if (!Objects.equals(user, other.user)) {
            return false;
        }

        if (!Objects.equals(badgeColor, other.badgeColor)) {
            return false;
        }

        if (!Objects.equals(tenant, other.tenant)) {
            return false;
        }

        if (!Objects.equals(unlockSecret, other.unlockSecret)) {
            return false;
        }

        if (!Objects.equals(authzURI, other.authzURI)) {
            return false;
        }

        if (!Objects.equals(csrfToken, other.csrfToken)) {
            return false;
        }

        if (!Objects.equals(sessionId, other.sessionId)) {
            return false;
        }

        if (!Objects.equals(unlockRestrictionMode, other.unlockRestrictionMode)) {
            return false;
        }

        if (timeRemainingForUnlock != (other.timeRemainingForUnlock)) {
            return false;
        }

        return Objects.equals(status, other.status);
    }

    /**
     * Gets the authzURI
     *
     * @return global string authzURI
     */
    public String getAuthzURI() {
        return authzURI;
    }

    /**
     * Gets the badge color.
     *
     * @return The badge color.
     */
    public String getBadgeColor() {
        return badgeColor;
    }

    /**
     * Gets the user's capabilities.
     *
     * @return capabilities
     */
    public Capabilities getCapabilities() {
        return capabilities;
    }

    /**
     * gets the csrf token for this session.
     *
     * @return csrf token
     */
    public String getCsrfToken() {
        return csrfToken;
    }

    /**
     * Gets the user's features.
     *
     * @return the features
     */
    public Map<String, Boolean> getFeatures() {
        return features;
    }

    /**
     * Gets the IDSP description.
     *
     * @return The IDSP description.
     */
    public String getIdspDescription() {
        return idspDescription;
    }

    /**
     * Get the ion server session id.
     *
     * @return the sessionId or null
     */
    public String getIonServerSessionId() {
        return ionServerSessionId;
    }

    /**
     * Gets if the session is already logged in via sso.
     * @return true if sso.
     */
    public boolean getIsSSOSession() {
        return isSSOSession;
    }

    /**
     * Returns the sessionId.
     * @return the sessionId or null
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Gets the status of the provisioned badge.
     *
     * @return The status of the provisioned badge.
     */
    public String getStatus() {
        return status;
    }

    /**
     * Gets the user's tenant.
     *
     * @return The user's tenant.
     */
    public String getTenant() {
        return tenant;
    }

    /**
     * Gets the time remaining for unlock, i.e. time to wait for user can be unlocked.
     *
     * @return The time remaining
     */
    public int getTimeRemainingForUnlock() {
        return timeRemainingForUnlock;
    }

    /**
     * Gets the unlock restriction mode.
     *
     * @return The mode.
     */
    public String getUnlockRestrictionMode() {
        return unlockRestrictionMode;
    }

    /**
     * Gets the unlock secret for the user.
     *
     * @return The unlock secret for the user.
     */
    public String getUnlockSecret() {
        return unlockSecret;
    }

    /**
     * Gets the user.
     *
     * @return The user.
     */
    public SSOUser getUser() {
        return user;
    }

    // @see java.lang.Object::hashCode
    @Override
    public int hashCode() {
        int result = 0;

        result = (31 * result) + (user != null ? user.hashCode() : 0);
        result = (31 * result) + (capabilities != null ? capabilities.hashCode() : 0);
        result = (31 * result) + (features != null ? features.hashCode() : 0);
        result = (31 * result) + (badgeColor != null ? badgeColor.hashCode() : 0);
        result = (31 * result) + (tenant != null ? tenant.hashCode() : 0);
        result = (31 * result) + (unlockSecret != null ? unlockSecret.hashCode() : 0);
        result = (31 * result) + (authzURI != null ? authzURI.hashCode() : 0);
        result = (31 * result) + (csrfToken != null ? csrfToken.hashCode() : 0);
        result = (31 * result) + (sessionId != null ? sessionId.hashCode() : 0);
        result = (31 * result) + (unlockRestrictionMode != null ? unlockRestrictionMode.hashCode() : 0);
        result = (31 * result) + (status != null ? status.hashCode() : 0);

        return result;
    }

    /*
     * Sets the authzURI
     *
     * @param authzURI  the authzURI included in the response
     */
    public void setAuthzURI(String authzURI) {
        this.authzURI = authzURI;
    }

    /**
     * Sets the csrfToken
     *
     * @param csrfToken the csrf token included in the response
     */
    public void setCsrfToken(String csrfToken) {
        this.csrfToken = csrfToken;
    }

    /**
     * Sets the IDSP description.
     *
     * @param idspDescription the idspDescription from the response
     */
    public void setIdspDescription(String idspDescription) {
        this.idspDescription = idspDescription;
    }

    public void setIonServerSessionId(String ionServerSessionId) {
        this.ionServerSessionId = ionServerSessionId;
    }

    /**
     * Sets the if the session is a sso session.
     * @param isSSOSession if the session is a sso session.
     */
    public void setIsSSOSession(boolean isSSOSession) {
        this.isSSOSession = isSSOSession;
    }

    /**
     * Sets the user's sessionId
     *
     * @param sessionId the sessionId in the response.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Sets the tenant
     *
     * @param tenant the tenant in the response.
     */
    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    /**
     * Sets the timeRemainingForUnlock.
     *
     * @param timeRemainingForUnlock the timeRemainingForUnlock value.
     */
    public void setTimeRemainingForUnlock(int timeRemainingForUnlock) {
        this.timeRemainingForUnlock = timeRemainingForUnlock;
    }

    /**
     * Sets the unlockRestrictionMode.
     *
     * @param unlockRestrictionMode the unlockRestrictionMode value.
     */
    public void setUnlockRestrictionMode(String unlockRestrictionMode) {
        this.unlockRestrictionMode = unlockRestrictionMode;
    }

    /**
     * Sets the unlockSecret
     *
     * @param unlockSecret
     */
    public void setUnlockSecret(final String unlockSecret) {
        this.unlockSecret = unlockSecret;
    }

    /**
     * Convert back into an AuthnResponse.
     *
     * @return AuthnResponse object.
     */
    public AuthnResponse toAuthnResponse() {
        User newUser = null;
        if (user != null) {
            newUser = user.toUser();
        }
        AuthnResponse authnResponse = AuthnResponse.newAuthnResponse(newUser, capabilities, features, badgeColor, status);
        authnResponse.setAuthzURI(authzURI);
        authnResponse.setCsrfToken(csrfToken);
        authnResponse.setIsSSOSession(isSSOSession);
        authnResponse.setIdspDescription(idspDescription);
        authnResponse.setIonServerSessionId(ionServerSessionId);
        authnResponse.setSessionId(sessionId);
        authnResponse.setTenant(tenant);
        authnResponse.setUnlockSecret(unlockSecret);
        IonAuthnSessionUtils.applyUnlockRestriction(authnResponse, unlockRestrictionMode, timeRemainingForUnlock);
        return authnResponse;
    }

    // @see java.lang.Object::toString
    @Override
    public String toString() {
        final StringBuilder buff = new StringBuilder();

        buff.append("SSOAuthnResponse{");
        buff.append("user=").append(user);
        buff.append(", badgeColor=").append(badgeColor);
        buff.append(", capabilities=").append(capabilities);
        buff.append(", features=").append(features);
        buff.append(", tenant='").append(tenant).append('\'');
        buff.append(", authzURI='").append(authzURI).append('\'');
        buff.append(", timeRemainingForUnlock='").append(timeRemainingForUnlock).append('\'');
        buff.append(", unlockRestrictionMode='").append(unlockRestrictionMode).append('\'');
        buff.append(", status='").append(status).append('\'');
        buff.append('}');

        return buff.toString();
    }
}
