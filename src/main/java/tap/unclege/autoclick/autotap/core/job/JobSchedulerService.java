/*
 * Keeps scheduled JobInfo records in memory, grouped by package name and indexed by job id, and
 * writes the whole table to a file after every change so it can be read back on start. One static
 * instance serves the binder calls. Every public method is synchronized on it, and init takes the
 * same lock to load the file, so two threads never touch the map at once. schedule, cancel and
 * cancelPackageJobs change the map and then call save, which rewrites the file; load replaces the
 * map with the file's contents.
 */
package tap.unclege.autoclick.autotap.core.job;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.util.SparseArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tap.unclege.autoclick.autotap.core.b.PluginFiles;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;

/**
 * The plugins' jobs, kept in the SVR process per package and job id, and saved in
 * PluginFiles.getJobRecordFile() so they outlive the process.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobSchedulerService extends JobSchedulerManager.JobSchedulerStub {
  private static final String TAG = JobSchedulerService.class.getSimpleName();

  /**
   * Created when the class loads. init must run before the first change, or the saved jobs are not
   * in the map and the next save writes a file holding only the new ones.
   */
  private static final JobSchedulerService instance = new JobSchedulerService();

  /**
   * Package name to its jobs keyed by JobInfo id; a package whose last job was cancelled keeps an
   * empty array.
   */
  private final Map<String, SparseArray<JobInfo>> jobs = new HashMap<>();

  public static JobSchedulerService getInstance() {
    return instance;
  }

  /**
   * Loads the saved jobs.
   */
  public static void init(Context context) {
    // Locks the same monitor the synchronized methods use, so loading cannot interleave with a
    // binder call.
    synchronized (instance) {
      instance.load();
    }
  }

  @Override public synchronized int schedule(String packageName, JobInfo job) {
    if (packageName == null || job == null) {
      return JobScheduler.RESULT_FAILURE;
    }
    SparseArray<JobInfo> packageJobs = jobs.get(packageName);
    if (packageJobs == null) {
      packageJobs = new SparseArray<>();
      jobs.put(packageName, packageJobs);
    }
    // put replaces a job with the same id, so scheduling id 5 twice keeps only the second JobInfo.
    packageJobs.put(job.getId(), job);
    save();
    AppLog.debug(TAG, "schedule: %s, %s", packageName, job);
    return JobScheduler.RESULT_SUCCESS;
  }

  @Override public synchronized void cancel(String packageName, int jobId) {
    SparseArray<JobInfo> packageJobs = jobs.get(packageName);
    // save runs only when a job was really removed, so cancelling an unknown package or id leaves
    // the file untouched.
    if (packageJobs != null && packageJobs.get(jobId) != null) {
      packageJobs.remove(jobId);
      save();
    }
  }

  @Override public synchronized List<JobInfo> getAllPendingJobs(String packageName) {
    List<JobInfo> result = new ArrayList<>();
    SparseArray<JobInfo> packageJobs = jobs.get(packageName);
    if (packageJobs != null) {
      for (int i = 0; i < packageJobs.size(); i++) {
        // SparseArray keeps its keys sorted, so the list comes out in ascending job id order.
        result.add(packageJobs.valueAt(i));
      }
    }
    return result;
  }

  @Override public synchronized void cancelPackageJobs(String packageName) {
    if (jobs.remove(packageName) != null) {
      AppLog.debug(TAG, "cancelPackageJobs: %s", packageName);
      save();
    }
  }

  // The file holds a parcel: the package count, then per package its name and its jobs.
  private void load() {
    File file = PluginFiles.getJobRecordFile();
    // Without a host directory nothing is loaded and the map stays as it is.
    if (PluginFiles.getHostDir() == null || !file.exists()) {
      return;
    }
    byte[] bytes = new byte[(int) file.length()];
    try (InputStream in = new FileInputStream(file)) {
      int read = 0;
      while (read < bytes.length) {
        // read may return fewer bytes than asked, so it is repeated; a negative count ends the
        // loop early and leaves the remaining bytes zero.
        int n = in.read(bytes, read, bytes.length - read);
        if (n < 0) {
          break;
        }
        read += n;
      }
    } catch (IOException e) {
      AppLog.error(TAG, "cannot read " + file, e);
      return;
    }
    Parcel parcel = Parcel.obtain();
    try {
      parcel.unmarshall(bytes, 0, bytes.length);
      parcel.setDataPosition(0);
      // The map is cleared only after the file was read, so a read failure keeps the current jobs;
      // a parse failure midway leaves the packages read so far.
      jobs.clear();
      int count = parcel.readInt();
      for (int i = 0; i < count; i++) {
        String packageName = parcel.readString();
        SparseArray<JobInfo> packageJobs = new SparseArray<>();
        // Reads the list save wrote with writeTypedList; jobs with equal ids collapse to the last
        // one.
        for (JobInfo job : parcel.createTypedArrayList(JobInfo.CREATOR)) {
          packageJobs.put(job.getId(), job);
        }
        jobs.put(packageName, packageJobs);
      }
    } catch (RuntimeException e) {
      AppLog.error(TAG, "cannot parse " + file, e);
    } finally {
      parcel.recycle();
    }
  }

  private void save() {
    if (PluginFiles.getHostDir() == null) {
      return;
    }
    Parcel parcel = Parcel.obtain();
    File file = PluginFiles.getJobRecordFile();
    // Opening the stream truncates the file, and the whole table is written anew on each change.
    try (OutputStream out = new FileOutputStream(file)) {
      // Same layout load expects: the count, then per package its name and its typed list.
      parcel.writeInt(jobs.size());
      for (Map.Entry<String, SparseArray<JobInfo>> entry : jobs.entrySet()) {
        parcel.writeString(entry.getKey());
        // Callers already hold the instance lock; synchronized is reentrant, so calling
        // getAllPendingJobs here does not block.
        parcel.writeTypedList(getAllPendingJobs(entry.getKey()));
      }
      out.write(parcel.marshall());
    } catch (IOException e) {
      AppLog.error(TAG, "cannot write " + file, e);
    } finally {
      parcel.recycle();
    }
  }
}
