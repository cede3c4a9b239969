/*
 * Defines a Binder interface for keeping JobInfo records per package, with a stub that unpacks
 * incoming transactions and a proxy that packs outgoing calls. A caller turns an IBinder into a
 * JobSchedulerManager through asInterface. In the same process the call goes straight to the
 * implementation; otherwise it goes through the proxy. The proxy writes the interface token and
 * the arguments into a Parcel, transacts, and then reads an exception status and the result from
 * the reply. The stub's onTransact checks the token, reads the arguments in the same order, calls
 * the abstract method and writes the reply. Both sides rely on the shared DESCRIPTOR and
 * transaction codes, so adding or reordering a method means changing both together.
 */
package tap.unclege.autoclick.autotap.core.job;

import android.app.job.JobInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of the plugins' job scheduler, served as "jobscheduler" by
 * CoreServiceProvider. Jobs are kept per plugin package, by job id.
 */
public interface JobSchedulerManager extends IInterface {

    abstract class JobSchedulerStub extends Binder implements JobSchedulerManager {

        /**
         * Written as the interface token and checked by enforceInterface on both ends.
         */
        private static final String DESCRIPTOR = "tap.unclege.autoclick.autotap.core.job.JobSchedulerManager";

        public JobSchedulerStub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface return it directly, so callers in the same process skip parceling
            // altogether.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the binder lives in this process, else a proxy; null for null.
         */
        public static JobSchedulerManager asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface answers the attached object only when the binder lives in this
            // process; for a remote binder it answers null and a proxy is built instead.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test guards the cast in case some other object was attached under the
            // same descriptor.
            if (((iin != null) && (iin instanceof JobSchedulerManager))) {
                return ((JobSchedulerManager) iin);
            }
            // A new proxy is made on every call; it holds only the IBinder, so proxies share no
            // state.
            return new JobSchedulerProxy(obj);
        }

        @Override public IBinder asBinder() {
            return this;
        }

        /**
         * Reads the arguments in the order the proxy writes them: the package, then a JobInfo as
         * a 1/0 flag and the job, or an int job id.
         */
        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // INTERFACE_TRANSACTION is answered without enforceInterface, since it is how
                    // a client asks which interface this binder serves.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_schedule: {
                    // enforceInterface reads the token the proxy wrote first and throws
                    // SecurityException if it differs, so a parcel meant for another interface is
                    // rejected before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    JobInfo _arg1;
                    // The flag says whether a JobInfo follows; 0 means the caller passed null,
                    // which is handed on as null so the implementation decides the answer.
                    if ((0 != data.readInt())) {
                        _arg1 = JobInfo.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    int _result = this.schedule(_arg0, _arg1);
                    // The status goes before the result because the proxy's readException consumes
                    // this header before readInt.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }

                case TRANSACTION_cancel: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    this.cancel(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getAllPendingJobs: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    List<JobInfo> _result = this.getAllPendingJobs(_arg0);
                    reply.writeNoException();
                    // writeTypedList writes the count and then each JobInfo; a null list is
                    // written as -1 and comes back as null from the proxy's createTypedArrayList.
                    reply.writeTypedList(_result);
                    return true;
                }

                case TRANSACTION_cancelPackageJobs: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.cancelPackageJobs(_arg0);
                    reply.writeNoException();
                    return true;
                }

                default: {
                    // Codes this interface does not know go to Binder.onTransact, which handles
                    // the system transactions and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client side for binders of other processes; each call blocks until the reply.
         */
        private static class JobSchedulerProxy implements JobSchedulerManager {
            /**
             * The binder every call is sent through; asBinder hands it back so the proxy can be
             * parceled or compared like the binder itself.
             */
            private IBinder remote;

            JobSchedulerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override public IBinder asBinder() {
                return remote;
            }

            @Override public int schedule(String packageName, JobInfo job) throws RemoteException {
                // Parcels come from a pool; the finally block recycles both on every path,
                // including a RemoteException from transact.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must come first, because the stub's enforceInterface reads it
                    // before anything else.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    if ((job != null)) {
                        data.writeInt(1);
                        job.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 make a two-way call, so transact blocks until onTransact on the
                    // other side has written the reply.
                    remote.transact(TRANSACTION_schedule, data, reply, 0);
                    // readException rethrows an exception the stub wrote into the reply, so a
                    // remote failure surfaces here before the int result is read.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void cancel(String packageName, int jobId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(jobId);
                    remote.transact(TRANSACTION_cancel, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public List<JobInfo> getAllPendingJobs(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    remote.transact(TRANSACTION_getAllPendingJobs, data, reply, 0);
                    reply.readException();
                    // Gives null when the stub wrote a null list, otherwise a new list of JobInfo
                    // rebuilt with JobInfo.CREATOR.
                    return reply.createTypedArrayList(JobInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void cancelPackageJobs(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    remote.transact(TRANSACTION_cancelPackageJobs, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Offsets from FIRST_CALL_TRANSACTION; both sides must agree on them.
         */
        static final int TRANSACTION_schedule = (FIRST_CALL_TRANSACTION + 0);
        /**
         * Codes follow the method order, so onTransact and the proxy must be switched on these
         * same constants.
         */
        static final int TRANSACTION_cancel = (FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getAllPendingJobs = (FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_cancelPackageJobs = (FIRST_CALL_TRANSACTION + 3);
    }

    /**
     * Keeps the job of the package, replacing one with the same id; answers
     * JobScheduler.RESULT_SUCCESS or RESULT_FAILURE.
     */
    int schedule(String packageName, JobInfo job) throws RemoteException;

    /**
     * Removes the job with that id from the package's jobs.
     */
    void cancel(String packageName, int jobId) throws RemoteException;

    /**
     * The jobs kept for the package, rebuilt on the caller's side when the call crosses processes.
     */
    List<JobInfo> getAllPendingJobs(String packageName) throws RemoteException;

    /**
     * Drops every job of the package (the package is killed or removed).
     */
    void cancelPackageJobs(String packageName) throws RemoteException;
}
