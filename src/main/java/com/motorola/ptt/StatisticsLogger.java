/*
 * Collects push-to-talk call metrics, keeps them as XML reports in a private file and uploads them
 * to a metrics server. Callers post operation codes through update(); each code is stamped with
 * the current time and handled in order on a dedicated handler thread. That thread's state machine
 * builds a CallRecord made of FloorRecords, then queues it in the shared LogRecord when the call
 * ends. Each stored event becomes one line of the local file, holding the XML from buildReport().
 * checkToPushLogToServer() may start a background thread that posts each stored line, parses the
 * server's reply, and rewrites the file so that only unsent lines remain.
 */
package com.motorola.ptt;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.dispatch.CbsNetworkBinder;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.HttpsUtils;
import com.motorola.ptt.util.NetworkUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.TelephonyUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The constructor publishes itself through getInstance(), and that instance is used by three
 * threads. The caller's thread runs update() and addStatusRecord(), the handler thread runs the
 * call state machine, and each upload runs on its own thread. The queued call records are guarded
 * by the mLogRecord monitor, and the local file by mLogsFileLock.
 */
public class StatisticsLogger {
	private static final String LOG_TAG = "StatLogger";

	/**
	 * Negative key codes are markers and never real key codes: none pressed, on-screen button, or
	 * the device's native PTT key. buildReport() substitutes the native key for the physical
	 * marker.
	 */
	public static final int PTT_KEY_CODE_NONE = -1;
	public static final int PTT_KEY_CODE_SOFT_BUTTON = -2;
	public static final int PTT_KEY_CODE_PHYSICAL_PTT = -3;
	// anything else is the pttkeycode
	public static final int OP_SERIAL_NUM = 0;
	/**
	 * The OP_ codes become Message.what in update() and drive the state machine in StatLogHandler.
	 */
	public static final int OP_PC_PTT = 1;
	public static final int OP_GC_PTT = 2;
	public static final int OP_TALK_PERMIT = 3;
	public static final int OP_LISTEN_PERMIT = 4;
	public static final int OP_TALK_INHIBIT = 5;
	public static final int OP_LISTEN_INHIBIT = 6;
	public static final int OP_REKEY = 7;
	public static final int OP_CALL_END = 8;
	public static final int OP_GC_PAGE = 9;
	public static final int OP_PC_PAGE = 10;
	public static final int OP_LOGOUT = 11;
	public static final int OP_ACTIVATION = 12;

	private static final String ROLE_TARGET = "TARGET";
	private static final String ROLE_ORIGINATOR = "ORIGINATOR";

	/**
	 * DELIMITER joins the seconds and milliseconds parts in mDateFormat, and buildReport() splits
	 * on it again.
	 */
	private static final String RECORD_VER_NAME = "RecVer";
	private static final String ABSOLUTE_TIME = "at";
	private static final String DELTA_TIME = "dt";
	private static final String DELIMITER = "#";
	/**
	 * A queued call record is written into at most this many reports before buildReport() drops
	 * it.
	 */
	private static final int DEFAULT_TIME_TO_LIVE = 5;

	private static final String LOCAL_LOGS_FILE_NAME = "local_logs.txt";
	private static final String LOCAL_LOGS_FILE_DIR = "local_logs";
	/**
	 * When the network is not Wi-Fi, a file at least this large forces an upload.
	 */
	private static final long LOCAL_LOGS_FILE_MAX_SIZE = 2097152; // 2MB
	/**
	 * When the network is not Wi-Fi, this many days since the last fully successful upload also
	 * forces one.
	 */
	private static final int MAX_DAYS_WITHOUT_SENDING_METRICS = 4;

	private static final String DEFAULT_LOGGING_LEVEL_STR = "STANDARD";

	private static final int REPORT_INTERLEAVE = 1;

	private static final String DEFAULT_SERVER_URL = "https://metrics.example/release/receiver/receiver.php";
	private static final String DEFAULT_TEST_SERVER_URL = "http://test-metrics.example/development/receiver/receiver.php";

	private static final String PLATFORM_ANDROID = "ANDROID";
	/**
	 * Marks a floor timing that was never recorded; buildReport() leaves out any element still
	 * holding it.
	 */
	private static final long TIMING_INIT = -1;

	/**
	 * These are the internal levels that getLoggingLevel() picks from loggingLevelTable.
	 */
	private static final int LOGGING_LEVEL_DISABLED = 0;
	private static final int LOGGING_LEVEL_STANDARD = 1;
	private static final int LOGGING_LEVEL_EXPANDED = 2; // never to be used
	private static final int LOGGING_LEVEL_DEVELOPMENT = 3;

	private static final int ROLE_TALKER = 0;
	private static final int ROLE_LISTENER = 1;

	/**
	 * These are the states of the per-call state machine in StatLogHandler.
	 */
	private static final int LOGGING_STATE_IDLE = 0;
	private static final int LOGGING_STATE_WAIT_FOR_PERMIT = 1;
	private static final int LOGGING_STATE_WAIT_FOR_INHIBIT = 2;
	private static final int LOGGING_STATE_FLOOR_END = 3;

	/**
	 * Limits how many floor records one call can hold; further floors are logged and dropped.
	 */
	private static final int MAX_FLOOR_RECORDS_PER_CALL = 500;

	/**
	 * Caps the queued call records; when the cap is reached, wrapUpCallRecord() discards the
	 * oldest one.
	 */
	private static final int MAX_CALL_RECORDS_QUEUED_REL = 50;
	private static final int MAX_CALL_RECORDS_QUEUED_DEV = 700;

	private static final boolean DEBUG = false;
	private static final int DEV_BUILD = 0;
	private static final int NON_DEV_BUILD = 1;

	private int mLoggingLevel = LOGGING_LEVEL_DISABLED;

	private static final String RECORD_VER = "1.0";

	private static final boolean ENABLE_CELL_LOCATION_LISTENER = false;

	private int mLastPttPressKeyCode = PTT_KEY_CODE_NONE;
	private static Context mContext;
	private static StatisticsLogger sInstance;
	private int mLoggingState;
	private int mReportInterleave;
	private String mLocalUserId;
	private boolean mServiceActivated;
	private boolean mLocationSharingEnabled;
	private CallRecord mCallRecord;
	private FloorRecord mFloorRecord;
	private LogRecord mLogRecord;
	private NdmClient mNdmClient;
	private GeneralRecord mGeneralRecord;
	private HandlerThread mHandlerThread;
	private Handler mHandler;
	private SimpleDateFormat mDateFormat;
	private SimpleDateFormat mTimeZoneFormat;
	private MyPhoneStateListener mCellLocationListener;
	private final Object mLogsFileLock = new Object();

	/**
	 * This is the most pk-sum stanzas sampled per call. getLoggingLevel() sets it only when the
	 * level changes, so it stays 0 until then.
	 */
	private int mPkSumNumStanzas;
	private String mRemoteId;

	private final static int MAX_PK_SUM_STANZAS_PER_CALL_REL = 10;
	private final static int MAX_PK_SUM_STANZAS_PER_CALL_DEV = 50;

	/**
	 * Maps the stored level name to a pair of internal levels. Slot DEV_BUILD (0) applies to
	 * debuggable builds or when the OLog level is 0, and slot NON_DEV_BUILD (1) applies otherwise.
	 * For example, "STANDARD" gives DEVELOPMENT on a debuggable build but STANDARD on a release
	 * build, while "DEVELOPMENT" gives DISABLED on a release build.
	 */
	private static final HashMap<String, int[]> loggingLevelTable = new HashMap<String, int[]>() {
		{
			put("DISABLED", new int[] { LOGGING_LEVEL_DISABLED, LOGGING_LEVEL_DISABLED });
			put("STANDARD", new int[] { LOGGING_LEVEL_DEVELOPMENT, LOGGING_LEVEL_STANDARD });
			put("EXPANDED", new int[] { LOGGING_LEVEL_DISABLED, LOGGING_LEVEL_DISABLED });
			put("DEVELOPMENT", new int[] { LOGGING_LEVEL_DEVELOPMENT, LOGGING_LEVEL_DISABLED });
			put("STANDARD2", new int[] { LOGGING_LEVEL_DEVELOPMENT, LOGGING_LEVEL_STANDARD });
			put("DEVELOPMENT2", new int[] { LOGGING_LEVEL_DEVELOPMENT, LOGGING_LEVEL_DISABLED });
		}
	};

