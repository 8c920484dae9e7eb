/*
 * Gathers signals about the device and runtime: each public static method probes one thing, such
 * as build properties, installed packages, this process's memory map, the current call stack,
 * proxy and VPN state, USB debugging, su binaries, system properties, and sensor and app counts.
 * Each reports its finding as 1 or 0, a count or a string. Most probes catch Throwable, log it and
 * fall back to 0 or an empty string, so a failing probe reads as "not found". buildParams ties
 * them together by reflection: it calls each public method with no arguments and stores the result
 * under the method's name, so adding a public method here adds a key to that map. Several probes
 * read the application context from SystemUtils, which must be available before they run.
 */
package com.cocos.game;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.cocos.game.utils.SystemUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 安全检测类
 */
public class SecurityChecker {

    private static final String TAG = "Test";

    /**
     * 是否是开发者测试版（系统以 test-keys 签名）.
     * 1:是.
     * 0:否.
     * @return 是否是开发者版
     */
    public static int isDebuggableDevice() {
        boolean debuggable = false;
        String tags = Build.TAGS;
        // Build.TAGS names the keys the system image was signed with; any tag string containing
        // test-keys yields 1, and a null TAGS yields 0.
        if (tags != null && tags.contains("test-keys")) {
            debuggable = true;
        }
        return debuggable ? 1 : 0;
    }

    /**
     * 是否是模拟器.
     * 1:是.
     * 0:否.
     * @return 是否是模拟器
     * 特殊机型：
     * "QC_Reference_Phone".equals(Build.BOARD)   非小米厂商时视为模拟器.
     */
    public static int isRunningEmulator() {
        try {
            String fingerprint = Build.FINGERPRINT;
            // Because && binds tighter than ||, the first six conditions form one unit that
            // matches only an SDK phone image, while each later clause is enough on its own. For
            // example, a fingerprint starting with "generic" returns 1 at once. A null Build field
            // throws, and the catch turns that into 0.
            if (fingerprint.startsWith("google/sdk_gphone_")
                    && fingerprint.endsWith(":user/release-keys")
                    && Build.MANUFACTURER.equals("Google")
                    && Build.PRODUCT.startsWith("sdk_gphone_")
                    && Build.BRAND.equals("google")
                    && Build.MODEL.startsWith("sdk_gphone_")
                    || fingerprint.startsWith("generic")
                    || fingerprint.startsWith("unknown")
                    || Build.MODEL.contains("google_sdk")
                    || Build.MODEL.contains("Emulator")
                    || Build.MODEL.contains("Android SDK built for x86")
                    || ("QC_Reference_Phone".equals(Build.BOARD) && !"Xiaomi".equalsIgnoreCase(Build.MANUFACTURER))
                    || Build.MANUFACTURER.contains("Genymotion")
                    || Build.HOST.startsWith("Build")
                    || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                    || Build.PRODUCT.equals("google_sdk")) {
                return 1;
            }
        } catch (Throwable e) {
            Log.d(TAG, "isRunningEmulator exception", e);
        }
        return 0;
    }

