/*
 * Decides whether the host app is licensed by comparing a digest string from its manifest
 * meta-data with a digest computed from an environment label and the package name, caching the
 * outcome in static flags. checkLicense calls checkSignature only while `checked` is false;
 * checkSignature sets `checked` first and clears it again on failure in a non-debuggable app, so a
 * later call retries. The digest is computed by reflection, formatted and compared ignoring case,
 * with a second attempt that drops a known trailing package segment. Failures are logged and a
 * notifier is posted to the main thread. Debuggable apps always pass checkLicense.
 */
package com.dorbefen.locationmanager.licensing;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.LicenseErrorNotifier;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class LicenseChecker {
    /**
     * Created on the first getHandler call and reused afterwards.
     */
    private static Handler mainHandler;

    private static final String keyA = Application.decode("");
    private static final String keyB = Application.decode("");
    private static final String keyC = Application.decode("");
    private static final String keyD = Application.decode("");
    private static final String keyE = Application.decode("");
    private static final String keyF = Application.decode("");
    private static final String keyG = Application.decode("");
    private static final String keyH = Application.decode("");
    private static final String keyI = Application.decode("");
    private static final String keyJ = Application.decode("");
    private static final String keyK = Application.decode("");
    private static final String keyL = Application.decode("");
    private static final String keyM = Application.decode("");
    private static final String keyN = Application.decode("");
    private static final String keyO = Application.decode("");
    private static final String keyQ = Application.decode("");
    private static final String keyR = Application.decode("");
    private static final String keyS = Application.decode("");
    private static final String keyT = Application.decode("");

    /**
     * checkSignature compares the last package-name segment against this list; a match triggers a
     * retry with that segment removed.
     */
    private static final List<String> knownSuffixes = Arrays.asList(
        Application.decode(""),
        Application.decode(""),
        Application.decode(""),
        Application.decode(""),
        Application.decode(""),
        Application.decode(""),
        Application.decode("")
    );

    /**
     * checkLicense outside debug needs all three flags true: `checked` from markChecked,
     * `verified` from the last checkSignature result, and `hasMetaDataKey` set only when
     * readMetaDataValue found a value.
     */
    private static boolean checked = false;
    private static boolean hasMetaDataKey = false;
    private static boolean verified = false;

    /**
     * Probes run in this fixed order and the first hit decides the label; the label becomes the
     * first part of the hashed string, so reordering changes which digest matches.
     */
    public static String resolveInstallerName() {
        if (hasTestTools()) return Application.decode("");
        if (isInstrumented()) return Application.decode("");
        if (hasBuildTags()) return Application.decode("");
        if (hasCustomRom()) return Application.decode("");
        return Application.decode("");
    }

    /**
     * Looks under the first key, then the second; returns null when the app has no meta-data
     * bundle, neither key exists, or the stored value is not a String.
     */
    private static String readMetaDataValue(Context context) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            final ApplicationInfo info = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null) {
                return null;
            }

            String value = null;
            if (info.metaData.containsKey(Application.decode(""))) {
                value = info.metaData.getString(Application.decode(""));
            } else if (info.metaData.containsKey(Application.decode(""))) {
                value = info.metaData.getString(Application.decode(""));
            }

            if (null == value) return null;

            // Set only on a non-null value, so a missing key keeps checkLicense false outside
            // debug.
            hasMetaDataKey = true;
            return value;

        } catch (PackageManager.NameNotFoundException e) {
            // A lookup failure is reported and falls through to the null return.
            reportError(context, Application.decode(""), e.getMessage());
        }
        return null;
    }

    /**
     * Puts the separator only between segments: ["x", "y"] with "-" gives "x-y"; an empty list
     * gives "".
     */
    private static String join(List<String> segments, String separator) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String segment : segments) {
            if (first) {
                first = false;
            } else {
                builder.append(separator);
            }
            builder.append(segment);
        }
        return builder.toString();
    }

    /**
     * Builds a boxed message, logs it at error level, then posts a LicenseErrorNotifier to the
     * main-looper handler so it runs on the main thread whatever thread called this.
     */
    private static void reportError(Context context, String title, String error) {
        StringBuffer buffer = new StringBuffer();
        String packageName = context.getPackageName();
        buffer.append(TSLog.header(title + Application.decode("") + packageName));
        buffer.append(TSLog.boxRow(error));
        // The extra row appears only for debuggable apps.
        if (isDebuggable(context)) {
            buffer.append(TSLog.boxRow(Application.decode("")));
        }
        buffer.append(Application.decode(""));
        Log.e(Application.decode(""), buffer.toString());

        getHandler().post(new LicenseErrorNotifier(context, title, error));
    }

    private static boolean isClassPresent(String className) {
        try {
            // A found class is also initialized; only ClassNotFoundException is turned into false.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static boolean matchesDigest(String packageName, String installerName, String expectedDigest) {
        // The hashed input is the installer label, then the package name, then two fixed pieces.
        String source = installerName + Application.decode("") + packageName + Application.decode("") + Application.decode("");
        byte[] digestBytes = hashBytes(source);
        if (digestBytes != null) {
            // The number placed in the format is two characters per byte, e.g. 64 for a 32-byte
            // digest.
            String hexFormat = Application.decode("") + (digestBytes.length * 2) + Application.decode("");
            // Signum 1 makes the bytes an unsigned magnitude, so a leading high bit never produces
            // a negative value.
            String formatted = String.format(hexFormat, new BigInteger(1, digestBytes));
            return formatted.equalsIgnoreCase(expectedDigest);
        }
        return false;
    }

    public static Handler getHandler() {
        if (LicenseChecker.mainHandler == null) {
            LicenseChecker.mainHandler = new Handler(Looper.getMainLooper());
        }
        return LicenseChecker.mainHandler;
    }

    /**
     * Reads a flag constant by name from ApplicationInfo through reflection and tests it against
     * the app's flags; a failed package lookup or a missing or inaccessible field leaves the
     * result false.
     */
    private static boolean isDebuggable(Context context) {
        String fn = Application.decode("");
        boolean debuggable = false;
        String packageName = context.getPackageName();
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            try {
                Field field = ApplicationInfo.class.getDeclaredField(fn);
                field.getInt(field);
                int i  = appInfo.flags;
                int j = field.getInt(field);
                debuggable = ((i & j) != 0);
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return debuggable;
    }

    // Computes the digest through reflection; returns null on any failure.
    private static byte[] hashBytes(String source) {
        // The class, its factory method and its digest method are all found by decoded names; each
        // failure is logged with its own message before the shared null return, which makes
        // matchesDigest false.
        try {
            Class<?> diggerClass = Class.forName(Application.decode(""));
            Method getInstanceMethod = diggerClass.getMethod(Application.decode(""), String.class);
            Method updateMethod = diggerClass.getMethod(Application.decode(""), byte[].class);
            Object digger = getInstanceMethod.invoke(diggerClass, Application.decode(""));
            return (byte[]) updateMethod.invoke(digger, source.getBytes(Application.decode("")));
        } catch (ClassNotFoundException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (Exception e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        }
        return null;
    }

    /**
     * Second probe used by resolveInstallerName; true if either class loads.
     */
    private static boolean isInstrumented() {
        return isClassPresent(Application.decode("")) || isClassPresent(Application.decode(""));
    }

    /**
     * After a successful pass, or any pass in a debuggable app, `checked` stays true and
     * checkSignature is skipped. Example: a non-debuggable app without the meta-data key returns
     * false and clears `checked`, so the next call checks again.
     */
    public static boolean checkLicense(Context context) {
        if (!checked) {
            verified = checkSignature(context);
        }
        return isDebuggable(context) || (checked && verified && hasMetaDataKey);
    }

    /**
     * Discards the result; its effect is the logging and notification done on failure.
     */
    public static void validate(Context context) {
        checkLicense(context);
    }

    private static boolean hasTestTools() {
        return isClassPresent(Application.decode("")) || isClassPresent(Application.decode(""));
    }

    private static boolean hasCustomRom() {
        return isClassPresent(Application.decode(""));
    }

    /**
     * The debuggable state is read once here and decides whether `checked` is cleared on each
     * failure path.
     */
    private static boolean checkSignature(Context context) {
        String installerName = resolveInstallerName();
        String packageName = context.getPackageName();
        String digest = readMetaDataValue(context);
        boolean debug = isDebuggable(context);
        // Marked before any early return so that a debuggable app's failure stays cached.
        markChecked();

        if (digest == null) {
            reportError(context, Application.decode(""), Application.decode(""));
            if (!debug) {
                checked = false;
            }
            return false;
        }

        try {
            if (matchesDigest(packageName, installerName, digest)) {
                return true;
            }
            // Retry without the last package segment when it is a known suffix.
            String[] parts = packageName.split(Application.decode(""));
            // A name with no separator gives one part; if that part is listed, the base is empty
            // and join returns "".
            if (knownSuffixes.contains(parts[parts.length - 1])) {
                List<String> base = Arrays.asList(Arrays.copyOf(parts, parts.length - 1));
                if (matchesDigest(join(base, Application.decode("")), installerName, digest)) {
                    return true;
                }
            }
        } catch (Exception e) {
            String msg = TSLog.error(Application.decode("") + e.getMessage());
            Log.e(Application.decode(""), msg);
        }

        // The failure message includes the digest read from meta-data.
        String errorMsg = Application.decode("") + digest;
        reportError(context, Application.decode(""), errorMsg);
        if (!debug) checked = false;
        return false;
    }

    private static boolean hasBuildTags() {
        return isClassPresent(Application.decode("")) || isClassPresent(Application.decode(""));
    }

    private static void markChecked() {
        LicenseChecker.checked = true;
    }
}
