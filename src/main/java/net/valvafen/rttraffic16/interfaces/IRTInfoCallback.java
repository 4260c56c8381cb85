/*
 * Binder interface through which one process pushes trip updates, export results and hot point
 * events to another, in the shape of an AIDL-generated interface. A receiver subclasses Stub and
 * implements the four methods. A sender wraps the receiver's IBinder with Stub.asInterface, which
 * gives the Stub itself in the same process or a Proxy across processes. Proxy marshals each
 * argument behind a presence flag and sends it one-way, and Stub.onTransact reverses this and
 * dispatches to the matching method, so both sides must agree on the transaction codes and the
 * parcel layout.
 */
package net.valvafen.rttraffic16.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRTInfoCallback extends IInterface {

    public void updateInfo(RTInfo Info) throws RemoteException;
    public void ExportDone(ExpInfo ExportFile) throws RemoteException;
    public void HotPointReached(HotPointInfo HotPoint) throws RemoteException;
    public void HotPointsLoaded(HotPointInfo HotPoint) throws RemoteException;
    
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IRTInfoCallback {

        /**
         * Every Proxy call writes this string as its interface token and every receiving case
         * checks it with enforceInterface, so both ends must use the identical string.
         */
        private static final String DESCRIPTOR = "net.valvafen.rttraffic16.interfaces.IRTInfoCallback";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object when
            // asInterface is called in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IRTInfoCallback interface, generating a proxy if needed.
         */
        public static IRTInfoCallback asInterface(IBinder obj) {

            if ((obj == null)) {
            	return null;
            }

            // A non-null result means the binder lives in this process, so calls go straight to
            // the object without any parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IRTInfoCallback))) {
                return ((IRTInfoCallback) iin);
            }
            return new IRTInfoCallback.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {

            switch (code) {
                // Answers the framework's descriptor query. The other cases write nothing to reply
                // because every call is sent one-way.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_updateInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    RTInfo _arg0;
                    // A leading nonzero int means an RTInfo follows; zero means the sender passed
                    // null, and the method is then called with null.
                    if ((0 != data.readInt())) {
                        _arg0 = net.valvafen.rttraffic16.interfaces.RTInfo.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    this.updateInfo(_arg0);
                    return true;
                }
                case TRANSACTION_ExportDone:{
                    data.enforceInterface(DESCRIPTOR);
                    ExpInfo _arg0;
                    // ExpInfo uses the same presence-flag scheme, as do the two HotPointInfo cases
                    // below.
                    if ((0 != data.readInt())) {
                        _arg0 = net.valvafen.rttraffic16.interfaces.ExpInfo.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    this.ExportDone(_arg0);
                    return true;	
                    }

                case TRANSACTION_HotPointReached:{
                    data.enforceInterface(DESCRIPTOR);
                    HotPointInfo _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = net.valvafen.rttraffic16.interfaces.HotPointInfo.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    this.HotPointReached(_arg0);
                    return true;	
                    }

                case TRANSACTION_HotPointsLoaded:{
                    data.enforceInterface(DESCRIPTOR);
                    HotPointInfo _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = net.valvafen.rttraffic16.interfaces.HotPointInfo.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    this.HotPointsLoaded(_arg0);
                    return true;	
                    }                    

            }
            // Codes not handled here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /** Proxy implementation forwarding the callbacks to a remote binder. */
        private static class Proxy implements IRTInfoCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Not part of IRTInfoCallback; it returns the same descriptor that the calls write as
             * their token.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void updateInfo(RTInfo Info) throws RemoteException {
                // Parcel.obtain takes a parcel from a pool, and the finally block returns it with
                // recycle even if transact throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (Info != null) {
                        _data.writeInt(1);
                        Info.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY with a null reply means the call returns without waiting for the
                    // receiver, and exceptions thrown inside the receiver's implementation are not
                    // reported back here. A RemoteException here still signals a binder that
                    // cannot be reached.
                    this.mRemote.transact(TRANSACTION_updateInfo, _data, null, IBinder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }

            @Override
            public void ExportDone(ExpInfo ExportFile) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (ExportFile != null) {
                        _data.writeInt(1);
                        ExportFile.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    this.mRemote.transact(TRANSACTION_ExportDone, _data, null, IBinder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }
            
            @Override
            public void HotPointReached(HotPointInfo HotPoint) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (HotPoint != null) {
                        _data.writeInt(1);
                        HotPoint.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    this.mRemote.transact(TRANSACTION_HotPointReached, _data, null, IBinder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            } 
            
            @Override
            public void HotPointsLoaded(HotPointInfo HotPoint) throws RemoteException {
                // Carries one HotPointInfo per transaction, in the same layout that
                // HotPointReached uses.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (HotPoint != null) {
                        _data.writeInt(1);
                        HotPoint.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    this.mRemote.transact(TRANSACTION_HotPointsLoaded, _data, null, IBinder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }
        }

        /**
         * Codes start at FIRST_CALL_TRANSACTION and are fixed by position, and both Stub and Proxy
         * use these constants. Renumbering them would route calls to the wrong method in any peer
         * built with the old values.
         */
        static final int TRANSACTION_updateInfo = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_ExportDone = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_HotPointReached = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_HotPointsLoaded = (IBinder.FIRST_CALL_TRANSACTION + 3); 
       
    }
}
