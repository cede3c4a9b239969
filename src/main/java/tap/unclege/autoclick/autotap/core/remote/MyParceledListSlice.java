/*
 * Carries a list of Parcelables across a binder call as one Parcelable. writeToParcel writes the
 * count and then each item. The private Parcel constructor, reached through CREATOR, reads them
 * back in the same order.
 */
package tap.unclege.autoclick.autotap.core.remote;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A list that crosses the binder as one Parcelable, like the framework's ParceledListSlice. Each
 * item is written with its class name, so one slice may carry items of different classes.
 */
public class MyParceledListSlice<T extends Parcelable> implements Parcelable {
    /**
     * This holds the very list passed to the constructor, not a copy; getList hands the same
     * object out, so later changes to it show in what is written afterwards.
     */
    private final List<T> list;

    public MyParceledListSlice(List<T> list) {
        this.list = list;
    }

    @SuppressWarnings("unchecked")
    private MyParceledListSlice(Parcel in) {
        // The count is written first, so the reader knows how many items follow; it also sizes the
        // new list.
        int size = in.readInt();
        list = new ArrayList<>(size);
        // Every item is read with this class's own loader, so item classes must be visible to it.
        ClassLoader loader = MyParceledListSlice.class.getClassLoader();
        for (int i = 0; i < size; i++) {
            list.add((T) in.readParcelable(loader));
        }
    }

    public List<T> getList() {
        return list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(list.size());
        for (T item : list) {
            dest.writeParcelable(item, flags);
        }
    }

    public static final Parcelable.Creator<MyParceledListSlice> CREATOR = new Parcelable.Creator<MyParceledListSlice>() {
        @Override
        public MyParceledListSlice createFromParcel(Parcel in) {
            return new MyParceledListSlice(in);
        }

        @Override
        public MyParceledListSlice[] newArray(int size) {
            return new MyParceledListSlice[size];
        }
    };
}
