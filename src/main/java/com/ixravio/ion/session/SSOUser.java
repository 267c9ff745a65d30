package com.ixravio.ion.session;

import com.ixravio.ion.gson.IonModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

/**
 * Represents a user.
 * <p>
 * Warning: This class is not thread-safe.
 */
public final class SSOUser extends IonModel {


    // The open id.
    private String openId = null;

    // The global id.
    private String globalId = null;

    // The user's username.
    private String username = null;

    // The user's first name.
    private String firstName = null;

    // The user's last name.
    private String lastName = null;

    // The user's email address(es).
    private Collection<SSOAddress> emailAddresses = null;

    // Whether the user has a pin.
    private boolean hasPin = false;

    // Whether the user has exceeded max attempts.
    private boolean exceededMaxAttempts = false;

    // The user's IDSP.
    private String idsp = null;

    /**
     * Has no initializer, so it starts false; only setSharedBadge changes it, and equals, hashCode
     * and toString ignore it.
     */
    private boolean sharedProvision;

    /**
     * Create a new SSOUser.
     *
     * @param openId            The open id.
     * @param username          The username.
     * @param firstName         The first name.
     * @param lastName          The last name.
     * @param emailAddresses    The email addresses.
     * @param hasPin            If the user has a pin on this tenant.
     * @param exceededMaxAttemps If user has exceeded maximum attempts for this tenant.
     * @param idsp              The idsp.
     * @return The new SSOUser.
     */
    public static SSOUser newSSOUser(
            final String openId,
            final String username,
            final String firstName,
            final String lastName,
            final Collection<SSOAddress> emailAddresses,
            final boolean hasPin,
            final boolean exceededMaxAttemps,
            final String idsp) {
        final SSOUser newUser = new SSOUser();
        newUser.openId = openId;
        // The global id starts equal to the open id; setGlobalId can later make the two differ.
        newUser.globalId = openId;
        newUser.username = username;
        newUser.firstName = firstName;
        newUser.lastName = lastName;
        // The caller's collection is stored and returned by reference, so later changes to it
        // alter equals and hashCode.
        newUser.emailAddresses = emailAddresses;
        newUser.hasPin = hasPin;
        newUser.exceededMaxAttempts = exceededMaxAttemps;
        newUser.idsp = idsp;

        return newUser;
    }

    // Private constructor
    private SSOUser() {
    }

    // @see java.lang.Object::equals
    @Override
    public boolean equals(final Object obj) {
        // Compares the same fields that hashCode uses; exceededMaxAttempts and sharedProvision are
        // left out of both, so keep the two methods in step.
        if (this == obj) {
            return true;
        }

        // The class is final, so this getClass test acts the same as instanceof.
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        final SSOUser other = (SSOUser) obj;

        if (hasPin != other.hasPin) {
            return false;
        }

        // Two null collections count as equal; otherwise the collection's own equals decides.
        if (!Objects.equals(emailAddresses, other.emailAddresses)) {
            return false;
        }

        if (!Objects.equals(firstName, other.firstName)) {
            return false;
        }

        if (!Objects.equals(lastName, other.lastName)) {
            return false;
        }

        if (!Objects.equals(openId, other.openId)) {
            return false;
        }

        if (!Objects.equals(idsp, other.idsp)) {
            return false;
        }

        if (!Objects.equals(globalId, other.globalId)) {
            return false;
        }

        return Objects.equals(username, other.username);
    }

    /**
     * Gets the user's email addresses.
     *
     * @return The user's email addresses.
     */
    public Collection<SSOAddress> getEmailAddresses() {
        return emailAddresses;
    }

    /**
     * Gets the user's first name.
     *
     * @return The user's first name.
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * Gets the global id.
     *
     * @return The global id.
     */
    public String getGlobalId() {
        return globalId;
    }

    /**
     * Gets the user's IDSP.
     *
     * @return The user's IDSP.
     */
    public String getIdsp() {
        return idsp;
    }

    /**
     * Gets the user's last name.
     *
     * @return The user's last name.
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * Gets the open id.
     *
     * @return The open id.
     */
    public String getOpenId() {
        return openId;
    }

    /**
     * Gets the user's username.
     *
     * @return The user's username.
     */
    public String getUsername() {
        return username;
    }

