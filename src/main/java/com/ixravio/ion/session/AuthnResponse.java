/*
 * Model of the authentication session response. It is built in code through the two
 * newAuthnResponse factories, or filled by Gson when a persisted session is read back.
 * Capabilities and features default to empty maps and the unlock mode to enabled, so JSON lacking
 * those fields still leaves usable values. equals and hashCode use the same eleven fields, leaving
 * out ionServerSessionId, isSSOSession and idspDescription, so responses differing only in those
 * compare equal.
 */
package com.ixravio.ion.session;

import com.ixravio.ion.gson.IonModel;
import com.ixravio.ion.log.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Response from the authentication session APIs (login, authenticate, etc).
 */
public final class AuthnResponse extends IonModel {
    private User user;
    private String badgeColor;
    /**
     * Both initial values also apply when Gson builds the object through the no-argument
     * constructor.
     */
    private Capabilities capabilities = new Capabilities();
    private Map<String, Boolean> features = new HashMap<>();
    private String tenant;
    private String status;
    private String authzURI;
    private String unlockSecret;
    /**
     * Default used when nothing sets a mode; isUnlockAllowed treats it as allowing unlock.
     */
    private UnlockType unlockRestrictionMode = UnlockType.enabled;
    private String ionServerSessionId;
    private String csrfToken;
    private boolean isSSOSession;
    private String sessionId;
    private String idspDescription;

    /**
     * Defines the state of the account locking features, used in conjunction with the
     * unlockSecret field of the {@link AuthnResponse}.
     * <p/>
     * Note enum values are the same as JSON values!
     */
    public enum UnlockType {
        /**
         * Gson maps these by constant name, and the string setter uses valueOf, so a rename here
         * changes which JSON and string values are accepted.
         */
        enabled, disabled, durationLimited
    }

    /**
     * Private so code goes through the factories; Gson can still call it reflectively when
     * deserializing.
     */
    private AuthnResponse() {
    }

    /**
     * Creates a new AuthnResponse with all of the provided arguments.
     * 
     * @param user the user
     * @param capabilities the capabilities
     * @param features the feature set
     * @param status a status message
     * @return a new AuthnResponse with no badge color.
     */
    public static AuthnResponse newAuthnResponse(final User user,
            final Capabilities capabilities, final Map<String, Boolean> features,
            final String status) {
        // Delegates with a null badge color; tenant, secrets, session ids and the other fields
        // stay at their defaults.
        return newAuthnResponse(user, capabilities, features, null, status);
    }

    /**
     * Creates a new AuthnResponse with all of the provided arguments.
     * 
     * @param user the user
     * @param capabilities the capabilities
     * @param features the feature set
     * @param badgeColor the badge color
     * @param status a status message
     * @return a new AuthnResponse
     */
    public static AuthnResponse newAuthnResponse(final User user,
            final Capabilities capabilities,
            final Map<String, Boolean> features, final String badgeColor, final String status) {
        AuthnResponse response = new AuthnResponse();
        response.user = user;
        // The caller's objects are stored as given, not copied, and a null argument replaces the
        // empty default with null. equals and hashCode accept null in each field.
        response.capabilities = capabilities;
        response.features = features;
        response.badgeColor = badgeColor;
        response.status = status;

        return response;
    }

    @Override
    public boolean equals(final Object o) {
        //CHECKSTYLE:OFF
        if (this == o) {
            return true;
        }
        // getClass comparison rather than instanceof, so only exact AuthnResponse instances can be
        // equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AuthnResponse that = (AuthnResponse) o;

        if (!Objects.equals(capabilities, that.capabilities)) {
            return false;
        }
        if (!Objects.equals(features, that.features)) {
            return false;
        }
        if (!Objects.equals(user, that.user)) {
            return false;
        }
        if (!Objects.equals(badgeColor, that.badgeColor)) {
            return false;
        }
        if (!Objects.equals(tenant, that.tenant)) {
            return false;
        }
        if (!Objects.equals(unlockSecret, that.unlockSecret)) {
            return false;
        }
        if (!Objects.equals(authzURI, that.authzURI)) {
            return false;
        }
        if (!Objects.equals(csrfToken, that.csrfToken)) {
            return false;
        }
        if (!Objects.equals(sessionId, that.sessionId)) {
            return false;
        }
        if (!Objects.equals(unlockRestrictionMode, that.unlockRestrictionMode)) {
            return false;
        }

        return Objects.equals(status, that.status);
        //CHECKSTYLE:ON
    }

