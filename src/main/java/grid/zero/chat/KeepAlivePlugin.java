/*
 * Exposes callable methods that start and stop ZeroPhantomService, which runs in a separate
 * process named after the package plus ":phantom", and that pass it credentials and foreground
 * state through intents with custom actions. Other methods report a health snapshot and device or
 * permission state, open system settings screens, switch call audio routing, toggle FLAG_SECURE,
 * and write base64 attachments to the cache before sharing them. The static fields
 * activePluginInstance and pendingLaunchIntent hold state shared across instances. A trusted
 * notification launch intent is emitted at once when the live instance has a notificationAction
 * listener, or kept until load() finds one or getPendingAction consumes it. Most methods report ok
 * true even when the underlying system call fails, because those failures are only logged.
 */
package grid.zero.chat;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONObject;

/**
 * KeepAlive 插件 — JS ↔ Phantom 进程通信桥梁
 */
@CapacitorPlugin(name = "KeepAlive")
public class KeepAlivePlugin extends Plugin {

    private static final String TAG = "KeepAlivePlugin";
    
    /**
     * Volatile because onAppIntent may read it from a different thread than the one running load()
     * and handleOnDestroy(). It is set in load() and cleared only by the same instance that set
     * it.
     */
    private static volatile KeepAlivePlugin activePluginInstance;
    /**
     * Holds at most one launch intent that arrived while no instance was registered; a newer
     * intent overwrites an older one. Each consumer clears it: load(), getPendingAction, or a
     * direct dispatch in onAppIntent.
     */
    private static volatile Intent pendingLaunchIntent;

    // =========================================================================
    // 后台保活服务控制
    // =========================================================================