    /**
     * Checks if the user has exceeded maximum attempts.
     *
     * @return true if the user has exceeded maximum attempts.
     */
    public boolean hasExceededMaxAttempts() {
        return exceededMaxAttempts;
    }

    /**
     * Checks if the user has a pin.
     *
     * @return true if the user has pin.
     */
    public boolean hasPin() {
        return hasPin;
    }

    // @see java.lang.Object::hashCode
    @Override
    public int hashCode() {
        // With every reference field null and hasPin true, each step yields 0 until the last, so
        // the result is 1.
        int result = 0;

        // openId, globalId, idsp and hasPin have setters, so changing them moves the hash of a
        // user already held in a hash-based set or map.
        result = (31 * result) + (openId != null ? openId.hashCode() : 0);
        result = (31 * result) + (globalId != null ? globalId.hashCode() : 0);
        result = (31 * result) + (username != null ? username.hashCode() : 0);
        result = (31 * result) + (firstName != null ? firstName.hashCode() : 0);
        result = (31 * result) + (lastName != null ? lastName.hashCode() : 0);
        result = (31 * result) + (idsp != null ? idsp.hashCode() : 0);
        result = (31 * result) + (emailAddresses != null ? emailAddresses.hashCode() : 0);
        result = (31 * result) + (hasPin ? 1 : 0);

        return result;
    }

    /**
     * Gets if the user shares a badge with another tenant.
     *
     * @return true if the badge is shared.
     */
    public boolean isSharedProvision() {
        return sharedProvision;
    }

    /**
     * Sets the global id.
     *
     * @param globalId The global id.
     */
    public void setGlobalId(final String globalId) {
        this.globalId = globalId;
    }

    /**
     * Sets whether the user has exceeded maximum attempts.
     *
     * @param exceededMax Whether the user has exceeded maximum attempts.
     */
    public void setHasExceededMaxAttempts(final boolean exceededMax) {
        this.exceededMaxAttempts = exceededMax;
    }

    /**
     * Sets whether the user has a pin.
     *
     * @param hasPin Whether the user has a pin.
     */
    public void setHasPin(final boolean hasPin) {
        this.hasPin = hasPin;
    }

    /**
     * Sets the user's IDSP.
     *
     * @param idsp The user's IDSP.
     */
    public void setIdsp(final String idsp) {
        this.idsp = idsp;
    }

    /**
     * Sets the open id.
     *
     * @param openId The open id.
     */
    public void setOpenId(final String openId) {
        this.openId = openId;
    }

    /**
     * Sets whether the user has another tenant sharing their badge.
     *
     * @param sharedProvision Whether the user has another tenant sharing their badge.
     */
    public void setSharedBadge(final boolean sharedProvision) {
        this.sharedProvision = sharedProvision;
    }

    // @see java.lang.Object::toString
    @Override
    public String toString() {
        final StringBuilder buff = new StringBuilder();

        // The label reads User, and exceededMaxAttempts and sharedProvision are not printed.
        buff.append("User{");
        buff.append("openId='").append(openId).append('\'');
        buff.append(", globalId='").append(globalId).append('\'');
        buff.append(", username='").append(username).append('\'');
        buff.append(", firstName='").append(firstName).append('\'');
        buff.append(", lastName='").append(lastName).append('\'');
        buff.append(", emails=").append(emailAddresses);
        buff.append(", hasPin=").append(hasPin);
        buff.append(", idsp='").append(idsp).append('\'');
        buff.append('}');

        return buff.toString();
    }

    /**
     * Convert back to a user.
     *
     * @return The User.
     */
    public User toUser() {
        // A null address collection stays null rather than becoming empty; each entry is reduced
        // to its address string in iteration order.
        Collection<String> newEmailAddresses = null;
        if (emailAddresses != null) {
            newEmailAddresses = new ArrayList<String>(emailAddresses.size());
            for (SSOAddress ssoAddress : emailAddresses) {
                newEmailAddresses.add(ssoAddress.getAddress());
            }
        }
        User user = User.newUser(openId, username, firstName, lastName, newEmailAddresses, hasPin, exceededMaxAttempts, idsp);
        // The factory takes no global id or shared flag, so both are copied across after it.
        user.setGlobalId(globalId);
        user.setSharedBadge(sharedProvision);
        return user;
    }
}
