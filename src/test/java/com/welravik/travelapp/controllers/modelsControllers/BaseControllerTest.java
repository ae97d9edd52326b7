/*
 * Checks how BaseController reads the backend's JSON reply: whether the body's own responseCode
 * counts as a success, and which text is shown as the error.
 */
package com.welravik.travelapp.controllers.modelsControllers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** How every OkHttp call of the controllers reads the backend's envelope. */
@RunWith(RobolectricTestRunner.class)
public class BaseControllerTest {

    private final BaseController controller = new BaseController(RuntimeEnvironment.getApplication());

    /**
     * Builds the reply envelope with the given responseCode and statusReason. The status and
     * result fields are fixed because neither method checked here looks at them.
     */
    private static String reply(String code, String reason) {
        return "{\"responseCode\":\"" + code + "\",\"responseMsg\":{\"status\":\"x\",\"statusReason\":\"" + reason + "\",\"result\":null}}";
    }

    @Test
    public void successComesFromTheBodysResponseCode() {
        // Success depends on the code inside the body. 200, 201, 204 and 300 all pass, so codes up
        // to at least 300 count as successful.
        for (String code : new String[] {"200", "201", "204", "300"})
            assertTrue(code, controller.isResponseSuccessful(reply(code, "ok")));
        for (String code : new String[] {"400", "401", "500"})
            assertFalse(code, controller.isResponseSuccessful(reply(code, "no")));
        // A body that is not JSON, such as a proxy's HTML error page, is treated as a failure
        // rather than throwing.
        assertFalse(controller.isResponseSuccessful("<html>Bad gateway</html>"));
    }

    @Test
    public void theErrorMessageIsTheStatusReasonOrTheFallback() {
        assertEquals(BaseController.verificationFailed,
                controller.getErrorMessage(reply("401", BaseController.verificationFailed)));
        // When the message cannot be read, whether the reply is null or not JSON, the same fixed
        // fallback text is returned.
        assertEquals("Failed Internally to read the error", controller.getErrorMessage(null));
        assertEquals("Failed Internally to read the error", controller.getErrorMessage("not json"));
    }
}
