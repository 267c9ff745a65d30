/*
 * Holds a user's identity, names, email addresses and PIN and shared-badge flags. Instances come
 * only from the newUser factory, which gives openId and globalId the same value; the setters can
 * later set them apart. The factory never sets pinServiceDown or sharedProvision, so both start
 * false until a setter runs. Equality and hashing use the identity fields, emails and hasPin, and
 * ignore the other three flags.
 */
package com.ixravio.ion.session;

import com.ixravio.ion.gson.IonModel;

import java.util.Collection;
import java.util.Objects;

/**
 * Representation of a user.
 */
public final class User extends IonModel {

    private String openId;
    private String globalId;
    private String username;
    private String firstName;
    private String lastName;
    private Collection<String> emailAddresses;
    private String idsp;
    private boolean hasPin;
    private boolean exceededMaxAttempts;
    private boolean pinServiceDown;
    private boolean sharedProvision;

    /**
     * Being private forces creation through newUser; fields not set there keep their defaults of
     * null or false.
     */
    private User() { }

    /**
     * The single id is written to both openId and globalId. The emails collection is stored as the
     * same reference, so later changes the caller makes to it show in getEmailAddresses and in
     * equals and hashCode.
     */
    public static User newUser(String id, String username, String firstName, String lastName,
            Collection<String> emails, boolean hasPin, boolean exceededMaxAttempts, String idsp) {
        User user = new User();
        user.openId = id;
        user.globalId = id;
        user.username = username;
        user.firstName = firstName;
        user.lastName = lastName;
        user.emailAddresses = emails;
        user.hasPin = hasPin;
        user.exceededMaxAttempts = exceededMaxAttempts;
        user.idsp = idsp;
        return user;
    }

    /**
     * Returns the stored collection itself, so a caller that changes it also changes this user's
     * equality and hash.
     */
    public Collection<String> getEmailAddresses() {
        return emailAddresses;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getGlobalId() {
        return globalId;
    }

    public String getIdsp() {
        return idsp;
    }

    public String getLastName() {
        return lastName;
    }

    public String getOpenId() {
        return openId;
    }

    public String getUsername() {
        return username;
    }

    public boolean hasPin() {
        return hasPin;
    }

    public boolean hasExceededMaxAttempts() {
        return exceededMaxAttempts;
    }

    public boolean isPinServiceDown() {
        return pinServiceDown;
    }

    /**
     * @return true if the user has shared their badge -- false otherwise.
     */
    public boolean isSharedProvision() {
        return sharedProvision;
    }

    public void setGlobalId(String globalId) {
        this.globalId = globalId;
    }

    public void setHasExceededMaxAttempts(boolean hasExceededMaxAttempts) {
        this.exceededMaxAttempts = hasExceededMaxAttempts;
    }

    public void setHasPin(boolean hasPin) {
        this.hasPin = hasPin;
        // Setting hasPin always clears pinServiceDown. Calling setPinServiceDown(true) and then
        // setHasPin leaves the flag false, so the service-down flag must be set after the PIN
        // state.
        this.pinServiceDown = false;
    }

    public void setIdsp(String idsp) {
        this.idsp = idsp;
    }

    /**
     * Only openId changes; globalId keeps whatever value it had before.
     */
    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setPinServiceDown(boolean pinServiceDown) {
        this.pinServiceDown = pinServiceDown;
    }

    /**
     * Used to set if the user has shared their badge.
     * @param shared - true if the user is sharing a shared provision.
     */
    public void setSharedBadge(boolean shared) {
        // Writes the sharedProvision flag that isSharedProvision returns.
        this.sharedProvision = shared;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Comparing exact classes means no other class's instance can ever be equal to a User.
        if (other == null || User.class != other.getClass()) {
            return false;
        }
        User user = (User) other;
        // Two users that differ only in exceededMaxAttempts, pinServiceDown or sharedProvision
        // compare as equal.
        return hasPin == user.hasPin
                && Objects.equals(emailAddresses, user.emailAddresses)
                && Objects.equals(firstName, user.firstName)
                && Objects.equals(lastName, user.lastName)
                && Objects.equals(openId, user.openId)
                && Objects.equals(idsp, user.idsp)
                && Objects.equals(globalId, user.globalId)
                && Objects.equals(username, user.username);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal users get equal hashes. Each step
        // multiplies by 31 and adds the next field's hash, with null as 0 and hasPin as 1 or 0.
        // Overflow wraps around, which is harmless for a hash.
        int result = openId != null ? openId.hashCode() : 0;
        result = 31 * result + (globalId != null ? globalId.hashCode() : 0);
        result = 31 * result + (username != null ? username.hashCode() : 0);
        result = 31 * result + (firstName != null ? firstName.hashCode() : 0);
        result = 31 * result + (lastName != null ? lastName.hashCode() : 0);
        result = 31 * result + (idsp != null ? idsp.hashCode() : 0);
        result = 31 * result + (emailAddresses != null ? emailAddresses.hashCode() : 0);
        result = 31 * result + (hasPin ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints hasPin but none of the other flags, and prints the emails through the
        // collection's own toString.
        return "User{"
                + "openId='"
                + openId
                + '\''
                + "globalId='"
                + globalId
                + '\''
                + ", username='"
                + username
                + '\''
                + ", firstName='"
                + firstName
                + '\''
                + ", lastName='"
                + lastName
                + '\''
                + ", emails="
                + emailAddresses
                + ", hasPin="
                + hasPin
                + ", idsp='"
                + idsp
                + '\''
                + '}';
    }
}
