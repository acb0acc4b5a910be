/*
 * Holds the in-call early wakeup settings for each MCC/MNC key and turns a map of them into a
 * string and back. Each entry is written as five comma-separated fields, key, frequency, size,
 * send-in-all-states flag and fast dormancy size, with entries joined by semicolons. For example,
 * the default entry encodes as "0,2500,0,false,512". Decoding reads the fields back in groups of
 * five.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import com.motorola.ptt.frameworks.logger.OLog;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Parses the in call ew parms data.
 */
public class InCallEwParamsData {

  public static final String DEFAULT_MCC_MNC = "0";
  public static final long DEFAULT_FREQ = 2500;
  public static final int DEFAULT_SIZE = 0;
  public static final boolean DEFAULT_SEND_IN_ALL_STATES = false;
  public static final int DEFAULT_FAST_DORMANCY_SIZE = 512;
  /**
   * Same text that encodeInCallEwParams produces for a map holding only the default entry under
   * key "0".
   */
  public static final String DEFAULT_IN_CALL_EW_PARAMS =
    DEFAULT_MCC_MNC + "," + DEFAULT_FREQ
    + "," + DEFAULT_SIZE + "," + DEFAULT_SEND_IN_ALL_STATES
    + "," + DEFAULT_FAST_DORMANCY_SIZE;

  private static final String NII_MEXICO_MCC_MNC = "334090";
  private static final String TAG = "InCallEwParamsData";

  long freq;
  int size;
  boolean sendInAllStates;
  int fastDormancySize;

  public InCallEwParamsData() {
    this(DEFAULT_FREQ, DEFAULT_SIZE, DEFAULT_SEND_IN_ALL_STATES,
      DEFAULT_FAST_DORMANCY_SIZE);
  }

  public InCallEwParamsData(long freq, int size, boolean sendInAllStates,
      int fastDormancySize) {
    this.freq = freq;
    this.size = size;
    this.sendInAllStates = sendInAllStates;
    this.fastDormancySize = fastDormancySize;
  }

  public static Map<String, InCallEwParamsData> createDefaultMap() {
    // Key "0" matches DEFAULT_MCC_MNC and holds the fallback entry.
    Map<String, InCallEwParamsData> map =
      new HashMap<String, InCallEwParamsData>(2);
    // Put in default value.
    map.put("0", new InCallEwParamsData());

    // NII (MCC / MNC 334090) uses a faster wakeup frequency and sends in all states
    map.put(NII_MEXICO_MCC_MNC, new InCallEwParamsData(1000, DEFAULT_SIZE,
          true, DEFAULT_FAST_DORMANCY_SIZE));

    return map;
  }

  public static String encodeInCallEwParams(
      Map<String, InCallEwParamsData> map) {
    StringBuilder result = new StringBuilder();
    boolean isFirst = true;
    // HashMap key order is unspecified, so the order of entries in the string may change between
    // maps with the same contents.
    for (String key : map.keySet()) {
      if (isFirst) {
        isFirst = false;
      } else {
        result.append(";");
      }

      InCallEwParamsData data = map.get(key);
      result.append(key)
        .append(",")
        .append(data.freq)
        .append(",")
        .append(data.size)
        .append(",")
        .append(data.sendInAllStates)
        .append(",")
        .append(data.fastDormancySize);
    }

    return result.toString();
  }

  public static Map<String, InCallEwParamsData> decodeInCallEwParams(
      String param) {
    Map<String, InCallEwParamsData> result =
        new HashMap<String, InCallEwParamsData>();

    // Both separators are token delimiters, so entry boundaries are never checked, and empty
    // fields are skipped rather than counted.
    StringTokenizer st = new StringTokenizer(param, ";,");

    // Only the total token count is checked; with an empty string the count is 0, which passes, so
    // the result is an empty map. A count such as 7 logs an error and also returns an empty map.
    if (st.countTokens() % 5 != 0) {
      OLog.e(TAG, "invalid InCallEwParamsData: " + param);
      return result;
    }

    while (st.hasMoreTokens()) {
      String mccMnc = st.nextToken();
      // A non-numeric frequency, size or dormancy field throws NumberFormatException, which this
      // method does not catch.
      long tmpFreq = Long.parseLong(st.nextToken());
      int tmpSize = Integer.parseInt(st.nextToken());
      // Any text other than "true", in any letter case, becomes false.
      boolean tmpSendInAllStates = Boolean.parseBoolean(st.nextToken());
      int tmpFastDormancySize = Integer.parseInt(st.nextToken());

      InCallEwParamsData newParams = new InCallEwParamsData(
        tmpFreq, tmpSize, tmpSendInAllStates, tmpFastDormancySize);
      // If a key repeats, the later entry replaces the earlier one.
      result.put(mccMnc, newParams);
    }

    return result;
  }
}
