/*
 * Static helpers for the running Android application. getApplication finds the Application lazily
 * through reflection and caches it, and most other methods reach system services through it, so
 * they depend on it not returning null. attachHandler is the entry point: it registers the screen
 * broadcast receiver and, from Q on, activity lifecycle callbacks, each at most once, then passes
 * the handler to the shared dispatcher hub. The hub also serves as the lock that guards the
 * one-shot registration flag and the pending delayed-reset marker. The selected language maps to a
 * charset name for text encoding, with GBK as the fallback.
 */
package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

@SuppressWarnings("unused")
public final class BaseApplication extends Application {

    /**
     * Screen condition as returned by currentScreenState: off, on and unlocked, or on behind the
     * keyguard.
     */
    public enum ScreenState {
        Hidden, Visible, Locked
    }

    public static final Logger logger = Logger.get("DzApplication");

    /**
     * Each language pairs a Locale with a charset name. AUTO has neither, and getCharsetName
     * treats it as GBK.
     */
    public static enum AppLanguage {

        AUTO(null, ResourceIds.languageAuto, null, null),

        SIMPLIFIED_CHINESE(new java.util.Locale.Builder().setLanguage("zh")
                .setScript("Hans").setRegion("CN").build(), ResourceIds.languageSimplifiedChinese,
                "zh", "GBK"),

        TRADITIONAL_CHINESE(new java.util.Locale.Builder().setLanguage("zh")
                .setScript("Hant").setRegion("TW").build(), ResourceIds.languageTraditionalChinese,
                "tc", "BIG5"),

        ENGLISH(java.util.Locale.US, ResourceIds.languageEnglish, "en", "ISO8859-1"),

        KOREAN(java.util.Locale.KOREA, ResourceIds.languageKorean, "kr", "EUC-KR"),

        PORTUGAL(new java.util.Locale("pt", "PT"), ResourceIds.languagePortugal, "pt",
                "ISO-8859-1"),

        JAPANESE(java.util.Locale.JAPAN, ResourceIds.languageJapanese, "jp", "Shift_JIS"),

        GERMAN(java.util.Locale.GERMANY, ResourceIds.languageGerman, "de", "ISO-8859-1"),

        ITALIAN(java.util.Locale.ITALIAN, ResourceIds.languageItalian, "it",
                "ISO-8859-1"),

        FRANCE(java.util.Locale.FRANCE, ResourceIds.languageFrance, "fr", "ISO-8859-1"),

        SPANISH(new java.util.Locale("es", "ES"), ResourceIds.languageSpanish, "es", "ISO-8859-1"),

        RUSSIA(new java.util.Locale("ru", "RU"), ResourceIds.languageRussia, "ru", "windows-1251"),

        NEDERLANDS(new java.util.Locale("nl", "NL"), ResourceIds.languageNederlands, "nl", "ISO8859-1"),

        NORWAY(new java.util.Locale("no", "NO"), ResourceIds.languageNorway, "no", "ISO8859-1"),

        VIETNAM(new java.util.Locale("vi", "VN"), ResourceIds.languageVietnam, "vi", "ISO8859-1");

        public final java.util.Locale locale;
        public final String charset;

        // The resource id and the language code are accepted but not stored.
        AppLanguage(java.util.Locale locale, int resId, String name,
                String charset) {

            this.locale = locale;
            this.charset = charset;
        }
    }

    public static final HexDispatcher hub = new HexDispatcher();
    /**
     * Same object as hub, so the dispatcher and the synchronized blocks in this class share one
     * monitor.
     */
    public static final Object lock = hub;

    /**
     * Cached by getApplication once reflection succeeds. While lookups fail it stays null, and
     * each later call tries again.
     */
    private static Application application = null;

    protected static ScreenState screenState = ScreenState.Visible;

    static {
        new HexDispatcher();
    }

    private static AppLanguage language = AppLanguage.SIMPLIFIED_CHINESE;

    private static java.util.Locale locale = null;

    private static volatile int startCount = 0;
    private static X500Principal debugCertificate = new X500Principal(
            "CN=Android Debug,O=Android,C=US");
    private static List<Activity> activities = null;
    private static boolean lifecycleRegistered = false;

    private static Object idleLock = new Object();

    /**
     * Positive while a delayed reset is pending. While it stays positive, scheduleDelayedReset
     * posts nothing more.
     */
    protected static int pendingDelay = 0;
    private static boolean screenReceiverRegistered = false;

