/*
 * Loads audio equalizer tap coefficients for five vocoder and equalization configurations and
 * hands each set to NdmClient. For each configuration, loadEQValues picks one source: an
 * external-storage file first, then a downloaded file in the app files directory (only when
 * audio_control.xml is also present), and otherwise a bundled XML resource. Parsing fills ten
 * shared string fields with hex taps, and eqDataStringToShort packs them into one shared 130-entry
 * short buffer before the next configuration is parsed. Flags from a settings file choose regular
 * or VALIDATE_ taps and record whether Bluetooth and volume boost are disabled.
 * updateActiveAudioAccessory maps an accessory code to an IPC id and forwards it.
 */
package com.motorola.ptt.frameworks.audio;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Xml;
import android.widget.Toast;

import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.DeviceProfile;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parsing, conversion and upload all work through instance fields, so one instance should run one
 * load at a time.
 */
public class AudioEqCoeffsData {

    private static final String TAG = AudioEqCoeffsData.class.getSimpleName();

    /**
     * Each holds a space-separated list of 0x hex tokens taken from a "coefs" attribute.
     * eqDataStringToShort joins them in a fixed order, so that order sets the buffer layout, and
     * then resets every one to null.
     */
    private String EqObSpkrArr, EqObEpArr, EqObHeadsetArr, EqObBtHeadsetArr,
                   EqIbSpkrArr, EqIbEpArr, EqIbHeadsetArr, EqIbBtHeadsetArr,
                   EqObDefaultArr, EqIbDefaultArr;

    private String EQName = null;
    /**
     * Parser cursor and current tag name, shared by both parse methods; they only carry state
     * within one parse call.
     */
    private int eventType;
    private String name = null;
    /**
     * Overwritten on every configuration in the load loop, so it reflects only the last
     * configuration converted.
     */
    private boolean eqDataLoadFlag = false;
    private Context mContext = null;
    private static final int EQ_DATA_BUFFER_LENGTH = 130;
    /**
     * One buffer is reused for every configuration. After a load it holds the taps of the last
     * configuration that was converted.
     */
    private short []shortEqDataBuffer = new short[EQ_DATA_BUFFER_LENGTH];

    /**
     * Task ids sent to NdmClient.setActiveAudioAccessory; 28 is used for any accessory code
     * without its own mapping.
     */
    private static final int AUD_IPC_INTERNAL_SPEAKER_PHONE        = 0;
    private static final int AUD_IPC_HEADSET                       = 3;
    private static final int AUD_IPC_BT_HEADSET                    = 4;
    private static final int AUD_IPC_HANDSET                       = 9;
    private static final int AUD_IPC_ACCESSORY_MAX                 = 28;

    /**
     * Starts true and changes only when a parsed file has a ProductionRelease entry, usually
     * audio_control.xml read by loadControlValues.
     */
    private boolean isProductionRelease = true;
    /**
     * Recreated each time the downloaded-file branch runs, so keys from an earlier configuration
     * do not carry over.
     */
    private Map<String, String> mSettingsMap = null;
    /**
     * When a flag is true, parseXmlFromFile takes that slot from its VALIDATE_ entry and ignores
     * the regular entry. Flags change only when the settings key is present, so they keep their
     * value across later configurations.
     */
    private boolean isValidateOB_SPKR = false;
    private boolean isValidateOB_EP = false;
    private boolean isValidateOB_HS = false;
    private boolean isValidateOB_BT_HS = false;
    private boolean isValidateIB_SPKR = false;
    private boolean isValidateIB_EP = false;
    private boolean isValidateIB_HS = false;
    private boolean isValidateIB_BT_HS = false;
    /**
     * Set to true when the matching settings key holds anything other than "true" (case ignored);
     * a missing key leaves them false.
     */
    private boolean mBluetoothDisabled = false;
    private boolean mVolBoostDisabled = false;

