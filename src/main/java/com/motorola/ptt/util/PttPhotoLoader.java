/*
 * Shows contact photos in ImageViews. The calling thread sets a cached or default image right
 * away, then a HandlerThread reloads the photo from the contacts provider and posts the result
 * back to the thread that built the loader. The loader thread decodes either the contact photo or
 * the default drawable and stores contact photos in a static map shared by all instances. It sends
 * the view and bitmap back as ImageData, handling requests one at a time in the order they were
 * sent.
 */
package com.motorola.ptt.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;

import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

public class PttPhotoLoader implements Handler.Callback {
    private static final String LOADER_THREAD_NAME = "PttPhotoLoader";
    private Context mContext;
    /**
     * Created without a looper argument, so it binds to the constructing thread's Looper, which
     * must exist; results are delivered on that thread.
     */
    private Handler mMainThreadHandler = null;
    private LoaderThread mLoaderThread = null;
    /**
     * Static, so every loader shares it. Keys are photo ids cast to int, and this class never
     * removes entries.
     */
    private static final ConcurrentHashMap<Integer, Bitmap> mBitmapCache =
            new ConcurrentHashMap<Integer, Bitmap>(10);

    public PttPhotoLoader(Context context) {
        mContext = context;
        mMainThreadHandler = new Handler(this);
        mLoaderThread = new LoaderThread(mContext.getContentResolver());
        mLoaderThread.start();
    }

    public void loadPhoto(ImageView view, long photoid, int defaultid) {
        if (view != null) {
            OLog.v("PttPhotoLoader", "loadPhoto, photoid = " + String.valueOf(photoid));
            // Ids of zero or below skip the cache. The default image is set now, and the loader
            // thread decodes the default resource again and reapplies it.
            if (photoid <= 0) {
                view.setImageResource(defaultid);
                mLoaderThread.requestLoading(view, 0, defaultid);
            } else {
                // The cached bitmap, or the default when nothing is cached, is shown at once; the
                // reload below may replace it.
                final Bitmap cached = mBitmapCache.get((int) photoid);
                loadPhoto(view, cached, defaultid);
                // request the bitmap from db to refresh the view
                mLoaderThread.requestLoading(view, (int) photoid, defaultid);
            }
        }
    }

    /*
     * load Photo.
     */
    private void loadPhoto(ImageView view, Bitmap bitmap, int defaultid) {
        // A null bitmap from a failed load falls back to the default resource; in both cases the
        // view is made visible.
        if (bitmap == null) {
            OLog.i("PttPhotoLoader", "loadPhoto, supplied bitmap is empty so using default instead");
            view.setImageResource(defaultid);
        } else {
            view.setImageBitmap(bitmap);
        }

        view.setVisibility(View.VISIBLE);
    }

    private class LoaderThread extends HandlerThread implements Handler.Callback {
        private Handler mLoaderThreadHandler;

        /**
         * Constructor to create a new LoaderThread with contentResolver.
         *
         * @param contentResolver for the content
         */
        public LoaderThread(ContentResolver contentResolver) {
            super(LOADER_THREAD_NAME);
        }

        /**
         * Sends a message to this thread to load the requested photo.
         */
        public void requestLoading(ImageView view, int photoid, int defaultid) {
            // The handler is created on first use because getLooper blocks until the thread has
            // started and returns null once the thread has ended.
            if (mLoaderThreadHandler == null) {
                Looper looper = getLooper();
                if (looper == null) {
                    // thread is not running, nothing can be loaded
                    return;
                }

                mLoaderThreadHandler = new Handler(looper, this);
            }
            Message message = Message.obtain();
            // The view travels in obj and both ids in the int arguments, so each request needs no
            // other stored state.
            message.obj = view;
            message.arg1 = photoid;
            message.arg2 = defaultid;

            mLoaderThreadHandler.sendMessage(message);
        }

        /**
         * Processes requests on the loader thread.
         */
        @Override
        public boolean handleMessage(Message msg) {
            int photoid = msg.arg1;
            int defaultid = msg.arg2;
            Bitmap res;
            // Positive ids are read from the database; any other id decodes the default drawable
            // instead.
            if (photoid > 0) {
                res = loadPhotosFromDatabase(photoid);
            } else {
                res = BitmapFactory.decodeResource(mContext.getResources(), defaultid);
            }
            Message message = Message.obtain();
            ImageData imgData = new ImageData();
            imgData.data = res;
            imgData.view = (ImageView) msg.obj;
            // The default id goes in arg1 so the main thread can fall back to it when res is null.
            message.what = 0;
            message.obj = imgData;
            message.arg1 = defaultid;
            mMainThreadHandler.sendMessage(message);

            return true;
        }

        /*
         * Load photos from database and store them in the cache.
         */
        private Bitmap loadPhotosFromDatabase(int photoid) {
            OLog.v("PttPhotoLoader", "loadPhotosFromDatabase");
            Uri phoneUri;
            InputStream inputStream = null;
            Bitmap val = null;

            // The id is appended to the Contacts URI, so it is treated as a contact id when the
            // photo stream is opened.
            phoneUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, photoid);
            if (PermissionManager.hasContactsPermissions(mContext)) {
                try {
                    inputStream = ContactsContract.Contacts.openContactPhotoInputStream(
                            mContext.getContentResolver(), phoneUri);
                } catch (Exception err) {
                    OLog.e("PttPhotoLoader", "loadPhotosFromDatabase, error opening photo input stream", err);
                }
            }

            // A null stream, caused by missing permission or a failed open, yields null and
            // nothing is cached.
            if (inputStream != null) {
                val = BitmapFactory.decodeStream(inputStream);
                if (val != null) {
                    mBitmapCache.put(Integer.valueOf(photoid), val);
                }
            }

            return val;
        }

    }

    /**
     * Runs on the main-thread looper and applies the loaded bitmap, or the default, to the view
     * carried in the message.
     */
    @Override
    public boolean handleMessage(Message msg) {
        ImageData imgData = (ImageData) msg.obj;
        loadPhoto(imgData.view, imgData.data, msg.arg1);
        return false;
    }

    private class ImageData {
        Bitmap data;
        ImageView view;
    }

}
