/*
 * Defines a Binder interface with a single call that reports an int call state across processes.
 * Stub is the receiving side: it checks the interface token, reads the int and calls
 * onOmegaCallStateChanged. Proxy is the sending side and writes the token and the int into a
 * Parcel in the same order. asInterface returns the local object when the binder lives in this
 * process and wraps it in a Proxy otherwise.
 */
package com.motorola.ptt.frameworks.common;

public interface IOmegaListener extends android.os.IInterface {
  public static abstract class Stub extends android.os.Binder implements
      com.motorola.ptt.frameworks.common.IOmegaListener {
    private static final java.lang.String DESCRIPTOR = "com.motorola.ptt.frameworks.common.IOmegaListener";

    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    public static com.motorola.ptt.frameworks.common.IOmegaListener asInterface(android.os.IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof com.motorola.ptt.frameworks.common.IOmegaListener))) {
        return ((com.motorola.ptt.frameworks.common.IOmegaListener) iin);
      }
      return new com.motorola.ptt.frameworks.common.IOmegaListener.Stub.Proxy(obj);
    }

    public android.os.IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code,
        android.os.Parcel data,
        android.os.Parcel reply,
        int flags) throws android.os.RemoteException {
      switch (code) {
      // Answers a descriptor query with DESCRIPTOR so the other side can check which interface it
      // is talking to.
      case INTERFACE_TRANSACTION: {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      case TRANSACTION_onOmegaCallStateChanged: {
        // Rejects the call unless the Parcel starts with the token that Proxy writes through
        // writeInterfaceToken.
        data.enforceInterface(DESCRIPTOR);
        int _arg0;
        _arg0 = data.readInt();
        this.onOmegaCallStateChanged(_arg0);
        reply.writeNoException();
        return true;
      }
      }
      // Any other code goes to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements com.motorola.ptt.frameworks.common.IOmegaListener {
      private android.os.IBinder mRemote;

      Proxy(android.os.IBinder remote) {
        mRemote = remote;
      }

      public android.os.IBinder asBinder() {
        return mRemote;
      }

      public java.lang.String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      public void onOmegaCallStateChanged(int state) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(state);
          // Flags of 0 make the call synchronous, so the caller blocks until the reply arrives;
          // readException then rethrows any exception that was written back.
          mRemote.transact(Stub.TRANSACTION_onOmegaCallStateChanged, _data,
              _reply, 0);
          _reply.readException();
        } finally {
          // Runs even when transact throws, so both Parcels are always returned to the pool.
          _reply.recycle();
          _data.recycle();
        }
      }
    }

    /**
     * Proxy and onTransact both use this code, so the two sides must keep the same value.
     */
    static final int TRANSACTION_onOmegaCallStateChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
  }

  public void onOmegaCallStateChanged(int state) throws android.os.RemoteException;
}
