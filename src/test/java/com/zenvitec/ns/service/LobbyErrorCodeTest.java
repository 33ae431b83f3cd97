package com.zenvitec.ns.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the lobby error dialogs (NsCollaboUtils) read a failed request: 4xx reply, then its error code. */
@RunWith(RobolectricTestRunner.class)
public class LobbyErrorCodeTest {

    @Test
    public void aLobbyRefusalIsTold4xxWithItsCodeAndATransportFailureIsNot() {
        // as NsCollaboServiceUtil.parseResponseJson throws it for {"errorCode":"303",...}
        Exception refused = new NsCollaboServiceException(403, "303", "room is closed");
        assertTrue(NsCollaboServiceException.checkResponseCode(NsCollaboServiceException.responseCodeFromException(refused), 400));
        assertEquals(303, NsCollaboServiceException.errorCode(NsCollaboServiceException.errorCodeFromException(refused)));

        // as NsCollaboURLConnection stores a failed connection
        Exception unreachable = new NsCollaboServiceException(0, "0", "Connection refused");
        assertFalse(NsCollaboServiceException.checkResponseCode(NsCollaboServiceException.responseCodeFromException(unreachable), 400));
        assertFalse(NsCollaboServiceException.checkResponseCode(500, 400));

        Exception other = new IllegalStateException();
        assertEquals(0, NsCollaboServiceException.responseCodeFromException(other));
        assertEquals(0, NsCollaboServiceException.errorCodeFromException(other));
    }
}
