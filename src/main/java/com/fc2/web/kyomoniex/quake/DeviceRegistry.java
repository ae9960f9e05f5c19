/*
 * Keeps an in-memory registry of push registrations keyed by regId, a queue of registrations that
 * have a priority, and a count of the active ones, and sends commands to a remote registry through
 * RequestClient. The local mutators (registerFromMap, unregisterDevice, updatePriority and
 * resetPriority) all lock on DeviceRegistry.class. DeviceSyncTask holds the same lock when it
 * swaps in a newly built map, queue and count. Each remote call builds a JSON command string and
 * posts it with up to eleven attempts. The priority commands also parse the reply into a Priority.
 */
package com.fc2.web.kyomoniex.quake;

import com.fc2.web.kyomoniex.codec.JsonParser;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

public class DeviceRegistry {

  /**
   * Holds registrations with a positive priority. updatePriority pushes to the front, so the
   * latest change comes first. Entries are never removed here; superseded ones are only marked
   * deleted.
   */
  static LinkedList deviceQueue = new LinkedList();
  /**
   * Maps each regId to its PushRegistration. Unregistering marks the entry deleted instead of
   * removing it, so a lookup can return an inactive entry.
   */
  static HashMap deviceMap = new HashMap();
  /**
   * Counts active registrations only. It goes up for a new or revived entry and down when an
   * active one is marked deleted.
   */
  static int deviceCount = 0;
  /**
   * Read by DeviceSyncTask: at zero the next sync asks for the full list, and otherwise for a
   * diff. The task counts it down after each successful run.
   */
  static int syncCountdown = 0;
  /**
   * When true, DeviceSyncTask requests list_no_update pages, and this takes precedence over the
   * countdown.
   */
  static boolean listNoUpdate = false;

  private static final Runnable syncTask = new DeviceSyncTask();

  /**
   * Posts the given command and returns max_priority and current_priority from the JSON reply. A
   * missing key makes the Integer unboxing throw NullPointerException, which is rethrown as
   * IOException so callers handle a single failure type.
   */
  private static Priority requestPriority(StringBuilder request) throws IOException {
    int max_priority, current_priority;
    RequestClient client = new RequestClient();
    client.setRequest(request.toString());
    boolean posted = false;
    // Retry counts down from 10. A failure is reported and retried while retry is above zero, and
    // the failure at 0 is rethrown. That allows up to eleven posts, with notices Retry=10 down to
    // Retry=1.
    for (int retry = 10; !posted; retry--) {
      try {
        client.post();
        posted = true;
      } catch (IOException exception) {
        if (retry <= 0)
          throw exception;
        else
          EewHub.notifyPair("kyomoniex",
              "DveiceInfo server: Retry=" + retry + ", " + exception.getMessage());
      }
    }
    try {
      JsonParser parser = new JsonParser(client.getResponse());
      parser.parse();
      HashMap response = parser.getResult();
      max_priority = (Integer)(response.get("max_priority"));
      current_priority = (Integer)(response.get("current_priority"));
    } catch (NullPointerException e) {
      throw new IOException("Json Error: Null Pointer Exception");
    }
    return new Priority(max_priority, current_priority);
  }

  /**
   * Marks the registration deleted rather than removing it. Only an active entry decrements
   * deviceCount, so unregistering the same regId twice, or an unknown one, leaves the count
   * unchanged.
   */
  public static void unregisterDevice(String regId) {
    PushRegistration registration;
    synchronized (DeviceRegistry.class) {
      registration = (PushRegistration)deviceMap.get(regId);
      if (registration != null && registration.isActive()) {
        registration.markDeleted();
        deviceCount--;
      }
    }
    // The change hook runs outside the lock, and it runs even when nothing changed.
    onDeviceChanged();
  }

  /**
   * A registration that already has a positive priority is marked deleted and replaced by an
   * active copy carrying the new priority, so its earlier queue entry stays behind flagged
   * deleted. A registration with zero priority is updated in place. Either way the current object
   * goes to the front of deviceQueue. Unknown regIds are ignored.
   */
  public static void updatePriority(String regId, int priority) {
    synchronized (DeviceRegistry.class) {
      PushRegistration registration = (PushRegistration)deviceMap.get(regId);
      if (registration != null) {
        if (registration.getPriority() > 0) {
          PushRegistration newRegistration = registration.copy();
          registration.markDeleted();
          newRegistration.setPriority(priority);
          newRegistration.setActive(true);
          deviceMap.put(regId, newRegistration);
          deviceQueue.addFirst(newRegistration);
        } else {
          registration.setPriority(priority);
          deviceQueue.addFirst(registration);
        }
      }
    }
  }

