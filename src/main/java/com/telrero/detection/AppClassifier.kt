/*
 * Sorts Android package names into groups (system noise, utility apps, phone, alarm/clock) using
 * fixed, case-sensitive string tests: exact equality, prefix match, or substring match. Each
 * predicate is a `when` or `||` chain that returns true on the first test that matches and false
 * otherwise. None of them depends on another's result, except `isCriticalInterruptPackage`, which
 * is true when either `isPhonePackage` or `isAlarmOrClockPackage` is true. The lists overlap:
 * dialer, in-call and clock packages return true from `isSafeUtility` and also from the phone or
 * clock predicate. Callers choose which predicate to apply.
 */
package com.telrero.detection

/**
 * Classifies packages into system-noise categories so detectors can ignore
 * OEM governance overlays, keyboards, and launcher multitasking UI. User-space
 * app loops (social ↔ social, etc.) must pass through untouched.
 */
object AppClassifier {

    /**
     * Every branch returns true, so branch order never changes the result; a name is noise if any
     * one test matches. A prefix test also matches longer names that start with the same text. For
     * example, "com.android.settings.intelligence" passes the `com.android.settings` test below.
     */
    fun isSystemNoise(pkg: String): Boolean = when {
        // Exact equality limits this to the framework package itself. A prefix test on "android"
        // would also catch every name beginning with those letters, such as "androidx.…".
        pkg == "android" -> true
        // Android core
        pkg.startsWith("com.android.systemui") -> true
        // Samsung entries follow. Each is a prefix test, so any process or sub-package under these
        // names also counts as noise.
        pkg.startsWith("com.samsung.systemui") -> true
        pkg.startsWith("com.samsung.android.honeyboard") -> true
        pkg.startsWith("com.samsung.android.biometrics") -> true
        pkg.startsWith("com.samsung.android.app.cocktailbarservice") -> true
        pkg.startsWith("com.samsung.android.app.smartcapture") -> true
        pkg.startsWith("com.samsung.android.app.routines") -> true
        pkg.startsWith("com.samsung.android.game.gametools") -> true
        pkg.startsWith("com.samsung.android.lool") -> true
        pkg.startsWith("com.samsung.android.app.taskedge") -> true
        pkg.startsWith("com.samsung.android.sidegesturepad") -> true
        pkg.startsWith("com.samsung.android.app.dofviewer") -> true
        pkg.startsWith("com.samsung.android.applock") -> true
        // MIUI / HyperOS
        pkg.startsWith("com.miui.systemui") -> true
        // Prefix tests cover Xiaomi security, notification, power and installer components as well
        // as their sub-packages.
        pkg.startsWith("com.miui.securitycenter") -> true
        pkg.startsWith("com.miui.guardprovider") -> true
        pkg.startsWith("com.miui.notification") -> true
        pkg.startsWith("com.miui.powerkeeper") -> true
        pkg.startsWith("com.miui.aod") -> true
        pkg.startsWith("com.miui.screenrecorder") -> true
        pkg.startsWith("com.miui.hybrid") -> true
        pkg.startsWith("com.miui.global.packageinstaller") -> true
        pkg.startsWith("com.xiaomi.misettings") -> true
        // EMUI / HarmonyOS
        pkg.startsWith("com.huawei.systemui") -> true
        pkg.startsWith("com.huawei.systemmanager") -> true
        pkg.startsWith("com.huawei.android.launcher") -> true
        pkg.startsWith("com.huawei.powergenie") -> true
        pkg.startsWith("com.huawei.permissionmanager") -> true
        pkg.startsWith("com.huawei.notificationmanager") -> true
        // OxygenOS / ColorOS / Vivo / iQOO
        pkg.startsWith("com.oneplus.systemui") -> true
        // The OnePlus, Oplus, ColorOS, Vivo and iQOO entries below are all prefix tests, for the
        // same reason as above.
        pkg.startsWith("com.oneplus.card") -> true
        pkg.startsWith("com.oneplus.applocker") -> true
        pkg.startsWith("com.oplus.battery") -> true
        pkg.startsWith("com.oplus.screenshot") -> true
        pkg.startsWith("com.coloros.systemui") -> true
        pkg.startsWith("com.coloros.notificationmanager") -> true
        pkg.startsWith("com.coloros.safecenter") -> true
        pkg.startsWith("com.coloros.floatassistant") -> true
        pkg.startsWith("com.coloros.screenrecorder") -> true
        pkg.startsWith("com.vivo.systemui") -> true
        pkg.startsWith("com.vivo.permissionmanager") -> true
        pkg.startsWith("com.vivo.abe") -> true
        pkg.startsWith("com.iqoo.powersaving") -> true
        // Google plumbing
        pkg.startsWith("com.android.settings") -> true
        // The Google and AOSP variants of settings, permission, media-provider and document UI are
        // listed separately because their prefixes differ.
        pkg.startsWith("com.google.android.settings") -> true
        pkg.startsWith("com.google.android.permissioncontroller") -> true
        pkg.startsWith("com.android.permissioncontroller") -> true
        pkg.startsWith("com.samsung.android.permissioncontroller") -> true
        pkg.startsWith("com.google.android.providers.media") -> true
        pkg.startsWith("com.android.providers.media") -> true
        pkg.startsWith("com.android.documentsui") -> true
        pkg.startsWith("com.google.android.documentsui") -> true
        // Input methods (keyboards)
        pkg.startsWith("com.google.android.inputmethod") -> true
        // Both "com.swiftkey" and "com.touchtype.swiftkey" are needed; neither string is a prefix
        // of the other.
        pkg.startsWith("com.swiftkey") -> true
        pkg.startsWith("com.touchtype.swiftkey") -> true
        pkg.startsWith("com.nuance.swype") -> true
        // The dots on both sides mean "com.x.inputmethod.latin" matches, but a name ending in
        // ".inputmethod" does not. ".keyboard" has no trailing dot, so it matches "com.x.keyboard"
        // and also "com.x.keyboardpro".
        pkg.contains(".inputmethod.") -> true
        pkg.contains(".keyboard") -> true
        // Share sheets and intent resolvers — transient foreground during
        // cross-app intents (e.g. share, chooser).
        pkg == "com.android.intentresolver" -> true
        pkg == "com.google.android.intentresolver" -> true
        pkg.startsWith("com.miui.intentresolver") -> true
        pkg.startsWith("com.samsung.android.intent") -> true
        // Lockscreen / keyguard
        pkg == "com.android.keyguard" -> true
        pkg.startsWith("com.samsung.android.keyguard") -> true
        // Samsung clipboard overlay
        pkg.startsWith("com.samsung.android.clipboarduiservice") -> true
        // This prefix catches the clipboard edge panel and any of its sub-packages.
        pkg.startsWith("com.samsung.android.app.clipboardedge") -> true
        // Package installer dialogs
        pkg.startsWith("com.android.packageinstaller") -> true
        pkg.startsWith("com.google.android.packageinstaller") -> true
        // Equality here, so only this exact Samsung installer name matches, unlike the two prefix
        // tests just above.
        pkg == "com.samsung.android.packageinstaller" -> true
        else -> false
    }

