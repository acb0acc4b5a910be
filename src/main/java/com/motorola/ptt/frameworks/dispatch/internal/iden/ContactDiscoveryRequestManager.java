package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveredInfo;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryException;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryInfo;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryListener;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryRequestData;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryResponseData;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryType;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.util.HttpsUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  This class handles UFMI contact discovery requests to 3rd party contacts.
 *  It also receives responses from asynchronous UFMI contact discovery requests
 *  and notifies the respective listeners.
 */
public final class ContactDiscoveryRequestManager extends Handler {
  
  private static final String TAG = ContactDiscoveryRequestManager.class.getSimpleName();
  
  private static final String CMD_CONTACT_REQUEST = "contact/load";

  /**
   * Default maximum allowed payload size: 980k
   */
  public static final int DEFAULT_MAX_PAYLOAD_SIZE = 980 * 1024;

  /**
   * Time interval between retries when request UFMIs in ms
   * */
  private static final int INTERVAL_RETRY = 3000;

  /**
   * Maximum number of retries
   */
  private static final int MAX_TRIES = 3;

  private static final String JSON_TAG_CLIENT_INFO = "clientTag";
  private static final String JSON_TAG_FROM = "from";
  private static final String JSON_TAG_DATA = "data";
  private static final String JSON_TAG_UFMIS = "ufmis";
  private static final String JSON_TAG_SIM_COUNTRY_ISO_CODE = "simCountryIsoCode";
  private static final String JSON_TAG_CONTACT_TYPE = "contactType";
  private static final String JSON_TAG_CONTACT_INFO = "contactInfo";
  private static final String JSON_TAG_CONTACTS = "contacts";
  private static final String JSON_TAG_RESPONSE_MODE = "responseMode";
  private static final String JSON_TAG_TYPE = "TYPE";
  private static final String JSON_TAG_UFMI = "UFMI";
  private static final String JSON_TAG_KEY = "KEY";
  private static final String MSG_DESCRIPTION_TAG = "msg";

  private static final int CONTACT_DISCOVERY_RESPONSE = 0;

  private static ContactDiscoveryRequestManager sInstance;

  /**
   * Listeners are held weakly, so one dropped by its owner without removeContactDiscoveryListener
   * stops being notified once collected; callers must keep their own reference.
   */
  private final Set<ContactDiscoveryListener> mContactDiscoveryListeners = Collections
      .synchronizedSet(Collections
      .newSetFromMap(new WeakHashMap<ContactDiscoveryListener, Boolean>()));

  /**
   * String: Default address of the contact discovery server
   */
  private final String mDefaultContactDiscoveryServerAddress;

  private ContactDiscoveryRequestManager(Looper looper) {
    super(looper);
    mDefaultContactDiscoveryServerAddress = MainApp.getInstance().
        getString(R.string.contact_discovery_server);
  }

  /**
   * @return Singleton instance
   */
  public static ContactDiscoveryRequestManager getInstance() {
    // The check and assignment are not synchronized, so two threads calling this at once could
    // each start a HandlerThread and register a separate instance.
    if (sInstance == null) {
      IdenDispatchPhone dispatchPhone = (IdenDispatchPhone) MainApp
          .getInstance().getIpDispatch();
      // Returns null, not an instance, while no dispatch phone exists, and nothing is cached, so a
      // later call tries again.
      if (dispatchPhone == null) {
        OLog.w(TAG, "DispatchPhone returned null");
        return null;
      }

      HandlerThread thread = new HandlerThread("ContactDiscoveryThread");
      thread.start();

      // Responses registered below are delivered as messages to this handler, which runs on the
      // dedicated thread started above.
      sInstance = new ContactDiscoveryRequestManager(thread.getLooper());
      dispatchPhone.getDispatchCommandsInterface(Dispatch.Technology.OMICRON)
          .registerForContactDiscoveryResponse(sInstance, CONTACT_DISCOVERY_RESPONSE, null);
    }
    return sInstance;
  }