    // This table defines the files for different vocoders and equalization settings.
    // Each entry: default file name in the /data partition, file name in the external (sdcard) partition,
    // customized file name in the /data partition. If none of the files exist the app resources are used.
    private String[][] file_names_table = { {"tuning_eq.xml", "tuning_default_eq.xml", "tuning_eq_1.xml"},                           // 0: FR
                                            {"tuning_eq_opus.xml", "tuning_default_eq_opus.xml", "tuning_eq_opus_1.xml"},           // 1: Opus
                                            {"tuning_eq_evrc.xml", "tuning_default_eq_evrc.xml", "tuning_eq_evrc_1.xml"},           // 2: EVRC
                                            {"tuning_eq_fd_vselp.xml", "tuning_default_eq_fd_vselp.xml", "tuning_eq_fd_vselp_1.xml"},// 3: FD FR-VSELP
                                            {"tuning_eq_fd_opus.xml", "tuning_default_eq_fd_opus.xml", "tuning_eq_fd_opus_1.xml"} }; // 4: FD Opus

    /**
     * Without a context, loadEQValues and updateActiveAudioAccessory do nothing and
     * getEqCoeffsDataBuffer returns null.
     */
    public AudioEqCoeffsData(){
        eqDataLoadFlag = false;
        return;
    }

    /**
     * Loading runs inside the constructor, so file reads and NdmClient uploads happen on the
     * caller's thread.
     */
    public AudioEqCoeffsData(Context context){
        mContext = context;
        loadEQValues();
        return;
    }
    /**
     * Parses audio_control.xml from the files directory into the shared fields, which may set
     * isProductionRelease or taps. It returns 0 whenever the file exists, even if parsing fails
     * and the error is only logged, and -1 when it is absent.
     */
    public int loadControlValues () {
        int returnStatus = -1;
        File dir = mContext.getFilesDir();

        // Read file from the server first
        File dataControlFileFromServer = new File(dir, "audio_control.xml");
        if (dataControlFileFromServer.exists()){
            OLog.v(TAG, "Parse Audio Control file from the remote server at " +
                    dataControlFileFromServer.getAbsolutePath() + "/" + dataControlFileFromServer.getName());
            parseXmlFromFile(dataControlFileFromServer);
            returnStatus = 0;
        }
        return returnStatus;
    }