    /**
     * 是否有Hook应用存在.
     * 1: 是.
     * 0: 否.
     * @return 是否是Hook应用存在
     */
    public static int isHookAppExist() {
        try {
            // Scans the installed packages and returns 1 on the first one whose name exactly
            // equals either of the two hook framework package names; flag 0 requests no extra
            // package details.
            PackageManager mPackageManager = SystemUtils.getContext().getPackageManager();
            if (mPackageManager != null) {
                List<PackageInfo> mInstalledPkgs = mPackageManager.getInstalledPackages(0);
                if (mInstalledPkgs != null && !mInstalledPkgs.isEmpty()) {
                    for (PackageInfo pkgInfo : mInstalledPkgs) {
                        if (pkgInfo != null && !TextUtils.isEmpty(pkgInfo.packageName)) {
                            if (pkgInfo.packageName.equals("de.robv.android.xposed.installer")) {
                                return 1;
                            }
                            if (pkgInfo.packageName.equals("com.saurik.substrate")) {
                                return 1;
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Log.d(TAG, "isHookAppExist exception", e);
        }
        return 0;
    }

    /**
     * 执行命令并返回输出行，命令无法启动时返回 null
     */
    private static List<String> executeCommand(String[] command) {
        // Returns null only when the process cannot be started. Once it starts, even empty or
        // partly read output gives a non-null list, which isBusyboxExist relies on.
        Process process;
        try {
            process = Runtime.getRuntime().exec(command);
        } catch (Throwable e) {
            Log.d(TAG, "executeCommand exec exception", e);
            return null;
        }
        ArrayList<String> commandResult = new ArrayList<>();
        try {
            OutputStreamWriter osWriter = new OutputStreamWriter(process.getOutputStream());
            BufferedWriter writer = new BufferedWriter(osWriter);
            InputStreamReader isReader = new InputStreamReader(process.getInputStream());
            BufferedReader reader = new BufferedReader(isReader);
            String line;
            // Reads stdout until end of stream, so this blocks until the command closes its
            // output; stderr is never read, and the stdin writer is only closed.
            while ((line = reader.readLine()) != null) {
                commandResult.add(line);
            }
            writer.close();
            reader.close();
        } catch (Throwable e) {
            Log.d(TAG, "executeCommand read exception", e);
            // A read failure still returns the lines collected so far rather than null.
            return commandResult;
        } finally {
            // Ends the process and closes its streams, the error stream included.
            process.destroy();
        }
        return commandResult;
    }


    /**
     * 是否有Hook文件存在.
     * 1: 是.
     * 0: 否.
     * @return 是hook文件存在
     */
    public static int isHookFileExist() {
        try {
            // Each maps line ends with the mapped file path, so the text after the last space is
            // taken as the path. For example, a line ending in " /system/lib/libc.so" yields
            // "/system/lib/libc.so". The set removes repeats, since one file is mapped into
            // several regions.
            String maps = "/proc/" + android.os.Process.myPid() + "/maps";
            Set<String> libraries = new HashSet();
            BufferedReader reader = new BufferedReader(new FileReader(maps));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.endsWith(".so") || line.endsWith(".jar")) {
                    int n = line.lastIndexOf(" ") + 1;
                    libraries.add(line.substring(n));
                }
            }
            reader.close();
            // Matching is by substring, so any mapped path that contains the framework package
            // name or the bridge jar name counts.
            for (String library : libraries) {
                if (library.contains("com.saurik.substrate")) {
                    return 1;
                }
                if (library.contains("XposedBridge.jar")) {
                    return 1;
                }
            }
            return 0;
        } catch (Throwable e) {
            Log.d(TAG, "isHookFileExist exception", e);
        }
        return 0;
    }

    /**
     * 是否有Hook堆栈存在.
     * 1: 是.
     * 0: 否.
     * @return 是否是Hook堆栈存在
     */
    public static int isHookStackExist() {
        try {
            // Throwing and catching a local exception captures the current call stack, which is
            // then scanned frame by frame.
            throw new Exception("findHook");
        } catch (Exception e) {
            StackTraceElement[] traceElements = e.getStackTrace();
            if (traceElements != null && traceElements.length > 0) {
                int zygoteCount = 0;
                for (StackTraceElement element : traceElements) {
                    if (element != null) {
                        String classN = element.getClassName();
                        if (!TextUtils.isEmpty(classN)) {
                            // The first frame from the zygote entry class is only counted; a
                            // second one returns 1.
                            if (classN.equals("com.android.internal.os.ZygoteInit")) {
                                zygoteCount++;
                                if (zygoteCount == 2) {
                                    return 1;
                                }
                            }
                            String method = element.getMethodName();
                            if (!TextUtils.isEmpty(method)) {
                                // These three class and method pairs must both match exactly; any
                                // one of them returns 1.
                                if (classN.equals("com.saurik.substrate.MS$2") && method.equals("invoked")) {
                                    return 1;
                                }
                                if (classN.equals("de.robv.android.xposed.XposedBridge") && method.equals("main")) {
                                    return 1;
                                }
                                if (classN.equals("de.robv.android.xposed.XposedBridge") && method.equals("handleHookedMethod")) {
                                    return 1;
                                }
                            }
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * 是否开启代理.
     * 1: 是.
     * 0: 否.
     * @return 是否开启代理
     */
    public static int isProxy() {
        // Reads only JVM system properties. A scheme counts only when both its host and its port
        // are non-empty, so a host without a port gives 0 for that scheme.
        String proxyHost = System.getProperty("http.proxyHost");
        String proxyPort = System.getProperty("http.proxyPort");
        boolean fHttpProxy = !TextUtils.isEmpty(proxyHost) && !TextUtils.isEmpty(proxyPort);

        String proxyHost2 = System.getProperty("https.proxyHost");
        String proxyPort2 = System.getProperty("https.proxyPort");
        boolean fHttpsProxy = !TextUtils.isEmpty(proxyHost2) && !TextUtils.isEmpty(proxyPort2);

        return (fHttpProxy || fHttpsProxy) ? 1 : 0;
    }

    /**
     * 是否开启VPN.
     * 1: 是.
     * 0: 否.
     * @return 是否是vpn
     */
    public static int isVpn() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) SystemUtils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return 0;
            }
            // Returns 1 if any one network has the VPN transport; a SecurityException, for example
            // when the network-state permission is missing, is caught and reported as 0.
            Network[] networks = connectivityManager.getAllNetworks();
            // A network that has just gone away has no capabilities and is skipped.
            for (int i = 0; i < networks.length; i++) {
                NetworkCapabilities nwCapabilities = connectivityManager.getNetworkCapabilities(networks[i]);
                if (nwCapabilities != null && nwCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return 1;
                }
            }
        } catch (Throwable e) {
            Log.d(TAG, "isVpn exception", e);
        }
        return 0;
    }

    /**
     * 是否开启了USB调试.
     * 1: 是.
     * 0: 否.
     * @return 是开启USB调试
     */
    public static int isAdbEnabled() {
        boolean adbEnabled = false;
        try {
            // The default 0 covers a missing setting, and only the exact value 1 counts as
            // enabled.
            int result = Settings.Global.getInt(SystemUtils.getContext().getContentResolver(), Settings.Global.ADB_ENABLED, 0);
            if (result == 1) {
                adbEnabled = true;
            }
        } catch (Throwable e) {
            Log.d(TAG, "isAdbEnabled exception", e);
        }
        return (adbEnabled) ? 1 : 0;
    }

    /**
     * 是否有导Root文件存在.
     * 1:是.
     * 0:否.
     * @return root文件存在
     */
    public static int isSuperuserApkExist() {
        try {
            // Checks one fixed path; any other location of the file is not looked at.
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                return 1;
            }
        } catch (Throwable e) {
            Log.d(TAG, "isSuperuserApkExist exception", e);
        }
        return 0;
    }

    /**
     * 是否有Busybox应用存在.
     * 1: 是.
     * 0: 否.
     * @return busybox应用存在
     */
    public static int isBusyboxExist() {
        try {
            // The result is 1 whenever the command could be started at all, whatever its output or
            // exit status, because an empty list is still non-null.
            List<String> result = executeCommand(new String[]{"busybox", "df"});
            if (result != null) {
                return 1;
            }
        } catch (Throwable e) {
            Log.d(TAG, "isBusyboxExist exception", e);
        }
        return 0;
    }

    /**
     * 是否是已经被Root.
     * 1:是.
     * 0:否.
     * @return 是否被root
     */
    public static int isRooted() {
        int rooted = 0;
        try {
            String sysPaths = System.getenv("PATH");
            if (TextUtils.isEmpty(sysPaths)) {
                return 0;
            }
            // For example, PATH "/sbin:/system/bin" gives two directories, and each existing one
            // is listed in turn. The first entry named exactly "su" returns 1. listFiles returns
            // null for an unreadable directory, which is then skipped.
            String[] paths = sysPaths.split(":");
            if (paths == null || paths.length <= 0) {
                return 0;
            }
            for (String path : paths) {
                File checkSu = new File(path);
                if (checkSu.exists() && checkSu.isDirectory()) {
                    File[] files = checkSu.listFiles();
                    if (files != null && files.length > 0) {
                        for (int i = 0; i < files.length; i++) {
                            File file = files[i];
                            if (file.getName().equals("su")) {
                                return 1;
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Log.d(TAG, "isRooted exception", e);
        }
        return rooted;
    }

    /**
     * 获取CPU ABI.
     * @return CPU ABI
     */
    public static String cpuAbi() {
        String cpuAbi = "";
        try {
            // SystemProperties is not public API, so it is reached by reflection. get is static,
            // so the receiver passed to invoke is ignored. Any failure leaves the empty default.
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            if (get == null) {
                return "";
            }
            cpuAbi = (String) get.invoke(systemProperties, "ro.product.cpu.abi");
        } catch (Throwable e) {
            Log.d(TAG, "cpuAbi exception", e);
        }
        return cpuAbi;
    }

    /**
     * 内核运行QEMU虚拟机.
     * @return 信息
     */
    public static String kernelQemu() {
        String kernelQemu = "";
        try {
            // Same reflective read as cpuAbi, for the kernel emulator property; the raw value is
            // returned, or an empty string on failure.
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            if (get == null) {
                return "";
            }
            kernelQemu = (String) get.invoke(systemProperties, "ro.kernel.qemu");
        } catch (Throwable e) {
            Log.d(TAG, "kernelQemu exception", e);
        }
        return kernelQemu;
    }

    /**
     * 获取堆栈中第一个不属于系统和本应用的调用.
     * @return 堆栈
     */
    public static String getHookStace() {
        try {
            // The exception is thrown only to capture the current stack, as in isHookStackExist.
            throw new Exception("findHook");
        } catch (Exception e) {
            try {
                StackTraceElement[] traceElements = e.getStackTrace();
                if (traceElements != null && traceElements.length > 0) {
                    // Prefixes are matched with startsWith, so "android" also filters androidx
                    // classes. The app's own package name is a filter, so this app's frames are
                    // skipped. The first frame that passes every filter is returned in the usual
                    // class.method(file:line) form.
                    String[] mFilters = {"com.android", "java.lang", "android", SystemUtils.getContext().getPackageName()};
                    for (StackTraceElement element : traceElements) {
                        if (element != null) {
                            String classN = element.getClassName();
                            if (!TextUtils.isEmpty(classN)) {
                                boolean isUselessInfo = false;
                                for (int i = 0; i < mFilters.length; i++) {
                                    String filter = mFilters[i];
                                    if (classN.startsWith(filter)) {
                                        isUselessInfo = true;
                                        break;
                                    }
                                }
                                if (!isUselessInfo) {
                                    String ele = element.toString();
                                    return (ele != null) ? ele : "";
                                }
                            }
                        }
                    }
                    // An empty string means every frame was filtered out.
                    return "";
                }
            } catch (Throwable e2) {
                Log.d(TAG, "getHookStace exception", e2);
            }
            return "";
        }
    }

    /**
     * 获取第三方应用个数.
     * @return app 个数
     */
    public static int thirdAppCount() {
        int count = 0;
        try {
            // Runs the package manager's third-party listing through ShellUtil and returns the
            // number of pieces the output splits into on "package:"; empty output or any exception
            // gives 0.
            String str = ShellUtil.getInstance().exec("pm list package -3");
            if (TextUtils.isEmpty(str)) {
                return 0;
            }
            String[] packageInfoList = str.split("package:");
            if (packageInfoList != null) {
                return packageInfoList.length;
            }
        } catch (Throwable e) {
        }
        return count;
    }

    /**
     * 获取设备传感器数量.
     * @return sensor 个数
     */

    public static int sensorCount() {
        try {
            // TYPE_ALL counts every sensor the device reports; any exception, including a null
            // sensor service, gives 0.
            SensorManager sensorManager = (SensorManager) SystemUtils.getContext().getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
            return sensorList.size();
        } catch (Throwable e) {

        }
        return 0;
    }

    /**
     * 是否可以拨打电话（是否有应用能处理拨号）.
     * 1:是.
     * 0:否.
     * @return 是否拨打电话权限
     */
    public static int canCallPhone() {
        int canCall = 0;
        try {
            Intent intent = new Intent();
            // Only resolves a dial intent with a sample number; nothing is started, and 1 means
            // some activity could handle it.
            intent.setData(Uri.parse("tel:123456"));
            intent.setAction(Intent.ACTION_DIAL);
            if (intent.resolveActivity(SystemUtils.getContext().getPackageManager()) != null) {
                return 1;
            }
        } catch (Throwable e) {

        }
        return canCall;
    }

    /**
     * 调用本类所有公开方法，以方法名为键把结果放入参数表.
     */
    public static void buildParams(Map<String, Object> params) {
        try {
            // getDeclaredMethods also returns private helpers such as executeCommand; the PUBLIC
            // test drops them, and skipping buildParams avoids calling itself.
            Method[] methods = SecurityChecker.class.getDeclaredMethods();
            if (methods == null || methods.length <= 0) {
                return;
            }
            for (Method method : methods) {
                try {
                    int access = method.getModifiers();
                    if ((access & Modifier.PUBLIC) != 0) {
                        String methodName = method.getName();
                        if (TextUtils.isEmpty(methodName) || methodName.equals("buildParams")) {
                            continue;
                        }
                        // invoke(null) works only for static methods with no parameters; any other
                        // method throws, the failure is logged, and its key is left out. Results
                        // are stored boxed, for example Integer 1, and a null result is stored as
                        // an empty string.
                        Object retValue = method.invoke(null);
                        if (retValue == null) {
                            retValue =  "";
                        }

                        params.put(methodName, retValue);
                    }
                } catch (Throwable e2) {
                    Log.d(TAG, "buildParams exception method = " + method, e2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
