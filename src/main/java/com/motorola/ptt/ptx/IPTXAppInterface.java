/*
 * Defines a Binder IPC contract of ten calls that take no arguments: seven return a boolean flag
 * and three return nothing. A client passes the IBinder it received to Stub.asInterface, which
 * returns the local implementation when caller and service share a process and otherwise wraps the
 * binder in a Proxy. Proxy methods write the interface token, transact with a fixed code, rethrow
 * any remote exception via readException, and read booleans as ints. On the service side
 * Stub.onTransact switches on the same codes, checks the token, calls the concrete subclass's
 * method and writes the result back, so the codes on both sides must stay matched.
 */
package com.motorola.ptt.ptx;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callers get an instance from Stub.asInterface rather than constructing one, so they need not
 * know whether the object is local or a Proxy.
 */
public interface IPTXAppInterface extends IInterface
{
    /**
     * Services extend Stub and supply the ten methods; onTransact turns incoming parcels into
     * calls on them.
     */
    public static abstract class Stub extends Binder implements IPTXAppInterface
    {
        /**
         * Client-side forwarder for a binder owned by another process. Its only state is the
         * remote binder. Every call passes flags 0, not FLAG_ONEWAY, so each call blocks until the
         * service replies.
         */
        private static class Proxy
            implements IPTXAppInterface
        {

            public IBinder asBinder()
            {
                return mRemote;
            }

            /**
             * Returns the same descriptor that Stub attaches and enforces; the strings must match
             * exactly or token checks fail.
             */
            public String getInterfaceDescriptor()
            {
                return "com.motorola.ptt.ptx.IPTXAppInterface";
            }

            /**
             * Sends code 10, matching TRANSACTION_isPTLinkEnabled. Any nonzero reply int is read
             * as true, so the 1 written by onTransact yields true and 0 yields false.
             */
            public boolean isPTLinkEnabled()
                throws RemoteException
            {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    // The token must be written first, because onTransact's enforceInterface reads
                    // it before anything else and rejects a mismatched descriptor.
                    data.writeInterfaceToken("com.motorola.ptt.ptx.IPTXAppInterface");
                    mRemote.transact(10, data, reply, 0);
                    // readException must come before readInt. It consumes the header written by
                    // writeNoException and rethrows a service-side exception here, so that header
                    // is never misread as the result.
                    reply.readException();
                    if(reply.readInt() != 0)
                        result = true;
                }
                finally
                {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * Same pattern as isPTLinkEnabled, with code 9.
             */
            public boolean isPTLocationEnabled()
                throws RemoteException
            {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.motorola.ptt.ptx.IPTXAppInterface");
                    mRemote.transact(9, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0)
                        result = true;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * Same pattern, with code 8.
             */
            public boolean isPTMeetEnabled()
                throws RemoteException
            {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.motorola.ptt.ptx.IPTXAppInterface");
                    mRemote.transact(8, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0)
                        result = true;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * Same pattern, with code 6.
             */
            public boolean isPTVEnabled()
                throws RemoteException
            {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.motorola.ptt.ptx.IPTXAppInterface");
                    mRemote.transact(6, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0)
                        result = true;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * Same pattern, with code 3.
             */
            public boolean isPTVInProgress()
                throws RemoteException
            {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.motorola.ptt.ptx.IPTXAppInterface");
                    mRemote.transact(3, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0)
                        result = true;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * Same pattern, with code 7.
             */
            public boolean isPicShareOk()
                throws RemoteException
            {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.motorola.ptt.ptx.IPTXAppInterface");
                    mRemote.transact(7, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0)
                        result = true;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * Same pattern, with code 5.
             */
            public boolean isPushToSend()
                throws RemoteException
            {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.motorola.ptt.ptx.IPTXAppInterface");
                    mRemote.transact(5, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0)
                        result = true;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * A void call still waits for the reply so readException can surface a service error;
             * nothing else is read from the reply.
             */
            public void newPc()
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.motorola.ptt.ptx.IPTXAppInterface");
                    mRemote.transact(2, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 1, which is the first case in onTransact.
             */
            public void sendDiscover()
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.motorola.ptt.ptx.IPTXAppInterface");
                    mRemote.transact(1, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 4; same void pattern as newPc.
             */
            public void terminatePTV()
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.motorola.ptt.ptx.IPTXAppInterface");
                    mRemote.transact(4, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Set once by the constructor; all transactions go through this binder.
             */
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }
        }


        /**
         * A Stub is its own binder, so asBinder returns this.
         */
        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Returns null for a null binder. When the binder is a Stub in this process,
         * queryLocalInterface returns that object and calls skip parceling. Any other binder gets
         * a new Proxy on each call, so two calls with the same binder return different Proxy
         * objects.
         */
        public static IPTXAppInterface asInterface(IBinder binder)
        {
            if(binder == null)
                return null;
            IInterface local = binder.queryLocalInterface("com.motorola.ptt.ptx.IPTXAppInterface");
            if(local != null && (local instanceof IPTXAppInterface))
                return (IPTXAppInterface)local;
            return new Proxy(binder);
        }

        /**
         * Runs each call in the service. Every case for codes 1 to 10 runs enforceInterface first,
         * then writes writeNoException before any result so the Proxy's readException and readInt
         * order lines up. Each case returns true to mark the code as handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            switch(code)
            {
            case 1:
                data.enforceInterface("com.motorola.ptt.ptx.IPTXAppInterface");
                sendDiscover();
                reply.writeNoException();
                return true;

            // interface transaction: report the descriptor
            case 1598968902:
                // No token check here; the reply carries just the descriptor string.
                reply.writeString("com.motorola.ptt.ptx.IPTXAppInterface");
                return true;

            case 2:
                data.enforceInterface("com.motorola.ptt.ptx.IPTXAppInterface");
                newPc();
                reply.writeNoException();
                return true;

            case 3:
            {
                data.enforceInterface("com.motorola.ptt.ptx.IPTXAppInterface");
                boolean inProgress = isPTVInProgress();
                reply.writeNoException();
                // Booleans go over the wire as 1 or 0; the Proxy reads any nonzero value as true.
                reply.writeInt(inProgress ? 1 : 0);
                return true;
            }

            case 4:
                data.enforceInterface("com.motorola.ptt.ptx.IPTXAppInterface");
                terminatePTV();
                reply.writeNoException();
                return true;

            case 5:
            {
                data.enforceInterface("com.motorola.ptt.ptx.IPTXAppInterface");
                boolean pushToSend = isPushToSend();
                reply.writeNoException();
                reply.writeInt(pushToSend ? 1 : 0);
                return true;
            }

            case 6:
            {
                data.enforceInterface("com.motorola.ptt.ptx.IPTXAppInterface");
                boolean ptvEnabled = isPTVEnabled();
                reply.writeNoException();
                reply.writeInt(ptvEnabled ? 1 : 0);
                return true;
            }

            case 7:
            {
                data.enforceInterface("com.motorola.ptt.ptx.IPTXAppInterface");
                boolean picShareOk = isPicShareOk();
                reply.writeNoException();
                reply.writeInt(picShareOk ? 1 : 0);
                return true;
            }

            case 8:
            {
                data.enforceInterface("com.motorola.ptt.ptx.IPTXAppInterface");
                boolean meetEnabled = isPTMeetEnabled();
                reply.writeNoException();
                reply.writeInt(meetEnabled ? 1 : 0);
                return true;
            }

            case 9:
            {
                data.enforceInterface("com.motorola.ptt.ptx.IPTXAppInterface");
                boolean locationEnabled = isPTLocationEnabled();
                reply.writeNoException();
                reply.writeInt(locationEnabled ? 1 : 0);
                return true;
            }

            case 10:
            {
                data.enforceInterface("com.motorola.ptt.ptx.IPTXAppInterface");
                boolean linkEnabled = isPTLinkEnabled();
                reply.writeNoException();
                reply.writeInt(linkEnabled ? 1 : 0);
                return true;
            }

            default:
                // Codes other than 1 to 10 and the descriptor query go to Binder's default
                // handling.
                return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Holds the descriptor that the string literals in this file repeat; all copies must stay
         * identical for token checks to pass.
         */
        private static final String DESCRIPTOR = "com.motorola.ptt.ptx.IPTXAppInterface";
        /**
         * Each transaction code must equal both the literal the Proxy passes to transact and the
         * matching case label in onTransact.
         */
        static final int TRANSACTION_isPTLinkEnabled = 10;
        static final int TRANSACTION_isPTLocationEnabled = 9;
        static final int TRANSACTION_isPTMeetEnabled = 8;
        static final int TRANSACTION_isPTVEnabled = 6;
        static final int TRANSACTION_isPTVInProgress = 3;
        static final int TRANSACTION_isPicShareOk = 7;
        static final int TRANSACTION_isPushToSend = 5;
        static final int TRANSACTION_newPc = 2;
        static final int TRANSACTION_sendDiscover = 1;
        static final int TRANSACTION_terminatePTV = 4;

        /**
         * attachInterface ties this object to the descriptor, which is what lets asInterface
         * return it directly in the same process.
         */
        public Stub()
        {
            attachInterface(this, "com.motorola.ptt.ptx.IPTXAppInterface");
        }
    }


    /**
     * Service-side methods. For remote callers they run on a binder thread; for in-process callers
     * they run directly on the calling thread.
     */
    public abstract boolean isPTLinkEnabled()
        throws RemoteException;

    public abstract boolean isPTLocationEnabled()
        throws RemoteException;

    public abstract boolean isPTMeetEnabled()
        throws RemoteException;

    public abstract boolean isPTVEnabled()
        throws RemoteException;

    public abstract boolean isPTVInProgress()
        throws RemoteException;

    public abstract boolean isPicShareOk()
        throws RemoteException;

    public abstract boolean isPushToSend()
        throws RemoteException;

    public abstract void newPc()
        throws RemoteException;

    public abstract void sendDiscover()
        throws RemoteException;

    public abstract void terminatePTV()
        throws RemoteException;
}