    protected static Activity currentActivity = null;

    /**
     * Reflection failures are logged rather than thrown, and null is returned. Callers such as
     * hasBluetoothLe dereference the result directly.
     */
    public static Application getApplication() {
        Method method;
        Class<?> appClass;
        
        if (application == null) {
            try {
                appClass = Class.forName("android.app.ActivityThread");
                method = ReflectUtils.findMethod(appClass, "currentApplication", null);
                
                if (method != null) {
                    // currentApplication is static, so the invoke target is null.
                    application = (Application)method.invoke(null);
                } else {
                    logger.error("Get method android.app.ActivityThread.currentApplication failed!");
                }
            } catch (ClassNotFoundException e) {
                logger.error("ClassNotFoundException: android.app.ActivityThread");
            } catch (Throwable e) {
                logger.errorFormat("DzApplication.getApplication() failed for %s", e.toString());
            }
        }
        return application;
    }
    
    public static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            logger.error(e.getMessage());
        }
    }

    public static void attachHandler(Handler listener) {
        // Receiver registration runs at most once, so every attach can request it before adding
        // the handler.
        registerScreenReceiver();
        hub.addHandler(listener);
    }

    public static Context getContext() {
        return getApplication();
    }

    public static void scheduleDelayedReset(long delayMillis) {
        // The check and the set happen under the lock, so concurrent callers post at most one
        // VisibilityChecker. The post itself runs outside the lock.
        synchronized (lock) {
            if (pendingDelay > 0) {
                return;
            }
            pendingDelay = 5;
        }
        MainLooper.getHandler().postDelayed(new VisibilityChecker(), delayMillis);
    }

    public static boolean isInForeground() {
        try {
            ActivityManager.RunningAppProcessInfo info;
            
            List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager)
                getApplication().getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
    
            // Only the first entry of the process list is checked. It counts as foreground when
            // its importance is 100 and its process name equals this package name.
            if (processes != null && !processes.isEmpty() && (info = processes.get(0)) != null) {
                return info.importance == 100 && TextUtil.contentEquals(info.processName, getApplication().getPackageName());
            }
        } catch (Throwable e) {
            // If the lookup throws, the app is assumed to be in the foreground.
            return true;
        }
        return false;
    }

    public static ScreenState getScreenState() {
        return screenState;
    }
    
    public static boolean hasBluetoothLe() {
        return getApplication().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
    
    public static boolean hasUsbHost() {
        try {
            return getApplication().getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
        } catch (Throwable e) {
            logger.error(e.getMessage());
            return false;
        }
    }

    public static void registerScreenReceiver() {
        IntentFilter filter = null;

        // The flag is set inside the lock and registration happens outside it, so a second caller
        // returns at once. A null application leaves the flag clear, so a later call tries again.
        synchronized (lock) {
            if (screenReceiverRegistered) {
                return;
            }
            if (getApplication() == null) {
                return;
            }
            screenReceiverRegistered = true;
        }
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        getApplication().registerReceiver(new ScreenStateReceiver(), filter);
        registerLifecycleCallbacks();
    }

    private static void registerLifecycleCallbacks() {
        int sdkInt = Build.VERSION.SDK_INT;

        // The flag is set even below Q, where no callbacks are registered, so the SDK check is not
        // repeated.
        if (lifecycleRegistered) {
            return;
        }
        if (sdkInt >= Build.VERSION_CODES.Q) {
            getApplication()
                    .registerActivityLifecycleCallbacks(new LifecycleTracker());
        }
        lifecycleRegistered = true;
    }

    public static ScreenState currentScreenState() {
        PowerManager pm = (PowerManager) getApplication().getSystemService(
                Context.POWER_SERVICE);
        KeyguardManager km = null;

        // Screen off gives Hidden. Screen on with the keyguard restricting input gives Locked.
        // Otherwise the result is Visible.
        if (pm.isScreenOn()) {
            km = (KeyguardManager) getApplication().getSystemService(
                    Context.KEYGUARD_SERVICE);
            return km.inKeyguardRestrictedInputMode() ? ScreenState.Locked 
                : ScreenState.Visible;
        }
        return ScreenState.Hidden;
    }

    public static java.util.Locale getLocale() {
        return locale;
    }

    public static String getCharsetName() {
        // Null or AUTO falls back to GBK. For example, KOREAN yields EUC-KR.
        return language == null || language == AppLanguage.AUTO
                ? "GBK" : language.charset;
    }
}
