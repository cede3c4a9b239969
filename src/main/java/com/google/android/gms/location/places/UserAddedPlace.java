/*
 * A parcelable type carrying only a version code, tagged with field id 1000 and set to 1; its
 * creator is built from the class itself.
 */
package com.google.android.gms.location.places;

import android.os.Parcelable;

import tap.unclege.autoclick.autotap.core.gms.parcel.AutoSafeParcelable;
import tap.unclege.autoclick.autotap.core.gms.parcel.SafeField;

public class UserAddedPlace extends AutoSafeParcelable {
    public static final Parcelable.Creator<UserAddedPlace> CREATOR = new AutoSafeParcelable.AutoCreator<>(UserAddedPlace.class);
    @SafeField(id = 1000)
    private int versionCode = 1;
}
