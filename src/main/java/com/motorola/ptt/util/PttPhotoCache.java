/*
 * Keeps decoded contact photos in a memory-bounded LRU cache and loads them from the contacts
 * provider on a pool of three worker threads. getPhoto answers at once with the cached or default
 * bitmap. When the photo has not been refreshed since the last invalidate, it also queues a fetch
 * and records listeners to notify. ImageFetcher stores the decoded bitmap, marks it refreshed and
 * notifies waiting listeners; while notifications are suspended, listeners stay queued until
 * resumeNotifications replays them from the cache. mCriticalSection guards all shared state, and
 * listener callbacks run while it is held.
 */
package com.motorola.ptt.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.support.v4.util.LruCache;

import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PttPhotoCache {

    private static final String TAG = "PttPhotoCache";

    /**
     * Estimated size of one photo, used only to turn a memory budget into an entry count.
     */
    private static final int AVERAGE_BITMAP_SIZE = 36*1024;

    private final LruCache<Long, Bitmap> mPhotoCache;
    /**
     * Listeners waiting per photo id. An entry exists only while a fetch may still deliver; it is
     * removed after notification or when the fetch fails.
     */
    private final Map<Long, Set<PhotoLoadedListener>> mPerPhotoListenerMap;
    /**
     * Ids loaded since the last invalidate. A cached bitmap whose id is not here is still
     * returned, but it triggers a reload.
     */
    private final Set<Long> mUpdatedPhotos;
    private final Bitmap mDefaultPhoto;
    private ExecutorService mExecutorService;

    private static PttPhotoCache _instance;
    private final Context mContext;
    private boolean mSuspended = false;

    private final Object mCriticalSection = new Object();

    private PttPhotoCache(Context context) {
        mContext = context.getApplicationContext();
        // The cache holds an eighth of the heap limit divided by 36 KB, counted in entries rather
        // than bytes. Example: a 256 MB heap gives 32 MB / 36 KB = 910 entries.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory()  / 8 / AVERAGE_BITMAP_SIZE);
        mPhotoCache = new LruCache<>(maxMemory);
        mUpdatedPhotos = new HashSet<>();
        mDefaultPhoto = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.ic_contact_picture_180_holo_dark, null);
        mExecutorService = Executors.newFixedThreadPool(3);
        mPerPhotoListenerMap = new HashMap<>();
    }

    /**
     * Builds one shared instance from the application context on first use; later calls ignore the
     * context passed in.
     */
    public static PttPhotoCache getInstance(Context context) {
        if (_instance == null) {
            _instance = new PttPhotoCache(context);
        }
        return _instance;
    }

    public Bitmap getPhoto(long photoId, PhotoLoadedListener photoLoadedListener) {
        synchronized (mCriticalSection) {
            Bitmap bitmap = mPhotoCache.get(photoId);
            // A load starts when the photo is missing or stale. A cached photo that has already
            // been refreshed is returned with no further work.
            if (bitmap == null || !mUpdatedPhotos.contains(photoId)) {
                bitmap = bitmap == null ? mDefaultPhoto : bitmap;
                if (photoLoadedListener != null) {
                    // If the client asked to be notified add him to the listeners set
                    Set<PhotoLoadedListener> photoLoadedListeners = mPerPhotoListenerMap.get(photoId);
                    // Later listeners join the pending set instead of queuing another fetch. Calls
                    // with no listener queue a fetch every time.
                    if (photoLoadedListeners == null) {
                        photoLoadedListeners = new HashSet<>();
                        mPerPhotoListenerMap.put(photoId, photoLoadedListeners);
                        photoLoadedListeners.add(photoLoadedListener);
                        // First listener for this photo starts the load
                        loadPhotoAsync(photoId);
                    } else {
                        photoLoadedListeners.add(photoLoadedListener);
                    }
                } else {
                    loadPhotoAsync(photoId);
                }
            }
            return bitmap;
        }
    }

    public void suspendNotifications() {
        synchronized (mCriticalSection) {
            mSuspended = true;
        }
    }

    public void resumeNotifications() {
        synchronized (mCriticalSection) {
            mSuspended = false;
            // If there are any photos waiting for the suspension get the photo from the cache and notify
            for (Long photoLoadedId : mPerPhotoListenerMap.keySet().toArray(new Long[0])) {
                Bitmap photoBitmap = mPhotoCache.get(photoLoadedId);
                if (photoBitmap != null) {
                    notifyListeners(photoLoadedId, photoBitmap);
                }
            }
        }
    }

    /**
     * The caller must hold mCriticalSection, and the id must have a listener set, since the loop
     * reads the set without a null check. Listeners are dropped after one callback.
     */
    private void notifyListeners(long photoLoadedId, Bitmap loadedBitmap) {
        for(PhotoLoadedListener photoLoadedReference : mPerPhotoListenerMap.get(photoLoadedId)) {
            PhotoLoadedListener photoLoadedListener;
            if((photoLoadedListener = photoLoadedReference) != null) {
                photoLoadedListener.photoLoaded(photoLoadedId, loadedBitmap);
            }
        }
        mPerPhotoListenerMap.remove(photoLoadedId);
    }

    /**
     * Marks every cached photo stale without evicting it. The next getPhoto for each id still
     * returns the old bitmap but reloads it.
     */
    public void invalidate() {
        synchronized (mCriticalSection) {
            mUpdatedPhotos.clear();
        }
    }

    private void loadPhotoAsync(long photoId) {
        mExecutorService.execute(new ImageFetcher(photoId));
    }

    public interface PhotoLoadedListener {
        void photoLoaded(long photoId, Bitmap photo);
    }

    private class ImageFetcher implements Runnable {

        private final long photoId;

        public ImageFetcher(long photoId) {
            this.photoId = photoId;
        }

        @Override
        public void run() {
            Cursor photoCursor = null;
            boolean loaded = false;
            try {
                if (!Thread.interrupted()) {
                    byte[] photoData = null;
                    // A negative id or missing contacts permission leaves the cursor null, and the
                    // fetch ends as a failed load.
                    if (photoId >= 0 && PermissionManager.hasContactsPermissions(mContext)) {
                        photoCursor = mContext.getContentResolver().query(
                                ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId),
                                new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO},
                                null, null, null);
                    }
                    if (photoCursor != null && photoCursor.moveToFirst() && !photoCursor.isNull(0)) {
                        photoData = photoCursor.getBlob(0);
                    }
                    // This second interrupt check skips decoding if the task was interrupted
                    // during the query.
                    if (!Thread.interrupted()) {
                        if (photoData != null) {
                            Bitmap photoBitmap = BitmapFactory.decodeByteArray(photoData,
                                    0, photoData.length, null);
                            if (photoBitmap != null) {
                                loaded = true;
                                synchronized (mCriticalSection) {
                                    mUpdatedPhotos.add(photoId);
                                    // Listeners get a callback only when no bitmap was cached
                                    // before; when a cached photo is refreshed they are dropped
                                    // with no callback. While suspended they stay queued, and
                                    // resumeNotifications finds the bitmap stored below.
                                    if (mPhotoCache.get(photoId) == null) {
                                        if (mPerPhotoListenerMap.get(photoId) != null && !mSuspended) {
                                            notifyListeners(photoId, photoBitmap);
                                        }
                                    } else {
                                        mPerPhotoListenerMap.remove(photoId);
                                    }
                                    mPhotoCache.put(photoId, photoBitmap);
                                }
                            } else {
                                OLog.e(TAG, "loadPhotosFromDatabase, unable to decode contact photo");
                            }
                        }
                    } else {
                        OLog.e(TAG, "loadPhotosFromDatabase, could not open the inputStream");
                    }
                }
            } catch (Exception e) {
                OLog.e(TAG, "loadPhotosFromDatabase, error opening photo input stream", e);
            } finally {
                if (photoCursor != null) {
                    photoCursor.close();
                }
                // Every path that did not store a bitmap clears the listeners, so a later getPhoto
                // with a listener can start a new fetch.
                if (!loaded) {
                    synchronized (mCriticalSection) {
                        mPerPhotoListenerMap.remove(photoId);
                    }
                }
            }
        }
    }
}
