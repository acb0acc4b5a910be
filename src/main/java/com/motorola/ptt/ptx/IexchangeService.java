package com.motorola.ptt.ptx;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract through which a client hands an iExchange message to the PTX manager service.
 */
public interface IexchangeService extends IInterface
{
    public static abstract class Stub extends Binder implements IexchangeService
    {
        private static final String DESCRIPTOR = "com.motorola.ptt.ptx.IexchangeService";

        private static class Proxy implements IexchangeService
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

            public int sendiExchangeMessage(IexchangeReqData iexchangeReq) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if(iexchangeReq != null)
                    {
                        data.writeInt(1);
                        iexchangeReq.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    mRemote.transact(1, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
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
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder()
        {
            return this;
        }

        public static IexchangeService asInterface(IBinder binder)
        {
            if(binder == null)
                return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if(local != null && (local instanceof IexchangeService))
                return (IexchangeService)local;
            return new Proxy(binder);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            switch(code)
            {
            case 1:
            {
                data.enforceInterface(DESCRIPTOR);
                IexchangeReqData req = data.readInt() != 0
                        ? IexchangeReqData.CREATOR.createFromParcel(data) : null;
                int result = sendiExchangeMessage(req);
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }

            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

    public abstract int sendiExchangeMessage(IexchangeReqData iexchangeReq) throws RemoteException;
}