	public void setLastPttKeyCode(final int keyCode) {
		mLastPttPressKeyCode = keyCode;
	}

	public void setServiceActivated(final boolean status) {
		mServiceActivated = status;
	}

	public void setLocationEnabled(final boolean enabled) {
		mLocationSharingEnabled = enabled;
	}

	/**
	 * Reads the level name from preferences and turns it into an internal level. It also starts or
	 * stops NDM audio statistics when logging switches between enabled and disabled. Because it
	 * compares against mLoggingLevel, every caller must assign the returned value back to
	 * mLoggingLevel so that the next change is detected.
	 */
	private int getLoggingLevel() {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		final String levelStr = prefs.getString(
				"preference setMetricReportLevel", DEFAULT_LOGGING_LEVEL_STR);
		// An unknown name gives a null array, and that null selects the disabled branch below.
		final int[] logLevels = loggingLevelTable.get(levelStr);
		// If the level is unknown, abandon statistics logging completely.
		int level;
		if (logLevels == null) {
			level = LOGGING_LEVEL_DISABLED;
			OLog.w(LOG_TAG,
					"server advertises an un-recognized logging level. Logging disabled.");
		} else {
			// The build-type check picks the column: index 1 only when the app is not debuggable
			// and the OLog level is nonzero, and index 0 otherwise.
			level = logLevels[(!MainApp.isDebuggable(mContext) && (OLog
					.getLogLevel() != 0)) ? NON_DEV_BUILD
					: DEV_BUILD];
		}
		// If level has changed, perform necessary actions.
		if (mLoggingLevel != level) {
			// Moving out of DISABLED creates the NDM audio statistics, and moving into DISABLED
			// destroys them. A change between two enabled levels touches neither.
			if (mLoggingLevel == LOGGING_LEVEL_DISABLED) {
				mNdmClient.statLogAudioCreate();
				
			} else if (level == LOGGING_LEVEL_DISABLED) {
				mNdmClient.statLogAudioDestroy();
			}
			// Only the sample size depends on the level, with 50 stanzas for development and 10
			// otherwise.
			if (level == LOGGING_LEVEL_DEVELOPMENT) {
				mPkSumNumStanzas = MAX_PK_SUM_STANZAS_PER_CALL_DEV;
			} else {
				mPkSumNumStanzas = MAX_PK_SUM_STANZAS_PER_CALL_REL;
			}
		}
		return level;
	}

	/**
	 * The preference can override the upload address, and DEFAULT_SERVER_URL applies when it is
	 * absent.
	 */
	private String getServerUrl() {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		final String url = prefs.getString(
				"preference_metrics_server_address", DEFAULT_SERVER_URL);
		return url;
	}

	/**
	 * Order matters here. mContext must be set before getLoggingLevel() and GeneralRecord read it,
	 * and mNdmClient must exist before getLoggingLevel() may call statLogAudioCreate().
	 */
	public StatisticsLogger(final Context context) {
		mContext = context;
		sInstance = this;
		mLoggingState = LOGGING_STATE_IDLE;
		mReportInterleave = REPORT_INTERLEAVE;
		mNdmClient = new NdmClient();
		// mLoggingLevel starts as DISABLED, so any enabled level found here counts as a change and
		// creates the audio statistics.
		mLoggingLevel = getLoggingLevel();
		mCallRecord = null;
		mFloorRecord = null;
		mLogRecord = new LogRecord();
		mGeneralRecord = new GeneralRecord();
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		mLocalUserId = prefs.getString("preference_stat_logging_local_user_id",
				"");
		mCellLocationListener = new MyPhoneStateListener();
		// Start times are formatted in GMT as date and time, then "#", then the three-digit
		// milliseconds; the local offset is kept separately through mTimeZoneFormat.
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss" + DELIMITER
				+ "SSS");
		mDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		mTimeZoneFormat = new SimpleDateFormat("ZZZ");
		OLog.v(LOG_TAG, "StatisticsLogger Constructed");

