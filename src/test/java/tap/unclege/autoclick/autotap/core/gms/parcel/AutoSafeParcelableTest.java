/*
 * Checks that UserAddedPlace survives a round trip through a Parcel and its CREATOR. The
 * versionCode field is set and read back by reflection, and the parcel is rewound to position 0
 * between the write and the read.
 */
package tap.unclege.autoclick.autotap.core.gms.parcel;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.android.gms.location.places.UserAddedPlace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AutoSafeParcelableTest {

    @Test
    public void safeFieldsRoundTripThroughAParcel() {
        UserAddedPlace place = new UserAddedPlace();
        ReflectionHelpers.setField(place, "versionCode", 7);
        Parcel parcel = Parcel.obtain();
        place.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        UserAddedPlace read = UserAddedPlace.CREATOR.createFromParcel(parcel);
        assertEquals(7, (int) ReflectionHelpers.getField(read, "versionCode"));
        // The read position ends at the data size, so the reader consumed exactly the bytes the
        // writer produced.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        parcel.recycle();
    }
}
