// Stand-in for the Zenvovo MDA SDK's credentials model (com.zenvovo.imda.sdk.models, not published).
package com.zenvovo.imda.sdk.models;

import com.zenvovo.imda.sdk.common.CredentialField;
import com.zenvovo.imda.sdk.utils.secure.SecureString;

public interface IMdaUserCredentials {
    SecureString get(CredentialField credentialField);

    SecureString get(String customCredentialField);
}
