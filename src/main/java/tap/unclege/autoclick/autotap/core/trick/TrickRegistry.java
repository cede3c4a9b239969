/*
 * Holds the tricks active in this process and presents them as one Trick. init or addPackage maps
 * each package name to at most one new trick and appends it to a shared static list; the object
 * from getInstance then passes every hook call to that list in insertion order. Intercept calls OR
 * all answers together, policy calls keep the last value other than 1, and onStartIOHook runs each
 * trick's hook. Every access to the list holds its lock, so registration and dispatch on different
 * threads do not interleave.
 */
package tap.unclege.autoclick.autotap.core.trick;

import android.content.Intent;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import tap.unclege.autoclick.autotap.core.pkg.AppLog;

/**
 * 注册不同类型的tricks, 以解决各种应用兼容性问题.
 */
public class TrickRegistry extends Trick {
    private static final String TAG = TrickRegistry.class.getSimpleName();

    /**
     * Singleton handed out by getInstance; it keeps no state of its own, as the list is static.
     */
    private static TrickRegistry instance = new TrickRegistry();

    /**
     * Shared by every instance and used as the lock for every read and write of itself.
     */
    private static final List<Trick> tricks = new ArrayList<>();

    /**
     * Registers a trick for each package in currentPkgs and ignores packages with no match. The
     * lock is held for the whole loop; addPackage takes the same lock again, which Java allows, so
     * the log line sees every addition. Nothing checks for an existing entry, so calling init
     * twice with the same set adds each trick twice.
     */
    public static void init(Set<String> currentPkgs) {
        synchronized (tricks) {
            for (String pkg : currentPkgs) {
                addPackage(pkg);
            }
            if (tricks.size() == 0) {
                AppLog.debug(TAG, "init but no trick: %s", currentPkgs);
            } else {
                AppLog.debug(TAG, "init: %s -> %s", currentPkgs, tricks);
            }
        }
    }

    /**
     * Returns true when pkg matched and a new trick was appended, false otherwise; a null pkg
     * equals no constant and returns false. Two package names share ZeroRefreshTrick, each call
     * creating its own instance.
     */
    public static boolean addPackage(String pkg) {
        Trick trick = null;
        if ("com.nianticlabs.pokemongo".equals(pkg)) {
            trick = new ActivityRecognitionTrick();
        } else if ("com.badoo.mobile".equals(pkg)) {
            trick = new RepeatingAlarmTrick();
        } else if ("com.google.android.gms".equals(pkg)) {
            trick = new GmsTrick();
        } else if ("com.beetalk".equals(pkg)) {
            trick = new ChatHeadTrick();
        } else if ("com.imo.android.imoim".equals(pkg)) {
            trick = new FstatatHookTrick();
        } else if ("com.mahjong.danji".equals(pkg)) {
            trick = new ConfigChangeTrick();
        } else if ("com.tencent.android.qqdownloader".equals(pkg)) {
            trick = new AccessHookTrick();
        } else if ("com.cma.launcher.lite".equals(pkg)) {
            trick = new ProviderInstallTrick();
        } else if ("com.snapchat.android".equals(pkg)) {
            trick = new SnapchatHookTrick();
        } else if ("com.facebook.katana".equals(pkg) ||
                "com.facebook.orca".equals(pkg)) {
            trick = new ZeroRefreshTrick();
        }

        if (trick != null) {
            // Only the append is locked; building the trick needs no shared state.
            synchronized (tricks) {
                tricks.add(trick);
                AppLog.debug(TAG, "addPackage: %s, %s", pkg, trick);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Typed as Trick so callers only see the hook methods.
     */
    public static Trick getInstance() {
        return instance;
    }

    @Override
    public boolean interceptServiceArgs(Object data) {
        synchronized (tricks) {
            boolean intercept = false;
            for (Trick c : tricks) {
                intercept |= c.interceptServiceArgs(data);
            }
            return intercept;
        }
    }

    @Override
    public boolean interceptConfiguration(Configuration config) {
        synchronized (tricks) {
            boolean intercept = false;
            for (Trick c : tricks) {
                intercept |= c.interceptConfiguration(config);
            }
            return intercept;
        }
    }

    /**
     * 去获取最后一个不为 1 的策略
     */
    @Override
    public int getReadPolicy(String path) {
        synchronized (tricks) {
            int policy = 1;
            for (Trick c : tricks) {
                int p = c.getReadPolicy(path);
                if (p != 1) {
                    policy = p;
                }
            }
            return policy;
        }
    }

    /**
     * 去获取最后一个不为 1 的策略
     */
    @Override
    public int getWritePolicy(String path) {
        synchronized (tricks) {
            int policy = 1;
            for (Trick c : tricks) {
                int p = c.getWritePolicy(path);
                if (p != 1) {
                    policy = p;
                }
            }
            return policy;
        }
    }

    @Override
    public int getExecPolicy(String path) {
        synchronized (tricks) {
            int policy = 1;
            for (Trick c : tricks) {
                int p = c.getExecPolicy(path);
                if (p != 1) {
                    policy = p;
                }
            }
            return policy;
        }
    }

    @Override
    public void onStartIOHook() {
        synchronized (tricks) {
            for (Trick c : tricks) {
                c.onStartIOHook();
            }
        }
    }

    @Override
    public boolean interceptProvider(String auth) {
        synchronized (tricks) {
            boolean intercept = false;
            for (Trick c : tricks) {
                intercept |= c.interceptProvider(auth);
            }
            return intercept;
        }
    }

    @Override
    public boolean interceptIntent(Intent intent) {
        synchronized (tricks) {
            boolean intercept = false;
            for (Trick c : tricks) {
                intercept |= c.interceptIntent(intent);
            }
            return intercept;
        }
    }
}
