/*
 * Runs one licence check in Robolectric the way a calling app would, then prints what came of it:
 * the boolean result, every error log with its tag, the number of Toasts and the latest Toast's
 * text. It makes no assertions, so it shows the output without passing judgement on it.
 */
package uk.co.quavolio.clubcapital;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.licensing.LicenseChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

// The caller's part: hand the licence check the application Context, and show what comes of it.
@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerExample {
    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        boolean licensed = LicenseChecker.checkLicense(context);
        // Idling the main looper shows the queued Toast, so the count and text printed below
        // include it.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("checkLicense: " + licensed);
        // Every error log is printed here, including lines that are not boxed reports.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == Log.ERROR) {
                System.out.println("error log [" + item.tag + "]: " + item.msg);
            }
        }
        System.out.println("toasts shown: " + ShadowToast.shownToastCount());
        System.out.println("toast text: [" + ShadowToast.getTextOfLatestToast() + "]");
    }
}
