/*
 * Runs a Google Play licence check and turns licensing error codes into English messages.
 * checkLicense builds a LicenseChecker whose ServerManagedPolicy stores responses encrypted with
 * the salt, the package name and the device's ANDROID_ID, then starts the check. The checker is
 * kept so that destroy can release it, so destroy must follow checkLicense, since checker is null
 * before that.
 */
package com.fc2.web.kyomoniex.lib;

import android.content.Context;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class LicenseVerifier {
    private static final byte[] salt = new byte[] {
        0, 0, 0, 0,
        0, 0, 0, 0,
        0, 0, 0, 0,
        0, 0, 0, 0,
        0, 0, 0, 0
    };

    /**
     * Only code 291 gets the retry wording; every other code gives the plain message.
     */
    public static String getErrorMessage(int errorCode) {
        StringBuilder builder = new StringBuilder();
        if(errorCode == 291) {
            builder.append("License Error, Retry");
        }
        else {
            builder.append("License Error");
        }

        return builder.toString();
    }

    /**
     * Codes 1 to 6 add a named reason after a comma. Any other code is appended after a space, for
     * example 9 gives "License check: Application error 9".
     */
    public static String getCheckErrorMessage(int errorCode) {
        StringBuilder builder = new StringBuilder();
        builder.append("License check: Application error");
        switch (errorCode) {
            case 1:
                builder.append(", Invalid package name");
                break;
            case 2:
                builder.append(", Non matching uid");
                break;
            case 3:
                builder.append(", Not market managed");
                break;
            case 4:
                builder.append(", Check in progress");
                break;
            case 5:
                builder.append(", Invalid public key");
                break;
            case 6:
                builder.append(", Missing permission");
                break;
            default:
                builder.append(" ").append(errorCode);
        }

        return builder.toString();
    }

    public LicenseVerifier() {
    }

    public void destroy() {
        checker.onDestroy();
    }

    /**
     * Replaces checker on every call, so destroy reaches only the most recent one.
     */
    public void checkLicense(Context context, LicenseCheckerCallback callback) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        checker = new LicenseChecker(
            context,
            new ServerManagedPolicy(context,
                new AESObfuscator(salt, context.getPackageName(), androidId)),
            "YOUR_BASE64_PUBLIC_KEY"
        );
        checker.checkAccess(callback);
    }

    private LicenseChecker checker;
}
