/*
 * Binder interface for the PTX manager service, written out in AIDL style. Stub is subclassed on
 * the service side: onTransact checks the interface token, unmarshals the arguments, calls the
 * abstract method, then writes "no exception" and the result. Proxy is the client side that
 * asInterface builds for a remote binder, and it marshals each call with transaction codes 1 to 4.
 * The codes and the parcel layout in Proxy and onTransact must stay in step, or calls read the
 * wrong data. The proxy obtains two parcels per call and recycles both in a finally block, even
 * when the transaction throws.
 */
package com.motorola.ptt.ptx;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the PTX manager service: version query, PTX requests, discover data and the
 * finger print that PTXApp stamps on each request.
 */
public interface IPTXService extends IInterface
{
    public static abstract class Stub extends Binder implements IPTXService
    {
        /**
         * Written as the token by the proxy and checked by enforceInterface in onTransact; a
         * mismatch makes enforceInterface throw SecurityException, so both ends must use this
         * exact string.
         */
        private static final String DESCRIPTOR = "com.motorola.ptt.ptx.IPTXService";

        private static class Proxy implements IPTXService
        {
            private final IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String ptxmgrQueryVersion() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Code 1 is the version query; flags 0 makes a two-way call that blocks until
                    // the service has filled the reply.
                    mRemote.transact(1, data, reply, 0);
                    // Rethrows an exception the service side wrote into the reply; after
                    // writeNoException it returns normally and the string follows.
                    reply.readException();
                    return reply.readString();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int ptxmgrSendReq(PTXReqData req) throws RemoteException
            {
                return sendData(2, req);
            }

            public int ptxmgrSendDiscoverData(PTXReqData req) throws RemoteException
            {
                return sendData(3, req);
            }

            /**
             * Codes 2 and 3 share this path because both carry one optional PTXReqData and return
             * an int.
             */
            private int sendData(int code, PTXReqData req) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if(req != null)
                    {
                        // A 1 or 0 marker comes before the request so the stub can tell a present
                        // request from null; onTransact reads it back before calling
                        // createFromParcel.
                        data.writeInt(1);
                        req.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public byte ptxmgrGetFingerPrint() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Code 4; the service answers with a single byte, read back with readByte.
                    mRemote.transact(4, data, reply, 0);
                    reply.readException();
                    return reply.readByte();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub()
        {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it when the caller is in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder()
        {
            return this;
        }

        public static IPTXService asInterface(IBinder binder)
        {
            if(binder == null)
                return null;
            // In the service's own process this returns the Stub itself, so calls skip
            // marshalling; otherwise a Proxy wraps the binder.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if(local != null && (local instanceof IPTXService))
                return (IPTXService)local;
            return new Proxy(binder);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            switch(code)
            {
            case 1:
                data.enforceInterface(DESCRIPTOR);
                String version = ptxmgrQueryVersion();
                reply.writeNoException();
                reply.writeString(version);
                return true;

            case 2:
            case 3:
            {
                data.enforceInterface(DESCRIPTOR);
                // Mirror of sendData: a 0 marker gives a null request, which is passed on to the
                // implementation.
                PTXReqData req = data.readInt() != 0 ? PTXReqData.CREATOR.createFromParcel(data) : null;
                // Codes 2 and 3 share the unmarshalling; only the code decides whether the request
                // or the discover-data method is called.
                int result = code == 2 ? ptxmgrSendReq(req) : ptxmgrSendDiscoverData(req);
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }

            case 4:
                data.enforceInterface(DESCRIPTOR);
                byte fingerPrint = ptxmgrGetFingerPrint();
                reply.writeNoException();
                reply.writeByte(fingerPrint);
                return true;

            // Answers the framework's descriptor query without checking a token.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Other codes go to Binder, which handles its own system transactions and returns
            // false for codes it does not know.
            return super.onTransact(code, data, reply, flags);
        }
    }

    public abstract String ptxmgrQueryVersion() throws RemoteException;

    public abstract int ptxmgrSendReq(PTXReqData req) throws RemoteException;

    public abstract int ptxmgrSendDiscoverData(PTXReqData req) throws RemoteException;

    public abstract byte ptxmgrGetFingerPrint() throws RemoteException;
}
