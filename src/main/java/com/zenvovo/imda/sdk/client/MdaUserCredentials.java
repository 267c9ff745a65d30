package com.zenvovo.imda.sdk.client;

import com.zenvovo.imda.sdk.common.CredentialField;
import com.zenvovo.imda.sdk.models.IMdaUserCredentials;
import com.zenvovo.imda.sdk.utils.secure.SecureString;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

/**
 * Учетные данные пользователя
 */
public class MdaUserCredentials implements IMdaUserCredentials {
    /**
     * Словарь, содержащий учетные данные пользователя,
     * где ключ — имя поля, значение — значение поля
     */
    private Map<String, SecureString> mUserCredentials = new HashMap<>();

    /**
     * @param userCredentials словарь учетных данных, копируется в объект
     */
    public MdaUserCredentials(Map<String, SecureString> userCredentials) {
        if (userCredentials == null) {
            throw new InvalidParameterException(
                    "Null parameter: userCredentials");
        }

        for (Map.Entry<String, SecureString> entry : userCredentials.entrySet()) {
            mUserCredentials.put(entry.getKey(), entry.getValue());
        }

    }

    /**
     * Возвращает запрошенное поле пользователя
     *
     * @param credentialField - запрашиваемое поле
     * @return - запрашиваемое поле учетных данных
     */
    @Override
    public SecureString get(CredentialField credentialField) {
        if (credentialField == null) {
            throw new InvalidParameterException(
                    "Null parameter: credentialField");
        }

        return mUserCredentials.get(credentialField.getId());
    }

    /**
     * Возвращает запрошенное поле пользователя
     *
     * @param customCredentialField - запрашиваемое поле
     * @return - запрашиваемое поле учетных данных
     */
    @Override
    public SecureString get(String customCredentialField) {
        if (customCredentialField == null) {
            throw new InvalidParameterException(
                    "Null parameter: customCredentialField");
        }

        return mUserCredentials.get(customCredentialField);
    }
}
