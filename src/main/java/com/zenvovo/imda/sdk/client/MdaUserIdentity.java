package com.zenvovo.imda.sdk.client;

import com.zenvovo.imda.sdk.models.IMdaUserIdentity;

import java.security.InvalidParameterException;
import java.util.Locale;
import java.util.Map;

/**
 * Данные пользователя
 */
public class MdaUserIdentity implements IMdaUserIdentity {
    /**
     * домен
     */
    private String mDomain;
    /**
     * имя пользователя
     */
    private String mUsername;
    /**
     * дополнительные данные пользователя, то есть все, не перечисленное в явном виде.
     */
    private Map<String, String> mCustom;
    /**
     * Отображаемое имя пользователя.
     */
    private String mDisplayName;

    /**
     * Имя пользователя, отображаемое имя и домен не могут быть null.
     */
    public MdaUserIdentity(String username, String displayName, String domain, Map<String, String> customFields) {
        if (username == null) {
            throw new InvalidParameterException("Null parameter: username");
        }
        if (displayName == null) {
            throw new InvalidParameterException("Null parameter: displayName");
        }
        if (domain == null) {
            throw new InvalidParameterException("Null parameter: domain");
        }

        mUsername = username;
        mDisplayName = displayName;
        mDomain = domain;
        // The custom map is stored as given and may be null, as in createEmpty; get then returns
        // null for every field.
        mCustom = customFields;
    }

    /**
     * @return данные с пустыми строками и без дополнительных полей
     */
    public static MdaUserIdentity createEmpty() {
        return new MdaUserIdentity("", "", "", null);
    }

    /**
     * Сравнивает имя пользователя и домен без учета регистра
     */
    @Override
    public boolean equals(Object other) {
        // Only username and domain take part, compared ignoring case. Display name and custom
        // fields do not affect equality.
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        MdaUserIdentity otherId = (MdaUserIdentity) other;
        if (otherId.getUsername().equalsIgnoreCase(this.mUsername)
                && otherId.getDomain().equalsIgnoreCase(this.mDomain)) {
            return true;
        }

        return false;
    }

    /**
     * Возвращает дополнительное строковое поле или null, если его нет.
     */
    @Override
    public String get(String field) {
        if (field == null) {
            throw new InvalidParameterException("Null parameter: field");
        }

        if (mCustom == null) {
            return null;
        }

        return mCustom.get(field);
    }


    /**
     * Возвращает отображаемое имя пользователя.
     */
    @Override
    public String getDisplayName() {
        return mDisplayName;
    }


    /**
     * Возвращает домен.
     */
    @Override
    public String getDomain() {
        return mDomain;
    }


    /**
     * Возвращает имя пользователя.
     */
    @Override
    public String getUsername() {
        return mUsername;
    }


    /**
     * Переопределенная функция
     * @return хеш код объекта
     */
    @Override
    public int hashCode() {
        final int seed = 17;
        int code = 1;
        // seed * code + code equals 18 * code. Starting from 1, the first step gives 18 + hash of
        // the lowercased username. The second multiplies that by 18 and adds the lowercased domain
        // hash, wrapping on int overflow. Lowercasing keeps names that differ only in case hashing
        // alike, matching equals.
        code = seed * code + code + mUsername.toLowerCase(Locale.ROOT).hashCode();
        code = seed * code + code + mDomain.toLowerCase(Locale.ROOT).hashCode();

        return code;
    }
}
