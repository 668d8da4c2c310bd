// Stand-in for the OTP input library (com.mukesh:otpview), which no registry reachable here serves.
package com.mukesh;

public interface OnOtpCompletionListener
{
    void onOtpCompleted(String otp);
}