  @Override
  public void handleMessage(Message msg) {
    switch (msg.what) {
      case CONTACT_DISCOVERY_RESPONSE:
        OLog.v(TAG, "CONTACT_DISCOVERY_RESPONSE");
        // The payload comes wrapped in an AsyncResult; its exception, if set, is forwarded to
        // listeners as a ContactDiscoveryException.
        AsyncResult ar = (AsyncResult) msg.obj;
          ContactDiscoveryResponseData contactDiscoveryResponseData = 
            (ContactDiscoveryResponseData) ar.result;
        handleContactDeliveryResponse(contactDiscoveryResponseData, ar.exception);
        break;
      default:
        // Ignore
        break;
    }
  }

  private void handleContactDeliveryResponse(ContactDiscoveryResponseData 
      contactDiscoveryResponseData, Throwable throwable) {
    if (throwable == null) {
      notifyContactDiscoveryResponse(contactDiscoveryResponseData, null);
    } else {
      notifyContactDiscoveryResponse(contactDiscoveryResponseData, new ContactDiscoveryException
          (throwable));
    }
  }

  /**
   * Adds a listener to be notified about responses from 3rd party contact 
   * discovery. These responses can be solicited by requestContacts() method
   * or they can be unsolicited (by a contact discovery response received by
   * the dispatch phone).
   *  
   * @param listener Listener to be added
   */
  public void addContactDiscoveryListener(ContactDiscoveryListener listener) {
    mContactDiscoveryListeners.add(listener);
  }

  /**
   * Removes a contact discovery listener.
   * @param listener Listener to be removed
   */
  public void removeContactDiscoveryListener(ContactDiscoveryListener listener) {
    mContactDiscoveryListeners.remove(listener);
  }

  /**
   * Notifies contact discovery listeners about a response from 3rd party
   * contact discovery.
   * @param contactDiscoveryResponseData Contacts list from response.
   * @param exception Exception that indicates whether there was a failure 
   *                  during the processing of the response.
   */
  public void notifyContactDiscoveryResponse(ContactDiscoveryResponseData contactDiscoveryResponseData,
      ContactDiscoveryException exception) {
    List<ContactDiscoveryListener> listeners;
    synchronized (mContactDiscoveryListeners) {
      listeners = new ArrayList<ContactDiscoveryListener>(mContactDiscoveryListeners);
    }
    for (ContactDiscoveryListener contactDiscoveryListener : listeners) {
      // Calls getContacts() on the response data, so a null response object here throws before any
      // listener is reached.
      contactDiscoveryListener.onContactDiscoveryResponse(contactDiscoveryResponseData.getContacts(), exception);
    }
  }

  /**
   * Requests UFMIs to contacts whose other network addresses (phone number,
   * email) are already available. 
   * 
   * The UFMIs will be requested asynchronously or synchronously according to
   * asyncRequest parameter. If a response containing contacts is returned
   * by the request, the contact discovery listeners are notified.
   * 
   * @param simCountryIsoCode ISO code of the SIM country.
   * @param contacts Contact information from the 3rd party network whose 
   *          UFMIs are required.
   * @param ufmis UFMIs to be sent along with the request.
   * @param asyncRequest true if the response is to be received asynchronously
   *          false otherwise.
   * @return True if the request and the processing of its response
   *          succeeded. False if any problem occurred.
   * @throws ContactDiscoveryException Declared for callers.
   */
  public boolean requestContacts(String simCountryIsoCode, List<ContactDiscoveryInfo> contacts,
      List<String> ufmis, boolean asyncRequest) throws ContactDiscoveryException {
    OLog.v(TAG, "Requesting UFMIs");

    // The mode string is sent to the server as responseMode and decides whether contacts come back
    // in the HTTP reply or later through the registered response channel.
    String responseMode = asyncRequest == true ? "ASYNC" : "SYNC";

    IdenDispatchPhone dispatchPhone = (IdenDispatchPhone) MainApp
        .getInstance().getIpDispatch();
    ContactDiscoveryRequestData contactDiscoveryRequestData = new ContactDiscoveryRequestData();
    // The dispatch phone is not null-checked here, unlike in getInstance().
    contactDiscoveryRequestData.setFrom(dispatchPhone.getDispatchId());
    contactDiscoveryRequestData.setContacts(contacts);
    contactDiscoveryRequestData.setUfmis(ufmis);
    contactDiscoveryRequestData.setSimCountryIsoCode(simCountryIsoCode);

    return sendContactsRequest(contactDiscoveryRequestData, responseMode);
  }