		// Setup, launch thread, and wire messaging mechanism
		mHandlerThread = new HandlerThread(LOG_TAG);
		// The looper must be running before getLooper() returns it, so start() comes first. Every
		// message posted by update() is then handled serially on this thread.
		mHandlerThread.start();
		final Looper looper = mHandlerThread.getLooper();
		mHandler = new StatLogHandler(looper);
	}

	/**
	 * Finishes the current call and queues it in mLogRecord; it runs on the handler thread when
	 * OP_CALL_END arrives. It stores any open floor, formats the start time, fills the user
	 * identity by level, and parses the termination argument. It then derives the setup time, the
	 * first rekey time, the duration and the serial number. If no call is open it does nothing.
	 */
	private void wrapUpCallRecord(final long currTimeMillis,
			final String arg) {
		if (mCallRecord == null) {
			return;
		}

		// A floor still in progress (for example a rekey that never got its permit) is kept only
		// when the floor cap allows, and it is then cleared either way.
		if (mFloorRecord != null) {
			if (mCallRecord.floorRecords.size() <= MAX_FLOOR_RECORDS_PER_CALL) {
				mCallRecord.floorRecords.add(mFloorRecord);
			} else {
				OLog.d(LOG_TAG, "exceeded max floor records for call!");
			}
			mFloorRecord = null;
		}
		// The start time is formatted in GMT, while the zone is rendered from the device's default
		// zone so the report can carry the local offset, for example "-0800".
		final Date date = new Date(mCallRecord.startTime);
		mCallRecord.startTimeStr = mDateFormat.format(date);
		mTimeZoneFormat.setTimeZone(TimeZone.getDefault());
		mCallRecord.timeZone = mTimeZoneFormat.format(date);
		// At development level the report identifies users by dispatch ID; otherwise it sends the
		// anonymous ID that the server assigned and parseResult() stored.
		if (mLoggingLevel == LOGGING_LEVEL_DEVELOPMENT) {
			mCallRecord.localUserIdType = "UFMI";
			mCallRecord.remoteUserIdType = "UFMI";
			mCallRecord.localUserId = MainApp.getInstance().ipDispatch
					.getDispatchId();
		} else {
			mCallRecord.localUserIdType = "ANON";
			mCallRecord.localUserId = mLocalUserId;
		}
		// The argument is expected as "reason:code"; for "NORMAL:16" the reason is "NORMAL" and
		// the code is "16". With no argument, the code is later reported as "0".
		if (arg != null) {
			final String[] termStr = arg.split(":");
			mCallRecord.termReason = termStr[0];
			mCallRecord.termCode = termStr[1];
		}
		// The setup time is the permit delta of the first floor. For example, a permit 850 ms
		// after the call started gives a setup of 850.
		if ((mCallRecord.floorRecords.getFirst() != null)
				&& (mCallRecord.floorRecords.getFirst().permit != TIMING_INIT)) {
			mCallRecord.setupTime = mCallRecord.floorRecords.getFirst().permit;
		}
		// The first rekey is the permit-minus-start gap of the first talker floor after floor 0. A
		// rekey at 4000 ms that was permitted at 4250 ms gives 250.
		int minIdx = 1;
		int floorRecSize = mCallRecord.floorRecords.size();
		if (floorRecSize > minIdx) {
			for (int i = minIdx; i < floorRecSize; i++) {
				final FloorRecord fr = mCallRecord.floorRecords.get(i);
				if (fr.isTalker && (fr.permit != TIMING_INIT)) {
					mCallRecord.firstRekey = fr.permit - fr.start;
					break;
				}
			}
		}
		mCallRecord.duration = currTimeMillis - mCallRecord.startTime;
		// For technologies other than OMICRON, the audio system's initial slot (transmit for
		// originators, receive for targets) replaces any serial number from OP_SERIAL_NUM.
		if (!Dispatch.Technology.OMICRON.name().equals(mCallRecord.tech)) {
			if (mCallRecord.role.equals(ROLE_ORIGINATOR)) {
				mCallRecord.serialNum = String.valueOf(MDTAudioSystem
						.getInstance().getInitialTxSlot());
			} else {
				mCallRecord.serialNum = String.valueOf(MDTAudioSystem
						.getInstance().getInitialRxSlot());
			}
		}
		int maxRecordsQueued;
		if (mLoggingLevel == LOGGING_LEVEL_DEVELOPMENT) {
			maxRecordsQueued = MAX_CALL_RECORDS_QUEUED_DEV;
		} else {
			maxRecordsQueued = MAX_CALL_RECORDS_QUEUED_REL;
		}

		// The monitor protects the queue from buildReport(), clearCallRecords() and
		// checkToPushLogToServer(), which can run while this executes.
		synchronized (mLogRecord) {
			if (mLogRecord.callRecords.size() >= maxRecordsQueued) {
				OLog.d(LOG_TAG, "too many record, deleting oldest");
				// remove the oldest record (head of list)
				mLogRecord.callRecords.removeFirst();
			}
			mLogRecord.callRecords.add(mCallRecord);
		}
		mCallRecord = null;
	}

	/**
	 * Timestamps the event here on the caller's thread, so handler delays do not change the
	 * measured deltas. Events are dropped entirely while logging is disabled.
	 */
	public synchronized void update(final int op, final String arg,
			final Dispatch.Technology tech) {
		if (mLoggingLevel == LOGGING_LEVEL_DISABLED) {
			return;
		}
		mHandler.sendMessage(mHandler.obtainMessage(op, new StatLogMsg(arg,
				tech, System.currentTimeMillis())));
	}

	/**
	 * Attaches a status record to the call in progress, or discards it when no call is open.
	 */
	public synchronized void addStatusRecord(final StatusRecord statusRecord) {
		if (mCallRecord == null) {
			return;
		}
		mCallRecord.statusRecords.add(statusRecord);
	}

	public static StatisticsLogger getInstance() {
		return sInstance;
	}

	/**
	 * Produces one XML report: a general section for the table chosen in mGeneralRecord, followed
	 * by every queued call record when that table is call_rec. Each call included has its time to
	 * live reduced by one, and a record whose time to live reaches 0 is removed after this final
	 * inclusion. Development level adds KPI timings, status records and the remote user list.
	 */
	private String buildReport() {
		String tag = "stats-log-standard";
		if (mLoggingLevel == LOGGING_LEVEL_DEVELOPMENT) {
			tag = "stats-log-development";
		}
		final StringBuilder str = new StringBuilder();

		str.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

		str.append("<" + tag + " ver=\"3\" mode=\"OP\">");
		str.append("<general>");
		str.append("<table name=\"" + mGeneralRecord.table + "\" />");
		str.append("<hw model=\"" + mGeneralRecord.hwModel + "\" manuf=\""
				+ mGeneralRecord.manufacture + "\" />");
		str.append("<os platform=\"" + mGeneralRecord.platform
				+ "\" os-ver=\"" + mGeneralRecord.osVersion + "\" />");
		str.append("<app app-ver=\"" + mGeneralRecord.appVersion + "\" />");
		str.append("<acct owner=\"" + mGeneralRecord.accountOwner + "\" />");
		str.append("<svr ndm=\"" + mGeneralRecord.omegaServer + "\" omicron=\""
				+ mGeneralRecord.omicronServer + "\" />");
		str.append("<localuser id=\"" + mGeneralRecord.localUserId + "\" />");
		str.append("<start_general at=\"" + mGeneralRecord.startTimeStr
				+ "\" />");
		str.append("</general>");
		// The native key code is looked up once per report so that matching floor key codes can be
		// rewritten to PTT_KEY_CODE_PHYSICAL_PTT.
		final int nativePttKeyCode = PttUtils.getNativePttKeyCode(mContext);
		// Activation reports carry only the current activation flag. Logout reports carry the
		// general section alone.
		if (mGeneralRecord.table.equals("activation_rec")) {
			if (mServiceActivated) {
				str.append("<acct-rec action=\"ACTIVATE\">");
			} else {
				str.append("<acct-rec action=\"DEACTIVATE\">");
			}
			str.append("</acct-rec>");
		} else if (mGeneralRecord.table.equals("call_rec")) {
			synchronized (mLogRecord) {

				for (final Iterator<CallRecord> iter = mLogRecord.callRecords
						.iterator(); iter.hasNext();) {
					final CallRecord cr = iter.next();

					// Reducing the time to live is what limits how many reports a record can
					// appear in. clearCallRecords() also uses it to tell which records have
					// already been reported.
					cr.timeToLive--;

					str.append("<call-rec tech=\"" + cr.tech + "\"" + " call-type=\""
							+ cr.callType + "\"" + " role=\"" + cr.role + "\""
							+ " sn=\"" + cr.serialNum + "\">");

					if (mLoggingLevel == LOGGING_LEVEL_DEVELOPMENT) {
						str.append("<kpi>");
						for (int j = 0; j < cr.floorRecords.size(); j++) {
							final FloorRecord fr = cr.floorRecords.get(j);

							if (nativePttKeyCode == fr.pttKeyCode) {
								fr.pttKeyCode = PTT_KEY_CODE_PHYSICAL_PTT;
							}

							// A talker floor at index 0 is the original press and is written as
							// pc-ptt, while later talker floors are rekeys. Only a first listener
							// floor produces pc-page. Permit and inhibit times are then written
							// for each role.
							if (fr.isTalker) {
								if (j == 0) {
									if (fr.start != TIMING_INIT) {
										str.append("<pc-ptt dt=\""
												+ fr.start
												+ "\" key-code=\""
												+ fr.pttKeyCode + "\" />");
									}
								} else {
									if (fr.start != TIMING_INIT) {
										str.append("<rekey-ptt dt=\""
												+ fr.start
												+ "\" key-code=\""
												+ fr.pttKeyCode + "\" />");
									}
								}

								if (fr.permit != TIMING_INIT) {
									str.append("<t-permit dt=\"" + fr.permit
											+ "\"" + " />");
								}
								if (fr.inhibit != TIMING_INIT) {
									str.append("<t-inhibit dt=\""
											+ fr.inhibit + "\"" + " />");
								}
							} else {
								if (j == 0) {
									if (fr.start != TIMING_INIT) {
										str.append("<pc-page dt=\"" + fr.start
												+ "\"" + " />");
									}
								}
								if (fr.permit != TIMING_INIT) {
									str.append("<l-permit dt=\"" + fr.permit
											+ "\"" + " />");
								}
								if (fr.inhibit != TIMING_INIT) {
									str.append("<l-inhibit dt=\""
											+ fr.inhibit + "\"" + " />");
								}
							}
						}
						str.append("<call-end dt=\"" + cr.duration + "\" />");
						str.append("</kpi>");

						if (cr.statusRecords.size() > 0) {
							str.append("<status>");
							for (final StatusRecord sr : cr.statusRecords) {
								str.append(sr.toXml());
							}
							str.append("</status>");
						}
					}
					// The media record exists only if some listener floor received at least 20
					// packets; it carries per-call packet parameters and the CDF points joined
					// with commas.
					if (cr.mMediaRecord != null) {
						final StringBuilder pkCDFString = new StringBuilder();
						for (int value : cr.mMediaRecord.pkCDF) {
							if (pkCDFString.length() != 0) {
								pkCDFString.append(",");
							}
							pkCDFString.append(Integer.toString(value));
						}

						str.append("<pk-call pk-int=\""
								+ cr.mMediaRecord.pkInt + "\" pk-si=\""
								+ cr.mMediaRecord.pkSlotNumberIncrement
								+ "\" pk-sz=\"" + cr.mMediaRecord.pkSize
								+ "\" pk-p=\"" + pkCDFString + "\">");
						StringBuilder TDVCDFString;

						// collect all pk-sum from each call and generate a
						// random set of packet summaries to upload

						int packetsLoggedPerCall = 0;
						int pktSum = 0;
						int pkNumOfSummaryToUpload;
						// The number of summaries to upload is the smaller of the call's summary
						// count and mPkSumNumStanzas. With 30 summaries and a limit of 10, that is
						// 10.
						pkNumOfSummaryToUpload = cr.mMediaRecord.pkNumOfSummary > mPkSumNumStanzas ? mPkSumNumStanzas
								: cr.mMediaRecord.pkNumOfSummary;
						int[] randNumUsed;
						int[] packetRecordIndex = new int[pkNumOfSummaryToUpload];
						// When there are more summaries than the limit, random indices in the
						// range 0 to pkNumOfSummary are drawn. Each draw retries at most
						// mPkSumNumStanzas times when it hits an index already used. Otherwise
						// every index from 0 up to the count is taken in order.
						if (cr.mMediaRecord.pkNumOfSummary > mPkSumNumStanzas) {
							final Random randNum = new Random();
							randNumUsed = new int[cr.mMediaRecord.pkNumOfSummary];
							// generate packetRecordIndex for all stanzas to log
							for (int r = 0; r < pkNumOfSummaryToUpload; r++) {

								int indexVal;
								indexVal = randNum
										.nextInt(cr.mMediaRecord.pkNumOfSummary);
								int loopBreak = 0;
								while (randNumUsed[indexVal] == 1
										&& loopBreak < mPkSumNumStanzas) {
									indexVal = randNum
											.nextInt(cr.mMediaRecord.pkNumOfSummary);
									loopBreak++;
								}
								randNumUsed[indexVal] = 1;
								packetRecordIndex[r] = indexVal;
							}
							// The indices must be ascending, because the floor walk below checks
							// only the next wanted index against a running count.
							Arrays.sort(packetRecordIndex);
						} else {
							for (int r = 0; r < pkNumOfSummaryToUpload; r++) {
								packetRecordIndex[r] = r;
							}

						}
						for (int j = 0; j < cr.floorRecords.size(); j++) {
							final FloorRecord fr = cr.floorRecords.get(j);
							// pktSum counts the qualifying summaries in floor order. A summary is
							// written when its position equals the next wanted index. For example,
							// with wanted indices 2 and 5, the third and sixth qualifying floors
							// are written.
							if (fr.mPacketSummary != null && fr.mPacketSummary.pktWr > 20
									&& packetsLoggedPerCall < pkNumOfSummaryToUpload) {
								// search for packet to upload
								if (packetRecordIndex[packetsLoggedPerCall] == pktSum) {
									TDVCDFString = new StringBuilder();
									for (int value : fr.mPacketSummary.pktTDVCDF) {
										if (TDVCDFString.length() != 0) {
											TDVCDFString.append(",");
										}
										TDVCDFString.append(Integer
												.toString(value));
									}

									str.append("<pk-sum i=\""
											+ fr.mPacketSummary.exchangeIndex
											+ "\"" + " wtr=\""
											+ fr.mPacketSummary.pktWr + ","
											+ fr.mPacketSummary.pktTx + ","
											+ fr.mPacketSummary.pktRx + "\""
											+ " ls=\""
											+ fr.mPacketSummary.pktLoss + ","
											+ fr.mPacketSummary.pktMaxLoss
											+ "\"" + " oos=\""
											+ fr.mPacketSummary.pktOOS + ","
											+ fr.mPacketSummary.pktMaxOOS
											+ "\"" + " dp=\""
											+ fr.mPacketSummary.pktDup + "\""
											+ " cdf=\"" + TDVCDFString
											+ "\" tdv=\""
											+ fr.mPacketSummary.pktTDVAvg + ","
											+ fr.mPacketSummary.pktTDVVar
											+ "\" mos=\""
											+ fr.mPacketSummary.pktEC + ","
											+ fr.mPacketSummary.pktMOS + "\"/>");
									packetsLoggedPerCall++;
								}
								pktSum++;
							}
						}
						str.append("</pk-call>");
					}

					str.append("<l-usr id-type=\"" + cr.localUserIdType
							+ "\" id=\"" + cr.localUserId + "\" />");
					if (mLoggingLevel == LOGGING_LEVEL_DEVELOPMENT) {
						str.append("<r-usr-list>");
						str.append("<r-usr id-type=\"" + cr.remoteUserIdType
								+ "\" id=\"" + cr.remoteUserId + "\" />");
						str.append("</r-usr-list>");
					}
					String mcc, mnc;
					mcc = mnc = "0";
					// Without a termination argument, the code becomes "0" and the reason prints
					// as "null".
					if (cr.termCode == null) {
						cr.termCode = "0";
					}
					str.append("<term code=\"" + cr.termCode + "\""
							+ " reason=\"" + cr.termReason + "\" />");
					// The operator string is split as a three-digit MCC followed by the MNC, so
					// "310260" becomes 310 and 260. Anything three characters or shorter keeps
					// both at "0".
					if (cr.netMccMnc != null && cr.netMccMnc.length() > 3) {
						mcc = cr.netMccMnc.substring(0, 3);
						mnc = cr.netMccMnc.substring(3);
					}
					str.append("<net class=\"" + cr.netClass + "\"" + " type=\""
							+ cr.netType + "\"" + " mcc=\"" + mcc + "\""
							+ " mnc=\"" + mnc + "\" />");
					// This relies on mDateFormat's "#" separator: part 0 holds the
					// seconds-resolution time and part 1 the milliseconds.
					final String temp[] = cr.startTimeStr.split(DELIMITER);
					str.append("<start at=\"" + temp[0] + "\"" + " ms=\""
							+ temp[1] + "\"" + " tz=\"" + cr.timeZone
							+ "\" />");
					str.append("<setup ms=\"" + cr.setupTime + "\" />");
					str.append("<duration ms=\"" + cr.duration + "\" />");
					str.append("<ptt first-rekey-ms=\"" + cr.firstRekey + "\""
							+ " tprmt=\"" + cr.tpermitCount + "\"" + " lprmt=\""
							+ cr.lpermitCount + "\"" + " key-code=\""
							+ cr.pttKeyCode + "\" />");
					str.append("<audio volume=\"" + cr.volume + "\""
							+ " source=\"" + cr.audioSource + "\" />");
					str.append("<location enabled=\"" + cr.locationEnabled
							+ "\" />");
					str.append("<cbs_apn enabled=\"" + cr.cbsApn + "\" />");
					str.append("</call-rec>");
					// The record has now been included DEFAULT_TIME_TO_LIVE times, and this report
					// is its last chance to be sent.
					if (cr.timeToLive == 0) {
						OLog.d(
								LOG_TAG,
								"deleted expired logRecord (startTime="
										+ cr.startTimeStr + ") - last attempt at sending");
						iter.remove();
					}
				}
			}
		}
		str.append("</" + tag + ">");

		return str.toString();
	}

	/**
	 * Stores the current report as a single appended line. saveLogsToFile() then drops every call
	 * record that went into a report, so each record is normally written only once.
	 */
	private void storeLog() {
		final String log = buildReport();
		final List<String> logs = Arrays.asList(log);
		synchronized (mLogsFileLock) {
			saveLogsToFile(logs, true);
		}
	}

	/**
	 * Uploads every stored line on a new thread, keeping file access under mLogsFileLock but not
	 * holding the lock during network calls. The last-dump time is updated only when every line
	 * was accepted.
	 */
	private void handleLogs() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				OLog.d(LOG_TAG, "Metrics file dump started");
				final List<String> logs;
				synchronized (mLogsFileLock) {
					logs = getLogsFromFile();
				}
				final List<String> remainingLines = new ArrayList<String>();
				for (final String log : logs) {
					final boolean result = pushLogToServer(log);
					if (!result) {
						remainingLines.add(log);
					}
				}
				// Overwrites the file (append false) so that it keeps the lines that failed and
				// any lines stored while the upload was running.
				synchronized (mLogsFileLock) {
					final List<String> currentLogs = getLogsFromFile();
					final List<String> linesToKeep = new ArrayList<String>(remainingLines);
					// Lines beyond the originally read count were appended by storeLog() during
					// the upload. They are kept after the failed lines so that no report is lost.
					if (currentLogs.size() > logs.size()) {
						linesToKeep.addAll(currentLogs.subList(logs.size(), currentLogs.size()));
					}
					saveLogsToFile(linesToKeep, false);
				}

				if (remainingLines.isEmpty()) {
					final SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(mContext);
					final SharedPreferences.Editor editor = prefs.edit();
					final long nowDate = Calendar.getInstance()
							.getTimeInMillis();
					editor.putLong("preference_last_metrics_dump", nowDate);
					editor.apply();
				}
			}
		}).start();
	}

	/**
	 * With REPORT_INTERLEAVE at 1, every call reaches the check. Wi-Fi always triggers an upload.
	 * Any other network triggers one only when the file has reached 2 MB or at least 4 days have
	 * passed since the last full upload.
	 */
	public void checkToPushLogToServer() {
		mReportInterleave--;
		if (mReportInterleave == 0) {
			if (mLoggingLevel != LOGGING_LEVEL_DISABLED) {
				final File logsFile = getLogsFile();
				long logsFileSize = 0;
				if (logsFile != null) {
					logsFileSize = logsFile.length();
				}

				final SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(mContext);
				final long nowDate = Calendar.getInstance()
						.getTimeInMillis();
				// With no stored date, the default is now, so the day count is 0 and only Wi-Fi or
				// file size can trigger the upload.
				final long lastSentDate = prefs.getLong(
						"preference_last_metrics_dump", nowDate);

				final long duration = nowDate - lastSentDate;
				final long daysSinceLastSending = TimeUnit.MILLISECONDS
						.toDays(duration);

				if (NetworkUtils.isNetworkConnected(mContext,
						ConnectivityManager.TYPE_WIFI)
						|| (MainApp.getInstance().isNetworkAvailable() && ((logsFileSize >= LOCAL_LOGS_FILE_MAX_SIZE) || (daysSinceLastSending >= MAX_DAYS_WITHOUT_SENDING_METRICS)))) {
					handleLogs();
				}
			} else {
				// Clearing log queue.
				synchronized (mLogRecord) {
					// While logging is disabled, the queued call records are discarded rather than
					// reported.
					mLogRecord.clear();
				}
			}
			mReportInterleave = REPORT_INTERLEAVE;
		}
	}

	/**
	 * Posts one report and returns true only when the server's XML reply has a result of OK or
	 * OFF. A missing response or a transport exception counts as a failure, and the caller keeps
	 * the line for the next attempt.
	 */
	private boolean pushLogToServer(final String log) {
		boolean success = false;
		final String url = getServerUrl();
		OLog.d(LOG_TAG, "Call Metrics File Upload Begin.");
		byte[] resp = null;
		try {
			resp = HttpsUtils.httpConnection(mContext, url, log.getBytes(),
					1, false, null, 0, false);
		} catch (final IOException e) {
			OLog.e(LOG_TAG, "Call Metrics File Upload End: exception in http connection:", e);
		}
		if (null == resp) {
			OLog.d(LOG_TAG, "Call Metrics File Upload End: did not get a response from server");
		} else {
			OLog.d(LOG_TAG, "Call Metrics File Upload End: response from server" + new String(resp));
			success = parseResult(resp);
		}
		return success;
	}

	/**
	 * Produces the names used in log messages. OP_ACTIVATION is shown as "OP_ACCT", and unknown
	 * values as "unknown: " followed by the number.
	 */
	private static String opToString(final int op) {
		String s;
		switch (op) {
		case OP_SERIAL_NUM:
			s = "OP_SERIAL_NUM";
			break;
		case OP_PC_PTT:
			s = "OP_PC_PTT";
			break;
		case OP_GC_PTT:
			s = "OP_GC_PTT";
			break;
		case OP_TALK_PERMIT:
			s = "OP_TALK_PERMIT";
			break;
		case OP_LISTEN_PERMIT:
			s = "OP_LISTEN_PERMIT";
			break;
		case OP_TALK_INHIBIT:
			s = "OP_TALK_INHIBIT";
			break;
		case OP_LISTEN_INHIBIT:
			s = "OP_LISTEN_INHIBIT";
			break;
		case OP_REKEY:
			s = "OP_REKEY";
			break;
		case OP_CALL_END:
			s = "OP_CALL_END";
			break;
		case OP_GC_PAGE:
			s = "OP_GC_PAGE";
			break;
		case OP_PC_PAGE:
			s = "OP_PC_PAGE";
			break;
		case OP_LOGOUT:
			s = "OP_LOGOUT";
			break;
		case OP_ACTIVATION:
			s = "OP_ACCT";
			break;
		default:
			s = "unknown: " + op;
			break;
		}
		return s;
	}

	/**
	 * Produces state names for log messages, with unknown values shown alongside their number.
	 */
	private static String stateToString(final int state) {
		String s;
		switch (state) {
		case LOGGING_STATE_IDLE:
			s = "LOGGING_STATE_IDLE";
			break;
		case LOGGING_STATE_WAIT_FOR_PERMIT:
			s = "LOGGING_STATE_WAIT_FOR_PERMIT";
			break;
		case LOGGING_STATE_WAIT_FOR_INHIBIT:
			s = "LOGGING_STATE_WAIT_FOR_INHIBIT";
			break;
		case LOGGING_STATE_FLOOR_END:
			s = "LOGGING_STATE_FLOOR_END";
			break;
		default:
			s = "unknown: " + state;
			break;
		}
		return s;
	}

	/**
	 * Parses the server reply with TagHandler, and treats any parser or I/O error as a failure. On
	 * success it drops the already reported call records and reloads the logging level, since an
	 * OFF result has just rewritten the preference. It also stores any anonymous user ID that the
	 * server assigned.
	 */
	private boolean parseResult(final byte[] resp) {
		final TagHandler tagHandler = new TagHandler();
		try {
			final SAXParserFactory spf = SAXParserFactory.newInstance();
			final SAXParser sp = spf.newSAXParser();
			final XMLReader xr = sp.getXMLReader();
			// do not resolve external entities in the server response
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (final SAXException e) {
				// the parser does not offer these features
			}
			xr.setContentHandler(tagHandler);
			final ByteArrayInputStream in = new ByteArrayInputStream(resp);
			xr.parse(new InputSource(in));
			in.close();
		} catch (final Throwable t) {
			OLog.e(LOG_TAG, "parseResult, unable to parse", t);
			tagHandler.success = false;
		}
		if (tagHandler.success) {
			clearCallRecords();
			mLoggingLevel = getLoggingLevel();
			OLog.v(LOG_TAG, "Server updates with local ID:" + tagHandler.id);
			// The ID is read only from an l-usr element that appeared after a successful result
			// element. Without one, the previous ID stays.
			if (tagHandler.id != null) {
				mLocalUserId = tagHandler.id;
				final SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(mContext).edit();
				editor.putString("preference_stat_logging_local_user_id",
						tagHandler.id);
				editor.apply();
			}
		}
		return tagHandler.success;
	}

	/**
	 * Runs the per-call state machine on mHandlerThread. Each message first refreshes the general
	 * section, then activation and logout store a report immediately. OP_CALL_END closes an open
	 * call, and every other code advances IDLE, WAIT_FOR_PERMIT, WAIT_FOR_INHIBIT and FLOOR_END.
	 */
	class StatLogHandler extends Handler {
		public StatLogHandler(final Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(final Message msg) {
			// Every message posted by update() carries a StatLogMsg, and its timestamp (not the
			// handling time) is used for all deltas below.
			final StatLogMsg msgData = (StatLogMsg) msg.obj;
			final long currTimeMillis = msgData.timeMsec;
			final Date date = new Date(currTimeMillis);
			mGeneralRecord.localUserId = MainApp.getInstance().ipDispatch
					.getDispatchId();
			mGeneralRecord.startTimeStr = mDateFormat.format(date);
			// Every report carries the current account and server addresses. Without an account,
			// both are set to an empty string.
			final NdmAccount account = NdmAccount.getCurrentNdmAccount();
			if (account != null) {
				mGeneralRecord.accountOwner = account.getServer();
				mGeneralRecord.omegaServer = mGeneralRecord.accountOwner;
			} else {
				mGeneralRecord.accountOwner = "";
				mGeneralRecord.omegaServer = "";
			}
			mGeneralRecord.omicronServer = XmppAccount.getServerAddr();

			if (msg.what == OP_ACTIVATION) {
				mGeneralRecord.table = "activation_rec";
				storeLog();
			} else if (msg.what == OP_LOGOUT) {
				mGeneralRecord.table = "logout_rec";
				storeLog();
			} else if ((msg.what == OP_CALL_END)
					&& (mLoggingState != LOGGING_STATE_IDLE)) {
				mGeneralRecord.table = "call_rec";

				// The volume, audio path, location setting and CBS binding are sampled at call end
				// and not tracked during the call.
				mCallRecord.volume = NDMAudioManager.getInstance()
						.getCurrentVolumeLevel();

				final int audioPath = NDMAudioManager.getInstance()
						.getActivePath();
				// Active paths 0 to 3 map to named sources, and any other value is reported as
				// "unknown".
				switch (audioPath) {
				case 0:
					mCallRecord.audioSource = "earpiece";
					break;
				case 1:
					mCallRecord.audioSource = "speakers";
					break;
				case 2:
					mCallRecord.audioSource = "wired headset";
					break;
				case 3:
					mCallRecord.audioSource = "bluetooth headset";
					break;

				default:
					mCallRecord.audioSource = "unknown";
					break;
				}

				mCallRecord.locationEnabled = mLocationSharingEnabled;

				final CbsNetworkBinder cbsNetworkBinder = CbsNetworkBinder
						.getInstance();
				mCallRecord.cbsApn = cbsNetworkBinder.isBoundToCbsNetwork();

				wrapUpCallRecord(currTimeMillis, msgData.argString);
				// The machine returns to IDLE and the remembered key is cleared, so the next
				// call's record cannot inherit this call's key code.
				mLoggingState = LOGGING_STATE_IDLE;
				mLastPttPressKeyCode = PTT_KEY_CODE_NONE;

				storeLog();
			} else {
				mGeneralRecord.table = "call_rec";
				switch (mLoggingState) {
				case LOGGING_STATE_IDLE:
					// Only a PTT press or a page can open a call; any other code received while
					// idle is logged and ignored.
					if ((msg.what != OP_PC_PTT) && (msg.what != OP_GC_PTT)
							&& (msg.what != OP_PC_PAGE)
							&& (msg.what != OP_GC_PAGE)) {
						OLog.d(LOG_TAG, "ignoring unexpected " + opToString(msg.what)
										+ " in LOGGING_STATE_IDLE");
						break;
					} else {
						mCallRecord = new CallRecord();
						mFloorRecord = new FloorRecord();

						// the first floor starts with the call
						mFloorRecord.start = 0;

						if ((msg.what == OP_PC_PTT)
								|| (msg.what == OP_PC_PAGE)) {
							mCallRecord.callType = "PC";
						} else {
							mCallRecord.callType = "GC";
						}

						// A page means this device is the target and starts listening, while a PTT
						// press makes it the originator and the first talker.
						if ((msg.what == OP_PC_PAGE)
								|| (msg.what == OP_GC_PAGE)) {
							mCallRecord.role = ROLE_TARGET;
							mFloorRecord.isTalker = false;
							mCallRecord.pttKeyCode = PTT_KEY_CODE_NONE;
						} else {
							mCallRecord.role = ROLE_ORIGINATOR;
							mCallRecord.pttKeyCode = mLastPttPressKeyCode;
							mFloorRecord.pttKeyCode = mLastPttPressKeyCode;
							mFloorRecord.isTalker = true;
						}
						mCallRecord.tech = msgData.argTech.name();
						// For the opening codes, the update argument is the remote user ID.
						mCallRecord.remoteUserId = msgData.argString;
						mCallRecord.startTime = currTimeMillis;
						mCallRecord.lpermitCount = 0;
						mCallRecord.tpermitCount = 0;

						mCallRecord.netClass = MainApp.getInstance().ipDispatch
								.getIpDispatchNetworkType();

						// network class 1 is Wi-Fi
						if (mCallRecord.netClass != 1) {
							mCallRecord.netType = TelephonyUtils
									.getNetworkType(mContext);
							mCallRecord.netMccMnc = TelephonyUtils
									.getNetworkOperator(mContext);
						}

						// At development level on Wi-Fi, the network name and BSSID are recorded
						// as a status entry at call start.
						if ((mLoggingLevel == LOGGING_LEVEL_DEVELOPMENT)
								&& (mCallRecord.netClass == 1)) {
							final WifiManager wm = (WifiManager) mContext
									.getSystemService(Context.WIFI_SERVICE);
							final WifiInfo info = wm.getConnectionInfo();
							addStatusRecord(new WifiSsidStatusRecord(info.getSSID(), info.getBSSID()));
						}

						mLoggingState = LOGGING_STATE_WAIT_FOR_PERMIT;
					}
					break;

				case LOGGING_STATE_WAIT_FOR_PERMIT:
					// eat serial num
					if ((msg.what == OP_TALK_PERMIT)
							|| (msg.what == OP_LISTEN_PERMIT)) {
						// The permit time is a delta in milliseconds from call start; talk and
						// listen permits are counted separately for the report.
						mFloorRecord.permit = currTimeMillis
								- mCallRecord.startTime;
						if (msg.what == OP_TALK_PERMIT) {
							mCallRecord.tpermitCount++;
						} else {
							mCallRecord.lpermitCount++;
						}

						mLoggingState = LOGGING_STATE_WAIT_FOR_INHIBIT;
					} else if (msg.what == OP_SERIAL_NUM) {
						// A serial number can arrive while waiting for the first permit;
						// wrapUpCallRecord() may replace it for technologies other than OMICRON.
						mCallRecord.serialNum = msgData.argString;
					} else {
						OLog.d(LOG_TAG,
										"ignoring unexpected "
												+ opToString(msg.what) + " in "
												+ "LOGGING_STATE_WAIT_FOR_PERMIT");
					}
					break;

				case LOGGING_STATE_WAIT_FOR_INHIBIT:
					if ((msg.what == OP_TALK_INHIBIT)
							|| (msg.what == OP_LISTEN_INHIBIT)) {
						// Once the call already holds more than 500 floors, this floor is dropped
						// and the state does not move to FLOOR_END.
						if (mCallRecord.floorRecords.size() <= MAX_FLOOR_RECORDS_PER_CALL) {

							mFloorRecord.inhibit = currTimeMillis
									- mCallRecord.startTime;
							// Packet statistics are gathered only when a listen floor ends, and a
							// summary is kept only when at least 20 packets were counted.
							if (msg.what == OP_LISTEN_INHIBIT) {
								mFloorRecord.mPacketSummary = mFloorRecord.new PacketSummary();
								mFloorRecord.mPacketSummary.pktWr = mNdmClient
										.statLogAudioGetSum();
								if (mFloorRecord.mPacketSummary.pktWr >= 20) {
									final int numOfPoints = mNdmClient
											.statLogAudioGetCDFN();

									// The first qualifying floor creates the per-call media record
									// and sizes its CDF array from the NDM point count.
									if (mCallRecord.mMediaRecord == null) {
										// all media call parameters are the same
										// per call
										mCallRecord.mMediaRecord = mCallRecord.new mediaRecord();
										mCallRecord.mMediaRecord.pkCDF = new int[numOfPoints];
										mNdmClient
												.statLogAudioPopulateMedia(mCallRecord.mMediaRecord);
										mCallRecord.mMediaRecord.pkNumOfSummary = 0;
									}
									// pktSummary parameters are unique per
									// exchange within a call
									mFloorRecord.mPacketSummary.exchangeIndex = mCallRecord.tpermitCount
											+ mCallRecord.lpermitCount;
									// exchangeIndex is the number of permits so far; after 2 talk
									// permits and 1 listen permit it is 3.
									mFloorRecord.mPacketSummary.pktTDVCDF = new int[numOfPoints];
									mNdmClient
											.statLogAudioPopulate(mFloorRecord.mPacketSummary);
									mCallRecord.mMediaRecord.pkNumOfSummary++;
								}
							}

							mLoggingState = LOGGING_STATE_FLOOR_END;

							// The floor is stored now, and mFloorRecord is cleared, so
							// wrapUpCallRecord() does not add it a second time.
							mCallRecord.floorRecords.add(mFloorRecord);
						} else {
							OLog.d(LOG_TAG, "exceeded max floor records for call!");
						}
						mFloorRecord = null;
					} else {
						OLog.d(LOG_TAG,
										"ignoring unexpected "
												+ opToString(msg.what)
												+ " in "
												+ "LOGGING_STATE_WAIT_FOR_INHIBIT");
					}
					break;

				case LOGGING_STATE_FLOOR_END:
					// A rekey opens a new talker floor that starts now and needs a new permit. It
					// also fills the call's key code if the call began as a page.
					if (msg.what == OP_REKEY) {
						mFloorRecord = new FloorRecord();
						mFloorRecord.start = currTimeMillis
								- mCallRecord.startTime;
						mFloorRecord.isTalker = true;
						mFloorRecord.pttKeyCode = mLastPttPressKeyCode;

						if (mCallRecord.pttKeyCode == PTT_KEY_CODE_NONE) {
							mCallRecord.pttKeyCode = mLastPttPressKeyCode;
						}
						mLoggingState = LOGGING_STATE_WAIT_FOR_PERMIT;
					} else if (msg.what == OP_LISTEN_PERMIT) {
						// A listen permit here opens a listener floor directly, skipping
						// WAIT_FOR_PERMIT, because the permit itself marks its start.
						mCallRecord.lpermitCount++;

						mFloorRecord = new FloorRecord();
						mFloorRecord.isTalker = false;
						mFloorRecord.permit = currTimeMillis
								- mCallRecord.startTime;

						mLoggingState = LOGGING_STATE_WAIT_FOR_INHIBIT;
					} else {
						OLog.d(LOG_TAG,
										"ignoring unexpected "
												+ opToString(msg.what) + " in "
												+ "LOGGING_STATE_FLOOR_END");
					}
					break;
				}
			}
		}
	}

	/**
	 * Holds one talk or listen exchange. Times are millisecond deltas from call start, with
	 * TIMING_INIT meaning the time was not recorded. Only listener floors with at least 20 packets
	 * carry a PacketSummary.
	 */
	public class FloorRecord {
		private long start;
		private long permit;
		private long inhibit;
		private int pttKeyCode;
		private boolean isTalker;
		private PacketSummary mPacketSummary;

		/**
		 * The NDM client fills these packet counts and timing statistics when a listen floor ends.
		 */
		public class PacketSummary {
			public int exchangeIndex;
			public int pktWr;
			public int pktTx;
			public int pktRx;
			public int pktLoss;
			public int pktMaxLoss;
			public int pktOOS;
			public int pktMaxOOS;
			public int pktDup;
			public int[] pktTDVCDF;
			public int pktTDVAvg;
			public int pktTDVVar;
			public int pktMOS;
			public int pktEC;

			private final int MINIMUM_PACKETS_AUDIO_PROCESS = 20;

			public PacketSummary() {

			}
		}

		@SuppressWarnings("static-access")
		private FloorRecord() {
			// Every timing starts unset, so that buildReport() leaves out the elements for missing
			// events.
			start = TIMING_INIT;
			permit = TIMING_INIT;
			inhibit = TIMING_INIT;
			pttKeyCode = PTT_KEY_CODE_NONE;
			mPacketSummary = null;
		}
	}

	/**
	 * Accumulates one call from its first PTT press or page until call end. It is then queued in
	 * LogRecord and reported until its time to live runs out.
	 */
	public class CallRecord {
		private String serialNum;
		private String role;
		private String callType;
		private String remoteUserIdType;
		private String remoteUserId;
		private String localUserIdType;
		private String localUserId;
		private long startTime;
		private String startTimeStr;
		private String timeZone;
		private String termCode;
		private String termReason;
		private String netMccMnc;
		private String audioSource;
		private int volume;
		private boolean locationEnabled;
		private boolean cbsApn;
		private int netClass;
		private int netType;
		private long setupTime;
		private long duration;
		private long firstRekey;
		private int tpermitCount;
		private int lpermitCount;
		private int pttKeyCode;
		private String tech;
		private LinkedList<FloorRecord> floorRecords;
		private LinkedList<StatusRecord> statusRecords;
		/**
		 * This counts down in buildReport(). A value below DEFAULT_TIME_TO_LIVE means the record
		 * has been reported at least once, and clearCallRecords() removes it.
		 */
		private int timeToLive;
		private mediaRecord mMediaRecord;

		@SuppressWarnings("static-access")
		private CallRecord() {
			floorRecords = new LinkedList<FloorRecord>();
			statusRecords = new LinkedList<StatusRecord>();
			timeToLive = DEFAULT_TIME_TO_LIVE;
			netMccMnc = null;
			mMediaRecord = null;
		}

		/**
		 * Holds packet parameters shared by the whole call, plus the count of packet summaries
		 * collected across its floors.
		 */
		public class mediaRecord {
			private int pkInt;
			private int pkSlotNumberIncrement;
			private int pkSize;
			private int pkNumOfSummary;
			private int[] pkCDF;
		}
	}

	/**
	 * Holds the queue of finished calls. All access is synchronized on this object.
	 */
	private class LogRecord {
		private LinkedList<CallRecord> callRecords;

		private LogRecord() {
			callRecords = new LinkedList<CallRecord>();
		}

		/**
		 * Empties the queue. checkToPushLogToServer() uses it while logging is disabled.
		 */
		public void clear() {
			if (callRecords.size() > 0) {
				callRecords.clear();
			}
		}
	}

	/**
	 * Holds one timestamped event inside a call. The subclasses render themselves as XML elements
	 * within the report's status section.
	 */
	public abstract class StatusRecord {
		protected long deltaTime;

		/**
		 * The delta is measured from the current call's start when the record is created. With no
		 * call open, it is 0.
		 */
		public StatusRecord() {
			if (mCallRecord != null) {
				deltaTime = System.currentTimeMillis() - mCallRecord.startTime;
			} else {
				deltaTime = 0;
			}
		}

		public abstract String toXml();
	}

	/**
	 * Holds a free-form type and data pair, which is written without escaping.
	 */
	public class GenericStatusRecord extends StatusRecord {
		public String type, data;

		public GenericStatusRecord(final String aType, final String aData) {
			super();
			type = aType;
			data = aData;
		}

		@Override
		public String toXml() {
			final StringBuilder sb = new StringBuilder();
			sb.append("<gen-stat dt=\"" + deltaTime + "\" type=\"").append(type)
					.append("\" data=\"").append(data).append("\" />");
			return sb.toString();
		}
	}

	/**
	 * Holds a GSM cell position, with the area code, cell ID and scrambling code read from the
	 * location when the record is built.
	 */
	public class GsmCellLocationStatusRecord extends StatusRecord {
		public int lac, cid, psc;

		public GsmCellLocationStatusRecord(final GsmCellLocation loc) {
			super();
			lac = loc.getLac();
			cid = loc.getCid();
			psc = loc.getPsc();
		}

		@Override
		public String toXml() {
			final StringBuilder sb = new StringBuilder();
			sb.append("<gsm-cell-loc dt=\"" + deltaTime + "\" lac=\"")
					.append(lac).append("\" cid=\"").append(cid)
					.append("\" psc=\"").append(psc).append("\" />");
			return sb.toString();
		}
	}

	/**
	 * Holds a CDMA base station's ID and position together with the network and system IDs.
	 */
	public class CdmaCellLcationStatusRecord extends StatusRecord {
		int bsId, bsLat, bsLong, networkId, systemId;

		public CdmaCellLcationStatusRecord(final CdmaCellLocation loc) {
			super();
			bsId = loc.getBaseStationId();
			bsLat = loc.getBaseStationLatitude();
			bsLong = loc.getBaseStationLongitude();
			networkId = loc.getNetworkId();
			systemId = loc.getSystemId();
		}

		@Override
		public String toXml() {
			final StringBuilder sb = new StringBuilder();
			sb.append("<cdma-cell-loc dt=\"" + deltaTime + "\" bs-id=\"")
					.append(bsId).append("\" bs-lat=\"").append(bsLat)
					.append("\" bs-lon=\"").append(bsLong);
			sb.append("\" nw-id=\"").append(networkId).append("\" sys-id=\"")
					.append(systemId).append("\" />");
			return sb.toString();
		}
	}

	/**
	 * Holds the Wi-Fi network name and BSSID. The name is escaped for XML when the record is
	 * rendered.
	 */
	public class WifiSsidStatusRecord extends StatusRecord {
		public String ssid, bssid;

		public WifiSsidStatusRecord(final String aSsid, final String aBssid) {
			super();
			// Android reports a decodable SSID wrapped in double quotes, and those quotes are
			// removed here.
			if (aSsid.startsWith("\"") && aSsid.endsWith("\"")) {
				ssid = aSsid.substring(1, aSsid.length() - 1);
			} else {
				ssid = aSsid;
			}

			bssid = aBssid;
		}

		@Override
		public String toXml() {
			String escapedS = StringUtils.escapeForXML(ssid);
			final StringBuilder sb = new StringBuilder();
			sb.append("<wifi-ssid dt=\"" + deltaTime + "\" ssid=\"")
					.append(escapedS).append("\" bssid=\"").append(bssid)
					.append("\" />");
			return sb.toString();
		}
	}

	/**
	 * Holds the device, app, account and server details written in each report's general section.
	 * The handler thread refreshes the user, time and server fields before every event.
	 */
	private class GeneralRecord {
		private String localUserId;
		private String startTimeStr;
		private String hwModel;
		private String manufacture;
		private String platform;
		private String osVersion;
		private String appVersion;
		private String omegaServer;
		private String omicronServer;
		private String accountOwner;
		private String table;

		private GeneralRecord() {
			hwModel = DeviceProfile.getModel();
			manufacture = DeviceProfile.getManufacturer();
			platform = PLATFORM_ANDROID;
			osVersion = String.valueOf(Build.VERSION.RELEASE);
			// If the package lookup fails, appVersion stays null and the report prints "null".
			try {
				appVersion = mContext.getPackageManager().getPackageInfo(
						mContext.getPackageName(), 0).versionName;
			} catch (final PackageManager.NameNotFoundException e) {
			}
		}
	}

	/**
	 * Carries an update() argument, its technology and the time it was recorded to the handler
	 * thread.
	 */
	private class StatLogMsg {
		private String argString;
		private Dispatch.Technology argTech;
		private long timeMsec;

		private StatLogMsg(final String arg, final Dispatch.Technology tech,
				final long time) {
			argString = arg;
			argTech = tech;
			timeMsec = time;
		}
	}

	/**
	 * Reads the server reply. A result element with the value OK or OFF marks success, and a later
	 * l-usr element supplies the anonymous local ID.
	 */
	public class TagHandler extends DefaultHandler {
		String id;
		boolean success;

		public TagHandler() {
			id = null;
			success = false;
		}

		@Override
		public void startDocument() throws SAXException {
		}

		@Override
		public void startElement(final String uri, final String localName,
				final String qName, final Attributes attributes)
				throws SAXException {
			if (qName.equals("result")) {
				final String val = attributes.getValue("value");
				if (val != null) {
					if (val.equals("OK")) {
						success = true;
					} else if (val.equals("OFF")) {
						// OFF disables logging at once and saves DISABLED, so getLoggingLevel()
						// keeps logging off afterwards.
						success = true;
						mLoggingLevel = LOGGING_LEVEL_DISABLED;
						// Update setting fetched from Server
						final SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(mContext);
						final SharedPreferences.Editor editor = prefs.edit();
						editor.putString("preference setMetricReportLevel",
								"DISABLED");
						editor.apply();
					}
				}
			} else if (qName.equals("l-usr")) {
				// An ID is accepted only after a successful result element has been parsed earlier
				// in the document.
				if (success) {
					id = attributes.getValue("id");
				}
			}
		}
	}

	/**
	 * During a call, each GSM or CDMA cell change is turned into a status record; other location
	 * types and changes outside a call are ignored.
	 */
	private class MyPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCellLocationChanged(final CellLocation location) {
			if (mCallRecord == null) {
				return;
			}

			if (location instanceof GsmCellLocation) {
				final GsmCellLocation loc = (GsmCellLocation) location;
				addStatusRecord(new GsmCellLocationStatusRecord(loc));
			} else if (location instanceof CdmaCellLocation) {
				final CdmaCellLocation loc = (CdmaCellLocation) location;
				addStatusRecord(new CdmaCellLcationStatusRecord(loc));
			}
		}
	}

	/**
	 * Returns one entry per line of the local file, with each line holding one complete report. If
	 * an I/O error occurs, the lines read so far are returned.
	 */
	private List<String> getLogsFromFile() {
		final File logsFile = getLogsFile();
		final List<String> logs = new ArrayList<String>();
		if (logsFile != null) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(
						new FileInputStream(logsFile)));
				String log = null;
				while ((log = reader.readLine()) != null) {
					logs.add(log);
				}
			} catch (final IOException ioe) {
				OLog.e(LOG_TAG, "Unable to get log from file:", ioe);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (final IOException ioe) {
						OLog.e(LOG_TAG, "Unable to close file:", ioe);
					}
				}
			}
		}
		return logs;
	}

	/**
	 * Appends the entries, or replaces the whole file, writing each one followed by a newline.
	 * After the writer closes, reported call records are dropped from the queue.
	 */
	private void saveLogsToFile(final List<String> logs, final boolean append) {
		final File logsFile = getLogsFile();
		if (logsFile != null) {
			FileWriter writer = null;
			try {
				writer = new FileWriter(logsFile, append);
				for (final String log : logs) {
					writer.append(log + "\n");
				}
			} catch (final IOException ioe) {
				OLog.e(LOG_TAG, "Unable to save log to file:", ioe);
			} finally {
				if (writer != null) {
					try {
						writer.flush();
						writer.close();
						// Dropping records here covers both storeLog() and the rewrite in
						// handleLogs().
						clearCallRecords();
					} catch (final IOException ioe) {
						OLog.e(LOG_TAG, "Unable to save log to file:", ioe);
					}
				}
			}
		}
	}

	/**
	 * Removes the queued records whose time to live shows that they have already appeared in a
	 * report.
	 */
	private void clearCallRecords() {
		synchronized (mLogRecord) {
			for (final Iterator<CallRecord> iter = mLogRecord.callRecords
					.iterator(); iter.hasNext();) {
				// Records not yet included in any report still have their
				// full time to live and are kept
				final CallRecord record = iter.next();
				if (record.timeToLive < DEFAULT_TIME_TO_LIVE) {
					iter.remove();
				}
			}
		}
	}

	/**
	 * Finds the report file in the app's private "local_logs" directory (mode 0 is MODE_PRIVATE)
	 * and creates it empty if it is missing. If the creation call throws, the File is still
	 * returned, and null comes back only when building it failed.
	 */
	private File getLogsFile() {
		File logsFile = null;
		try {
			logsFile = new File(mContext.getDir(LOCAL_LOGS_FILE_DIR, 0),
					LOCAL_LOGS_FILE_NAME);
			if (!logsFile.exists()) {
				logsFile.createNewFile();
			}
		} catch (final IOException ioe) {
			OLog.e(LOG_TAG, "Couldn't get logs file:", ioe);
		} catch (final SecurityException ioe) {
			OLog.e(LOG_TAG, "Couldn't get logs file:", ioe);
		}
		return logsFile;
	}
}