    @PluginMethod
    public void start(PluginCall call) {
        // Starts the service with no action. Any failure is logged inside startPhantomDaemon, so
        // the reply always carries ok true.
        startPhantomDaemon(getContext());
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Context ctx = getContext();
        // Stops the service without first checking whether it runs; stopService on a service that
        // is not running has no effect.
        ctx.stopService(new Intent(ctx, ZeroPhantomService.class));
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @Override
    public void load() {
        super.load();
        // Registered before the pending intent is drained, so any onAppIntent arriving after this
        // point dispatches directly once the page listens, instead of queuing.
        activePluginInstance = this;
        
        // Drained only to a page that listens; otherwise the intent waits for getPendingAction.
        if (pendingLaunchIntent != null && hasListeners("notificationAction")) {
            // Repeats the trust check using this instance's context. An intent that fails the
            // check is dropped without being emitted.
            if (isNotificationActionIntent(getContext(), pendingLaunchIntent)) {
                dispatchPendingAction(pendingLaunchIntent);
            }
            // Cleared whether or not it was dispatched, so a later getPendingAction finds nothing
            // once load() has consumed the intent.
            pendingLaunchIntent = null;
        }
    }

    @Override
    public void handleOnDestroy() {
        // Clears the field only if it still points to this instance, so an older instance being
        // destroyed cannot unregister a newer one.
        if (activePluginInstance == this) {
            activePluginInstance = null;
        }
        super.handleOnDestroy();
    }

    public static void onAppIntent(Intent launchIntent) {
    }

    public static void onAppIntent(Context ctx, Intent launchIntent) {
        // An untrusted or non-action intent returns here and leaves any earlier pending intent
        // untouched.
        if (!isNotificationActionIntent(ctx, launchIntent)) return;
        // On a cold start the page has not loaded yet, so it has no listener and the intent is kept.
        if (activePluginInstance != null && activePluginInstance.hasListeners("notificationAction")) {
            activePluginInstance.dispatchPendingAction(launchIntent);
            // Also discards any older queued intent, so a stale action cannot be replayed later
            // through load() or getPendingAction.
            pendingLaunchIntent = null;
        } else {
            // No live instance or no listener, so the intent waits for the next load() or
            // getPendingAction. Only the latest one is kept.
            pendingLaunchIntent = launchIntent;
        }
    }

    /** 读取并清除启动时暂存的通知动作 */
    @PluginMethod
    public void getPendingAction(PluginCall call) {
        JSObject ret = new JSObject();
        // Reads the volatile field once into a local, so every extra comes from the same intent
        // even if another thread replaces it.
        Intent intent = pendingLaunchIntent;
        if (intent != null) {
            String action = intent.getAction();
            String callerDid = intent.getStringExtra("extra_caller_did");
            String callerName = intent.getStringExtra("extra_caller_name");
            String callId = intent.getStringExtra("extra_call_id");
            String callType = intent.getStringExtra("extra_call_type");
            String sdpOffer = intent.getStringExtra("extra_sdp_offer");
            // hasAction is true when the caller DID or the action is non-empty. An intent carrying
            // only extra_call_id with a null action yields hasAction false, although all six
            // fields are still filled.
            ret.put("hasAction", (callerDid != null && !callerDid.isEmpty()) || (action != null && !action.isEmpty()));
            // Missing values become empty strings, so the reply always has all six keys whenever
            // an intent was pending.
            ret.put("action", action != null ? action : "");
            ret.put("callerDid", callerDid != null ? callerDid : "");
            ret.put("callerName", callerName != null ? callerName : "");
            ret.put("callId", callId != null ? callId : "");
            ret.put("callType", callType != null ? callType : "");
            ret.put("sdpOffer", sdpOffer != null ? sdpOffer : "");
            // Reading consumes the intent, so a second call returns hasAction false.
            pendingLaunchIntent = null;
        } else {
            // With nothing pending, the reply carries only hasAction, not the six string keys.
            ret.put("hasAction", false);
        }
        call.resolve(ret);
    }

    private void dispatchPendingAction(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        String callerDid = intent.getStringExtra("extra_caller_did");
        String callerName = intent.getStringExtra("extra_caller_name");
        String callId = intent.getStringExtra("extra_call_id");
        String callType = intent.getStringExtra("extra_call_type");
        String sdpOffer = intent.getStringExtra("extra_sdp_offer");

        // Emits when either value is non-null, so an empty action string counts here.
        // getPendingAction treats the same intent differently, because it requires non-empty
        // values.
        if (callerDid != null || action != null) {
            JSObject ret = new JSObject();
            ret.put("action", action != null ? action : "");
            ret.put("callerDid", callerDid != null ? callerDid : "");
            ret.put("callerName", callerName != null ? callerName : "");
            ret.put("callId", callId != null ? callId : "");
            ret.put("callType", callType != null ? callType : "");
            ret.put("sdpOffer", sdpOffer != null ? sdpOffer : "");
            // Listeners receive the same six keys as getPendingAction under the event name
            // "notificationAction", but without hasAction.
            notifyListeners("notificationAction", ret);
        }
    }

    /**
     * 判断 Intent 是否为来自本应用通知的可信动作（接听来电、打开聊天或携带来电信息）。
     */
    private static boolean isNotificationActionIntent(Context ctx, Intent intent) {
        // A null context or intent rejects the intent before the trust check can run.
        if (intent == null || ctx == null) return false;
        // The trust decision is delegated entirely. Anything it rejects is never emitted or
        // queued.
        if (!ZeroNotificationManager.isTrustedInternalIntent(ctx, intent)) return false;

        String action = intent.getAction();
        // A plain launcher start is never treated as a notification action, even when it carries
        // caller extras.
        if (Intent.ACTION_MAIN.equals(action)) return false;

        String callerDid = intent.getStringExtra("extra_caller_did");
        String callId = intent.getStringExtra("extra_call_id");
        // && binds tighter than ||, so this reads as: accept action, or open-chat action, or a
        // non-empty caller DID, or a non-empty call id. For example, action null with
        // extra_call_id "c1" gives true, while action null with only an empty DID gives false.
        return ("grid.zero.chat.pure.ACTION_ACCEPT_CALL".equals(action)
            || "grid.zero.chat.pure.ACTION_OPEN_CHAT".equals(action)
            || callerDid != null
            && !callerDid.isEmpty()) || (callId != null
            && !callId.isEmpty());
    }

    /** 检查 Phantom 独立进程是否运行中 */
    
    public static boolean isPhantomProcessRunning(Context ctx) {
        // Any exception from the system service lookup falls through to false, so callers treat it
        // as not running.
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            // Builds an exact process name to compare against. For package a.b the target is
            // "a.b:phantom".
            String targetProcess = ctx.getPackageName() + ":phantom";
            // A null list, or no entry with exactly that name, results in false.
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes == null) return false;
            for (ActivityManager.RunningAppProcessInfo proc : processes) {
                if (targetProcess.equals(proc.processName)) {
                    return true;
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * 将主进程前台/后台状态通知给 Phantom 进程。
     * 仅在 Phantom 已运行时发送；若未运行则静默跳过。
     */
    public static void notifyPhantomForeground(Context ctx, boolean isForeground) {
        if (ctx == null) return;
        // Returns here when the process is not running, so a state update never starts the
        // service. setAppForeground depends on this.
        if (!isPhantomProcessRunning(ctx)) return;
        try {
            Intent intent = new Intent(ctx, ZeroPhantomService.class);
            intent.setAction("grid.zero.chat.pure.ACTION_PHANTOM_SET_FOREGROUND");
            intent.putExtra("extra_is_foreground", isForeground);
            // Uses plain startService even on API 26+. Throwable is caught because the platform
            // may refuse a background start, and that refusal is only logged.
            ctx.startService(intent);
        } catch (Throwable t) {
            android.util.Log.w(TAG, "notifyPhantomForeground skipped: " + t.getMessage());
        }
    }

    private void startPhantomDaemon(Context ctx) {
        try {
            Intent intent = new Intent(ctx, ZeroPhantomService.class);
            // From API 26 (O) the start is startForegroundService; older versions call startService
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }
        } catch (Exception e) {
            // Failures are logged only. start() replies ok true regardless.
            Log.w(TAG, "startPhantomDaemon error", e);
        }
    }

    /**
     * 读取 Phantom 健康指标快照，并附带当前设备与权限状态。
     */
    @PluginMethod
    public void getHealthStats(PluginCall call) {
        Context ctx = getContext();
        // Each key below is read with an opt default, so a snapshot missing a key reports 0,
        // false, an empty string, or 75.
        org.json.JSONObject stats = PhantomHealthStore.readSnapshot(ctx);
        boolean running = isPhantomProcessRunning(ctx);
        int sdkInt = Build.VERSION.SDK_INT;

        PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // A null PowerManager reports false here, whereas isIgnoringBatteryOptimizations treats a
        // null manager as true.
        boolean batteryWhitelisted = powerManager != null && powerManager.isIgnoringBatteryOptimizations(ctx.getPackageName());
        // Below API 31 (S) exact alarms need no user grant, so the default of true stands.
        boolean exactAlarmAllowed = true;
        if (sdkInt >= Build.VERSION_CODES.S) {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            exactAlarmAllowed = am != null && am.canScheduleExactAlarms();
        }

        JSObject ret = new JSObject();
        ret.put("running", running);
        ret.put("batteryWhitelisted", batteryWhitelisted);
        ret.put("exactAlarmAllowed", exactAlarmAllowed);

        ret.put("wsConnected", stats.optBoolean("wsConnected", false));
        ret.put("lastHeartbeatAt", stats.optLong("lastHeartbeatAt", 0L));
        ret.put("lastPongAt", stats.optLong("lastPongAt", 0L));
        ret.put("lastConnectedAt", stats.optLong("lastConnectedAt", 0L));
        ret.put("serviceStartCount", stats.optInt("serviceStartCount", 0));
        ret.put("unexpectedKillCount", stats.optInt("unexpectedKillCount", 0));
        ret.put("lastKillDetectedAt", stats.optLong("lastKillDetectedAt", 0L));
        ret.put("authFailReason", stats.optString("authFailReason", ""));
        // dozeIntervalSec falls back to 75 when the snapshot lacks it.
        ret.put("dozeIntervalSec", stats.optInt("dozeIntervalSec", 75));

        // Manufacturer, brand and SDK level are added so one call gives the device context for the
        // health values.
        String manufacturer = android.os.Build.MANUFACTURER;
        ret.put("manufacturer", manufacturer != null ? manufacturer : "");
        String brand = android.os.Build.BRAND;
        ret.put("brand", brand != null ? brand : "");
        ret.put("sdkInt", sdkInt);
        call.resolve(ret);
    }

    @PluginMethod
    public void getDeviceBrand(PluginCall call) {
        JSObject ret = new JSObject();
        String manufacturer = Build.MANUFACTURER;
        ret.put("manufacturer", manufacturer != null ? manufacturer : "");
        String brand = Build.BRAND;
        ret.put("brand", brand != null ? brand : "");
        String model = Build.MODEL;
        ret.put("model", model != null ? model : "");
        ret.put("sdkInt", Build.VERSION.SDK_INT);
        call.resolve(ret);
    }

    @PluginMethod
    public void canScheduleExactAlarms(PluginCall call) {
        // Stays false only if the check throws. Below API 31 no grant is needed, so canSchedule is
        // set to true.
        boolean canSchedule = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
                canSchedule = am != null && am.canScheduleExactAlarms();
            } else {
                canSchedule = true;
            }
        } catch (Exception ignored) {}
        JSObject ret = new JSObject();
        ret.put("canSchedule", canSchedule);
        call.resolve(ret);
    }