  /**
   * Post the contacts request to the server. 
   */
  private boolean sendContactsRequest(ContactDiscoveryRequestData contactDiscoveryRequestData,
      String responseMode) {
    // The payload map is only a carrier for generateRequestData, which reads these entries back by
    // the same JSON tag keys.
    Map<String, Object> payloadParams = new HashMap<String, Object>();
    payloadParams.put(JSON_TAG_FROM, contactDiscoveryRequestData.getFrom());
    payloadParams.put(JSON_TAG_SIM_COUNTRY_ISO_CODE, contactDiscoveryRequestData.getSimCountryIsoCode());
    payloadParams.put(JSON_TAG_DATA, contactDiscoveryRequestData.getContacts());
    payloadParams.put(JSON_TAG_UFMIS, contactDiscoveryRequestData.getUfmis());
    payloadParams.put(JSON_TAG_RESPONSE_MODE, responseMode);

    String cmd = CMD_CONTACT_REQUEST;
    boolean compressed = false;
    byte[] payload = generateRequestData(contactDiscoveryRequestData.getFrom(), cmd, payloadParams);
    // Compression runs before the null check on payload; the two results are used in that order,
    // and the raw payload is kept when compression returns null.
    byte[] compressedPayload = payload != null ? compressRequestData(payload) : null;

    if (payload == null) {
      OLog.e(TAG, "Can not create json request");
      return false;
    } else {
      if (compressedPayload != null) {
        payload = compressedPayload;
        compressed = true;
      }
      try {
        // post() returns null without throwing when the payload is over the size limit; nothing
        // was sent then, so that case fails the request.
        String response = post(cmd, payload, compressed);
        if (response != null) {
          // The boolean result here only reflects parsing; listener notification happens later on
          // its own thread.
          return handleResponse(response);
        }
        return false;
      } catch (ContactDiscoveryException e) {
        OLog.e(TAG, "Fail to post request.", e);
        return false;
      }
    }
  }

  /**
   * Parses the server response. If it contains contacts, they are notified
   * to the contact discovery listeners on a separate thread; otherwise the
   * response message is read as description.
   * @param response Server response in JSON format
   * @return false if the response could not be parsed, true otherwise
   */
  private boolean handleResponse(String response) {
    try{
      JSONObject json = new JSONObject(response);
      ContactDiscoveryResponseData contactDiscoveryResponseData = new 
          ContactDiscoveryResponseData();
      // A reply without a contacts array must carry a "msg" field, otherwise getString throws and
      // the method returns false.
      if (!json.has(JSON_TAG_CONTACTS)) {
        // No contacts: the server sends a message description instead
        contactDiscoveryResponseData.setResponseDescription(json.getString
            (MSG_DESCRIPTION_TAG));
        return true;
      }
      JSONArray jsonContactsArray = json.getJSONArray(JSON_TAG_CONTACTS);
      List<ContactDiscoveredInfo> contactDiscoveredInfoReult = new 
          ArrayList<ContactDiscoveredInfo>();
      int jsonContactsLength = jsonContactsArray.length();
      JSONObject jsonContact;
      for(int i = 0; i < jsonContactsLength; i++ )  {
        jsonContact = jsonContactsArray.getJSONObject(i);
        // Every entry needs TYPE as an integer plus UFMI and KEY strings; one malformed entry
        // fails the whole response and no contacts are notified.
        contactDiscoveredInfoReult.add(new ContactDiscoveredInfo
            (ContactDiscoveryType.getByCode(jsonContact.getInt(JSON_TAG_TYPE)), 
            jsonContact.getString(JSON_TAG_UFMI), jsonContact.getString(JSON_TAG_KEY)));
      }
      contactDiscoveryResponseData.setContacts(contactDiscoveredInfoReult);
      
      // Listeners are notified off the calling thread, so the caller of requestContacts may get
      // its result before listeners run.
      Thread notifyRespThread = new Thread(new Runnable() {
        public void run() {
          handleContactDeliveryResponse(contactDiscoveryResponseData, null);
        }
      });
      notifyRespThread.start();
    } catch (JSONException jsonException) {
      OLog.e(TAG, "Unable to parse json response", jsonException);
      return false;
    }
    return true;
  }

