package p.haeg.adnetwork;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.MibeFen;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class AdUtils {

    /**
     * Case-insensitive. A match needs a scheme followed by "//" or "\\" and runs until the first
     * character outside the class.
     */
    @NonNull
    public static final Pattern URL_PATTERN = Pattern.compile(
            "((https?|ftp|gopher|telnet|file|Unsure|http):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Membership is tested by exact class, so each array type must be listed on its own.
     * Subclasses never match.
     */
    public static final Set<Class<?>> SIMPLE_TYPES = createSimpleTypes();

    @Nullable
    public static ClassLoadCache classLoadCache = null;

    /**
     * Executes the specified runnable on the main thread.
     *
     * @param runnable the runnable to execute on the main thread
     */
    public static void postToMainThread(@NonNull Runnable runnable) {
        // A new main-looper Handler is built per call. Ordering holds only because all of them
        // share the one main queue.
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(runnable);
    }

    /**
     * Executes the specified runnable on the main thread.
     *
     * @param runnable    the runnable to execute on the main thread
     * @param delayMillis delay time in millis
     */
    public static void postToMainThreadDelayed(@NonNull Runnable runnable, long delayMillis) {
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * Checks if the current thread is the main thread.
     *
     * @return true if the current thread is the main thread, false otherwise
     */
    public static boolean isMainThread() {
        return Looper.getMainLooper().isCurrentThread();
    }

    /**
     * Runs the provided runnable on the main thread. If the current thread is already the main thread,
     * the runnable is executed immediately. Otherwise, it is handed to the TaskExecutor.
     *
     * @param runnable the runnable to be executed on the main thread
     */
    public static void runOnMainThread(@NonNull Runnable runnable) {
        // On the main thread the runnable runs inline, and its exceptions are reported instead of
        // propagating to the caller.
        if (isMainThread()) {
            try {
                runnable.run();
            } catch (Exception e) {
                ErrorLogger.INSTANCE.log(e);
            }
        } else {
            TaskExecutor.getInstance().execute(runnable);
        }
    }

    public static void runDelayed(@NonNull Runnable runnable, long delay) {
        TaskExecutor.getInstance().executeDelayed(runnable, delay);
    }

    // Random sampling against the configured rate for the given format
    public static boolean isFormatRateAllowed(AdFormat adFormat) {
        // When the override is on, the single "e_r" rate replaces every per-format rate below.
        if (AdQualityRegistry.INSTANCE.isRateOverrideEnabled()) {
            // nextFloat is in [0, 1), so a rate of 1 or more always passes.
            return new Random().nextFloat() <= AHConfig.INSTANCE.getSdkHolder().getDouble("e_r");
        }
        double threshold;
        switch (adFormat) {
            case BANNER:
                threshold = AHConfig.INSTANCE.getBlockListHolder().getDouble("bannerRate");
                break;
            case NATIVE:
                threshold = AHConfig.INSTANCE.getBlockListHolder().getDouble("nativeRate");
                break;
            case INTERSTITIAL:
            case REWARDED:
            case REWARDED_INTERSTITIAL:
            case SPLASH_SCREEN:
                threshold = AHConfig.INSTANCE.getBlockListHolder().getDouble("fullscreenRate");
                break;
            // Formats not listed here get a threshold of 0.
            default:
                threshold = 0d;
        }
        return new Random().nextFloat() <= threshold;
    }

    /**
     * Determines if a random chance is passed based on a given chance value.
     *
     * @param chance the probability chance (value between 0 and 1) of passing
     * @return true if the random generated value is less than or equal to the given chance, false otherwise
     */
    public static boolean isChancePassed(float chance) {
        Random rand = new Random();
        return rand.nextFloat() <= chance;
    }

    /**
     * Determines if a random chance is passed based on a given chance value.
     *
     * @param chance the probability chance (value between 0 and 1) of passing
     * @return true if the random generated value is less than or equal to the given chance, false otherwise
     */
    public static boolean isChancePassed(Double chance) {
        Random rand = new Random();
        return rand.nextFloat() <= chance;
    }

    /**
     * Retrieves the stack trace of a Throwable object as a String.
     *
     * @param ex The Throwable object for which the stack trace is to be retrieved.
     * @return A String containing the stack trace of the provided Throwable object.
     */
    public static String stackTraceOf(@NonNull Throwable ex) {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static <T> boolean isInArrayOrEmpty(@Nullable T[] target, T value) {
        // A null or empty array means "no restriction", so every value counts as present.
        if (target == null || target.length < 1) {
            return true;
        }
        return Arrays.asList(target).contains(value);
    }

    /**
     * Extracts URLs from the given string and returns them in a Set of strings.
     *
     * @param data The string from which URLs will be extracted.
     * @return A Set containing unique URLs found in the input string.
     */
    @NonNull
    public static Set<String> extractUrls(@NonNull String data) {
        Set<String> urls = new HashSet<>();
        Matcher m = URL_PATTERN.matcher(data);
        while (m.find()) {
            urls.add(m.group(0));
        }
        return urls;
    }

    public static boolean isDifferentSimpleType(Class<?> clz1, Class<?> clz2) {
        // Only clz1 is checked for simplicity; clz2 just has to be a different class.
        return clz1 != clz2 && isSimpleType(clz1);
    }

    public static boolean isSimpleObject(@NonNull Object obj) {
        // Enums count as simple even though no enum class is in SIMPLE_TYPES.
        return SIMPLE_TYPES.contains(obj.getClass()) || obj.getClass().isEnum();
    }

    public static boolean isSimpleType(Class<?> clz) {
        return SIMPLE_TYPES.contains(clz);
    }

    public static boolean isVendorField(@NonNull Field field) {
        Package fieldPackage = field.getType().getPackage();
        // Types with no package, such as primitives, are never treated as vendor fields.
        if (fieldPackage == null || fieldPackage.getName() == null) return false;
        return fieldPackage.getName().startsWith("com.mibefen") || fieldPackage.getName().startsWith("p.haeg.w");
    }

    @NonNull
    public static Set<Class<?>> createSimpleTypes() {
        Set<Class<?>> primitives = new HashSet<>();
        primitives.add(Boolean[].class);
        primitives.add(Boolean.class);
        primitives.add(boolean[].class);
        primitives.add(boolean.class);
        primitives.add(Character[].class);
        primitives.add(Character.class);
        primitives.add(char[].class);
        primitives.add(char.class);
        primitives.add(Byte[].class);
        primitives.add(Byte.class);
        primitives.add(byte[].class);
        primitives.add(byte.class);
        primitives.add(Short[].class);
        primitives.add(Short.class);
        primitives.add(short[].class);
        primitives.add(short.class);
        primitives.add(Integer[].class);
        primitives.add(Integer.class);
        primitives.add(int[].class);
        primitives.add(int.class);
        primitives.add(Long[].class);
        // Of the multi-dimensional arrays, only Long[][] is listed; Integer[][] and the others are
        // not simple.
        primitives.add(Long[][].class);
        primitives.add(Long.class);
        primitives.add(long[].class);
        primitives.add(long.class);
        primitives.add(Float[].class);
        primitives.add(Float.class);
        primitives.add(float[].class);
        primitives.add(float.class);
        primitives.add(Double[].class);
        primitives.add(Double.class);
        primitives.add(double[].class);
        primitives.add(double.class);
        primitives.add(Void.class);
        primitives.add(void.class);
        primitives.add(Class.class);
        primitives.add(Class[].class);
        primitives.add(String.class);
        primitives.add(BigInteger.class);
        primitives.add(BigDecimal.class);
        primitives.add(AtomicBoolean.class);
        primitives.add(AtomicInteger.class);
        primitives.add(AtomicLong.class);
        return primitives;
    }

    /**
     * Extracts a small portion of a larger string from the start index to the end index.
     *
     * @param message the large string to extract from
     * @param start   the index to start the extraction from
     * @param end     the index to end the extraction
     * @return the requested portion of the string, or the original string if it is empty or the start index is negative
     */
    @NonNull
    public static String safeSubstring(@NonNull String message, int start, int end) {
        // An empty message or a negative start returns the input unchanged. end is clamped,
        // e.g. ("abcdef", 2, 100) gives "cdef", and a start at or past it gives "".
        if (TextUtils.isEmpty(message) || start < 0) {
            return message;
        }
        end = Math.min(end, message.length());
        return start >= end ? "" : message.substring(start, end);
    }

    /**
     * Checks if the specified class is available in the ClassLoader.
     *
     * @param className The name of the class to be checked.
     * @return true if the class is available, false otherwise.
     */
    public static boolean isClassAvailable(@NonNull String className) {
        // The cache is created lazily on first use from the provider's context.
        if (classLoadCache == null) {
            classLoadCache = new ClassLoadCache(MibeFen.getContext());
        }
        try {
            // Both hits and misses are cached, so ClassResolver is asked at most once per name
            // while the cache holds it.
            if (classLoadCache.contains(className)) {
                return classLoadCache.isAvailable(className);
            } else {
                ClassResolver.INSTANCE.loadClass(className);
                classLoadCache.setAvailable(className, true);
                return true;
            }
        } catch (ClassNotFoundException e) {
            classLoadCache.setAvailable(className, false);
            return false;
        }
    }

    /**
     * Checks if the specified class exists and is accessible.
     *
     * @param className The name of the class to check.
     * @return true if the class exists and is accessible, false otherwise.
     */
    public static boolean classExists(@NonNull String className) {
        try {
            // Unlike isClassAvailable, this bypasses the cache and initializes the class on
            // success.
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Calculates MD5 hash value of the given input string.
     *
     * @param input The input string for which MD5 hash value needs to be calculated.
     * @return The MD5 hash value of the input string, represented as a hexadecimal string.
     * Returns an empty string if MD5 algorithm is not available.
     */
    public static String md5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            byte[] md5Bytes = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte md5Byte : md5Bytes) {
                // Masking with 0xFF turns negative bytes positive, e.g. -1 becomes 255, "ff". The
                // loop pads single digits, e.g. 0x0A becomes "0a", so the result is always 32 hex
                // characters.
                String hex = Integer.toHexString(0xFF & md5Byte);
                StringBuilder hexBuilder = new StringBuilder(hex);
                while (hexBuilder.length() < 2) {
                    hexBuilder.insert(0, "0");
                }
                hexString.append(hexBuilder);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    public static void finishActivity(WeakReference<Activity> activityRef, @Nullable ScheduledTask timeoutTask, boolean shouldFinishActivity) {
        // If the activity is already gone, the timeout task runs at once and nothing else is
        // attempted.
        if (isActivityGone(activityRef, null)) {
            scheduleTask(timeoutTask, 0);
            return;
        }
        // When the caller does not want the finish to gate the timeout, the task runs now while
        // the close is still attempted.
        if (!shouldFinishActivity) {
            scheduleTask(timeoutTask, 0);
        }
        runOnMainThread(() -> {
            // The task goes to isActivityGone only when shouldFinishActivity is set. This way the
            // timeout is scheduled on this path only when it was not already scheduled above.
            if (isActivityGone(activityRef, shouldFinishActivity ? timeoutTask : null)) return;
            Activity activity = activityRef.get();
            // A back press is tried first; finish() follows 300 ms later only if the activity is
            // still alive.
            activity.onBackPressed();
            runDelayed(() -> {
                // Re-checked because the back press may already have closed the activity during
                // the delay.
                if (isActivityGone(activityRef, shouldFinishActivity ? timeoutTask : null)) return;
                try {
                    if (activityRef.get() == null) return;
                    activityRef.get().finish();
                    if (shouldFinishActivity)
                        scheduleTask(timeoutTask, 0);
                    activityRef.clear();
                } catch (Throwable e) {
                    ErrorLogger.INSTANCE.log(e);
                }
            }, 300);
        });
    }

    public static boolean isActivityGone(WeakReference<Activity> activityRef, @Nullable ScheduledTask timeoutTask) {
        // Starts as true, so an exception during the check treats the activity as gone without
        // scheduling the task.
        boolean activityGone = true;
        try {
            // A null reference, a cleared reference, finishing and destroyed all count as gone.
            activityGone = activityRef == null || activityRef.get() == null || activityRef.get().isFinishing() || activityRef.get().isDestroyed();
            setActivityState(activityRef, activityGone);
            if (activityGone && timeoutTask != null) {
                AdUtils.scheduleTask(timeoutTask, 0);
            }
        } catch (Exception e) {
            ErrorLogger.INSTANCE.log(e);
        }
        return activityGone;
    }

    public static void setActivityState(WeakReference<Activity> nonVisibleActivity, boolean state) {
    }

    public static void scheduleTask(@Nullable ScheduledTask timeoutTask, int delayAfterFinish) {
        // A null task is ignored. The delay is in milliseconds.
        if (timeoutTask != null)
            TaskExecutor.getInstance().schedule(timeoutTask, delayAfterFinish, TimeUnit.MILLISECONDS);
    }

    public static boolean isProcessInForeground(@Nullable Context context, @Nullable String packageName) {
        ActivityManager am;
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        if (runningProcesses == null || runningProcesses.isEmpty()) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            // Only a foreground process whose name equals packageName and whose pid is this
            // process counts. Other processes of the same app never match.
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && !TextUtils.isEmpty(processInfo.processName) && processInfo.processName.equals(packageName) && processInfo.pid == android.os.Process.myPid()) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    public static String decodeGzipBase64(@Nullable String encodedString) {
        try {
            // Any failure, including a null from gunzip, is reported and the method returns null.
            byte[] compressedData = Base64.decode(encodedString, Base64.DEFAULT);
            byte[] decompressedData = gunzip(compressedData);
            return new String(decompressedData, StandardCharsets.UTF_8);
        } catch (Exception e) {
            ErrorLogger.INSTANCE.log(e);
        }
        return null;
    }

    public static byte[] gunzip(byte[] compressed) {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(compressed);
             GZIPInputStream gzipInputStream = new GZIPInputStream(bis);
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];  // Buffer size for reading
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = gzipInputStream.read(buffer)) > 0) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            // Corrupt or non-gzip input yields null rather than an exception.
            return null;
        }
    }

    @Nullable
    public static String base64Decode(@Nullable String str) {
        try {
            // Null or malformed Base64 is reported and yields null.
            byte[] decodedBytes = Base64.decode(str, Base64.DEFAULT);
            return new String(decodedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            ErrorLogger.INSTANCE.log(e);
            return null;
        }
    }
}
