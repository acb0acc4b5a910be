/*
 * Service side of a one-method Binder interface. onTransact answers transaction code 1 by
 * unmarshalling an optional IexchangeReqData and returning the int that the subclass's
 * sendiExchangeMessage gives. A caller must write the DESCRIPTOR token, then a 1 or 0 presence
 * marker, then the request. This is the same layout IPTXService's proxy uses for its requests.
 */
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

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            switch(code)
            {
            case 1:
            {
                data.enforceInterface(DESCRIPTOR);
                // A 0 marker passes null on to sendiExchangeMessage, so implementations must
                // handle a null request.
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
            // Any code other than 1 or the descriptor query is left to Binder.
            return super.onTransact(code, data, reply, flags);
        }
    }

    public abstract int sendiExchangeMessage(IexchangeReqData iexchangeReq) throws RemoteException;
}
