/*
 * Hosts the kiosk web page full screen and connects a USB fingerprint reader to it. ZKUSBManager
 * reports USB arrival and permission results; once permission is granted, openDevice builds and
 * starts the sensor on the main thread. Capture callbacks then either match a template against
 * employeeList and report the result to the page's JavaScript hooks, or, while isEnrolling is set,
 * collect three scans that are merged and handed to the page to save. A native overlay shows live
 * previews and results, and its timers run on handlers bound to the main looper. The flags
 * bStarted, openingDevice and reconnectScheduled keep opens and reconnects from overlapping, and
 * closeDevice resets all of them along with the scan and enrollment state.
 */
package com.velraria.deviceontheclocknow;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velraria.deviceontheclocknow.ZKUSBManager.ZKUSBManager;
import com.velraria.deviceontheclocknow.ZKUSBManager.ZKUSBManagerListener;
import com.velraria.deviceontheclocknow.util.PermissionUtils;
import com.zkteco.android.biometric.FingerprintExceptionListener;
import com.zkteco.android.biometric.core.device.TransportType;
import com.zkteco.android.biometric.core.utils.LogHelper;
import com.zkteco.android.biometric.core.utils.ToolUtils;
import com.zkteco.android.biometric.module.fingerprintreader.FingerprintCaptureListener;
import com.zkteco.android.biometric.module.fingerprintreader.FingerprintSensor;
import com.zkteco.android.biometric.module.fingerprintreader.FingprintFactory;
import com.zkteco.android.biometric.module.fingerprintreader.ZKFingerService;
import com.zkteco.android.biometric.module.fingerprintreader.exception.FingerprintException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    /**
     * USB vendor and product IDs that mark a supported reader; every device check requires this
     * vendor ID together with one of the two product IDs.
     */
    private static final int ZKTECO_VID = 6997;
    private static final int LIVE20R_PID = 288;
    private static final int LIVE10R_PID = 292;
    /**
     * Page loaded at startup; isKioskOrigin also parses it so that only an origin with this
     * scheme, host and port gets WebView permission grants.
     */
    private static final String KIOSK_URL = "https://kiosk.example/";

    /** Minimum template quality accepted for an enrollment scan. */
    private static final int MIN_ENROLLMENT_TEMPLATE_QUALITY = 45;

    private WebView webView;
    private TextView textView;
    private ZKUSBManager zkusbManager = null;
    private FingerprintSensor fingerprintSensor = null;
    private FrameLayout fingerprintOverlay;
    private TextView fingerprintOverlayTitle;
    private TextView fingerprintOverlayMessage;
    private ImageView fingerprintPreview;
    private LinearLayout enrollmentCaptureStrip;
    /**
     * Three parallel arrays indexed 0 to 2 by scan number minus one; createFingerprintOverlay
     * fills them and the enrollment methods restyle them.
     */
    private final ImageView[] enrollmentCaptureImages = new ImageView[3];
    private final TextView[] enrollmentCaptureLabels = new TextView[3];
    private final FrameLayout[] enrollmentCaptureSlots = new FrameLayout[3];
    private View fingerprintScanLine;
    private ObjectAnimator fingerprintScanAnimator;
    private Button enrollmentCancelButton;
    /**
     * Most recent preview frame rendered during enrollment; showEnrollmentProgress puts it into
     * the slot of the scan just accepted, so each thumbnail is the last frame seen before that
     * template arrived.
     */
    private Bitmap latestEnrollmentBitmap;
    /**
     * fingerprintUiHandler holds overlay timers (auto-hide and the normal-scan busy reset), and
     * showFingerprintFrame and showFingerprintResult clear every message on it;
     * enrollmentUiHandler holds only enrollment timers, so clearing one handler leaves the other's
     * timers pending.
     */
    private final Handler fingerprintUiHandler = new Handler(Looper.getMainLooper());
    private final Handler enrollmentUiHandler = new Handler(Looper.getMainLooper());
    /**
     * normalScanProcessing blocks new matches while a result is on screen; normalScanCooldownUntil
     * is a wall-clock millisecond time before which templates and preview frames are ignored. Both
     * are read and written in capture callbacks and in main-looper timers.
     */
    private volatile boolean normalScanProcessing = false;
    private volatile long normalScanCooldownUntil = 0L;
    /**
     * Time of the last rendered preview, used to drop frames that arrive less than 70 ms later.
     */
    private volatile long lastPreviewFrameAt = 0L;
    /**
     * Name used in the enrollment overlay text; startFingerprintEnrollment replaces it and falls
     * back to "Employee" for null or blank input.
     */
    private String currentEnrollmentName = "Employee";

    /**
     * Static, so the value is shared across instances; the page receives it on load, on every
     * status change and from the 10-second UI heartbeat.
     */
    public static boolean isDeviceConnected = false;
    /**
     * bStarted becomes true only after startCapture succeeds; openingDevice is true while
     * openDevice runs; reconnectScheduled is true while reconnectRunnable is pending.
     */
    private boolean bStarted = false;
    private boolean openingDevice = false;
    private boolean reconnectScheduled = false;
    /**
     * Product ID of the detected reader, set by enumSensor or the USB callbacks and passed both to
     * the permission request and to the sensor configuration.
     */
    private int usb_pid = 0;
    private int deviceIndex = 0;

    private final int[] enrollmentCount = {0};
    private final ArrayList<String> enrollmentTemplates = new ArrayList<>();
    /**
     * isEnrolling sends templates to the enrollment path; enrollmentProcessing is set once three
     * scans are accepted and blocks further scans and previews until finishEnrollmentMode clears
     * it.
     */
    private volatile boolean isEnrolling = false;
    private volatile boolean enrollmentProcessing = false;
    /**
     * Templates of the scans accepted in the current enrollment; every access synchronizes on the
     * list itself because both capture callbacks and UI code read it.
     */
    private final ArrayList<byte[]> activeEnrollmentTemplates = new ArrayList<>();
    private long lastEnrollmentTemplateAt = 0L;
    private long lastUiToastMs = 0;

    /**
     * Replaced as a whole by setEmployeeList instead of being changed in place, and volatile so a
     * reader on another thread sees the new reference.
     */
    private volatile ArrayList<EmployeeData> employeeList = new ArrayList<>();
    private boolean enableLocalMatch = true;   // true = 开启指纹匹配
    /**
     * A match is accepted only when its score is at least this value; findBestMatch separately
     * returns null for any best score under 40.
     */
    private double matchThreshold = 40.0;      // 分数阈值
    private double lastMatchScore = 0.0;
    /**
     * Toasts are throttled on the UI thread: a message arriving within 600 ms of the last shown
     * toast is dropped, not queued, so two calls 300 ms apart show only the first.
     */
    private void showToastUi(String msg) {
        runOnUiThread(() -> {
            long now = System.currentTimeMillis();
            if (now - lastUiToastMs > 600) { // 最多 0.6 秒弹一次
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                lastUiToastMs = now;
            }
        });
    }

    /**
     * Swaps in a copy, so a match running on the capture thread goes on with the old list. The
     * argument must not be null. Both matching and the enrollment duplicate check read this list.
     */
    public void setEmployeeList(List<EmployeeData> list) {
        employeeList = new ArrayList<>(list);
        Log.i(TAG, "🧠 Employee list updated, total: " + employeeList.size());
    }

    /**
     * Driven by ZKUSBManager: a supported device arriving leads to a permission request, a grant
     * leads to openDevice, and removal leads to closeDevice.
     */
    private final ZKUSBManagerListener zkusbManagerListener = new ZKUSBManagerListener() {
        @Override
        public void onCheckPermission(int result) {
            // 0 = granted, -2 = denied
            if (result == 0) {
                afterGetUsbPermission();
                return;
            }
            isDeviceConnected = false;
            // Any nonzero result other than -2 is reported to the user as a missing reader.
            String status = result == -2
                    ? "Fingerprint permission denied — PIN entry is available"
                    : "Fingerprint reader not found — PIN entry is available";
            runOnUiThread(() -> {
                textView.setText(status);
                notifyWebDeviceStatus(false);
            });
        }

        @Override
        public void onUSBArrived(UsbDevice device) {
            Log.i(TAG, "🔌 USB device connected");
            // Devices that don't carry the supported vendor and product IDs are ignored.
            if (device.getVendorId() == ZKTECO_VID &&
                    (device.getProductId() == LIVE20R_PID || device.getProductId() == LIVE10R_PID)) {
                // Stored before tryGetUSBPermission, which reads usb_pid for the request.
                usb_pid = device.getProductId();
                runOnUiThread(() -> textView.setText("Connecting fingerprint reader…"));
                tryGetUSBPermission();
            }
        }

        @Override
        public void onUSBRemoved(UsbDevice device) {
            Log.i(TAG, "❌ USB device disconnected");

            isDeviceConnected = false;
            // closeDevice also ends any running enrollment and hides the overlay, so removing the
            // reader mid-scan cancels it.
            closeDevice();
            runOnUiThread(() -> {
                notifyWebDeviceStatus(false);
                textView.setText("Fingerprint reader disconnected — PIN entry is available");
            });
        }
    };

    // 自动重连机制
    private final Handler reconnectHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs 2.5 s after scheduleReconnect. The flag is cleared first so that a failed open can
     * schedule a new attempt, and the reader must still enumerate and not already be started
     * before it is opened.
     */
    private final Runnable reconnectRunnable = () -> {
        reconnectScheduled = false;
        if (!bStarted && enumSensor()) {
            openDevice();
        }
    };

    /**
     * Receives the sensor's capture results: captureOK delivers the raw image for the preview,
     * extractOK the extracted template, and the two error callbacks their failures.
     */
    private final FingerprintCaptureListener fingerprintCaptureListener = new FingerprintCaptureListener() {
        @Override
        public void captureOK(byte[] fpImage) {
            showFingerprintFrame(fpImage);
        }

        @Override
        public void captureError(FingerprintException e) {
            // Errors during enrollment are ignored entirely; otherwise only errors whose message
            // lacks "Capture failed" are logged.
            if (isEnrolling) return;
            if (e.getMessage() != null && e.getMessage().contains("Capture failed")) {
                return; // Suppress "Capture failed" messages
            }
            Log.e(TAG, "⚠️ Real capture error: " + e.getMessage());
        }

        @Override
        public void extractOK(byte[] fpTemplate) {
            // Enrollment takes precedence, so the busy and cooldown gate below never applies to
            // enrollment scans.
            if (isEnrolling) {
                handleEnrollmentTemplate(fpTemplate);
                return;
            }

            // Accepts one scan and then ignores templates for 2600 ms. The cooldown is set before
            // matching, so later templates from the same touch are dropped: a template at 0 ms is
            // handled, one at 1500 ms is dropped, and one at 2700 ms is handled only if the busy
            // flag has also been reset.
            long now = System.currentTimeMillis();
            if (normalScanProcessing || now < normalScanCooldownUntil) {
                return;
            }
            normalScanProcessing = true;
            normalScanCooldownUntil = now + 2600L;
            showFingerprintChecking();

            // No line breaks, matching the flags findBestMatch decodes with and keeping the string
            // on one line inside the JavaScript call.
            String base64 = Base64.encodeToString(fpTemplate, Base64.NO_WRAP);
            // Month, day, year and 12-hour time in the device locale, shown in the status bar
            // after each scan.
            String timestamp = new SimpleDateFormat("MMM dd, yyyy — h:mm a", Locale.getDefault()).format(new Date());

            // With matching switched off or no employees loaded, the raw template goes straight to
            // the page's onFingerprintScan hook.
            if (enableLocalMatch && !employeeList.isEmpty()) {
                // The match runs on the callback's own thread; only the result is posted to the UI
                // thread.
                MatchResult bestMatch = findBestMatch(base64);

                runOnUiThread(() -> {
                    if (bestMatch != null && bestMatch.score >= matchThreshold) {
                        String status = "✅ Last Capture: " + bestMatch.name + " — " + timestamp;
                        textView.setText(status);
                        showFingerprintResult("Fingerprint recognized", "Welcome, " + bestMatch.name + ". Recording your time…", 700L);

                        try {
                            // The JSON text is wrapped by JSONObject.quote, so the page receives
                            // one string literal that it must parse itself.
                            JSONObject o = new JSONObject();
                            o.put("id", bestMatch.id);
                            o.put("name", bestMatch.name);
                            o.put("score", bestMatch.score);

                            String payload = o.toString();
                            webView.evaluateJavascript(
                                    "window.onFingerprintMatch && window.onFingerprintMatch(" + JSONObject.quote(payload) + ")",
                                    null
                            );
                        } catch (Exception e) {
                            Log.e(TAG, "Send JSON fail", e);
                        }

                    } else {
                        String status = "⚪ Last Capture: Unknown — " + timestamp;
                        textView.setText(status);
                        showFingerprintResult("Fingerprint not recognized", "Lift your finger and try again with the center of your fingertip.", 2400L);

                        // On no match the page receives the captured Base64 template as a string
                        // argument.
                        webView.evaluateJavascript(
                                "window.onFingerprintScan && window.onFingerprintScan('" + base64 + "')",
                                null
                        );
                    }
                    // Posted after showFingerprintResult has already cleared fingerprintUiHandler
                    // within this same UI runnable, so this reset survives that clearing; a later
                    // clear, such as showEnrollmentReady's, drops it, which is why those paths
                    // reset the flag themselves.
                    fingerprintUiHandler.postDelayed(() -> normalScanProcessing = false, 2600L);
                });

            } else {
                runOnUiThread(() -> {
                    String status = "⚪ Last Capture: Unknown — " + timestamp;
                    textView.setText(status);
                    showFingerprintResult("Fingerprint not recognized", "No enrolled fingerprints are available for matching.", 2400L);

                    webView.evaluateJavascript(
                            "window.onFingerprintScan && window.onFingerprintScan('" + base64 + "')",
                            null
                    );
                    fingerprintUiHandler.postDelayed(() -> normalScanProcessing = false, 2600L);
                });
            }
        }

        @Override
        public void extractError(int errorCode) {
            if (isEnrolling) return;
            // A failed extraction also starts the 2600 ms cooldown, so one bad touch shows its
            // message once rather than for every frame.
            normalScanCooldownUntil = System.currentTimeMillis() + 2600L;
            showFingerprintResult("Couldn’t read fingerprint", "Lift your finger, then place it flat on the reader and try again.", 2400L);
            fingerprintUiHandler.postDelayed(() -> normalScanProcessing = false, 2600L);
        }
    };

    /**
     * Called when the sensor reports a USB failure; teardown runs on the UI thread, and the
     * reconnect only happens if the reader still enumerates.
     */
    private final FingerprintExceptionListener fingerprintExceptionListener = () -> {
        Log.w(TAG, "⚠️ Fingerprint USB exception detected — restarting...");
        runOnUiThread(() -> {
            closeDevice();
            textView.setText("Reconnecting fingerprint device…");
            scheduleReconnect();
        });
    };

    private final Handler heartbeatHandler = new Handler();
    private final Handler uiHeartbeatHandler = new Handler();

    /**
     * Pushes the connection state to the page every 10 s by reposting itself; openDevice starts
     * it, and closeDevice and onDestroy stop it. The state is read at each tick.
     */
    private final Runnable uiHeartbeatRunnable = new Runnable() {
        @Override public void run() {
            final boolean connected = isDeviceConnected;
            runOnUiThread(() -> {
                if (webView != null) {
                    webView.evaluateJavascript(
                            "window.onDeviceStatusChanged && window.onDeviceStatusChanged(" + connected + ")",
                            null
                    );
                }
            });
            uiHeartbeatHandler.postDelayed(this, 10_000); // 每 10s 推一次真实状态
        }
    };

    /**
     * Every 120 s a firmware-version query serves as a liveness probe, and any exception makes the
     * reader close and reopen.
     */
    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (fingerprintSensor != null && bStarted) {
                    fingerprintSensor.getFirmwareVersion();
                }
            } catch (Exception e) {
                Log.w(TAG, "⚠️ Fingerprint device unresponsive — restarting...");
                closeDevice();
                openDevice();
            }
            heartbeatHandler.postDelayed(this, 120_000); // 每 2 分钟 ping 一次
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the whole UI in code, without a layout file, before wiring up the USB manager.
        super.onCreate(savedInstanceState);

        // 启用WebView远程调试 (debug builds only)
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);

        // Must be called before any WebView is created in the process, which is why it precedes
        // the WebView built below.
        WebView.enableSlowWholeDocumentDraw();
        // Runtime permissions exist only from API 23; the WebView's camera and microphone grants
        // below depend on the app itself holding these permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean needCam = PermissionCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
            boolean needMic = PermissionCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;
            if (needCam || needMic) {
                ArrayList<String> reqs = new ArrayList<>();
                if (needCam) reqs.add(Manifest.permission.CAMERA);
                if (needMic) reqs.add(Manifest.permission.RECORD_AUDIO);
                PermissionCompat.requestPermissions(this, reqs.toArray(new String[0]), 20);
            }
        }

        // Set status bar color
        getWindow().setStatusBarColor(Color.parseColor("#2A6465"));

        // 防止屏幕熄灭
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 创建视图容器
        FrameLayout rootContainer = new FrameLayout(this);
        // The root FrameLayout stacks the overlay above a vertical column holding the WebView and
        // the status text.
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        rootContainer.addView(container, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // 1️⃣ WebView
        webView = new WebView(this);
        // ✅ 开启硬件加速
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        // Blocks insecure subresources on secure pages, and the two file-URL flags stop file pages
        // from reaching other origins.
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        ws.setAllowFileAccess(true);
        ws.setAllowContentAccess(true);
        ws.setAllowUniversalAccessFromFileURLs(false);
        ws.setAllowFileAccessFromFileURLs(false);
        ws.setSupportMultipleWindows(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);

        // 设置UserAgent
        String userAgent = ws.getUserAgentString();
        ws.setUserAgentString(userAgent + " Chrome/110 Mobile Safari");

        // Exposes two bridge objects to page scripts under the names AndroidApp and AndroidBridge,
        // each built around this activity.
        webView.addJavascriptInterface(new AndroidAppInterface(this), "AndroidApp");
        webView.addJavascriptInterface(new AndroidBridge(this), "AndroidBridge");

        // ✅ 在主线程授权网页的权限请求
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                Log.i(TAG, "onPermissionRequest: " + Arrays.toString(request.getResources()));
                runOnUiThread(() -> {
                    try {
                        // Grants every requested resource, but only to an origin matching
                        // KIOSK_URL; other origins are denied, and an exception while granting
                        // also falls back to a denial.
                        if (!isKioskOrigin(request.getOrigin())) {
                            Log.w(TAG, "Denied WebView permissions for origin: " + request.getOrigin());
                            request.deny();
                            return;
                        }
                        request.grant(request.getResources());
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to grant WebView permissions", e);
                        try { request.deny(); } catch (Exception ignored) {}
                    }
                });
            }

            @Override
            public Bitmap getDefaultVideoPoster() {
                // 返回 1x1 占位图
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }

        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i(TAG, "Loaded: " + url);
                // Re-sends the current connection state after every page load, because the page
                // starts without it.
                webView.evaluateJavascript(
                        "window.onDeviceStatusChanged && window.onDeviceStatusChanged(" + isDeviceConnected + ")",
                        null
                );
            }
        });
        webView.loadUrl(KIOSK_URL);
        // Zero height with weight 1 lets the WebView fill all the space left above the status
        // text.
        container.addView(webView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        // 2️⃣ 设备状态文本框
        textView = new TextView(this);
        textView.setTextSize(16);
        textView.setPadding(20, 10, 20, 10);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(Color.parseColor("#101A1A"));
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setText("Fingerprint reader not connected — PIN entry is available");
        container.addView(textView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(true);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        // Added after the column, so the overlay draws on top of both the WebView and the status
        // text.
        createFingerprintOverlay(rootContainer);

        setContentView(rootContainer);

        checkStoragePermission();

        // 初始化指纹设备
        zkusbManager = new ZKUSBManager(getApplicationContext(), zkusbManagerListener);
        zkusbManager.registerUSBPermissionReceiver();

        // 判断启动时是否已插入设备
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // At startup the first supported reader found gets a permission request; the device is
        // opened only after that permission is granted. isDeviceConnected is set here before the
        // device is open.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice dev : deviceList.values()) {
            int vid = dev.getVendorId();
            int pid = dev.getProductId();

            if (vid == ZKTECO_VID && (pid == LIVE20R_PID || pid == LIVE10R_PID)) {
                Log.i(TAG, "✅ Existing fingerprint device detected at startup");
                isDeviceConnected = true;
                usb_pid = pid;
                textView.setText("✅ Fingerprint device detected on startup");
                tryGetUSBPermission();
                break;
            }
        }
    }

    /**
     * Converts dp to pixels by the screen density, rounding: at density 2.0, dp(28) returns 56.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Compares scheme and host case-insensitively and ports exactly as Uri.getPort returns them,
     * which is -1 when no port is written, so an origin with an explicit default port does not
     * equal one without it.
     */
    private static boolean isKioskOrigin(Uri origin) {
        if (origin == null) return false;
        Uri kiosk = Uri.parse(KIOSK_URL);
        return kiosk.getScheme().equalsIgnoreCase(origin.getScheme())
                && kiosk.getHost() != null
                && kiosk.getHost().equalsIgnoreCase(origin.getHost())
                && kiosk.getPort() == origin.getPort();
    }

    /**
     * The radius is truncated to an int before dp conversion, so 22.7 becomes 22 dp.
     */
    private GradientDrawable roundedBackground(String colorHex, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor(colorHex));
        drawable.setCornerRadius(dp((int) radiusDp));
        return drawable;
    }

    private TextView overlayText(String text, float sizeSp, String color, int gravity) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(sizeSp);
        textView.setTextColor(Color.parseColor(color));
        textView.setGravity(gravity);
        return textView;
    }

    /**
     * Built once and kept hidden; making it clickable lets the overlay take touches, so taps don't
     * reach the WebView beneath while it is shown.
     */
    private void createFingerprintOverlay(FrameLayout rootContainer) {
        fingerprintOverlay = new FrameLayout(this);
        fingerprintOverlay.setVisibility(View.GONE);
        fingerprintOverlay.setClickable(true);
        fingerprintOverlay.setFocusable(true);
        // Colors here are ARGB hex, with the leading byte giving the alpha.
        fingerprintOverlay.setBackgroundColor(Color.parseColor("#D90A1320"));

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(dp(28), dp(24), dp(28), dp(24));
        GradientDrawable panelBackground = roundedBackground("#FF0B1728", 22);
        panelBackground.setStroke(dp(1), Color.parseColor("#5538BDF8"));
        panel.setBackground(panelBackground);
        panel.setElevation(dp(18));

        TextView eyebrow = overlayText("FINGERPRINT READER", 11, "#FF38BDF8", Gravity.CENTER);
        eyebrow.setLetterSpacing(0.14f);
        eyebrow.setTypeface(eyebrow.getTypeface(), Typeface.BOLD);
        panel.addView(eyebrow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        fingerprintOverlayTitle = overlayText("Reading fingerprint", 25, "#FFF8FAFC", Gravity.CENTER);
        fingerprintOverlayTitle.setTypeface(fingerprintOverlayTitle.getTypeface(), Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(5);
        panel.addView(fingerprintOverlayTitle, titleParams);

        enrollmentCaptureStrip = new LinearLayout(this);
        enrollmentCaptureStrip.setOrientation(LinearLayout.HORIZONTAL);
        enrollmentCaptureStrip.setGravity(Gravity.CENTER);
        enrollmentCaptureStrip.setVisibility(View.GONE);
        // Each of the three slots is a FrameLayout with an image under its number label;
        // markEnrollmentCaptureSlot later turns the label into a check mark.
        for (int i = 0; i < 3; i++) {
            FrameLayout slot = new FrameLayout(this);
            GradientDrawable slotBg = roundedBackground("#FF07111D", 12);
            slotBg.setStroke(dp(1), Color.parseColor("#445B708A"));
            slot.setBackground(slotBg);
            slot.setClipToOutline(true);

            ImageView slotImage = new ImageView(this);
            slotImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            slotImage.setPadding(dp(5), dp(5), dp(5), dp(5));
            slot.addView(slotImage, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            TextView number = overlayText(String.valueOf(i + 1), 18, "#FF64748B", Gravity.CENTER);
            number.setTypeface(number.getTypeface(), Typeface.BOLD);
            slot.addView(number, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            enrollmentCaptureSlots[i] = slot;
            enrollmentCaptureImages[i] = slotImage;
            enrollmentCaptureLabels[i] = number;

            LinearLayout.LayoutParams slotParams = new LinearLayout.LayoutParams(dp(76), dp(82));
            if (i > 0) slotParams.leftMargin = dp(12);
            enrollmentCaptureStrip.addView(slot, slotParams);
        }
        LinearLayout.LayoutParams captureStripParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        captureStripParams.topMargin = dp(16);
        panel.addView(enrollmentCaptureStrip, captureStripParams);

        FrameLayout previewFrame = new FrameLayout(this);
        GradientDrawable previewBg = roundedBackground("#FF07111D", 18);
        previewBg.setStroke(dp(1), Color.parseColor("#4438BDF8"));
        previewFrame.setBackground(previewBg);
        previewFrame.setClipToOutline(true);

        fingerprintPreview = new ImageView(this);
        fingerprintPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        fingerprintPreview.setPadding(dp(12), dp(12), dp(12), dp(12));
        previewFrame.addView(fingerprintPreview, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // A thin horizontal gradient, transparent at both ends, that the animator moves up and
        // down over the preview.
        fingerprintScanLine = new View(this);
        GradientDrawable scanLineBg = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.TRANSPARENT, Color.parseColor("#FF38BDF8"), Color.TRANSPARENT});
        fingerprintScanLine.setBackground(scanLineBg);
        FrameLayout.LayoutParams scanParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(3));
        scanParams.leftMargin = dp(10);
        scanParams.rightMargin = dp(10);
        previewFrame.addView(fingerprintScanLine, scanParams);

        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(dp(230), dp(255));
        previewParams.topMargin = dp(20);
        panel.addView(previewFrame, previewParams);

        fingerprintOverlayMessage = overlayText("Hold your finger still while we capture it.", 15, "#FFCBD5E1", Gravity.CENTER);
        fingerprintOverlayMessage.setLineSpacing(0, 1.15f);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = dp(18);
        panel.addView(fingerprintOverlayMessage, messageParams);

        TextView privacy = overlayText("Image is used only for this scan and is not saved.", 12, "#FF64748B", Gravity.CENTER);
        LinearLayout.LayoutParams privacyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        privacyParams.topMargin = dp(9);
        panel.addView(privacy, privacyParams);

        enrollmentCancelButton = new Button(this);
        enrollmentCancelButton.setText("Cancel enrollment");
        enrollmentCancelButton.setTextSize(14);
        enrollmentCancelButton.setTextColor(Color.parseColor("#FFCBD5E1"));
        enrollmentCancelButton.setAllCaps(false);
        enrollmentCancelButton.setBackground(roundedBackground("#FF16283D", 12));
        enrollmentCancelButton.setVisibility(View.GONE);
        enrollmentCancelButton.setOnClickListener(view -> cancelFingerprintEnrollment());
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(48));
        cancelParams.topMargin = dp(18);
        panel.addView(enrollmentCancelButton, cancelParams);

        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                dp(390),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        panelParams.leftMargin = panelParams.rightMargin = dp(20);
        fingerprintOverlay.addView(panel, panelParams);

        rootContainer.addView(fingerprintOverlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Sweeps between 8 and 240 dp inside the 255 dp preview, reversing at each end and
        // repeating until showFingerprintResult or hideFingerprintOverlay cancels it.
        fingerprintScanAnimator = ObjectAnimator.ofFloat(
                fingerprintScanLine,
                View.TRANSLATION_Y,
                dp(8),
                dp(240));
        fingerprintScanAnimator.setDuration(1_150L);
        fingerprintScanAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        fingerprintScanAnimator.setRepeatMode(ObjectAnimator.REVERSE);
    }

    /**
     * Frames are dropped for a null image, a missing sensor or an enrollment whose three scans are
     * already in; outside enrollment, also while busy or cooling down; and whenever the last frame
     * was under 70 ms ago, which caps previews at about 14 per second. The bitmap is rendered on
     * the calling thread, and only the view updates go to the UI thread.
     */
    private void showFingerprintFrame(byte[] image) {
        if (image == null || fingerprintSensor == null || enrollmentProcessing) return;
        long now = System.currentTimeMillis();
        if (!isEnrolling && (normalScanProcessing || now < normalScanCooldownUntil)) return;
        if (now - lastPreviewFrameAt < 70L) return;
        lastPreviewFrameAt = now;

        try {
            final Bitmap bitmap = ToolUtils.renderCroppedGreyScaleBitmap(
                    image,
                    fingerprintSensor.getImageWidth(),
                    fingerprintSensor.getImageHeight());
            if (isEnrolling) latestEnrollmentBitmap = bitmap;
            runOnUiThread(() -> {
                // Each frame cancels any pending auto-hide, so the overlay stays up for as long as
                // frames keep arriving.
                fingerprintUiHandler.removeCallbacksAndMessages(null);
                fingerprintPreview.setImageBitmap(bitmap);
                if (isEnrolling) {
                    int collected;
                    synchronized (activeEnrollmentTemplates) {
                        collected = activeEnrollmentTemplates.size();
                    }
                    // Capped at 3, so a frame arriving after the third scan is accepted still
                    // reads "3 of 3".
                    int currentScan = Math.min(collected + 1, 3);
                    fingerprintOverlayTitle.setText("Enrollment scan " + currentScan + " of 3");
                    fingerprintOverlayMessage.setText("Keep the same finger flat and hold it still.");
                } else {
                    enrollmentCaptureStrip.setVisibility(View.GONE);
                    enrollmentCancelButton.setVisibility(View.GONE);
                    fingerprintScanLine.setVisibility(View.VISIBLE);
                    fingerprintOverlayTitle.setText("Reading fingerprint");
                    fingerprintOverlayMessage.setText("Hold your finger still while we capture it.");
                }
                // The fade-in starts only when the overlay is hidden, so a stream of frames
                // doesn't restart it.
                if (fingerprintOverlay.getVisibility() != View.VISIBLE) {
                    fingerprintOverlay.setAlpha(0f);
                    fingerprintOverlay.setVisibility(View.VISIBLE);
                    fingerprintOverlay.animate().alpha(1f).setDuration(140L).start();
                }
                if (!fingerprintScanAnimator.isStarted()) fingerprintScanAnimator.start();
            });
        } catch (Exception e) {
            Log.w(TAG, "Unable to render fingerprint preview", e);
        }
    }

    /**
     * Resets the slots and clears the preview before the fade-in, so nothing from a previous
     * session shows when enrollment opens.
     */
    private void showEnrollmentReady() {
        runOnUiThread(() -> {
            enrollmentUiHandler.removeCallbacksAndMessages(null);
            fingerprintUiHandler.removeCallbacksAndMessages(null);
            // The busy-flag reset of a recent normal scan was just cleared, so it is done here.
            normalScanProcessing = false;
            fingerprintPreview.setImageDrawable(null);
            resetEnrollmentCaptureSlots();
            enrollmentCaptureStrip.setVisibility(View.VISIBLE);
            enrollmentCancelButton.setVisibility(View.VISIBLE);
            fingerprintScanLine.setVisibility(View.VISIBLE);
            fingerprintOverlayTitle.setText("Enroll " + currentEnrollmentName);
            fingerprintOverlayMessage.setText("Place one finger flat on the reader. You’ll scan the same finger three times.");
            fingerprintOverlay.setAlpha(0f);
            fingerprintOverlay.setVisibility(View.VISIBLE);
            fingerprintOverlay.animate().alpha(1f).setDuration(140L).start();
            if (!fingerprintScanAnimator.isStarted()) fingerprintScanAnimator.start();
        });
    }

    /**
     * completedScans runs from 1 to 3 and marks slot completedScans - 1; for 2, slot index 1 gets
     * the check and the title reads "Scan 2 saved — 1 remaining".
     */
    private void showEnrollmentProgress(int completedScans) {
        runOnUiThread(() -> {
            markEnrollmentCaptureSlot(completedScans - 1, latestEnrollmentBitmap);
            enrollmentCancelButton.setVisibility(completedScans >= 3 ? View.GONE : View.VISIBLE);
            fingerprintOverlayTitle.setText(completedScans >= 3 ? "All 3 scans captured" : "Scan " + completedScans + " saved — " + (3 - completedScans) + " remaining");
            fingerprintOverlayMessage.setText(completedScans >= 3
                    ? "All scans captured. Creating the fingerprint profile…"
                    : "Lift your finger completely, then place the same finger again.");
        });
    }

    /**
     * Restores every slot to its numbered, unchecked look and clears latestEnrollmentBitmap, so
     * the first thumbnail can't come from an earlier session.
     */
    private void resetEnrollmentCaptureSlots() {
        latestEnrollmentBitmap = null;
        for (int i = 0; i < enrollmentCaptureSlots.length; i++) {
            enrollmentCaptureImages[i].setImageDrawable(null);
            enrollmentCaptureLabels[i].setText(String.valueOf(i + 1));
            enrollmentCaptureLabels[i].setTextSize(18);
            enrollmentCaptureLabels[i].setTextColor(Color.parseColor("#FF64748B"));
            enrollmentCaptureLabels[i].setGravity(Gravity.CENTER);
            enrollmentCaptureLabels[i].setPadding(0, 0, 0, 0);
            GradientDrawable slotBg = roundedBackground("#FF07111D", 12);
            slotBg.setStroke(dp(1), Color.parseColor("#445B708A"));
            enrollmentCaptureSlots[i].setBackground(slotBg);
        }
    }

    /**
     * An out-of-range index is ignored; a null bitmap still gets the check mark, just without a
     * thumbnail.
     */
    private void markEnrollmentCaptureSlot(int index, Bitmap scan) {
        if (index < 0 || index >= enrollmentCaptureSlots.length) return;
        if (scan != null) enrollmentCaptureImages[index].setImageBitmap(scan);
        enrollmentCaptureLabels[index].setText("✓");
        enrollmentCaptureLabels[index].setTextSize(25);
        enrollmentCaptureLabels[index].setTextColor(Color.parseColor("#FF22C55E"));
        enrollmentCaptureLabels[index].setGravity(Gravity.TOP | Gravity.RIGHT);
        enrollmentCaptureLabels[index].setPadding(0, dp(3), dp(7), 0);
        GradientDrawable completedBg = roundedBackground("#FF07111D", 12);
        completedBg.setStroke(dp(2), Color.parseColor("#FF22C55E"));
        enrollmentCaptureSlots[index].setBackground(completedBg);
    }

    /**
     * Hides the cancel button so an enrollment can't be canceled after its template has gone to
     * the page.
     */
    private void showEnrollmentSaving() {
        runOnUiThread(() -> {
            enrollmentCancelButton.setVisibility(View.GONE);
            fingerprintOverlayTitle.setText("Saving fingerprint…");
            fingerprintOverlayMessage.setText("The fingerprint profile is ready. Securely saving it to the employee record.");
        });
    }

    /** Finishes enrollment once the save has succeeded or failed. */
    public void completeFingerprintEnrollmentSave(boolean success, String message) {
        // Cancels the 15 s save timeout posted by completeEnrollment, shows the result, and leaves
        // enrollment mode after the same delay as the overlay's auto-hide; a null or blank message
        // is replaced by a default retry hint.
        enrollmentUiHandler.removeCallbacksAndMessages(null);
        if (success) {
            showFingerprintResult("Fingerprint enrolled", currentEnrollmentName + " can now use the fingerprint reader.", 1_700L);
            enrollmentUiHandler.postDelayed(() -> finishEnrollmentMode("Fingerprint reader ready"), 1_700L);
        } else {
            String detail = message == null || message.trim().isEmpty() ? "Please try enrollment again." : message;
            showFingerprintResult("Couldn’t save fingerprint", detail, 2_600L);
            enrollmentUiHandler.postDelayed(() -> finishEnrollmentMode("Fingerprint enrollment failed"), 2_600L);
        }
    }

    private void showFingerprintChecking() {
        runOnUiThread(() -> {
            fingerprintOverlayTitle.setText("Checking fingerprint…");
            fingerprintOverlayMessage.setText("Please keep your finger lifted while we find your profile.");
        });
    }

    /**
     * Common end state for every scan outcome: stops the scan animation, hides the line and
     * replaces any pending hide with a new one after durationMs.
     */
    private void showFingerprintResult(String title, String message, long durationMs) {
        runOnUiThread(() -> {
            enrollmentCancelButton.setVisibility(View.GONE);
            if (fingerprintScanAnimator != null) fingerprintScanAnimator.cancel();
            fingerprintScanLine.setVisibility(View.GONE);
            fingerprintOverlayTitle.setText(title);
            fingerprintOverlayMessage.setText(message);
            fingerprintUiHandler.removeCallbacksAndMessages(null);
            fingerprintUiHandler.postDelayed(this::hideFingerprintOverlay, durationMs);
        });
    }

    /**
     * Fades out in 160 ms and does nothing if the overlay isn't visible. The end action restores
     * alpha to 1, so the next show can start from a known value, and clears the preview and
     * enrollment strip.
     */
    private void hideFingerprintOverlay() {
        if (fingerprintOverlay == null || fingerprintOverlay.getVisibility() != View.VISIBLE) return;
        fingerprintOverlay.animate()
                .alpha(0f)
                .setDuration(160L)
                .withEndAction(() -> {
                    fingerprintOverlay.setVisibility(View.GONE);
                    fingerprintPreview.setImageDrawable(null);
                    enrollmentCaptureStrip.setVisibility(View.GONE);
                    fingerprintOverlay.setAlpha(1f);
                    if (fingerprintScanAnimator != null) fingerprintScanAnimator.cancel();
                })
                .start();
    }

    /**
     * 检查是否有存储权限
     */
    private void checkStoragePermission() {
        // Requests only the permissions still missing, under request code 9.
        List<String> lackPermissions = PermissionUtils.checkPermissions(
                this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        if (!lackPermissions.isEmpty()) {
            PermissionUtils.requestPermission(this, lackPermissions.toArray(new String[0]), 9);
        }
    }

    /**
     * 枚举指纹传感器设备
     *
     * @return 如果设备存在返回true，否则返回false
     */
    private boolean enumSensor() {
        // Returns true on the first supported reader and records its product ID in usb_pid as a
        // side effect; callers rely on that update before a permission request or sensor creation.
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            int vid = device.getVendorId();
            int pid = device.getProductId();
            // 只匹配支持的PID
            if (vid == ZKTECO_VID && (pid == LIVE20R_PID || pid == LIVE10R_PID)) {
                usb_pid = pid;
                return true;
            }
        }
        return false;
    }

    private void tryGetUSBPermission() {
        // 使用检测到的 VID/PID 初始化 USB 权限
        zkusbManager.initUSBPermission(ZKTECO_VID, usb_pid);
    }

    private void afterGetUsbPermission() {
        openDevice();
    }

    /**
     * 打开指纹设备
     */
    private void openDevice() {
        // Always runs on the main thread; a call from any other thread reposts itself there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(this::openDevice);
            return;
        }
        // Guards against a second open while one is running or done; every exit path below clears
        // openingDevice.
        if (bStarted || openingDevice) return;
        openingDevice = true;

        if (!enumSensor()) {
            isDeviceConnected = false;
            notifyWebDeviceStatus(false);
            textView.setText("Fingerprint reader not found — PIN entry is available");
            openingDevice = false;
            return;
        }
        // createFingerprintSensor destroys any earlier sensor first, so each open starts from a
        // new instance.
        createFingerprintSensor();

        try {
            // Open, attach both listeners, then start capture; only after all four succeed are the
            // reconnect state cleared and both heartbeats started.
            fingerprintSensor.open(deviceIndex);
            fingerprintSensor.setFingerprintCaptureListener(deviceIndex, fingerprintCaptureListener);
            fingerprintSensor.SetFingerprintExceptionListener(fingerprintExceptionListener);
            fingerprintSensor.startCapture(deviceIndex);
            bStarted = true;
            openingDevice = false;
            reconnectScheduled = false;
            reconnectHandler.removeCallbacks(reconnectRunnable);
            isDeviceConnected = true;
            textView.setText("✅ Device connected, capturing...");
            notifyWebDeviceStatus(true);

            // ✅ 启动定期心跳检测
            heartbeatHandler.removeCallbacks(heartbeatRunnable);
            // The first liveness probe comes two minutes after opening, while the UI heartbeat
            // sends the state right away.
            heartbeatHandler.postDelayed(heartbeatRunnable, 120_000);

            // UI heartbeat（设备打开成功后启动）
            uiHeartbeatHandler.removeCallbacks(uiHeartbeatRunnable);
            uiHeartbeatHandler.post(uiHeartbeatRunnable);

        } catch (FingerprintException e) {
            Log.e(TAG, "Unable to open fingerprint reader", e);
            isDeviceConnected = false;
            bStarted = false;
            openingDevice = false;
            notifyWebDeviceStatus(false);
            textView.setText("❌ Connection failed: " + e.getMessage());
            // After a failed open a reboot is attempted, the sensor is released, and a reconnect
            // is scheduled for 2.5 s later if the reader still enumerates.
            try { fingerprintSensor.openAndReboot(deviceIndex); } catch (FingerprintException rebootError) {
                Log.e(TAG, "Unable to reboot fingerprint reader", rebootError);
            }
            releaseFingerprintSensor();
            scheduleReconnect();
        }
    }

    /** 通知 JS 当前设备状态 */
    private void notifyWebDeviceStatus(boolean connected) {
        // Posted through the WebView, so it can be called from any thread.
        if (webView != null) {
            webView.post(() -> webView.evaluateJavascript(
                    "window.onDeviceStatusChanged && window.onDeviceStatusChanged(" + connected + ")",
                    null));
        }
    }

    private void scheduleReconnect() {
        // Skips the reconnect when one is already pending or the reader is gone; a later USB
        // arrival then starts the open again.
        if (reconnectScheduled || !enumSensor()) return;
        reconnectScheduled = true;
        reconnectHandler.removeCallbacks(reconnectRunnable);
        reconnectHandler.postDelayed(reconnectRunnable, 2_500L);
    }

    /** 创建指纹传感器对象（根据VID/PID进行配置） */
    private void createFingerprintSensor() {
        // Destroys any existing sensor before building one for the current usb_pid.
        if (fingerprintSensor != null) {
            FingprintFactory.destroy(fingerprintSensor);
            fingerprintSensor = null;
        }
        LogHelper.setLevel(6);
        Map<String, Object> fpConfig = new HashMap<>();
        fpConfig.put("param.key.vid", ZKTECO_VID);
        fpConfig.put("param.key.pid", usb_pid);
        fpConfig.put("template_type", 0);
        fingerprintSensor = FingprintFactory.createFingerprintSensor(getApplicationContext(), TransportType.USB, fpConfig);
    }

    /**
     * 根据采集到的指纹模板，在循环中循环验证
     * @param capturedBase64 采集到的指纹（Base64字符串）
     * @return 最佳匹配结果（ID + 姓名 + 分数）
     */
    private MatchResult findBestMatch(String capturedBase64) {
        // Decodes the capture, verifies it against every employee with a non-empty template and
        // keeps the highest score. It returns a result only when that score is at least 40 and
        // returns null otherwise, including for any decode or verify exception. With scores 12, 55
        // and 55, the second employee wins at 55.
        Log.e(TAG, "🔍 Starting findBestMatch()");
        Log.e(TAG, "capturedBase64 length = " + (capturedBase64 != null ? capturedBase64.length() : 0));

        try {
            byte[] captured = Base64.decode(capturedBase64, Base64.NO_WRAP);
            Log.e(TAG, "capturedTemplate bytes = " + captured.length);
            Log.e(TAG, "Total employees in list = " + employeeList.size());

            double bestScore = -1;
            EmployeeData bestEmployee = null;

            for (EmployeeData emp : employeeList) {
                Log.e(TAG, "Checking employee: " + emp.id + " - " + emp.name);

                if (emp.fingerprintTemplate == null || emp.fingerprintTemplate.isEmpty()) {
                    Log.e(TAG, "❌ No template found for this employee, skipping");
                    continue;
                }

                byte[] stored = Base64.decode(emp.fingerprintTemplate, Base64.NO_WRAP);
                Log.e(TAG, "storedTemplate bytes = " + stored.length);

                int score = ZKFingerService.verify(captured, stored);
                Log.e(TAG, "Match score with " + emp.name + " = " + score);

                // A strict comparison, so among equal scores the first employee in the list wins.
                if (score > bestScore) {
                    bestScore = score;
                    bestEmployee = emp;
                    Log.e(TAG, "➡️ New best match = " + emp.name + " (score " + (double) score + ")");
                }
            }

            if (bestEmployee != null) {
                Log.e(TAG, "🎯 Final best = " + bestEmployee.name + " with score " + bestScore);
                if (bestScore >= 40) {
                    Log.e(TAG, "✅ Match accepted (>= 40)");
                    return new MatchResult(bestEmployee.id, bestEmployee.name, bestScore);
                } else {
                    Log.e(TAG, "⚠️ Match rejected, score too low (< 40)");
                }
            } else {
                Log.e(TAG, "❌ No match found at all");
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ Error in findBestMatch()", e);
        }

        return null;
    }

    /**
     * 内部使用的结果类
     */
    private static class MatchResult {
        /**
         * Carries the winning employee and score from the matching thread to the UI code in
         * extractOK.
         */
        int id;
        String name;
        double score;
        MatchResult(int id, String name, double score) {
            this.id = id;
            this.name = name;
            this.score = score;
        }
    }

    /**
     * 关闭指纹设备
     */
    private void closeDevice() {
        // Cancels every timer, resets the scan gates, hides the overlay, stops capture if it was
        // started and closes and releases the sensor. The state is reset even if closing throws,
        // and any enrollment ends. It can also be called with no device open.
        uiHeartbeatHandler.removeCallbacks(uiHeartbeatRunnable);
        heartbeatHandler.removeCallbacks(heartbeatRunnable);
        reconnectHandler.removeCallbacks(reconnectRunnable);
        reconnectScheduled = false;
        normalScanProcessing = false;
        normalScanCooldownUntil = 0L;
        fingerprintUiHandler.removeCallbacksAndMessages(null);
        enrollmentUiHandler.removeCallbacksAndMessages(null);
        // Posted to the UI thread because hideFingerprintOverlay touches views.
        runOnUiThread(this::hideFingerprintOverlay);
        if (fingerprintSensor != null) {
            try {
                // stopCapture is called only once capture has started, while close is attempted
                // whenever a sensor object exists.
                if (bStarted) {
                    fingerprintSensor.stopCapture(deviceIndex);
                }
                fingerprintSensor.close(deviceIndex);
            } catch (Exception e) {
                Log.e(TAG, "Error closing device", e);
            }
        }
        bStarted = false;
        openingDevice = false;
        releaseFingerprintSensor();
        isDeviceConnected = false; // 标记为未连接
        finishEnrollmentMode("Fingerprint reader unavailable — PIN entry is available");
        notifyWebDeviceStatus(false);
    }

    /**
     * Destroys the sensor through the factory and drops the reference even if destroy throws.
     */
    private void releaseFingerprintSensor() {
        if (fingerprintSensor == null) return;
        try { FingprintFactory.destroy(fingerprintSensor); } catch (Exception e) {
            Log.w(TAG, "Error releasing fingerprint sensor", e);
        }
        fingerprintSensor = null;
    }
    /**
     * Requires an open, capturing reader and refuses to start a second enrollment while one is
     * running. It then resets the accepted scans and the debounce timer, opens the enrollment
     * overlay, and tells the page that enrollment is on with progress 0.
     */
    public void startFingerprintEnrollment(String employeeName) {
        if (!isDeviceConnected || fingerprintSensor == null || !bStarted) {
            showToastUi("⚠️ No fingerprint device connected");
            return;
        }
        if (isEnrolling) {
            showToastUi("Fingerprint enrollment is already running");
            return;
        }

        isEnrolling = true;
        enrollmentProcessing = false;
        currentEnrollmentName = employeeName == null || employeeName.trim().isEmpty()
                ? "Employee" : employeeName.trim();
        synchronized (activeEnrollmentTemplates) {
            activeEnrollmentTemplates.clear();
        }
        lastEnrollmentTemplateAt = 0L;
        showEnrollmentReady();
        runOnUiThread(() -> {
            textView.setText("Enrollment mode ready");
            webView.evaluateJavascript("window.__setEnrolling && window.__setEnrolling(true)", null);
            webView.evaluateJavascript("window.onEnrollmentProgress && window.onEnrollmentProgress(0)", null);
        });
    }
    /**
     * Applies a 700 ms debounce, a minimum quality and a same-finger check against the previous
     * accepted scan; rejected scans are not counted. After an accepted first scan of quality 50, a
     * second scan scoring 32 against it is rejected and the count stays at 1. The third accepted
     * scan starts the merge.
     */
    private void handleEnrollmentTemplate(byte[] fpTemplate) {
        if (!isEnrolling || enrollmentProcessing || fpTemplate == null) return;
        long now = System.currentTimeMillis();
        // The timestamp is updated before the quality check, so a rejected scan also starts a new
        // 700 ms window.
        if (now - lastEnrollmentTemplateAt < 700L) return;
        lastEnrollmentTemplateAt = now;

        final int templateQuality;
        try {
            templateQuality = ZKFingerService.getTemplateQuality(fpTemplate);
        } catch (Exception e) {
            Log.w(TAG, "Unable to measure enrollment template quality", e);
            showEnrollmentQualityRetry();
            return;
        }
        if (templateQuality < MIN_ENROLLMENT_TEMPLATE_QUALITY) {
            Log.i(TAG, "Enrollment scan rejected; template quality=" + templateQuality);
            showEnrollmentQualityRetry();
            return;
        }

        final int current;
        synchronized (activeEnrollmentTemplates) {
            if (!activeEnrollmentTemplates.isEmpty()) {
                byte[] previous = activeEnrollmentTemplates.get(activeEnrollmentTemplates.size() - 1);
                int crossScanScore = ZKFingerService.verify(previous, fpTemplate);
                // Each scan is compared only with the last accepted scan, not with all of them.
                if (crossScanScore < 40) {
                    runOnUiThread(() -> {
                        showToastUi("Use the same finger for all three scans");
                        textView.setText("Enrollment scan did not match — try the same finger again");
                    });
                    return;
                }
            }
            // Stores its own copy, so the list doesn't share the callback's array.
            activeEnrollmentTemplates.add(Arrays.copyOf(fpTemplate, fpTemplate.length));
            current = activeEnrollmentTemplates.size();
        }
        runOnUiThread(() -> {
            String msg = "🟡 Enrollment: scan " + current + " of 3 complete";
            textView.setText(msg);
            showEnrollmentProgress(current);
            webView.evaluateJavascript("window.onEnrollmentProgress && window.onEnrollmentProgress(" + current + ")", null);
        });

        // enrollmentProcessing is set before merging, so further templates and previews are
        // ignored; the merge works on a snapshot taken under the lock.
        if (current >= 3) {
            enrollmentProcessing = true;
            final ArrayList<byte[]> enrolledTemplates;
            synchronized (activeEnrollmentTemplates) {
                enrolledTemplates = new ArrayList<>(activeEnrollmentTemplates);
            }
            completeEnrollment(enrolledTemplates);
        } else {
            Log.i(TAG, "Enrollment scan captured; " + (3 - current) + " remaining");
        }
    }

    /**
     * Shows a retry message and, 1.8 s later, the prompt for the next scan, unless enrollment has
     * meanwhile ended or collected all three; with one accepted scan the prompt reads "Enrollment
     * scan 2 of 3".
     */
    private void showEnrollmentQualityRetry() {
        runOnUiThread(() -> {
            int current;
            synchronized (activeEnrollmentTemplates) {
                current = activeEnrollmentTemplates.size();
            }
            int nextScan = Math.min(current + 1, 3);
            fingerprintOverlayTitle.setText("Scan not clear enough");
            fingerprintOverlayMessage.setText("This scan was not saved. Lift your finger, then place the center of the same finger flat on the reader.");
            textView.setText("Enrollment scan was not clear enough — please try again");

            enrollmentUiHandler.removeCallbacksAndMessages(null);
            enrollmentUiHandler.postDelayed(() -> {
                if (!isEnrolling || enrollmentProcessing) return;
                fingerprintOverlayTitle.setText("Enrollment scan " + nextScan + " of 3");
                fingerprintOverlayMessage.setText("Place the same finger flat and hold it still until the scan is accepted.");
            }, 1_800L);
        });
    }

    /** Called by the overlay's Cancel button. */
    public void cancelFingerprintEnrollment() {
        // The overlay is hidden right away, and the page is told through __setEnrolling(false)
        // that enrollment has ended.
        finishEnrollmentMode("Enrollment canceled — fingerprint reader ready");
        hideFingerprintOverlay();
    }
    /**
     * Copies each of the first three scans into a zero-padded 2048-byte buffer, cutting longer
     * ones short, and merges them into one template; a positive return length means success. Fewer
     * than three scans throw inside the try and end in the error path. A template that passes the
     * duplicate check is sent to the page, and a 15 s timeout waits for
     * completeFingerprintEnrollmentSave.
     */
    private void completeEnrollment(ArrayList<byte[]> scans) {
        // ✅ 合并三次扫描为一个模板
        runOnUiThread(() -> {
            textView.setText("Processing fingerprint templates...");
            fingerprintOverlayTitle.setText("Creating fingerprint profile…");
            fingerprintOverlayMessage.setText("Combining the three scans into one secure template.");
        });
        try {

            byte[][] templates = new byte[3][2048];
            for (int i = 0; i < 3; i++) {
                byte[] src = scans.get(i);
                System.arraycopy(src, 0, templates[i], 0, Math.min(src.length, 2048));
            }

            byte[] mergedTemplate = new byte[2048];
            int mergedLen = ZKFingerService.merge(templates[0], templates[1], templates[2], mergedTemplate);

            if (mergedLen > 0) {
                // Only the first mergedLen bytes are encoded, leaving out the unused tail of the
                // buffer.
                String finalBase64 = Base64.encodeToString(mergedTemplate, 0, mergedLen, Base64.NO_WRAP);

                // ✅ 检查是否该指纹已经被使用
                boolean fingerprintAlreadyUsed = false;
                String usedByEmployee = "";
                double bestScore = 0.0;

                // An empty employee list skips the duplicate check.
                if (!employeeList.isEmpty()) {
                    byte[] incomingBytes = Base64.decode(finalBase64, Base64.NO_WRAP);
                    for (EmployeeData emp : employeeList) {
                        if (emp.fingerprintTemplate == null || emp.fingerprintTemplate.isEmpty()) continue;
                        byte[] storedBytes = Base64.decode(emp.fingerprintTemplate, Base64.NO_WRAP);
                        int score = ZKFingerService.verify(incomingBytes, storedBytes);
                        // This threshold of 60 is stricter than the 40 used for clock-in matches.
                        // The loop stops at the first employee reaching it, so bestScore is that
                        // employee's score and not necessarily the highest.
                        if (score >= 60) { // 阈值，可调
                            fingerprintAlreadyUsed = true;
                            usedByEmployee = emp.name;
                            bestScore = score;
                            break;
                        }
                    }
                }

                if (fingerprintAlreadyUsed) {
                    Log.w(TAG, "❌ This fingerprint is already enrolled for " + usedByEmployee + " (match score: " + bestScore + ")");
                    final String ownerName = usedByEmployee;
                    runOnUiThread(() -> {
                        showFingerprintResult("Fingerprint already enrolled", "This finger belongs to " + ownerName + ". Please use a different finger.", 2_600L);
                        // Leaves enrollment mode after the result has shown for as long as its
                        // auto-hide delay.
                        enrollmentUiHandler.postDelayed(() ->
                                finishEnrollmentMode("Fingerprint reader ready"), 2_600L);
                    });
                    return;
                }
                // ✅ 通过 JS 回调
                runOnUiThread(() -> {
                    try {
                        showEnrollmentSaving();

                        webView.evaluateJavascript(
                                "window.onFingerprintEnrollment && window.onFingerprintEnrollment('" + finalBase64 + "')",
                                null
                        );

                    } catch (Exception e) {
                        Log.e(TAG, "⚠️ WebView call failed (enrollment):", e);
                        completeFingerprintEnrollmentSave(false, "Could not send the fingerprint to the kiosk.");
                        return;
                    }
                    // Clears earlier enrollment timers and then waits 15 s; if the page hasn't
                    // answered through completeFingerprintEnrollmentSave by then, the save counts
                    // as failed. The check skips that if enrollment already ended another way.
                    enrollmentUiHandler.removeCallbacksAndMessages(null);
                    enrollmentUiHandler.postDelayed(() -> {
                        if (isEnrolling && enrollmentProcessing) {
                            completeFingerprintEnrollmentSave(false, "Saving took too long. Please check the connection and try again.");
                        }
                    }, 15_000L);
                });
            } else {
                Log.e(TAG, "❌ ZKFingerService.merge failed, code: " + mergedLen);
                runOnUiThread(() -> {
                    showFingerprintResult("Enrollment unsuccessful", "The three scans could not be combined. Please try again.", 2_600L);
                    enrollmentUiHandler.postDelayed(() ->
                            finishEnrollmentMode("Enrollment failed — fingerprint reader ready"), 2_600L);
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ Error merging fingerprint templates", e);
            runOnUiThread(() -> {
                showFingerprintResult("Enrollment unsuccessful", "The fingerprint reader encountered an error. Please try again.", 2_600L);
                enrollmentUiHandler.postDelayed(() ->
                        finishEnrollmentMode("Enrollment failed — fingerprint reader ready"), 2_600L);
            });
        }
    }

    /**
     * Can be called repeatedly: it clears timers, flags and scans and tells the page enrollment is
     * off. It doesn't hide the overlay, which is left to showFingerprintResult's auto-hide or an
     * explicit hideFingerprintOverlay.
     */
    private void finishEnrollmentMode(String status) {
        enrollmentUiHandler.removeCallbacksAndMessages(null);
        isEnrolling = false;
        enrollmentProcessing = false;
        synchronized (activeEnrollmentTemplates) {
            activeEnrollmentTemplates.clear();
        }
        runOnUiThread(() -> {
            textView.setText(status);
            webView.evaluateJavascript("window.__setEnrolling && window.__setEnrolling(false)", null);
        });
    }
    /**
     * Asks for USB permission only when the reader is idle, so resuming during an open or a
     * pending reconnect doesn't trigger a second request.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 只有当设备没打开、也没有正在打开、也没有排程重连时，才请求一次 USB 权限
        if (!bStarted && !openingDevice && !reconnectScheduled && enumSensor()) {
            tryGetUSBPermission();
        }
    }
    /**
     * Timers are removed first; the device is closed only if capture started, and the USB
     * permission receiver is unregistered last.
     */
    @Override
    protected void onDestroy() {
        // 移除所有回调
        heartbeatHandler.removeCallbacks(heartbeatRunnable);
        uiHeartbeatHandler.removeCallbacks(uiHeartbeatRunnable);
        reconnectHandler.removeCallbacks(reconnectRunnable);
        super.onDestroy();
        if (bStarted) {
            closeDevice();
        }
        zkusbManager.unRegisterUSBPermissionReceiver();
    }
    // 员工数据类
    public static class EmployeeData {
        /**
         * Employee record for matching; fingerprintTemplate is a Base64 string without line
         * breaks. The three-argument constructor turns a null template into an empty string, and
         * both matching loops skip empty templates.
         */
        public int id;
        public String name;
        public String fingerprintTemplate;

        public EmployeeData() {
            id = 0;
            name = "";
            fingerprintTemplate = "";
        }

        public EmployeeData(int id, String name, String fingerprintTemplate) {
            this.id = id;
            this.name = name;
            this.fingerprintTemplate = fingerprintTemplate == null ? "" : fingerprintTemplate;
        }
    }


}
