package tap.unclege.autoclick.autotap.core.activity;

parcelable PendingIntentData;