    @PluginMethod
    public void requestExactAlarmPermission(PluginCall call) {
        Context ctx = getContext();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Opens the per-app exact-alarm screen only on API 31+. Below that nothing opens,
                // but ok true is still sent, because the reply never reflects whether the user
                // granted anything.
                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                intent.setData(Uri.parse("package:" + ctx.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
            }
        } catch (Exception e) {
            // If the exact-alarm screen cannot start, the app details page is tried instead. A
            // second failure is ignored.
            Log.w(TAG, "requestExactAlarmPermission fallback to app settings", e);
            try {
                Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                fallback.setData(Uri.parse("package:" + ctx.getPackageName()));
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(fallback);
            } catch (Exception ignored) {}
        }
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void isRunning(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("running", isPhantomProcessRunning(getContext()));
        call.resolve(ret);
    }

    // =========================================================================
    // 网关凭据同步（DID + Token）到 Phantom 独立进程
    // =========================================================================

    /**
     * 将 Gateway WSS 地址、客户端 DID 和 Token 发送给 Phantom 服务。
     * 仅允许 wss:// 开头的网关地址。
     */
    @PluginMethod
    public void syncCredentials(PluginCall call) {
        // When gatewayUrl is absent the built-in wss default is used, so the check below passes.
        String gatewayUrl = call.getString("gatewayUrl", "wss://chat-gateway.example/ws");
        // clientPublicKey takes precedence. clientDid is read only when that key is missing or
        // empty.
        String clientDid = call.getString("clientPublicKey", "");
        if (clientDid == null || clientDid.isEmpty()) {
            clientDid = call.getString("clientDid", "");
        }
        String token = call.getString("token", "");
        
        // 强制安全性检查：只允许 wss:// 开头的安全传输通道凭据同步
        if (gatewayUrl == null || !gatewayUrl.startsWith("wss://")) {
            call.reject("Invalid gatewayUrl: wss:// required", null, null);
            return;
        }
        
        Context ctx = getContext();
        try {
            // 启动服务并投递新配置
            Intent intent = new Intent(ctx, ZeroPhantomService.class);
            // Unlike clearCredentials, this starts the service if it is not running, so the new
            // configuration always reaches it.
            intent.setAction("grid.zero.chat.pure.ACTION_PHANTOM_UPDATE_CONFIG");
            intent.putExtra("gateway_url", gatewayUrl);
            // Extra names client_did and auth_token match the preference keys that
            // clearCredentials removes directly.
            intent.putExtra("client_did", clientDid != null ? clientDid : "");
            intent.putExtra("auth_token", token != null ? token : "");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }
        } catch (Exception e) {
            // A failed start is logged, and the method still replies ok true.
            Log.w(TAG, "syncCredentials error", e);
        }
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    /**
     * 清理 Phantom 保存的客户端 DID 与登录 token
     */
    @PluginMethod
    public void clearCredentials(PluginCall call) {
        Context ctx = getContext();
        try {
            Intent intent = new Intent(ctx, ZeroPhantomService.class);
            intent.setAction("grid.zero.chat.pure.ACTION_PHANTOM_CLEAR_CREDENTIALS");
            
            // When the process is running the service clears its own state. Otherwise the
            // preference file is edited directly, so the values are gone at its next start.
            if (isPhantomProcessRunning(ctx)) {
                // 运行中则交由服务清理
                ctx.startService(intent);
            } else {
                // 未运行时直接清理其 SharedPreferences
                SharedPreferences phantomSP = ctx.getSharedPreferences("zero_phantom_prefs", Context.MODE_PRIVATE);
                // Only client_did and auth_token are removed; gateway_url stays. apply() writes
                // asynchronously.
                phantomSP.edit().remove("client_did").remove("auth_token").apply();
            }
        } catch (Exception e) {
            Log.w(TAG, "clearCredentials error", e);
        }
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    // =========================================================================
    // 电池优化白名单
    // =========================================================================

    @PluginMethod
    public void isIgnoringBatteryOptimizations(PluginCall call) {
        Context ctx = getContext();
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager is reported as already ignoring optimizations.
        boolean ignoring = pm == null || pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        JSObject ret = new JSObject();
        ret.put("isIgnoring", ignoring);
        call.resolve(ret);
    }

    @PluginMethod
    public void requestBatteryOptimizations(PluginCall call) {
        Context ctx = getContext();
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // Asks only when the app is not yet exempt. If the direct request screen cannot start, the
        // general optimization list is opened instead.
        if (pm != null && !pm.isIgnoringBatteryOptimizations(ctx.getPackageName())) {
            try {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + ctx.getPackageName()));
                getActivity().startActivity(intent);
            } catch (Exception e) {
                try {
                    Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    getActivity().startActivity(intent);
                } catch (Exception ignored) {}
            }
        }
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    // =========================================================================
    // 打开系统设置页
    // =========================================================================

    @PluginMethod
    public void openAutoStartSettings(PluginCall call) {
        Context ctx = getContext();
        // Null build fields become empty strings. For example, "Xiaomi" and "Redmi" combine to
        // "xiaomi redmi", which matches the first branch.
        String manufacturer = android.os.Build.MANUFACTURER != null ? android.os.Build.MANUFACTURER : "";
        String brand = android.os.Build.BRAND != null ? android.os.Build.BRAND : "";
        String lowerInfo = (manufacturer + " " + brand).toLowerCase();
        java.util.ArrayList<Intent> intentList = new java.util.ArrayList<>();
        
        // The first matching branch wins, so a string containing both "honor" and "huawei" takes
        // the honor branch.
        if (lowerInfo.contains("xiaomi") || lowerInfo.contains("redmi") || lowerInfo.contains("poco")) {
            intentList.add(new Intent().setComponent(new ComponentName(
                "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")));
        } else if (lowerInfo.contains("honor")) {
            intentList.add(new Intent().setComponent(new ComponentName(
                "com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity")));
            intentList.add(new Intent().setComponent(new ComponentName(
                "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")));
        } else if (lowerInfo.contains("huawei")) {
            intentList.add(new Intent().setComponent(new ComponentName(
                "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")));
            intentList.add(new Intent().setComponent(new ComponentName(
                "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")));
        } else if (lowerInfo.contains("oppo") || lowerInfo.contains("oneplus") || lowerInfo.contains("realme")) {
            intentList.add(new Intent().setComponent(new ComponentName(
                "com.oplus.safecenter", "com.oplus.safecenter.permission.startup.StartupAppListActivity")));
            intentList.add(new Intent().setComponent(new ComponentName(
                "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")));
            intentList.add(new Intent().setComponent(new ComponentName(
                "com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity")));
        } else if (lowerInfo.contains("vivo") || lowerInfo.contains("iqoo")) {
            intentList.add(new Intent().setComponent(new ComponentName(
                "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")));
            intentList.add(new Intent().setComponent(new ComponentName(
                "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")));
            intentList.add(new Intent().setComponent(new ComponentName(
                "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")));
            intentList.add(new Intent().setComponent(new ComponentName(
                "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity")));
        } else if (lowerInfo.contains("meizu")) {
            intentList.add(new Intent().setComponent(new ComponentName(
                "com.meizu.safe", "com.meizu.safe.security.SHOW_APPSEC")));
        } else if (lowerInfo.contains("samsung")) {
            intentList.add(new Intent().setComponent(new ComponentName(
                "com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity")));
        }

        // 无论品牌如何，都追加各厂商的通用候选页面作为后备
        intentList.add(new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")));
        // These fallbacks repeat several brand entries, so a device matching no branch still tries
        // each of these components in order.
        intentList.add(new Intent().setComponent(new ComponentName("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity")));
        intentList.add(new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")));
        intentList.add(new Intent().setComponent(new ComponentName("com.oplus.safecenter", "com.oplus.safecenter.permission.startup.StartupAppListActivity")));
        intentList.add(new Intent().setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")));
        intentList.add(new Intent().setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")));
        intentList.add(new Intent().setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")));

        boolean opened = false;
        // Tries the candidates in list order and stops at the first that starts. A component
        // missing on the device throws on start, and that exception moves the loop to the next
        // candidate.
        for (Intent intent : intentList) {
            try {
                // The flag is added inside the loop so that every candidate carries it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
                opened = true;
                break;
            } catch (Exception ignored) {}
        }

        // When no candidate opened, the app details page is the last resort.
        if (!opened) {
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + ctx.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
            } catch (Exception ignored) {}
        }
        // ok true does not tell which page, if any, actually opened.
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        Context ctx = getContext();
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + ctx.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "openAppSettings error", e);
        }
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        Context ctx = getContext();
        try {
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // API 26+ opens the app's notification page keyed by EXTRA_APP_PACKAGE; older
                // versions open the app details page.
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
            } else {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + ctx.getPackageName()));
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "openNotificationSettings error", e);
            try {
                // The fallback runs after any failure of the first attempt. Its own failure is
                // ignored.
                Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                fallback.setData(Uri.parse("package:" + ctx.getPackageName()));
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(fallback);
            } catch (Exception fallbackError) {
            }
        }
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void cancelCallNotification(PluginCall call) {
        Context ctx = getContext();
        // Cancellation is delegated, and the reply is ok true with no result from that call.
        ZeroNotificationManager.cancelIncomingCall(ctx);
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    /**
     * 根据通话状态切换系统音频模式与扬声器。
     */
    @PluginMethod
    public void setCallAudioRouting(PluginCall call) {
        // Both flags default to false, so an empty call restores normal audio.
        boolean inCall = call.getBoolean("inCall", false);
        boolean speaker = call.getBoolean("speaker", false);

        try {
            android.media.AudioManager am = (android.media.AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                if (inCall) {
                    // 进入通话模式
                    am.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
                    // The speaker choice applies only while in call mode.
                    am.setSpeakerphoneOn(speaker);
                } else {
                    // 通话结束后关闭扬声器并恢复普通模式
                    am.setSpeakerphoneOn(false);
                    // The speaker is turned off before the mode returns to normal, leaving no
                    // speaker routing after the call ends.
                    am.setMode(android.media.AudioManager.MODE_NORMAL);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "setCallAudioRouting error", e);
        }

        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    // =========================================================================
    // 截屏防护 (FLAG_SECURE)
    // =========================================================================

    @PluginMethod
    public void setScreenProtection(PluginCall call) {
        // Defaults to enabled when the key is absent, so an empty call turns protection on.
        boolean enabled = call.getBoolean("enabled", true);
        try {
            Context ctx = getContext();
            if (ctx != null) {
                SharedPreferences prefs = ctx.getSharedPreferences("ZeroGridPrefs", Context.MODE_PRIVATE);
                // Persisted first, so the stored choice follows the request even when no activity
                // is attached to change the window.
                prefs.edit().putBoolean("screen_protection_enabled", enabled).apply();
            }
            if (getActivity() != null) {
                // Window flags are changed on the UI thread. The reply below is sent before this
                // runs, so "protected" echoes the request rather than a confirmed window state.
                getActivity().runOnUiThread(() -> {
                    try {
                        if (enabled) {
                            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                            Log.i(TAG, "FLAG_SECURE enabled for screen capture protection");
                        } else {
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                            Log.i(TAG, "FLAG_SECURE cleared");
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Failed to toggle FLAG_SECURE", e);
                    }
                });
            }
            JSObject ret = new JSObject();
            ret.put("ok", true);
            ret.put("protected", enabled);
            call.resolve(ret);
        } catch (Exception e) {
            // Only failures in the preference write or in posting reach here. Errors inside the UI
            // task are logged, not reported.
            call.reject("Failed to set screen protection: " + e.getMessage(), null, null);
        }
    }

    // =========================================================================
    // 前后台生命周期通知
    // =========================================================================

    /**
     * 通知 Phantom 进程主进程的前后台状态。
     *
     * 本方法只更新 Phantom 服务状态，不主动拉起服务。
     */
    @PluginMethod
    public void setAppForeground(PluginCall call) {
        boolean isForeground = call.getBoolean("isForeground", true);
        // This only forwards the state and never starts the service, because the helper returns
        // early when the process is absent.
        notifyPhantomForeground(getContext(), isForeground);
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    // =========================================================================
    // 附件文件分享（保存到 App Cache 并唤醒系统分享面板）
    // =========================================================================

    @PluginMethod
    public void saveAndShareFile(PluginCall call) {
        // A missing fileName or mime falls back to a generic name and a binary type.
        String fileName = call.getString("fileName", "attachment");
        String mime = call.getString("mime", "application/octet-stream");
        String base64Data = call.getString("base64Data", "");

        // Missing or empty data is rejected before anything is written.
        if (base64Data == null || base64Data.isEmpty()) {
            call.reject("Empty file data", null, null);
            return;
        }

        try {
            Context ctx = getContext();
            // Every character outside ASCII letters, digits, dot, underscore, hyphen and the range
            // U+4E00 to U+9FA5 becomes "_", so "a/b c.pdf" becomes "a_b_c.pdf". Because no
            // separator survives, the file stays inside the shared directory.
            String safeFileName = fileName.replaceAll("[^a-zA-Z0-9._\\-\\u4e00-\\u9fa5]", "_");
            // replaceAll keeps the length, so the name is empty only when fileName was empty.
            if (safeFileName.isEmpty()) safeFileName = "attachment";
            
            File sharedDir = new File(ctx.getCacheDir(), "shared");
            if (!sharedDir.exists()) { sharedDir.mkdirs(); }
            // A file with the same sanitized name is overwritten.
            File file = new File(sharedDir, safeFileName);

            // Malformed base64 throws here, and the catch below turns that into a failed reply.
            byte[] bytes = android.util.Base64.decode(base64Data, android.util.Base64.DEFAULT);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bytes);
                fos.flush();
            }

            // The content URI uses the authority formed from the package name plus
            // ".fileprovider", so the file is shared without exposing its path.
            android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(mime);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // The read grant lets the chosen receiving app open the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            Intent chooser = Intent.createChooser(shareIntent, safeFileName);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // NEW_TASK is set because the start goes through the context rather than the activity.
            ctx.startActivity(chooser);

            JSObject ret = new JSObject();
            ret.put("ok", true);
            call.resolve(ret);
        } catch (Throwable e) {
            android.util.Log.w(TAG, "saveAndShareFile error", e);
            call.reject("saveAndShareFile failed: " + e.getMessage(), null, null);
        }
    }
}
