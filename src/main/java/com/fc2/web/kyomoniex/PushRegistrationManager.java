/*
 * Keeps this device's push registration in step with AppState.debugMode. Release mode wants the
 * device registered with GCM and with the notification server behind DeviceRegistry, while debug
 * mode wants both registrations removed. Progress is stored in one SharedPreferences file under
 * two int keys, written before and after each step so that an interrupted step can be resumed.
 * syncRegistration reads these keys and starts whichever step is missing. The GcmRegistration
 * overrides registerOnServer and unregisterOnServer carry the chain on to the server, and failures
 * end in a notification.
 */
package com.fc2.web.kyomoniex;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fc2.web.kyomoniex.lib.GcmRegistration;
import com.fc2.web.kyomoniex.quake.DeviceRegistry;
import com.fc2.web.kyomoniex.quake.Priority;

import java.io.IOException;
import java.util.HashMap;

class PushRegistrationManager extends GcmRegistration {
  /**
   * One lazily created instance is shared by every caller of getInstance, so a registrationId set
   * through one caller is seen by the others.
   */
  private static PushRegistrationManager instance = null;
  /**
   * In-memory ID: filled by syncRegistration or registerOnServer and cleared to null after a
   * server unregister. Server calls and isRegistered read this field, not the stored ID.
   */
  private String registrationId;

  private PushRegistrationManager() {
  }

  static PushRegistrationManager getInstance() {
    if(instance == null)
      instance = new PushRegistrationManager();
    return instance;
  }

  @Override
  protected void onResult(int resultCode, String message) {
  }

  static void showNotificationFromResources(int titleId, int textId, Context context) {
    showNotification(context.getString(titleId), context.getString(textId), context);
  }