    public String getAuthzURI() {
        return authzURI;
    }

    public String getBadgeColor() {
        return badgeColor;
    }

    public Capabilities getCapabilities() {
        return capabilities;
    }

    public String getCsrfToken() {
        return csrfToken;
    }

    public Map<String, Boolean> getFeatures() {
        return features;
    }

    public String getIdspDescription() {
        return idspDescription;
    }

    public String getIonServerSessionId() {
        return ionServerSessionId;
    }

    public boolean getIsSSOSession() {
        return isSSOSession;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getStatus() {
        return status;
    }

    public String getTenant() {
        return tenant;
    }

    public UnlockType getUnlockRestrictionMode() {
        return unlockRestrictionMode;
    }

    public String getUnlockSecret() {
        return unlockSecret;
    }

    public User getUser() {
        return user;
    }

    @Override
    public int hashCode() {
        // Combines the same eleven fields that equals checks, in the 31-multiplier style, with
        // null fields contributing 0. This keeps equal objects giving equal hashes.
        int result = user != null ? user.hashCode() : 0;
        result = 31 * result + (capabilities != null ? capabilities.hashCode() : 0);
        result = 31 * result + (features != null ? features.hashCode() : 0);
        result = 31 * result + (badgeColor != null ? badgeColor.hashCode() : 0);
        result = 31 * result + (tenant != null ? tenant.hashCode() : 0);
        result = 31 * result + (unlockSecret != null ? unlockSecret.hashCode() : 0);
        result = 31 * result + (unlockRestrictionMode != null ? unlockRestrictionMode.hashCode() : 0);
        result = 31 * result + (authzURI != null ? authzURI.hashCode() : 0);
        result = 31 * result + (csrfToken != null ? csrfToken.hashCode() : 0);
        result = 31 * result + (sessionId != null ? sessionId.hashCode() : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        return result;
    }

    public void setAuthzURI(final String authzURI) {
        this.authzURI = authzURI;
    }

    public void setCsrfToken(final String csrfToken) {
        this.csrfToken = csrfToken;
    }

    public void setIdspDescription(final String idsp) {
        idspDescription = idsp;
    }

    public void setIonServerSessionId(final String sessionId) {
        ionServerSessionId = sessionId;
    }

    public void setIsSSOSession(final boolean isSSOSession) {
        this.isSSOSession = isSSOSession;
    }

    public void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }

    public void setTenant(final String tenant) {
        this.tenant = tenant;
    }

    public void setUnlockRestrictionMode(final UnlockType unlockRestrictionMode) {
        this.unlockRestrictionMode = unlockRestrictionMode;
    }

    public void setUnlockSecret(final String unlockSecret) {
        this.unlockSecret = unlockSecret;
    }

    @Override
    public String toString() {
        // Prints only user, badge color, capabilities, features, tenant, authz URI, status and
        // unlock mode. The secret, CSRF token and session ids are not included.
        final StringBuilder sb = new StringBuilder("AuthnResponse{");
        sb.append("user=").append(this.user);
        sb.append(", badgeColor=").append(this.badgeColor);
        sb.append(", capabilities=").append(this.capabilities);
        sb.append(", features=").append(this.features);
        sb.append(", tenant='").append(this.tenant).append('\'');
        sb.append(", authzURI='").append(this.authzURI).append('\'');
        sb.append(", status='").append(this.status).append('\'');
        sb.append(", unlockRestrictionMode='").append(this.unlockRestrictionMode).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Null is ignored and the current mode is kept. valueOf is case-sensitive: "disabled" is
     * accepted, while "Disabled" throws and is only logged, leaving the previous mode in place.
     */
    public void setUnlockRestrictionMode(String value) {
        if (value != null) {
            try {
                this.unlockRestrictionMode = UnlockType.valueOf(value);
            } catch (IllegalArgumentException e) {
                Logger.debug("AuthnResponse", "unlockRestrictionMode is not of recognized type: " + e.getMessage());
            }
        }
    }
    /**
     * The fully qualified class name, used as the SessionStore key for the current response. Being
     * static, Gson does not serialize it.
     */
    public static final String AUTHN_RESPONSE_KEY = AuthnResponse.class.getName();
}
