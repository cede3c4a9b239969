package tap.unclege.autoclick.autotap.core.remote;

parcelable MyParceledListSlice;