  /**
   * Asks the remote registry to register regId with pga and wakeup, using the same retry pattern
   * as requestPriority. The reply is not read.
   */
  public static void registerRemote(String regId, int pga, boolean wakeup) throws IOException {
    RequestClient client = new RequestClient();
    client.setRequest(
        "{\"command\":\"regist\",\"regid\":\"" + regId + "\",\"pga\":"
        + pga + ",\"wakeup\":"+ wakeup +"}");
    boolean posted = false;
    for (int retry = 10; !posted; retry--) {
      try {
        client.post();
        posted = true;
      } catch (IOException exception) {
        if (retry <= 0)
          throw exception;
        else
          EewHub.notifyPair("kyomoniex",
              "DveiceInfo server: Retry=" + retry + ", " + exception.getMessage());
      }
    }
  }

  public static void registerFromMap(HashMap registerMap) {
    String regId = (String)registerMap.get("regid");
    // pga and wakeup are unboxed before locking, so a map missing either key throws
    // NullPointerException and changes nothing.
    int pga = (Integer)registerMap.get("pga");
    boolean wakeup = (Boolean)registerMap.get("wakeup");
    synchronized (DeviceRegistry.class) {
      PushRegistration registration = (PushRegistration)deviceMap.get(regId);
      // An active entry is updated in place and deviceCount stays the same. A missing or deleted
      // entry is replaced by a new one built from the whole map and counted, so re-registering
      // after unregisterDevice raises the count by one again.
      if (registration != null && registration.isActive()) {
        registration.setPga(pga);
        registration.setWakeup(wakeup);
      } else {
        registration = PushRegistration.fromMap(registerMap);
        deviceMap.put(regId, registration);
        deviceCount++;
      }
    }
    onDeviceChanged();
  }

  /**
   * Sends currency as the old_priority field of a buy_priority command and returns the priorities
   * from the reply.
   */
  public static Priority buyPriority(String regId, int currency) throws IOException {
    return requestPriority(new StringBuilder()
      .append("{\"command\":\"buy_priority\"")
      .append(",\"regid\":\"").append(regId).append("\"")
      .append(",\"old_priority\":").append(currency).append("}")
    );
  }

  /**
   * Sets the priority to 0 but leaves the object in deviceQueue. A later updatePriority on it then
   * updates in place instead of copying.
   */
  public static void resetPriority(String regId) {
    PushRegistration registration;
    synchronized (DeviceRegistry.class) {
      registration = (PushRegistration)deviceMap.get(regId);
      if (registration != null)
        registration.setPriority(0);
    }
  }

  /**
   * Sends the requested value as current_priority and returns the priorities the remote side
   * reports.
   */
  public static Priority setPriority(String regId, int newPriority) throws IOException {
    return requestPriority(new StringBuilder()
      .append("{\"command\":\"set_priority\"")
      .append(",\"regid\":\"").append(regId).append("\"")
      .append(",\"current_priority\":").append(newPriority).append("}")
    );
  }

  /**
   * Sends a remove command with the same retries; the reply is not read.
   */
  public static void removeRemote(String regId) throws IOException {
    RequestClient client = new RequestClient();
    client.setRequest(
        "{\"command\":\"remove\",\"regid\":\"" + regId + "\"}");
    boolean posted = false;
    for (int retry = 10; !posted; retry--) {
      try {
        client.post();
        posted = true;
      } catch (IOException exception) {
        if (retry <= 0)
          throw exception;
        else
          EewHub.notifyPair("kyomoniex",
              "DveiceInfo server: Retry=" + retry + ", " + exception.getMessage());
      }
    }
  }

  public static Priority getPriority(String regId) throws IOException {
    return requestPriority(new StringBuilder()
      .append("{\"command\":\"get_priority\"")
      .append(",\"regid\":\"").append(regId).append("\"}")
    );

  }

  /**
   * Hook called after every registry change and at the end of each sync. Its body is empty.
   */
  static void onDeviceChanged() {
  }

  /**
   * Uses the same post and retry loop as the other calls and returns the whole parsed reply map. A
   * NullPointerException while parsing becomes an IOException.
   */
  public static HashMap getInfo(String regId) throws IOException {
    RequestClient client = new RequestClient();
    client.setRequest("{\"command\":\"get_info\",\"regid\":\"" + regId + "\"}");
    boolean posted = false;
    for (int retry = 10; !posted; retry--) {
      try {
        client.post();
        posted = true;
      } catch (IOException exception) {
        if (retry <= 0)
          throw exception;
        else
          EewHub.notifyPair("kyomoniex",
              "DveiceInfo server: Retry=" + retry + ", " + exception.getMessage());
      }
    }
    try {
      JsonParser parser = new JsonParser(client.getResponse());
      parser.parse();
      return parser.getResult();
    } catch (NullPointerException e) {
      throw new IOException("Json Error: Null Pointer Exception");
    }
  }

}