  /**
   * Retrieves the address of the server used for UFMI contact discovery. The
   * server address can be changed by the account overrides environment or,
   * in the default environment, by a preference.
   * @return Full URL of the contact discovery server
   */
  private String getContactDiscoveryServerAddress() {
    String contactDiscoveryServerAddress;
    // Only the default environment lets the preference override the bundled server address; other
    // environments always use their own server.
    if (AccountOverrides.environment == AccountOverrides.Env.DEFAULT) {
      contactDiscoveryServerAddress = PreferenceManager
          .getDefaultSharedPreferences(MainApp.getInstance()).getString(
              "preference_contact_discovery_server_address",
              mDefaultContactDiscoveryServerAddress);
    } else {
      contactDiscoveryServerAddress = AccountOverrides.environment.
          contactDiscoveryServer;
    }
    if (!contactDiscoveryServerAddress.endsWith("/")) {
      contactDiscoveryServerAddress += "/";
    }
    return contactDiscoveryServerAddress;
  }

  /**
   * Posts a HTTP request to the contact discovery server containing UFMI request
   * payload.
   * @param command Command to be executed
   * @param payload Request data
   * @param compressed true if the payload is compressed
   * @return Server response, or null if the payload is too large
   * @throws ContactDiscoveryException If the server could not be reached
   */
  private String post(String command, byte[] payload, boolean compressed) throws
      ContactDiscoveryException {
    String urlString = getContactDiscoveryServerAddress() + command;

    long maxPayloadSize = DEFAULT_MAX_PAYLOAD_SIZE;
    byte[] response = null;
    
    // The preference value replaces the default limit of 980 * 1024 = 1003520 bytes; the check
    // applies to the payload after compression.
    maxPayloadSize = PreferenceManager.getDefaultSharedPreferences(
      MainApp.getInstance()).getLong(
          "preference_contact_discovery_max_request_size",
        DEFAULT_MAX_PAYLOAD_SIZE);
    if (payload.length <= maxPayloadSize) {
      int tries = 0;
      // Up to MAX_TRIES attempts, sleeping INTERVAL_RETRY ms after each failure, including the
      // last one, so three failures take about 9 s.
      while (true) {
        try {
          response = HttpsUtils.httpConnection(MainApp.getInstance(), urlString, payload, 
              compressed, HttpsUtils.HTTP_POST_METHOD, false, null, 
              0, "application/json");
          break;
        } catch (IOException e) {
          OLog.e(TAG, e.getMessage(), e);
          try {
            Thread.sleep(INTERVAL_RETRY);
          } catch (InterruptedException ie) {
            OLog.w(TAG, ie.getMessage());
          }
          // An interrupted sleep is logged and the retry loop continues; the interrupt flag is not
          // restored.
          if (++tries < MAX_TRIES) {
            continue;
          }
        }
        break;
      }

      // tries equals MAX_TRIES only when every attempt threw; a successful call that returned null
      // is also treated as failure.
      if ((tries == MAX_TRIES) || (response == null)) {
        throw new ContactDiscoveryException(ContactDiscoveryException.IO_EXCEPTION);
      }
    } else {
      OLog.e(TAG, "Contact discovery payload exceed maximum size. No contact" +
        " discovery will be done.");
    }
    
    // Decodes with the platform default charset.
    return (response != null) ? new String(response) : null;
  }