    public void loadEQValues () {
        File dataFileFromServer;

        // Table pairs the vocoder path Id and the applicable EQ Index with the bundled default resource
        int [][] tuning_config_table = {{1, 0, R.xml.tuning_default_eq},                       // 0: FR
                                        {2, 0, R.xml.tuning_default_eq_opus},                  // 1: Opus
                                        {4, 0, R.xml.tuning_default_eq_evrc},                  // 2: EVRC
                                        {1, 1, R.xml.tuning_default_eq_fd_vselp},              // 3: FD FR-VSELP
                                        {2, 1, R.xml.tuning_default_eq_fd_opus} };             // 4: FD Opus

        // With no context, nothing loads and eqDataLoadFlag stays false.
        if (mContext != null){
            File dir = mContext.getFilesDir();
            File extDir = new File(DeviceProfile.getStoragePath());

            // check for the default tuning file
            File vselpFileFromServer = new File(dir, file_names_table[0][0]);
            File vselpFileFromExtStorage = new File(extDir, file_names_table[0][1]);

            // Creates all the possible EQ configurations for the different combination of
            // vocoder (opus/evrc/fr-vselp) and device 1/2 (eg: speaker phone, headset, BT)
            for (int eqConfig = 0; eqConfig < tuning_config_table.length; eqConfig++)
            {
                // check for the customized tuning file
                dataFileFromServer = new File(dir, file_names_table[eqConfig][2]);
                // The customized "_1" file wins over the row's default file; the exists() test is
                // repeated later, since neither may be present.
                if (!dataFileFromServer.exists()){
                    // If the customized xml file does not exist in the server, try to get the default one from the server.
                    dataFileFromServer = new File(dir, file_names_table[eqConfig][0]);
                }
                File dataFileFromExtStorage = new File(extDir, file_names_table[eqConfig][1]);

                // An external-storage file takes priority over any downloaded or bundled data for
                // this configuration.
                if (dataFileFromExtStorage.exists()){
                    // Read files in SD card
                    OLog.v(TAG, "Parse file in SD card at " + dataFileFromExtStorage.getAbsolutePath());
                    parseXmlFromFile(dataFileFromExtStorage);

                } else if ((dataFileFromServer.exists() || vselpFileFromServer.exists()) && loadControlValues() == 0) {
                    // Audio Control from the remote server has been parsed
                    // Read from configuration file
                    mSettingsMap = new HashMap<String, String>();
                    // Validation and feature flags apply only when the settings load returns 0.
                    // The map is still read below when loading fails, and USE_DOWNLOADED_FILE is
                    // then looked up in that map.
                    if (ConfigurationUpdateClient.loadSettingsFromFile("AudioTest_Config.xml", mSettingsMap) ==0 ){

                       // Read Validate Information
                       String validate = mSettingsMap.get("VALIDATE_EQ_OB_SPKR_TAPS");
                       if (validate != null){
                           isValidateOB_SPKR = validate.equalsIgnoreCase("true");
                       }
                       validate = mSettingsMap.get("VALIDATE_EQ_IB_SPKR_TAPS");
                       if (validate != null){
                           isValidateIB_SPKR = validate.equalsIgnoreCase("true");
                       }
                       validate = mSettingsMap.get("VALIDATE_EQ_OB_EP_TAPS");
                       if (validate != null){
                           isValidateOB_EP = validate.equalsIgnoreCase("true");
                       }
                       validate = mSettingsMap.get("VALIDATE_EQ_IB_EP_TAPS");
                       if (validate != null){
                           isValidateIB_EP = validate.equalsIgnoreCase("true");
                       }
                       validate = mSettingsMap.get("VALIDATE_EQ_OB_HEADSET_TAPS");
                       if (validate != null){
                           isValidateOB_HS = validate.equalsIgnoreCase("true");
                       }
                       validate = mSettingsMap.get("VALIDATE_EQ_IB_HEADSET_TAPS");
                       if (validate != null){
                           isValidateIB_HS = validate.equalsIgnoreCase("true");
                       }
                       validate = mSettingsMap.get("VALIDATE_EQ_OB_BT_HEADSET_TAPS");
                       if (validate != null){
                           isValidateOB_BT_HS = validate.equalsIgnoreCase("true");
                       }
                       validate = mSettingsMap.get("VALIDATE_EQ_IB_BT_HEADSET_TAPS");
                       if (validate != null){
                           isValidateIB_BT_HS = validate.equalsIgnoreCase("true");
                       }
                       validate = mSettingsMap.get("Bluetooth_Support");
                       if (validate != null){
                           mBluetoothDisabled = !validate.equalsIgnoreCase("true");
                       }
                       validate = mSettingsMap.get("Volume_Boost_Supported");
                       if (validate != null){
                           mVolBoostDisabled = !validate.equalsIgnoreCase("true");
                       }
                    }
                    // Read files from the server.
                    String isUseFileFromServer = mSettingsMap.get("USE_DOWNLOADED_FILE");
                    OLog.v(TAG, "isProductionRelease = " + isProductionRelease + " USE_DOWNLOADED_FILE = " + isUseFileFromServer);
                    // For example, if audio_control.xml sets ProductionRelease to false and
                    // USE_DOWNLOADED_FILE is missing, an update is requested instead of parsing.
                    // This configuration then gets no taps unless audio_control.xml supplied them,
                    // so the conversion below finds fewer than 130 values.
                    if(!isProductionRelease &&
                        (isUseFileFromServer == null || isUseFileFromServer.equalsIgnoreCase("false"))){
                        // Request the default tuning info.
                        OLog.v(TAG, "isProductionRelease is false. Send a request for default tuning info");
                        ConfigurationUpdateClient instClient = ConfigurationUpdateClient.getInstance();
                        // The flag is set on the shared client before startUpdate so that the
                        // request asks for default tuning.
                        instClient.isUseDefaultFile = true;
                        instClient.startUpdate();
                    }else{
                        // Reaching here means the customized or row default file, or the FR
                        // default, exists. If the row has neither file, the FR default file is
                        // parsed for this configuration.
                        if(!dataFileFromServer.exists()){
                            // If the customized xml file does not exist in the server, try to get the default one from the server.
                            dataFileFromServer = vselpFileFromServer;
                        }
                        OLog.v(TAG, "Parse file from the remote server at " + dataFileFromServer.getAbsolutePath());
                        parseXmlFromFile(dataFileFromServer);
                    }
                } else {
                    OLog.v(TAG , "Parse from app. Files does not exist: " + dataFileFromExtStorage + " " + dataFileFromServer);
                    Resources res = mContext.getResources();
                    // Bundled resource for this row, parsed without the validation rules that
                    // apply to files.
                    XmlResourceParser parser = res.getXml(tuning_config_table[eqConfig][2]);
                    parseXmlFromApp(parser);
                }
                // On success, the shared buffer is sent with this row's vocoder path id and EQ
                // index. On failure nothing is sent for this row, and the flag is cleared until a
                // later row succeeds.
                if (eqDataStringToShort()){
                    eqDataLoadFlag = true;
                    NdmClient.saveAudioEqCoeffs(shortEqDataBuffer,
                                                EQ_DATA_BUFFER_LENGTH,
                                                tuning_config_table[eqConfig][0],
                                                tuning_config_table[eqConfig][1]);
                } else {
                    eqDataLoadFlag = false;
                }
            }
        }
    }
    /**
     * Walks a bundled resource and, for each preloads tag, stores its "coefs" attribute in the
     * field named by its "id" (case ignored). Ids it does not know are skipped, and fields with no
     * entry stay null. Any exception, including a missing id, is logged and ends the walk, keeping
     * the fields read so far.
     */
    private void parseXmlFromApp(XmlResourceParser parser){
        try {
            eventType = parser.getEventType();
            OLog.v(TAG, "eventType is " + eventType);
            while (eventType != XmlPullParser.END_DOCUMENT){
                switch (eventType){
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        if (name!= null && name.equals("preloads")){
                            EQName = parser.getAttributeValue(null, "id");
                            if (EQName.equalsIgnoreCase("EQ_OB_SPKR_TAPS")){
                                EqObSpkrArr = parser.getAttributeValue(null, "coefs");
                            }
                            else if (EQName.equalsIgnoreCase("EQ_OB_EP_TAPS")){
                                EqObEpArr = parser.getAttributeValue(null, "coefs");
                            }
                            else if (EQName.equalsIgnoreCase("EQ_OB_HEADSET_TAPS")){
                                EqObHeadsetArr = parser.getAttributeValue(null, "coefs");
                            }
                            else if (EQName.equalsIgnoreCase("EQ_OB_BT_HEADSET_TAPS")){
                                EqObBtHeadsetArr = parser.getAttributeValue(null, "coefs");
                            }
                            else if (EQName.equalsIgnoreCase("EQ_OB_DEFAULT_TAPS")){
                                EqObDefaultArr = parser.getAttributeValue(null, "coefs");
                            }
                            else if (EQName.equalsIgnoreCase("EQ_IB_SPKR_TAPS")){
                                EqIbSpkrArr = parser.getAttributeValue(null, "coefs");
                            }
                            else if (EQName.equalsIgnoreCase("EQ_IB_EP_TAPS")){
                                EqIbEpArr = parser.getAttributeValue(null, "coefs");
                            }
                            else if (EQName.equalsIgnoreCase("EQ_IB_HEADSET_TAPS")){
                                EqIbHeadsetArr = parser.getAttributeValue(null, "coefs");
                            }
                            else if (EQName.equalsIgnoreCase("EQ_IB_BT_HEADSET_TAPS")){
                                EqIbBtHeadsetArr = parser.getAttributeValue(null, "coefs");
                            }
                            else if (EQName.equalsIgnoreCase("EQ_IB_DEFAULT_TAPS")){
                                EqIbDefaultArr = parser.getAttributeValue(null, "coefs");
                            }
                        }
                        break;
                }
                eventType = parser.next();
            }
        }
        catch (Exception e){
            OLog.e(TAG, "Error with exception " + e);
        }
    }

