/*
 * Brings DeviceRegistry in line with the remote registry in one run. It requests a paged full
 * list, a paged list_no_update listing, or a diff, and merges paged replies into one response
 * before applying it. A full reply becomes a fresh map, priority queue and count, built without
 * holding the lock and then swapped into DeviceRegistry under its class lock. A diff reply is
 * replayed through registerFromMap, unregisterDevice, updatePriority and resetPriority.
 * DeviceRegistry.syncCountdown chooses between full and diff and moves only after a successful
 * run.
 */
package com.fc2.web.kyomoniex.quake;

import com.fc2.web.kyomoniex.codec.JsonParser;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

 class DeviceSyncTask implements Runnable {
    @Override
    public void run() {
      // Page size for list requests. A page with this many entries in either list means more pages
      // follow.
      final int maxEntryCount = 10000;
      RequestClient client = new RequestClient();
      int index = 0, retry;
      HashMap response = null;
      try {
        // Only full replies can span pages; any other info value ends the loop after one request.
        for (boolean needMore = true; needMore;) {
          StringBuilder request = new StringBuilder();
          request.append("{\"command\":");
          // list_no_update wins over the countdown. Without it, a zero countdown asks for the full
          // list and any other value asks for a diff.
          if (DeviceRegistry.listNoUpdate) {
            request.append("\"list_no_update\"")
              .append(",\"index\":").append(index)
              .append(",\"count\":").append(maxEntryCount);
          } else if (DeviceRegistry.syncCountdown == 0) {
              request.append("\"list\"")
                .append(",\"index\":").append(index)
                .append(",\"count\":").append(maxEntryCount);
          } else {
            request.append("\"list_diff\"");
          }
          request.append("}");
          client.setRequest(request.toString());
          boolean posted = false;
          // Five retries allow up to six posts before the exception reaches the outer catch.
          for (retry = 5; !posted; retry--) {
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
          JsonParser parser = new JsonParser(client.getResponse());
          parser.parse();
          HashMap partiallyResponse = parser.getResult();
          String partialInfo = (String)(partiallyResponse.get("info"));
          Integer partialIndex = (Integer)(partiallyResponse.get("index"));
          if (partialInfo.equals("full")) {
            Integer partialDeviceCount = (Integer)(partiallyResponse.get("device_list_count"));
            Integer partialPriorityCount = (Integer)(partiallyResponse.get("priority_list_count"));
            // The first page becomes the merged response, and later pages append their device_list
            // and priority_list to it.
            if (response == null) {
              response = partiallyResponse;
            } else {
              if (partialDeviceCount > 0) {
                ArrayList devices = (ArrayList)(response.get("device_list"));
                devices.addAll((ArrayList)(partiallyResponse.get("device_list")));
                response.put("device_list", devices);
                // The count becomes the page's index plus its entries. For example, a second page
                // at index 10000 carrying 3000 devices makes device_list_count 13000.
                response.put("device_list_count", partialIndex + partialDeviceCount);
              }
              if (partialPriorityCount > 0) {
                ArrayList priorities = (ArrayList)(response.get("priority_list"));
                priorities.addAll((ArrayList)(partiallyResponse.get("priority_list")));
                response.put("priority_list", priorities);
                response.put("priority_list_count", partialIndex + partialPriorityCount);
              }
            }
           // Another page is requested when either list filled the page. With 10000 devices and
           // 200 priorities on page one, index moves to 10000 and the loop continues; with 9999
           // and 200 it stops.
           if (partialIndex != null && (partialDeviceCount >= maxEntryCount || partialPriorityCount >= maxEntryCount)) {
             index += maxEntryCount;
             needMore = true;
           } else {
             needMore = false;
           }
          } else {
            needMore = false;
            response = partiallyResponse;
          }
        }
        String info = (String)(response.get("info"));
        if (info == null || info.equals("full")) {
          ArrayList deviceList = (ArrayList)(response.get("device_list"));
          int newDeviceCount = 0;
          // The initial capacity is 15000, or the current map's size plus 100 when that map is
          // larger, so a registry of 20000 sizes the new map at 20100.
          int mapSize = 15000;
          if (DeviceRegistry.deviceMap != null && DeviceRegistry.deviceMap.size() > 15000) {
            mapSize = DeviceRegistry.deviceMap.size() + 100;
          }
          HashMap newDeviceMap = new HashMap(mapSize);
          // Every listed device is counted, so a duplicate regId overwrites its map entry but
          // still adds to newDeviceCount.
          if (deviceList != null)
            for (Iterator i = deviceList.iterator(); i.hasNext();) {
              HashMap map = (HashMap)(i.next());
              PushRegistration registration = PushRegistration.fromMap(map);
              newDeviceMap.put(registration.getRegId(), registration);
              newDeviceCount++;
            }
          LinkedList newDeviceQueue = new LinkedList();
          ArrayList priorityList = (ArrayList)(response.get("priority_list"));
          if (priorityList != null)
            for (Iterator i = priorityList.iterator(); i.hasNext();) {
              HashMap map = (HashMap)(i.next());
              String regId = (String)(map.get("regid"));
              int priority = (Integer)(map.get("priority"));
              // Only positive priorities for regIds present in the new map enter the queue, and
              // they keep the list's order.
              if (priority > 0) {
                PushRegistration registration = (PushRegistration)(newDeviceMap.get(regId));
                if (registration != null) {
                  registration.setPriority(priority);
                  newDeviceQueue.add(registration);
                }
              }
            }
          // Map, queue and count are replaced together under the lock used by DeviceRegistry's
          // mutators, so those mutators never see a mix of old and new state.
          synchronized (DeviceRegistry.class) {
            DeviceRegistry.deviceQueue = newDeviceQueue;
            DeviceRegistry.deviceMap = newDeviceMap;
            DeviceRegistry.deviceCount = newDeviceCount;
          }
          EewHub.notifyPair("kyomoniex", "DeviceInfo full : Device#=" + DeviceRegistry.deviceCount);
          EewHub.notifyPair("kyomoniex", "DeviceInfo full : priority#=" + newDeviceQueue.size());
        } else if (info.equals("diff")) {
          // Device diffs: regist entries go through registerFromMap and remove entries through
          // unregisterDevice. Other operations are skipped and not counted.
          ArrayList diffList = (ArrayList)(response.get("diff_list"));
          if (diffList != null) {
            int updateCount = 0;
            int deleteCount = 0;
            for (Iterator i = diffList.iterator(); i.hasNext();) {
              HashMap map = (HashMap)(i.next());
              String regId = (String)(map.get("regid"));
              String operation = (String)(map.get("operation"));
              if (operation.equals("regist")) {
                DeviceRegistry.registerFromMap(map);
                updateCount++;
              } else if (operation.equals("remove")) {
                DeviceRegistry.unregisterDevice(regId);
                deleteCount++;
              }
            }
            EewHub.notifyPair("kyomoniex", "DeviceInfo diff : Device# " + DeviceRegistry.deviceCount + " update=" + updateCount + ", remove=" + deleteCount);
          }
          // Priority diffs: update moves the registration to the front of the queue with its new
          // priority, and delete sets its priority to zero.
          diffList = (ArrayList)(response.get("priority_diff_list"));
          if (diffList != null) {
            int updateCount = 0;
            int deleteCount = 0;
            for (Iterator i = diffList.iterator(); i.hasNext();) {
              HashMap map = (HashMap)(i.next());
              String regId = (String)(map.get("regid"));
              int priority = (Integer)(map.get("priority"));
              String operation = (String)(map.get("operation"));
              if (operation.equals("update")) {
                DeviceRegistry.updatePriority(regId, priority);
                updateCount++;
              } else if (operation.equals("delete")) {
                DeviceRegistry.resetPriority(regId);
                deleteCount++;
              }
            }
            EewHub.notifyPair("kyomoniex", "DeviceInfo diff : priority# " + DeviceRegistry.deviceQueue.size() + "  update=" + updateCount + ", delete=" + deleteCount);
          }
        } else {
          EewHub.notifyPair("kyomoniex", "DeviceInfo NOT update : Device#=" + DeviceRegistry.deviceCount);
        }
        DeviceRegistry.onDeviceChanged();
      } catch (IOException exception) {
        EewHub.notifyPair("kyomoniex", "DveiceInfo server is not available: " + exception.getMessage() + ", Device#=" + DeviceRegistry.deviceCount);
        return;
      }
      // From zero the countdown drops to -1 and resets to 23. When listNoUpdate is false, that
      // gives one full list per 24 successful runs, with 23 diff runs between them.
      if (--DeviceRegistry.syncCountdown < 0) {
        DeviceRegistry.syncCountdown = 23;
      }
    }
  }
