// Stand-in for Google's reCAPTCHA verification service, which the SafetyNet client asks through Play
// services (neither can be had here): a Robolectric shadow that hands back a token made from the
// site key so the register flow runs. It verifies nothing.
package stub;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Answers verifyWithRecaptcha with a token for the site key; the app asks only with a key. */
@Implements(SafetyNetClient.class)
public class ShadowSafetyNetClient
{
    @Implementation
    protected Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(String siteKey)
    {
        String token = "stand-in-" + siteKey + "-" + System.currentTimeMillis();
        SafetyNetApi.RecaptchaTokenResponse response = new SafetyNetApi.RecaptchaTokenResponse();
        response.setResult(new SafetyNetApi.RecaptchaTokenResult()
        {
            @Override
            public String getTokenResult()
            {
                return token;
            }

            @Override
            public Status getStatus()
            {
                return Status.RESULT_SUCCESS;
            }
        });
        return Tasks.forResult(response);
    }
}