    /**
     * Utility packages — camera, gallery, contacts, file manager, crop,
     * dialer, clock and Play services.
     */
    fun isSafeUtility(pkg: String): Boolean = when {
        // Exact entries such as this one do not match sibling names. "com.android.camera2" is
        // therefore listed on its own line instead of being caught by a prefix.
        pkg == "com.android.camera" -> true
        pkg == "com.android.camera2" -> true
        pkg == "com.google.android.GoogleCamera" -> true
        pkg == "com.sec.android.app.camera" -> true
        pkg == "com.sec.android.gallery3d" -> true
        pkg == "com.google.android.apps.photos" -> true
        pkg.startsWith("com.oneplus.gallery") -> true
        pkg.startsWith("com.coloros.gallery3d") -> true
        pkg.startsWith("com.miui.gallery") -> true
        pkg.startsWith("com.huawei.photos") -> true
        pkg.startsWith("com.vivo.gallery") -> true
        pkg == "com.android.contacts" -> true
        pkg == "com.google.android.contacts" -> true
        pkg.startsWith("com.samsung.android.contacts") -> true
        pkg.startsWith("com.coloros.contacts") -> true
        pkg.startsWith("com.miui.contacts") -> true
        pkg.startsWith("com.huawei.contacts") -> true
        pkg == "com.android.fileexplorer" -> true
        pkg == "com.sec.android.app.myfiles" -> true
        // The test is case-sensitive, so the capital F in "globalFileexplorer" must match exactly.
        pkg.startsWith("com.mi.android.globalFileexplorer") -> true
        pkg.startsWith("com.coloros.filemanager") -> true
        pkg == "com.android.cropper" -> true
        pkg.startsWith("com.samsung.android.photoeditor") -> true
        pkg.startsWith("com.google.android.markup") -> true
        // These in-call and dialer entries also satisfy `isPhonePackage`, so such a package is
        // both a utility and a critical interrupt.
        pkg.startsWith("com.samsung.android.incallui") -> true
        pkg.startsWith("com.android.dialer") -> true
        pkg.startsWith("com.samsung.android.dialer") -> true
        // Clock / alarm surfaces
        pkg == "com.sec.android.app.clockpackage" -> true
        pkg == "com.google.android.deskclock" -> true
        pkg == "com.android.deskclock" -> true
        pkg == "com.google.android.gms" -> true
        // Any package beginning with "com.google.android.gms" matches, including the exact name
        // already tested on the line above.
        pkg.startsWith("com.google.android.gms") -> true
        else -> false
    }

    /**
     * Dialer and in-call packages.
     */
    fun isPhonePackage(pkg: String): Boolean = pkg.startsWith("com.samsung.android.dialer")
        || pkg.startsWith("com.android.dialer")
        || pkg.startsWith("com.google.android.dialer")
        || pkg.startsWith("com.android.phone")
        || pkg.startsWith("com.samsung.android.incallui")

    /**
     * Named vendor clocks are checked first, then broad substring fallbacks. The fallbacks can
     * accept packages from vendors that are not listed.
     */
    fun isAlarmOrClockPackage(pkg: String): Boolean = when {
        pkg == "com.sec.android.app.clockpackage" -> true
        pkg == "com.google.android.deskclock" -> true
        pkg == "com.android.deskclock" -> true
        pkg.startsWith("com.android.alarmclock") -> true
        pkg.startsWith("com.coloros.alarmclock") -> true
        pkg.startsWith("com.oneplus.deskclock") -> true
        pkg.startsWith("com.miui.clock") -> true
        pkg.startsWith("com.huawei.deskclock") -> true
        pkg.startsWith("com.vivo.alarmclock") -> true
        // This matches ".deskclock" anywhere in the name, not only at the end. For example,
        // "com.x.deskclock.widget" is true.
        pkg.contains(".deskclock") -> true
        pkg.contains(".alarmclock") -> true
        // Both substrings may appear anywhere. "com.example.android.clockwidget" is true, but
        // "com.example.clock" is false because it lacks "android".
        pkg.contains("clock") && pkg.contains("android") -> true
        else -> false
    }

    /**
     * Interruptions the user expects to pause for — phone calls and alarms.
     */
    fun isCriticalInterruptPackage(pkg: String): Boolean =
        isPhonePackage(pkg) || isAlarmOrClockPackage(pkg)
}