    /**
     * Same walk over a file, also handling ProductionRelease and the VALIDATE_ entries. For a slot
     * whose validate flag is true, only the VALIDATE_ entry is stored. For example, with
     * isValidateOB_SPKR true, EqObSpkrArr gets VALIDATE_EQ_OB_SPKR_TAPS whichever of the two
     * entries comes first. The two default slots have no validate pair.
     */
    private void parseXmlFromFile(File xmlFile){
        FileReader reader = null;
        try {
            reader = new FileReader(xmlFile);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);
            eventType = parser.getEventType();
            OLog.v(TAG, "eventType is " + eventType);
            while (eventType != XmlPullParser.END_DOCUMENT){

                switch (eventType){
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        if (name!= null && name.equals("preloads")){
                            EQName = parser.getAttributeValue(null, "id");
                            if (EQName.equalsIgnoreCase("ProductionRelease")){
                                // A ProductionRelease tag without a "value" attribute throws,
                                // which is caught below and stops parsing the rest of the file.
                                isProductionRelease = parser.getAttributeValue (null, "value").equalsIgnoreCase("true");
                            }
                            else if (EQName.equalsIgnoreCase("EQ_OB_SPKR_TAPS")){
                                if(!isValidateOB_SPKR)
                                    EqObSpkrArr = parser.getAttributeValue(null, "coefs");
                            }
                            else if (EQName.equalsIgnoreCase("EQ_OB_EP_TAPS")){
                                if(!isValidateOB_EP)
                                    EqObEpArr = parser.getAttributeValue(null, "coefs");
                            }
                            else if (EQName.equalsIgnoreCase("EQ_OB_HEADSET_TAPS")){
                                if(!isValidateOB_HS)
                                    EqObHeadsetArr = parser.getAttributeValue(null, "coefs");
                            }
                            else if (EQName.equalsIgnoreCase("EQ_OB_BT_HEADSET_TAPS")){
                                if(!isValidateOB_BT_HS)
                                    EqObBtHeadsetArr = parser.getAttributeValue(null, "coefs");
                            }
                            else if (EQName.equalsIgnoreCase("EQ_OB_DEFAULT_TAPS")){
                                // Default slots are always taken from the regular entry whatever
                                // the validate flags say.
                                EqObDefaultArr = parser.getAttributeValue(null, "coefs");
                            }
                            else if (EQName.equalsIgnoreCase("EQ_IB_SPKR_TAPS")){
                                if(!isValidateIB_SPKR)
                                    EqIbSpkrArr = parser.getAttributeValue(null, "coefs");
                            }
                            else if (EQName.equalsIgnoreCase("EQ_IB_EP_TAPS")){
                                if(!isValidateIB_EP)
                                    EqIbEpArr = parser.getAttributeValue(null, "coefs");
                            }
                            else if (EQName.equalsIgnoreCase("EQ_IB_HEADSET_TAPS")){
                                if(!isValidateIB_HS)
                                    EqIbHeadsetArr = parser.getAttributeValue(null, "coefs");
                            }
                            else if (EQName.equalsIgnoreCase("EQ_IB_BT_HEADSET_TAPS")){
                                if(!isValidateIB_BT_HS)
                                    EqIbBtHeadsetArr = parser.getAttributeValue(null, "coefs");
                            }
                            else if (EQName.equalsIgnoreCase("EQ_IB_DEFAULT_TAPS")){
                                EqIbDefaultArr = parser.getAttributeValue(null, "coefs");
                            }
                            else if (EQName.equalsIgnoreCase("VALIDATE_EQ_OB_SPKR_TAPS")){
                                if(isValidateOB_SPKR)
                                    EqObSpkrArr = parser.getAttributeValue(null, "coefs");
                            }
                            else if (EQName.equalsIgnoreCase("VALIDATE_EQ_OB_EP_TAPS")){
                                if(isValidateOB_EP)
                                    EqObEpArr = parser.getAttributeValue(null, "coefs");
                            }
                            else if (EQName.equalsIgnoreCase("VALIDATE_EQ_OB_HEADSET_TAPS")){
                                if(isValidateOB_HS)
                                    EqObHeadsetArr = parser.getAttributeValue(null, "coefs");
                            }
                            else if (EQName.equalsIgnoreCase("VALIDATE_EQ_OB_BT_HEADSET_TAPS")){
                                if(isValidateOB_BT_HS)
                                    EqObBtHeadsetArr = parser.getAttributeValue(null, "coefs");
                            }
                            else if (EQName.equalsIgnoreCase("VALIDATE_EQ_IB_SPKR_TAPS")){
                                if(isValidateIB_SPKR)
                                    EqIbSpkrArr = parser.getAttributeValue(null, "coefs");
                            }
                            else if (EQName.equalsIgnoreCase("VALIDATE_EQ_IB_EP_TAPS")){
                                if(isValidateIB_EP)
                                    EqIbEpArr = parser.getAttributeValue(null, "coefs");
                            }
                            else if (EQName.equalsIgnoreCase("VALIDATE_EQ_IB_HEADSET_TAPS")){
                                if(isValidateIB_HS)
                                    EqIbHeadsetArr = parser.getAttributeValue(null, "coefs");
                            }
                            else if (EQName.equalsIgnoreCase("VALIDATE_EQ_IB_BT_HEADSET_TAPS")){
                                if(isValidateIB_BT_HS)
                                    EqIbBtHeadsetArr = parser.getAttributeValue(null, "coefs");
                            }
                        }
                        break;
                }
                eventType = parser.next();
            }
        }
        catch (Exception e){
            OLog.e(TAG, "Error with exception " + e);
        }
        finally {
            // The reader is closed on every path; a failure while closing is ignored.
            if (reader != null){
                try {
                    reader.close();
                }catch (IOException e){
                }
            }
        }
    }

    /**
     * Joins the ten fields in the order outbound speaker, earpiece, headset, BT headset, default,
     * then the same five inbound, and parses 0x tokens into the buffer. It returns true only if
     * exactly 130 values were read. A null field joins as the text "null", which yields no value.
     */
    private boolean eqDataStringToShort(){
        OLog.v(TAG, "Converting EQ data from String to Short.");
        String wholeEqDataStr = EqObSpkrArr + " "  + EqObEpArr + " " + EqObHeadsetArr + " " + EqObBtHeadsetArr + " " + EqObDefaultArr + " " +
                 EqIbSpkrArr + " "  + EqIbEpArr + " " + EqIbHeadsetArr + " " + EqIbBtHeadsetArr + " " + EqIbDefaultArr;
        wholeEqDataStr = wholeEqDataStr.toUpperCase();

        // Clearing the fields makes the next configuration start empty, so a slot missing from its
        // source cannot inherit taps from an earlier row.
        EqIbDefaultArr=null;
        EqIbBtHeadsetArr=null;
        EqIbHeadsetArr=null;
        EqIbEpArr=null;
        EqIbSpkrArr=null;
        EqObDefaultArr=null;
        EqObBtHeadsetArr=null;
        EqObHeadsetArr=null;
        EqObEpArr=null;
        EqObSpkrArr=null;

        boolean isConversionSuccess = true;
        // Splitting on one space leaves empty tokens where spaces repeat; the length test below
        // skips them.
        String[] singleDataStringFields = wholeEqDataStr.split(" ");
        int EqDataCount = 0;
        String tempStr;

        // Reading stops once 130 values are stored, so extra tokens are ignored.
        for (int i = 0; i< singleDataStringFields.length &&  EqDataCount < 130 ; i++){
            tempStr = singleDataStringFields[i];
            // After uppercasing, both 0x and 0X prefixes match, and a token needs at least four
            // characters after the prefix. For example, "0x7FFF" stores 32767 and "0xFFFF" parses
            // as 65535, which the cast stores as -1. "0x12" is dropped as too short, and "0x1234,"
            // fails to parse, is logged and skipped.
            if ((tempStr.length() >= 6) && (tempStr.startsWith("0X"))){
                try {
                    shortEqDataBuffer[EqDataCount] = (short)Integer.parseInt(tempStr.substring(2), 16);
                    EqDataCount++;
                }catch (Exception e){
                    OLog.e(TAG, "Error with exception " + e);
                }
            }
        }
        // On failure the first EqDataCount entries are already overwritten, and the rest still
        // hold the previous configuration's taps.
        if (EqDataCount == EQ_DATA_BUFFER_LENGTH ){
            isConversionSuccess = true;
        }
        else{
            isConversionSuccess = false;
            OLog.e(TAG, "Wrong xml file without enough data: " + EqDataCount);
        }
        return isConversionSuccess;
    }

    /**
     * Returns the live shared array rather than a copy, and only when the last configuration in
     * the load loop converted fully.
     */
    public short[] getEqCoeffsDataBuffer(){
        if (eqDataLoadFlag){
            return shortEqDataBuffer;
        }
        else{
            return null;
        }
    }

    /**
     * Maps the accessory code to a task id: 0 to handset (9), 1 to speaker (0), 2 to headset (3),
     * 3 and 4 to BT headset (4), and any other code to 28. The external-storage check only shows a
     * Toast and does not change which id is sent.
     */
    public void updateActiveAudioAccessory(int accessoryUsed){
        if (mContext != null){
            File dir = mContext.getFilesDir();

            // Check for equalization default file
            File dataFileFromServer = new File(dir, file_names_table[0][0]);
            int taskID;

            switch(accessoryUsed){
                case 1:
                    taskID = AUD_IPC_INTERNAL_SPEAKER_PHONE;
                    break;
                case 2:
                    taskID=AUD_IPC_HEADSET;
                    break;
                case 0:
                    taskID=AUD_IPC_HANDSET;
                    break;
                case 3:
                case 4:
                    taskID = AUD_IPC_BT_HEADSET;
                    break;
                default:
                    taskID = AUD_IPC_ACCESSORY_MAX;
                    break;
            }

            File extDir = new File(DeviceProfile.getStoragePath());

            // setup physical path to file on sdcard for default file (file name from table, index 0, entry 1)
            File vselpFileFromExtStorage = new File(extDir, file_names_table[0][1]);

            // The vocoder-specific check runs only when the FR file exists on external storage.
            if (vselpFileFromExtStorage.exists()) {

                // Get active vocoder type and convert to index in table
                int activeVocoder = MDTAudioSystem.getInstance().getActiveVocoder();
                int vocoder_index = 0;
                while ( ( activeVocoder >>= 1 ) > 0 ) {
                    vocoder_index ++;
                }

                OLog.v(TAG, "Active vocoder = " + MDTAudioSystem.getInstance().getActiveVocoder());

                // setup physical path to file on sdcard for selected vocoder file (file name from table, index vocoder_index, entry 1)
                File currFileFromExtStorage = new File(extDir, file_names_table[vocoder_index][1]);

                // Check if file exist, in case it does not exist notify user of problem
                if (currFileFromExtStorage.exists()) {
                    // Selected vocoder file exists (i.e. specific file for special vocoder)
                    // Do nothing here.
                } else {
                    // Notify user that defaults are being used
                    Toast.makeText(mContext, file_names_table[vocoder_index][1] +
                                             " does not exist in SD card. Using tuning values from server instead.",
                                   Toast.LENGTH_LONG).show();
                }
            }

            // If no file found nothing will be set
            if (dataFileFromServer.exists()){
                // The id is sent only when the FR default tuning file exists in the files
                // directory; otherwise this method changes nothing.
                NdmClient.setActiveAudioAccessory(taskID);
            }
        }
    }

    /**
     * False unless a settings file loaded during loadEQValues had Bluetooth_Support set to
     * something other than "true".
     */
    public boolean isBluetoothDisabled(){
        return mBluetoothDisabled;
    }
    /**
     * False unless a loaded settings file had Volume_Boost_Supported set to something other than
     * "true".
     */
    public boolean isVolBoostDisabled(){
        return mVolBoostDisabled;
    }
}
