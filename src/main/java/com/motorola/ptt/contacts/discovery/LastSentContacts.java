/*
 * Keeps the last sent list of contact discovery entries, each a type and a key, in one shared
 * instance and mirrors it to a private JSON file. Creating the instance starts a background thread
 * that reads the file into a synchronized list; getList waits for that thread and creates an empty
 * list if nothing was loaded. Each change through setLastSentContactInfoList or clear starts a new
 * thread that rewrites the whole file. A read-write lock keeps the load and the saves from
 * touching the file at the same time.
 */
package com.motorola.ptt.contacts.discovery;

import android.content.Context;
import android.support.annotation.WorkerThread;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryInfo;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryType;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LastSentContacts {

    private static final String TAG = LastSentContacts.class.getSimpleName();

    private static final String FILE_NAME = "lastSentContacts.json";
    private static final String JSON_TAG_LAST_SENT_ARRAY = "LastSentContactDiscoveryInfo";
    private static final String JSON_TAG_TYPE = "type";
    private static final String JSON_TAG_KEY = "key";

    private static LastSentContacts sInstance;

    private final Context mAppContext;
    private final ReadWriteLock mFileLock = new ReentrantReadWriteLock();

    /**
     * Stays null until a load succeeds or getList creates an empty list; once set it is a
     * synchronized list shared with the save threads.
     */
    private List<ContactDiscoveryInfo> mLastSentContactInfoList;

    private volatile boolean mIsLoading;
    /**
     * Thread started by load; getList joins it while mIsLoading is set.
     */
    private Thread mLoaderThread;

    private LastSentContacts() {
        this.mAppContext = MainApp.getInstance();
        load();
    }

    /**
     * The first call creates the instance and so starts loading the file.
     */
    public static LastSentContacts getInstance() {
        if (sInstance == null) {
            sInstance = new LastSentContacts();
        }
        return sInstance;
    }

    @WorkerThread
    public List<ContactDiscoveryInfo> getList() {
        // Waits for the loader to finish so the list is not replaced afterwards.
        if (mIsLoading) {
            try {
                // An interrupted wait is ignored and the method continues.
                mLoaderThread.join();
            } catch (InterruptedException e) {
            }
        }
        if (mLastSentContactInfoList == null) {
            mLastSentContactInfoList = Collections
                    .synchronizedList(new ArrayList<ContactDiscoveryInfo>());
        }
        return mLastSentContactInfoList;
    }

    public void setLastSentContactInfoList(final List<ContactDiscoveryInfo> lastSentContactInfoList) {
        // Expects the list to exist already, from a successful load or an earlier getList call. An
        // equal list leaves the file untouched; otherwise the contents are replaced in place, so
        // references handed out by getList see the new entries.
        if (!mLastSentContactInfoList.equals(lastSentContactInfoList)) {
            this.mLastSentContactInfoList.clear();
            this.mLastSentContactInfoList.addAll(lastSentContactInfoList);
            save();
        }
    }

    public void clear() {
        // Does nothing when no list exists yet, so no file is written.
        if (this.mLastSentContactInfoList != null) {
            this.mLastSentContactInfoList.clear();
            save();
        }
    }

    @Override
    public boolean equals(final Object o) {
        // Compares the stored list, not another LastSentContacts, with the argument; with no list
        // the result is false.
        return mLastSentContactInfoList != null ? mLastSentContactInfoList.equals(o) : false;
    }

    private void save() {

        // Each call writes on its own thread; the write lock serializes these writers and keeps
        // them apart from the loader's read.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OutputStreamWriter outputStreamWriter = null;
                try {
                    mFileLock.writeLock().lock();

                    OLog.v(TAG, "Starting saving list to file");

                    // MODE_PRIVATE replaces any earlier contents, so the file holds the full list
                    // as of this write.
                    final FileOutputStream fos = mAppContext.openFileOutput(FILE_NAME,
                            Context.MODE_PRIVATE);
                    outputStreamWriter = new OutputStreamWriter(fos);
                    outputStreamWriter.write(toJson());

                    OLog.v(TAG, "File successfuly saved.");
                } catch (FileNotFoundException e) {
                    OLog.e(TAG, "Unable to save last sent contacts file.", e);
                } catch (IOException e) {
                    OLog.e(TAG, "Unable to save last sent contacts file.", e);
                } catch (JSONException e) {
                    OLog.e(TAG, "Unable to save last sent contacts file.", e);
                } finally {
                    if (outputStreamWriter != null) {
                        try {
                            // Flushing before close pushes the buffered JSON to the file; errors
                            // while closing are ignored.
                            outputStreamWriter.flush();
                            outputStreamWriter.close();
                        } catch (IOException e) {
                        }
                    }
                    mFileLock.writeLock().unlock();
                }
            }
        }).start();
    }

    private void load() {
        // The flag is set before the thread starts, so a getList call always waits for it.
        mIsLoading = true;
        mLoaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedReader bufferedReader = null;
                try {
                    mFileLock.readLock().lock();

                    OLog.v(TAG, "Starting loading list from file");

                    // A missing file lands in the FileNotFoundException branch and leaves the list
                    // null, so getList supplies an empty one.
                    FileInputStream fis = mAppContext.openFileInput(FILE_NAME);
                    bufferedReader = new BufferedReader(new InputStreamReader(fis));

                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    // Line breaks are dropped when joining, which JSON parsing tolerates.
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line);
                    }

                    fromJson(sb.toString());

                    OLog.v(TAG, "Successfuly loaded list from file, "
                            + mLastSentContactInfoList.size() + " sent contacts found.");

                } catch (FileNotFoundException e) {
                    OLog.v(TAG, "file not found, initializing last sent contacts with empty list.");
                } catch (IOException e) {
                    // A file that cannot be read or parsed, including one whose type name makes
                    // valueOf throw IllegalArgumentException, is deleted so the next load starts
                    // empty.
                    OLog.e(TAG, "Unable to load last sent contacts file, deleting it.", e);
                    mAppContext.deleteFile(FILE_NAME);
                } catch (JSONException e) {
                    OLog.e(TAG, "Unable to load last sent contacts file, deleting it.", e);
                    mAppContext.deleteFile(FILE_NAME);
                } catch (IllegalArgumentException e) {
                    OLog.e(TAG, "Unable to load last sent contacts file, deleting it.", e);
                    mAppContext.deleteFile(FILE_NAME);
                } finally {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException e) {
                        }
                    }
                    mFileLock.readLock().unlock();
                }
                // Cleared after the lock is released; from then on getList no longer joins.
                mIsLoading = false;
            }
        });
        mLoaderThread.start();
    }

    private String toJson() throws JSONException {
        JSONArray jsonItemArray = new JSONArray();

        // Iterating a synchronized list requires holding its lock, otherwise a concurrent clear or
        // addAll could break the loop.
        synchronized (mLastSentContactInfoList) {
            for (ContactDiscoveryInfo contactDiscoveryInfo : mLastSentContactInfoList) {
                JSONObject jsonItem = new JSONObject();
                jsonItem.put(JSON_TAG_TYPE, contactDiscoveryInfo.getType().name());
                jsonItem.put(JSON_TAG_KEY, contactDiscoveryInfo.getKey());
                jsonItemArray.put(jsonItem);
            }
        }

        JSONObject json = new JSONObject();
        json.put(JSON_TAG_LAST_SENT_ARRAY, jsonItemArray);
        // The result is one object whose array field holds one object per entry, with the type's
        // enum name and the key.
        return json.toString();
    }

    private void fromJson(final String pJsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(pJsonString);
        JSONArray jsonItemArray = jsonObject.getJSONArray(JSON_TAG_LAST_SENT_ARRAY);
        int size = jsonItemArray.length();
        List<ContactDiscoveryInfo> contactInfoList = new ArrayList<ContactDiscoveryInfo>(size);

        for (int i = 0; i < size; i++) {
            JSONObject jsonObjectItem = jsonItemArray.getJSONObject(i);
            String type = jsonObjectItem.getString(JSON_TAG_TYPE);
            String key = jsonObjectItem.getString(JSON_TAG_KEY);
            ContactDiscoveryInfo contactDiscoveryInfo = new ContactDiscoveryInfo(
                    ContactDiscoveryType.valueOf(type), key);
            contactInfoList.add(contactDiscoveryInfo);
        }

        // Replaces the list reference rather than filling the old list, which is why getList waits
        // for the loader before handing the list out.
        mLastSentContactInfoList = Collections.synchronizedList(contactInfoList);
    }
}
