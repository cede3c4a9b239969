/*
 * load is bound by name only, so the arguments given to call must match the extractor's own load
 * method; on any failure it answers null.
 */
package mirror.support.multidex.ref;

import java.io.File;
import java.util.List;

import mirror.RefClass;
import mirror.RefStaticMethod;

/**
 * Mirror of android.support.multidex.MultiDexExtractor (multidex 1.0.1).
 */
public class MultiDexExtractorRef {
    public static Class<?> TYPE = RefClass.load(MultiDexExtractorRef.class, "android.support.multidex.MultiDexExtractor");
    public static RefStaticMethod<List<File>> load;
}
