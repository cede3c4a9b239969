/*
 * The SVR-side implementation of the account binder: a single instance whose binder methods are
 * all synchronized on it, the same lock init takes. init loads the accounts plugins added from the
 * record file and reads the host accounts of the current user. getAccounts merges the cached host
 * accounts with the plugin-added ones, reading the host on first demand. addAccount and
 * removePackageAccounts change the plugin map and then rewrite the whole record file through save.
 * Before init, nothing is loaded and refresh does nothing.
 */
package tap.unclege.autoclick.autotap.core.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.SparseArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import tap.unclege.autoclick.autotap.core.b.PluginFiles;
import tap.unclege.autoclick.autotap.core.b.UserIdUtil;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;

/**
 * The plugins' accounts, kept in the SVR process per user: the host's accounts, read from its
 * AccountManager and cached, and the accounts plugins added, kept with their package in
 * PluginFiles.getAccountRecordFile().
 */
public class AccountService extends AccountManagerService.AccountServiceStub {
  private static final String TAG = AccountService.class.getSimpleName();

  private static final AccountService instance = new AccountService();

  private Context context;

  /**
   * Per user: the host's accounts (cached; null when not read yet).
   */
  private final SparseArray<List<Account>> hostAccounts = new SparseArray<>();

  /**
   * Per user: the accounts plugins added, with the package that added each.
   */
  private final SparseArray<Map<Account, String>> pluginAccounts = new SparseArray<>();

  public static AccountService getInstance() {
    return instance;
  }

  /**
   * Loads the accounts plugins added and reads the host's accounts of the current user.
   */
  public static void init(Context context) {
    // Locking the instance matches the synchronized binder methods, so no call sees the context
    // set while the records are not yet loaded.
    synchronized (instance) {
      instance.context = context;
      instance.load();
      instance.refresh(null, UserIdUtil.getUserId());
    }
  }

  @Override public synchronized Account[] getAccounts(String type, int userId) {
    // A user not read before is read once here. Before init the cache stays null, and only
    // plugin-added accounts come back.
    if (hostAccounts.get(userId) == null) {
      refresh(null, userId);
    }
    List<Account> result = new ArrayList<>();
    if (hostAccounts.get(userId) != null) {
      for (Account account : hostAccounts.get(userId)) {
        if (type == null || type.equals(account.type)) {
          result.add(account);
        }
      }
    }
    Map<Account, String> added = pluginAccounts.get(userId);
    if (added != null) {
      for (Account account : added.keySet()) {
        // Account equality is by name and type, so a plugin account equal to a host account is
        // listed once.
        if ((type == null || type.equals(account.type)) && !result.contains(account)) {
          result.add(account);
        }
      }
    }
    return result.toArray(new Account[0]);
  }

  @Override public synchronized boolean addAccount(String packageName, Account account, int userId) {
    Map<Account, String> added = pluginAccounts.get(userId);
    if (added == null) {
      added = new HashMap<>();
      pluginAccounts.put(userId, added);
    }
    // Because equality is by name and type, the same account added by a second package returns
    // false and keeps the first package.
    if (added.containsKey(account)) {
      return false;
    }
    added.put(account, packageName);
    // Every successful add rewrites the record file for all users.
    save();
    AppLog.debug(TAG, "addAccount: %s, %s, %d", packageName, account, userId);
    return true;
  }

  /**
   * Before init there is no context and nothing can be read: the cache of the user stays as it is.
   */
  @Override public synchronized void refresh(String type, int userId) {
    if (context == null) {
      AppLog.warn(TAG, "refresh before init: %s, %d", type, userId);
      return;
    }
    // Without a cache of the user, every type is read.
    String readType = hostAccounts.get(userId) == null ? null : type;
    // When readType is null this removes the user's cache entirely, so the list fetched next is
    // null and is replaced by a fresh one.
    clearAccounts(readType, userId);
    List<Account> accounts = hostAccounts.get(userId);
    if (accounts == null) {
      accounts = new ArrayList<>();
      hostAccounts.put(userId, accounts);
    }
    try {
      AccountManager am = AccountManager.get(context);
      // The userId only picks the cache slot; the accounts read are whatever this process's
      // AccountManager returns.
      for (Account account : readType == null ? am.getAccounts() : am.getAccountsByType(readType)) {
        accounts.add(account);
      }
    } catch (SecurityException e) {
      AppLog.warn(TAG, "cannot read host accounts", e);
    }
    AppLog.debug(TAG, "refresh: %s, %d -> %d accounts", readType, userId, accounts.size());
  }

  @Override public synchronized void clearAccounts(String type, int userId) {
    List<Account> accounts = hostAccounts.get(userId);
    if (type == null) {
      // Removing the entry, rather than emptying it, makes the next getAccounts read the host
      // again.
      hostAccounts.remove(userId);
    } else if (accounts != null) {
      Iterator<Account> it = accounts.iterator();
      while (it.hasNext()) {
        if (type.equals(it.next().type)) {
          it.remove();
        }
      }
    }
  }

  @Override public synchronized void removePackageAccounts(String packageName, int userId) {
    Map<Account, String> added = pluginAccounts.get(userId);
    // removeAll on the values view drops every entry whose package matches, and is true only if
    // one went, so the file is rewritten only on a change.
    if (added != null && added.values().removeAll(Collections.singleton(packageName))) {
      AppLog.debug(TAG, "removePackageAccounts: %s, %d", packageName, userId);
      save();
    }
  }

  // One line per added account: "<userId>/<type>/<name>" = package
  private void load() {
    File file = PluginFiles.getAccountRecordFile();
    if (PluginFiles.getHostDir() == null || !file.exists()) {
      return;
    }
    Properties records = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      records.load(in);
    } catch (IOException e) {
      AppLog.error(TAG, "cannot read " + file, e);
      return;
    }
    // The map is cleared only after a successful read, so a failed read keeps what is in memory.
    pluginAccounts.clear();
    for (String key : records.stringPropertyNames()) {
      // A limit of 3 keeps any "/" in the account name inside parts[2]; keys with fewer than three
      // parts are skipped.
      String[] parts = key.split("/", 3);
      if (parts.length == 3) {
        int userId = Integer.parseInt(parts[0]);
        Map<Account, String> added = pluginAccounts.get(userId);
        if (added == null) {
          added = new HashMap<>();
          pluginAccounts.put(userId, added);
        }
        // Account's constructor takes the name first, the reverse of the key order.
        added.put(new Account(parts[2], parts[1]), records.getProperty(key));
      }
    }
  }

  private void save() {
    // With no host directory nothing is written, and additions live only in memory.
    if (PluginFiles.getHostDir() == null) {
      return;
    }
    Properties records = new Properties();
    for (int i = 0; i < pluginAccounts.size(); i++) {
      for (Map.Entry<Account, String> entry : pluginAccounts.valueAt(i).entrySet()) {
        records.setProperty(pluginAccounts.keyAt(i) + "/" + entry.getKey().type + "/" + entry.getKey().name, entry.getValue());
      }
    }
    File file = PluginFiles.getAccountRecordFile();
    // FileOutputStream truncates the file, so afterwards it holds exactly the current map.
    try (OutputStream out = new FileOutputStream(file)) {
      records.store(out, null);
    } catch (IOException e) {
      AppLog.error(TAG, "cannot write " + file, e);
    }
  }
}
