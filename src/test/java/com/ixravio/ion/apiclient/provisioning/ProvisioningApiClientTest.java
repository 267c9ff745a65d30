package com.ixravio.ion.apiclient.provisioning;

import static org.junit.Assert.assertEquals;

import com.android.volley.NetworkResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningApiClientTest {
    /**
     * A null body makes a response that carries no data.
     */
    private static int code(String body) {
        return ProvisioningApiClient.parseErrorResponse(
                new NetworkResponse(body == null ? null : body.getBytes(StandardCharsets.UTF_8))).code;
    }

    /** The first error of the server's list names the access code dialog; an unreadable body a parse failure. */
    @Test
    public void readsTheFirstErrorOfTheResponse() {
        // Only the first entry of errors counts, so the result is 103, not 104. An empty list or a
        // body that is not JSON gives INVALID_ERROR_JSON. No body at all gives
        // NO_ERROR_RESPONSE_FROM_SERVER.
        assertEquals(103, code("{\"errors\":[{\"code\":103,\"message\":\"expired\"},{\"code\":104}]}"));
        assertEquals(ProvisioningApiClient.ProvisioningError.INVALID_ERROR_JSON, code("{\"errors\":[]}"));
        assertEquals(ProvisioningApiClient.ProvisioningError.INVALID_ERROR_JSON, code("<html>"));
        assertEquals(ProvisioningApiClient.ProvisioningError.NO_ERROR_RESPONSE_FROM_SERVER, code(null));
    }
}
