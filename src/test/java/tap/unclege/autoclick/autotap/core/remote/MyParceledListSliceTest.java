/*
 * Writes a MyParceledListSlice holding two different Parcelable types into a Parcel and reads it
 * back through CREATOR. It checks that the item count, the order and each item's concrete class
 * survive the trip.
 */
package tap.unclege.autoclick.autotap.core.remote;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MyParceledListSliceTest {
    @Test
    public void crossesAParcelWithItsItems() {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = "com.example.a";
        ApplicationInfo applicationInfo = new ApplicationInfo();
        applicationInfo.packageName = "com.example.b";
        List<Parcelable> items = Arrays.<Parcelable>asList(packageInfo, applicationInfo);

        Parcel parcel = Parcel.obtain();
        new MyParceledListSlice<>(items).writeToParcel(parcel, 0);
        // The read must start from the beginning of the written data, so the position is rewound
        // first.
        parcel.setDataPosition(0);
        List<?> read = MyParceledListSlice.CREATOR.createFromParcel(parcel).getList();
        // The list is taken out before the parcel is recycled.
        parcel.recycle();

        assertEquals(2, read.size());
        // The casts show each item comes back as its own class, PackageInfo first and then
        // ApplicationInfo.
        assertEquals("com.example.a", ((PackageInfo) read.get(0)).packageName);
        assertEquals("com.example.b", ((ApplicationInfo) read.get(1)).packageName);
    }
}
