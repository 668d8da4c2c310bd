/*
 * Checks that ApiClient reports a server that cannot be reached through onError and never through
 * onSuccess.
 */
package app.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import stub.ApiServer;
import testing.Harness;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest
{
    @Test
    public void serverDownCallsOnError() throws Exception
    {
        // Starting and then stopping the stub gives a real address that no longer accepts
        // connections, so the post must fail before any reply.
        ApiServer server = new ApiServer();
        String url = server.start();
        server.stop();
        // Slot 0 takes a success reply and slot 1 an error message; an array is used because the
        // anonymous callback can only write through an effectively final reference.
        String[] result = new String[2];
        new ApiClient(RuntimeEnvironment.getApplication()).post(url + "get", new HashMap<>(), new ApiClient.ApiCallback()
        {
            @Override
            public void onSuccess(String response)
            {
                result[0] = response;
            }

            @Override
            public void onError(String errorMessage)
            {
                result[1] = errorMessage;
            }
        });
        // The condition turns true once either callback has filled its slot, after which only the
        // error slot may be set.
        Harness.await(() -> result[0] != null || result[1] != null);
        assertNull(result[0]);
        assertNotNull(result[1]);
    }
}
