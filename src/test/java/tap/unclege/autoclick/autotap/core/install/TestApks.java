/*
 * Writes a manifest from the given package name, attributes and body into a fresh work folder and
 * optionally adds a strings resource file. It then runs aapt from a fixed system path, with the
 * system framework-res.apk as the include, to package them into an apk. The shorter build
 * overloads fill in an empty attribute string and null strings, then delegate to the last one.
 * Tool output is collected and shown only on failure, so a broken manifest surfaces as an
 * IOException carrying aapt's messages.
 */
package tap.unclege.autoclick.autotap.core.install;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds small apks for tests with Debian's aapt: a binary manifest and, if given, string
 * resources (no code, unsigned). The body is what goes inside the manifest element, e.g.
 * {@code <application><activity android:name=".Main"/></application>}.
 */
public final class TestApks {
    /**
     * Absolute paths, so the machine running the tests needs both files installed there.
     */
    private static final String AAPT = "/usr/bin/aapt";
    private static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

    private TestApks() {
    }

    public static File build(File dir, String packageName, String manifestBody) throws IOException, InterruptedException {
        return build(dir, packageName, "", manifestBody);
    }

    /**
     * manifestAttributes go on the manifest element, e.g. {@code android:versionCode="2"}. Each
     * call writes a new folder under dir with the manifest and the apk, and returns the apk.
     */
    public static File build(File dir, String packageName, String manifestAttributes, String manifestBody)
            throws IOException, InterruptedException {
        return build(dir, packageName, manifestAttributes, manifestBody, null);
    }

    /**
     * strings, if not null, is what goes inside res/values/strings.xml's resources element.
     */
    public static File build(File dir, String packageName, String manifestAttributes, String manifestBody, String strings)
            throws IOException, InterruptedException {
        // createTempDirectory adds a random suffix to the package-name prefix, so repeated calls
        // for the same package never overwrite an earlier apk.
        File work = Files.createTempDirectory(dir.toPath(), packageName).toFile();
        File manifest = new File(work, "AndroidManifest.xml");
        // Attributes are pasted in unescaped after a space; an empty string just leaves a trailing
        // space inside the tag.
        String xml = "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + packageName
                + "\" " + manifestAttributes + ">" + manifestBody + "</manifest>";
        try (OutputStream out = new FileOutputStream(manifest)) {
            out.write(xml.getBytes("UTF-8"));
        }
        File apk = new File(work, packageName + ".apk");
        // -f lets aapt overwrite, -M names the manifest, -I adds the framework resources so
        // android: attributes resolve, and -F names the output apk.
        List<String> command = new ArrayList<>(Arrays.asList(AAPT, "package", "-f", "-M", manifest.getPath(), "-I", FRAMEWORK_RES,
                "-F", apk.getPath()));
        if (strings != null) {
            File values = new File(work, "res/values");
            values.mkdirs();
            Files.write(new File(values, "strings.xml").toPath(), ("<resources>" + strings + "</resources>").getBytes("UTF-8"));
            // -S points aapt at the res folder, and it is added only when strings were given.
            command.addAll(Arrays.asList("-S", new File(work, "res").getPath()));
        }
        // Merging stderr into stdout lets one loop drain everything, so aapt cannot stall on a
        // full error pipe and all its messages reach the exception.
        Process aapt = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = aapt.getInputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                output.write(buffer, 0, n);
            }
        }
        // Both a non-zero exit and a missing apk count as failure.
        if (aapt.waitFor() != 0 || !apk.isFile()) {
            throw new IOException("aapt failed for " + packageName + ": " + output);
        }
        return apk;
    }
}
