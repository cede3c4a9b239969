package tap.unclege.autoclick.autotap.core.activity;

parcelable AppTaskInfo;