   /**
   * Generates the payload in JSON format.
   * @param xmppUserName User name of the requester, also used for the client tag
   * @param cmd Command
   * @param params Parameters according with the command
   * @return Byte array of the generated payload or null if the payload could
   * not be generated
   */
  private byte[] generateRequestData(String xmppUserName, String cmd, Map<String, Object> params) {
    String signature;
    try {
      // The client tag is an HMAC-SHA1 of an HMAC-SHA1 of the user name keyed with itself, so the
      // same user always produces the same tag.
      signature = HttpsUtils.hmacSha1(HttpsUtils.hmacSha1(xmppUserName, xmppUserName), 
          "CLIENT_TAG_KEY_PLACEHOLDER");
      JSONObject jsonObject = new JSONObject();
      jsonObject.put(JSON_TAG_CLIENT_INFO, signature);
      // Unchecked casts: the map entries must be the lists put by sendContactsRequest; a null list
      // throws NullPointerException in the loops below.
      List<ContactDiscoveryInfo> contactsList = (List<ContactDiscoveryInfo>) params.
          get(JSON_TAG_DATA);
      List<String> ufmiList = (List<String>) params.get(JSON_TAG_UFMIS);
      JSONArray jsonDataArray = new JSONArray();
      for (ContactDiscoveryInfo contact : contactsList) {
        JSONObject jsonData = new JSONObject();
        jsonData.put(JSON_TAG_CONTACT_TYPE, contact.getType().getCode())
            .put(JSON_TAG_CONTACT_INFO, contact.getKey());
        jsonDataArray.put(jsonData);
      }
      JSONArray jsonUfmisArray = new JSONArray();
      for (String ufmi : ufmiList) {
        jsonUfmisArray.put(ufmi);
      }
      jsonObject.put(JSON_TAG_FROM, xmppUserName)
          .put(JSON_TAG_SIM_COUNTRY_ISO_CODE, params.get(JSON_TAG_SIM_COUNTRY_ISO_CODE))
          .put(JSON_TAG_CONTACTS, jsonDataArray)
          .put(JSON_TAG_UFMIS, jsonUfmisArray)
          .put(JSON_TAG_RESPONSE_MODE, params.get(JSON_TAG_RESPONSE_MODE));
      OLog.v(TAG, "Request (" + cmd + ")");
      // Encodes with the platform default charset.
      return jsonObject.toString().getBytes();
    } catch (SignatureException se) {
      OLog.e(TAG, "Failed to create signature", se);
    } catch (JSONException e) {
      OLog.e(TAG, "Cannot create JSON String", e);
    }
    return null;
  }

  /**
   * Compress the request payload.
   * @param data Raw payload
   * @return GZIP compressed payload, or null if compression failed
   */
  private byte[] compressRequestData(byte[] data) {
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      GZIPOutputStream gout = null;
      byte[] result = null;
      try {
          gout = new GZIPOutputStream(byteOut);
          gout.write(data);
          // finish() must run before toByteArray(), or the GZIP trailer is missing and the data is
          // truncated.
          gout.finish();
          result = byteOut.toByteArray();
      } catch (IOException e) {
          OLog.e(TAG, "Failed to compress request data, using raw data instead");
      } finally {
          try {
              // Closing the GZIP stream also closes byteOut; byteOut is closed directly only when
              // the GZIP stream was never created.
              if (gout != null) {
                  gout.close();
              } else {
                  byteOut.close();
              }
          } catch (IOException e) {
              // Ignore
          }
      }
      return result;
  }
}
