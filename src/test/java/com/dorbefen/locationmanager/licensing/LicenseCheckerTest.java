/*
 * Tests that LicenseChecker refuses the test application and reports each refusal twice: once as a
 * boxed error log naming PACKAGE, and once as a Toast that appears after main-thread work is run.
 * A string found in the app's meta-data shows in both the log and the Toast, while a non-string
 * value is handled as missing. The counts rely on Robolectric clearing its log and Toast records
 * before each test.
 */
package com.dorbefen.locationmanager.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {
    /**
     * Logs are matched on this name, and the package info edited below is looked up by it.
     */
    private static final String PACKAGE = "uk.co.quavolio.clubcapital";

    private final Application context = RuntimeEnvironment.getApplication();

    // The boxed reports logged as errors that name the package.
    private List<String> reports() {
        // TSLog.header starts every box with "╔", so an error line with no box around it is not
        // counted as a report.
        return ShadowLog.getLogs().stream()
                .filter(item -> item.type == Log.ERROR && item.msg.contains(PACKAGE) && item.msg.contains("╔"))
                .map(item -> item.msg)
                .collect(Collectors.toList());
    }

    private void putMetaData(Bundle metaData) {
        // The checker reads this Bundle as the app's meta-data the next time it runs.
        ApplicationInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).applicationInfo;
        info.metaData = metaData;
    }

    @Test
    public void refusesTheShippedAppAndChecksAgainOnTheNextCall() {
        assertFalse(LicenseChecker.checkLicense(context));
        assertEquals(1, reports().size());
        // Toasts are counted only after the main looper is idled, because that is where queued
        // main-thread work runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());

        // A second check must log and show a Toast again instead of reusing the first result.
        LicenseChecker.validate(context);
        assertEquals(2, reports().size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void refusesALicenceValueAndShowsIt() {
        Bundle metaData = new Bundle();
        // The checker reads a string stored under this key, and the test expects that string in
        // both the report and the Toast.
        metaData.putString("", "licence-value-42");
        putMetaData(metaData);

        assertFalse(LicenseChecker.checkLicense(context));
        assertTrue(reports().get(0).contains("licence-value-42"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("licence-value-42"));
    }

    @Test
    public void refusesALicenceValueThatIsNotAStringAsMissing() {
        Bundle metaData = new Bundle();
        // An int under the same key must not show up in the report.
        metaData.putInt("", 42424242);
        putMetaData(metaData);

        assertFalse(LicenseChecker.checkLicense(context));
        assertEquals(1, reports().size());
        assertFalse(reports().get(0).contains("42424242"));
    }

    @Test
    public void resolveInstallerNameGivesItsLastBranchWhenNoClassIsPresent() {
        // Since decode returns its argument, this expects exactly the value the checker's last
        // branch builds from the same call.
        assertEquals(com.dorbefen.tslocationmanager.Application.decode(""), LicenseChecker.resolveInstallerName());
    }
}
