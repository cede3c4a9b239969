/*
 * Lets subclasses become Parcelable by marking fields with @SafeField instead of writing their own
 * parcel code. writeToParcel collects the marked fields of the runtime class and its superclasses,
 * up to AutoSafeParcelable, and writes each as an id and a typed value. AutoCreator reverses this:
 * it builds an instance through the no-argument constructor and assigns the values by id. Both
 * sides call safeFields, so the writer and the reader only have to agree on ids.
 */
package tap.unclege.autoclick.autotap.core.gms.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * A Parcelable whose @SafeField fields (of its class and superclasses) are written and read by
 * reflection: the field count, then per field its id and value. Reading sets each field by its id,
 * so a field the writer did not know keeps its default, and an unknown id is skipped.
 */
public abstract class AutoSafeParcelable implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        List<Field> fields = safeFields(getClass());
        // The count comes first so the reader knows how many id and value pairs follow.
        dest.writeInt(fields.size());
        for (Field field : fields) {
            dest.writeInt(field.getAnnotation(SafeField.class).id());
            try {
                // writeValue records the value's type with it, which readValue uses to rebuild it.
                // A value of a type Parcel cannot write makes this call throw.
                dest.writeValue(field.get(this));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static List<Field> safeFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        // Walks from the concrete class upward, so a subclass's fields come before its
        // superclass's, and stops before this base class, which has no marked fields.
        for (Class<?> c = clazz; c != null && c != AutoSafeParcelable.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(SafeField.class)) {
                    // Needed so private fields can be read and set by reflection.
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    public static class AutoCreator<T> implements Parcelable.Creator<T> {
        private final Class<T> clazz;

        public AutoCreator(Class<T> clazz) {
            this.clazz = clazz;
        }

        @Override
        public T createFromParcel(Parcel source) {
            try {
                // Every subclass needs a no-argument constructor. It may be private, because
                // setAccessible is called before newInstance.
                Constructor<T> constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                T instance = constructor.newInstance();
                List<Field> fields = safeFields(clazz);
                int count = source.readInt();
                for (int i = 0; i < count; i++) {
                    int id = source.readInt();
                    // The value is always read, even when no field has this id, so the parcel
                    // stays aligned with the next id. Example: the writer sends ids 1 and 5, and
                    // the reader has fields 1 and 2. Field 1 is set, the value for 5 is read and
                    // dropped, and field 2 keeps its constructor default.
                    Object value = source.readValue(clazz.getClassLoader());
                    for (Field field : fields) {
                        if (field.getAnnotation(SafeField.class).id() == id) {
                            field.set(instance, value);
                            // When two fields share an id, only the first one found gets the
                            // value.
                            break;
                        }
                    }
                }
                return instance;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("cannot create " + clazz.getName(), e);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public T[] newArray(int size) {
            // A real array of the target class, so callers can store it as that array type.
            return (T[]) Array.newInstance(clazz, size);
        }
    }
}