  static void showNotification(String title, String text, Context context) {
    // Android 12 and later require the mutability flag beside FLAG_UPDATE_CURRENT. Every
    // notification uses id 50, so each one replaces the previous.
    PendingIntent pendingintent = PendingIntent.getActivity(context, 0, new Intent(context, KyoshinMonitorEx.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification notification = (new android.support.v4.app.NotificationCompat.Builder(context)).setSmallIcon(R.drawable.icon32).setContentIntent(pendingintent).setContentTitle(title).setTicker(title).setContentText(text).setAutoCancel(true).build();
    ((NotificationManager)context.getSystemService("notification")).notify(50, notification);
  }

  static void showNotificationWithMessage(int titleId, String message, Context context) {
    showNotification(context.getString(titleId), message, context);
  }

  /**
   * Each code picks the title string, the caller's message becomes the body, and unknown codes
   * fall back to push_regist_error. Code 1 comes from GcmRegisterTask and code 3 from
   * GcmUnregisterTask.
   */
  @Override
  protected void onError(int errorCode, String message, Context context) {
    switch(errorCode) {
      case -1:
        showNotificationWithMessage(R.string.device_doesnot_support_push_notification, message, context);
        break;

      case 1:
        showNotificationWithMessage(R.string.notification_server_regist_error, message, context);
        break;

      case 3:
        showNotificationWithMessage(R.string.notification_server_unregist_error, message, context);
        break;

      case 0:
        showNotificationWithMessage(R.string.gcm_server_regist_error, message, context);
        break;

      case 2:
        showNotificationWithMessage(R.string.gcm_server_unregist_error, message, context);
        break;

      default:
        showNotificationWithMessage(R.string.push_regist_error, message, context);
        break;
    }
  }

  /**
   * Decides the next step from the two stored statuses. In release mode, a missing stored ID or a
   * GCM status other than 3 restarts GCM registration; otherwise a server status other than 3
   * reruns only the server step on a GcmRegisterTask. Debug mode mirrors this toward 0 with
   * unregistering. Example: with the ID present, GCM at 3 and server at 1 after a failed request,
   * only GcmRegisterTask runs. Nothing happens when checkPlayServices returns false.
   */
  void syncRegistration(Activity activity) {
    android.content.SharedPreferences sharedpreferences = activity.getSharedPreferences("com.fc2.web.kyomoniex.KyoshinMonitorEx.4", 0);
    // Missing keys read as 0, the value written once unregistration has finished.
    int gcmStatus = sharedpreferences.getInt("GCM_Server_Access_In_Progress", 0);
    int serverStatus = sharedpreferences.getInt("Registration_Server_Access_In_Progress", 0);
    if(checkPlayServices(activity)) {
      registrationId = getRegistrationId(activity);
      if(!AppState.debugMode) {
        if(registrationId.equals("") || gcmStatus != 3)
          registerGcm(activity);
        else
        if(serverStatus != 3)
        {
          GcmRegisterTask gcmregistertask = new GcmRegisterTask(this);
          android.content.Context acontext[] = {
            activity
          };
          gcmregistertask.execute(acontext);
        }
      } else
      if(AppState.debugMode)
        if(!registrationId.equals("") || gcmStatus != 0)
          markGcmUnregistering(activity);
        else
        if(serverStatus != 0)
        {
          GcmUnregisterTask gcmunregistertask = new GcmUnregisterTask(this);
          android.content.Context acontext1[] = {
            activity
          };
          gcmunregistertask.execute(acontext1);
        }
    }
  }

  /**
   * Stores status before calling unregister, and commit writes synchronously, so
   * unregisterOnServer finds the value: 2 means only remove the server registration, 4 means
   * remove it and then register again.
   */
  private void unregisterGcm(Context context, int status) {
    android.content.SharedPreferences sharedpreferences = context.getSharedPreferences("com.fc2.web.kyomoniex.KyoshinMonitorEx.4", 0);
    android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
    editor.putInt("GCM_Server_Access_In_Progress", status);
    editor.commit();
    unregister(context);
  }

  /**
   * Status 1 is stored before register starts. If registerOnServer never runs, it stays 1, and the
   * next syncRegistration, seeing a value other than 3, starts over.
   */
  private void registerGcm(Context context) {
    android.content.SharedPreferences sharedpreferences = context.getSharedPreferences("com.fc2.web.kyomoniex.KyoshinMonitorEx.4", 0);
    android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
    editor.putInt("GCM_Server_Access_In_Progress", 1);
    editor.commit();
    register(context, "YOUR_GCM_SENDER_ID");
  }

  private void markGcmUnregistering(Context context) {
    unregisterGcm(context, 2);
  }

  /**
   * Status 4 turns the unregister into a full cycle: GCM unregister, then server removal, then
   * registerGcm.
   */
  private void markGcmRegistering(Context context) {
    unregisterGcm(context, 4);
  }

  /**
   * Marks the GCM step as 3 before contacting the server, so a server failure leaves GCM at 3 and
   * server at 1, and the next syncRegistration retries only the server step. The IOException
   * propagates to the caller.
   */
  @Override
  protected void registerOnServer(Context context, String registrationId) throws IOException {
    android.content.SharedPreferences sharedpreferences = context.getSharedPreferences("com.fc2.web.kyomoniex.KyoshinMonitorEx.4", 0);
    android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
    editor.putInt("GCM_Server_Access_In_Progress", 3);
    editor.commit();
    this.registrationId = registrationId;
    // registerWithServerAndNotify only forwards to registerWithServer(context, true), which
    // registers with the notification server and shows the completion notice.
    registerWithServerAndNotify(context);
  }

  /**
   * Server status is 1 during the request and becomes 3 only after registerRemote returns, so an
   * IOException leaves it at 1. flag only controls the completion notice. With priority delivery
   * on, the level is then sent through the String overload, and its Priority result is dropped.
   */
  void registerWithServer(Context context, boolean flag) throws IOException {
    android.content.SharedPreferences sharedpreferences = context.getSharedPreferences("com.fc2.web.kyomoniex.KyoshinMonitorEx.4", 0);
    android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
    editor.putInt("Registration_Server_Access_In_Progress", 1);
    editor.commit();
    DeviceRegistry.registerRemote(registrationId, AppConfig.notificationCondition.getConditionValue(), AppConfig.bholeAccNotification.getAccValue());
    editor = sharedpreferences.edit();
    editor.putInt("Registration_Server_Access_In_Progress", 3);
    editor.commit();
    if(flag) {
      showNotificationFromResources(R.string.registeration_complete, R.string.start_to_receive_push_notification, context);
    }
    if(AppConfig.isPriorityDelivery()) {
      getServerRegistration(registrationId, AppConfig.priorityDelivery.getPriorityLevel());
    }
  }

  /**
   * Mirrors registerWithServer toward 0: the status is 2 during the request and 0 after it, so a
   * failed removal leaves 2 and debug-mode syncRegistration retries it. The field is cleared and
   * the notice shown only on success.
   */
  void unregisterWithServer(String unregisteredId, Context context) throws IOException {
    android.content.SharedPreferences sharedpreferences = context.getSharedPreferences("com.fc2.web.kyomoniex.KyoshinMonitorEx.4", 0);
    android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
    editor.putInt("Registration_Server_Access_In_Progress", 2);
    editor.commit();
    DeviceRegistry.removeRemote(unregisteredId);
    editor = sharedpreferences.edit();
    editor.putInt("Registration_Server_Access_In_Progress", 0);
    editor.commit();
    registrationId = null;
    showNotificationFromResources(R.string.unregisteration_complete, R.string.stop_to_receive_push_notification, context);
  }

  /**
   * Forces a GCM unregister on each call: status 4 registers again afterwards in release mode, and
   * status 2 leaves the device unregistered in debug mode.
   */
  void refreshOnActivityStart(Activity activity) {
    checkPlayServices(activity);
    if(!AppState.debugMode)
      markGcmRegistering(activity);
    else
    if(AppState.debugMode)
      markGcmUnregistering(activity);
  }

  void registerWithServerAndNotify(Context context) throws IOException {
    registerWithServer(context, true);
  }

  /**
   * Reads the status set by unregisterGcm, defaulting to 2 when absent, and stores 0 before the
   * server call. Status 4 removes the server registration and then starts registerGcm, 2 only
   * removes it, and any other value makes no server call.
   */
  @Override
  protected void unregisterOnServer(Context context, String registrationId) throws IOException {
    android.content.SharedPreferences sharedpreferences = context.getSharedPreferences("com.fc2.web.kyomoniex.KyoshinMonitorEx.4", 0);
    int gcmStatus = sharedpreferences.getInt("GCM_Server_Access_In_Progress", 2);
    android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
    editor.putInt("GCM_Server_Access_In_Progress", 0);
    editor.commit();
    if(gcmStatus == 4) {
      unregisterWithServer(registrationId, context);
      registerGcm(context);
    } else
    if(gcmStatus == 2)
      unregisterWithServer(registrationId, context);
  }

  /**
   * Reads only the in-memory field, so a new instance reports false until syncRegistration or
   * registerOnServer sets it.
   */
  boolean isRegistered() {
    return registrationId != null && !registrationId.equals("");
  }

  /**
   * Re-sends the registration without the completion notice; a failure becomes a notification
   * instead of an exception.
   */
  void registerSilently(Context context) {
    try {
      registerWithServer(context, false);
    } catch(IOException ioexception) {
      showNotificationWithMessage(R.string.cannot_update_notificaton_server, ioexception.getMessage(), context);
    }
  }

  void unregisterAll(Context context) throws IOException {
    unregisterWithServer(registrationId, context);
  }

  Priority fetchRegistrationInfo(Context context) throws IOException {
    return DeviceRegistry.getPriority(getRegistrationId(context));
  }

  /**
   * The Context overload sends the stored ID to buyPriority, and the String overload sends the
   * given ID to setPriority; registerWithServer uses the String overload.
   */
  Priority getServerRegistration(Context context, int i) throws IOException {
    String s = getRegistrationId(context);
    Priority priority = DeviceRegistry.buyPriority(s, i);
    return priority;
  }

  Priority getServerRegistration(String s, int i) throws IOException {
    Priority priority = DeviceRegistry.setPriority(s, i);
    return priority;
  }

  /**
   * Never throws. An empty stored ID gives only a message entry, an IOException replaces the map
   * with message and error entries, and otherwise the map from DeviceRegistry.getInfo is returned.
   */
  HashMap getRegistrationInfo(Context context) {
    HashMap hashmap = new HashMap();
    String s = getRegistrationId(context);
    if(!s.equals(""))
      try {
        hashmap = DeviceRegistry.getInfo(s);
      } catch(IOException ioexception) {
        hashmap = new HashMap();
        hashmap.put("message", context.getString(R.string.cannot_access_notification_server));
        hashmap.put("error", ioexception.getMessage());
      }
    else
      hashmap.put("message", context.getString(R.string.not_register_in_notification_server));
    return hashmap;
  }

}
