/*
 * A Binder interface that carries push-to-talk state between processes. Stub is the service side:
 * it checks the interface token, reads the arguments in the order Proxy wrote them, and calls the
 * matching method. It then writes no-exception followed by any result. Proxy is the client side:
 * each method writes the token and arguments into pooled parcels, calls transact and blocks until
 * the reply. It rethrows any remote exception and recycles both parcels. Codes the switch does not
 * know go on to Binder.onTransact.
 */
package com.motorola.ptt.frameworks.common;

public interface IOmegaInterface extends android.os.IInterface {
  public static abstract class Stub extends android.os.Binder implements
      com.motorola.ptt.frameworks.common.IOmegaInterface {
    /**
     * Also the action clients bind with; MainService.onBind hands out OmegaInterface for it.
     */
    private static final java.lang.String DESCRIPTOR = "com.motorola.ptt.frameworks.common.IOmegaInterface";

    /**
     * attachInterface lets queryLocalInterface find this object, so in-process callers of
     * asInterface get it back directly, without any parceling.
     */
    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * The local object when the binder lives in this process, otherwise a Proxy.
     */
    public static com.motorola.ptt.frameworks.common.IOmegaInterface asInterface(android.os.IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof com.motorola.ptt.frameworks.common.IOmegaInterface))) {
        return ((com.motorola.ptt.frameworks.common.IOmegaInterface) iin);
      }
      // Each call wraps the binder in a new Proxy.
      return new com.motorola.ptt.frameworks.common.IOmegaInterface.Stub.Proxy(obj);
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
      case INTERFACE_TRANSACTION: {
        // Answers IBinder.getInterfaceDescriptor from the client by returning the descriptor
        // string.
        reply.writeString(DESCRIPTOR);
        return true;
      }
      case TRANSACTION_getOmegaPttCallState: {
        // enforceInterface throws SecurityException when the token written by the Proxy does not
        // match, so a parcel meant for another interface is rejected.
        data.enforceInterface(DESCRIPTOR);
        int _result = this.getOmegaPttCallState();
        // The no-exception marker comes before the result, matching the Proxy's readException
        // followed by readInt.
        reply.writeNoException();
        reply.writeInt(_result);
        return true;
      }
      case TRANSACTION_notifyNativePttCallState: {
        data.enforceInterface(DESCRIPTOR);
        int _arg0 = data.readInt();
        this.notifyNativePttCallState(_arg0);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_setPttKeyPressedStatus: {
        data.enforceInterface(DESCRIPTOR);
        // Booleans travel as ints: any nonzero value reads as true, matching the 1 or 0 that the
        // Proxy writes.
        boolean _arg0 = (0 != data.readInt());
        this.setPttKeyPressedStatus(_arg0);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_listen: {
        data.enforceInterface(DESCRIPTOR);
        com.motorola.ptt.frameworks.common.IOmegaListener _arg0 =
            com.motorola.ptt.frameworks.common.IOmegaListener.Stub.asInterface(data.readStrongBinder());
        int _arg1 = data.readInt();
        this.listen(_arg0, _arg1);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_getOmegaPttCallDetailState: {
        data.enforceInterface(DESCRIPTOR);
        int _result = this.getOmegaPttCallDetailState();
        reply.writeNoException();
        reply.writeInt(_result);
        return true;
      }
      case TRANSACTION_getOmegaPttServiceState: {
        data.enforceInterface(DESCRIPTOR);
        int _result = this.getOmegaPttServiceState();
        reply.writeNoException();
        reply.writeInt(_result);
        return true;
      }
      // The list travels as a parcel list; its Object[] entries come back as Object[].
      case TRANSACTION_maskServices: {
        data.enforceInterface(DESCRIPTOR);
        // Read with this class's loader, so parcelable entries of the app's own classes can be
        // rebuilt.
        java.util.List _arg0 = data.readArrayList(getClass().getClassLoader());
        int _arg1 = data.readInt();
        // The argument order must match Proxy.maskServices: list, source number, keepAlive, then
        // reNewTimer.
        boolean _arg2 = (0 != data.readInt());
        boolean _arg3 = (0 != data.readInt());
        this.maskServices(_arg0, _arg1, _arg2, _arg3);
        reply.writeNoException();
        return true;
      }
      }
      // Binder.onTransact handles the system's own codes and returns false for any other code.
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements com.motorola.ptt.frameworks.common.IOmegaInterface {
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

      public int getOmegaPttCallState() throws android.os.RemoteException {
        // Parcels come from the pool and go back in finally, even when transact or readException
        // throws.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Flags 0 makes this a two-way call: the calling thread waits for the reply.
          mRemote.transact(Stub.TRANSACTION_getOmegaPttCallState, _data, _reply, 0);
          // Rethrows an exception written by the service before any result is read.
          _reply.readException();
          return _reply.readInt();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public void notifyNativePttCallState(int state) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(state);
          mRemote.transact(Stub.TRANSACTION_notifyNativePttCallState, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public void setPttKeyPressedStatus(boolean pressed) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Written as 1 or 0 for the Stub's nonzero test.
          _data.writeInt(pressed ? 1 : 0);
          mRemote.transact(Stub.TRANSACTION_setPttKeyPressedStatus, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public void listen(com.motorola.ptt.frameworks.common.IOmegaListener listener, int events)
          throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // A null listener is sent as a null binder.
          _data.writeStrongBinder(((listener != null)) ? (listener.asBinder()) : (null));
          _data.writeInt(events);
          mRemote.transact(Stub.TRANSACTION_listen, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public int getOmegaPttCallDetailState() throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getOmegaPttCallDetailState, _data, _reply, 0);
          _reply.readException();
          return _reply.readInt();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public int getOmegaPttServiceState() throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getOmegaPttServiceState, _data, _reply, 0);
          _reply.readException();
          return _reply.readInt();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public void maskServices(java.util.List serviceMaskList, int sourceNumber,
          boolean keepAlive, boolean reNewTimer) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // writeList writes the size, then each element by its type; an element of a type Parcel
          // cannot write makes writeList throw.
          _data.writeList(serviceMaskList);
          _data.writeInt(sourceNumber);
          _data.writeInt(keepAlive ? 1 : 0);
          _data.writeInt(reNewTimer ? 1 : 0);
          mRemote.transact(Stub.TRANSACTION_maskServices, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }

    /**
     * Codes count up from FIRST_CALL_TRANSACTION in method order; both ends must agree on it.
     */
    static final int TRANSACTION_getOmegaPttCallState = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_notifyNativePttCallState = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_setPttKeyPressedStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_listen = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_getOmegaPttCallDetailState = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_getOmegaPttServiceState = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_maskServices = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
  }

  /**
   * Stub subclasses implement these methods and Proxy forwards them; through Proxy, each can throw
   * RemoteException when the service process is gone.
   */
  public int getOmegaPttCallState() throws android.os.RemoteException;

  public void notifyNativePttCallState(int state) throws android.os.RemoteException;

  public void setPttKeyPressedStatus(boolean pressed) throws android.os.RemoteException;

  public void listen(com.motorola.ptt.frameworks.common.IOmegaListener listener, int events)
      throws android.os.RemoteException;

  public int getOmegaPttCallDetailState() throws android.os.RemoteException;

  public int getOmegaPttServiceState() throws android.os.RemoteException;

  public void maskServices(java.util.List serviceMaskList, int sourceNumber, boolean keepAlive,
      boolean reNewTimer) throws android.os.RemoteException;
}
