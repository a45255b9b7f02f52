/*
 * Copies the compiled classes out of Android library archives into plain class folders. main reads
 * its arguments two at a time and lists each folder's .aar files in the order the directory stream
 * gives them. It hands each archive to unpack, which opens it, picks classes.jar and every jar
 * under libs/, and streams each jar through copyEntries into the target folder. A file from a
 * later jar or archive replaces one of the same path written earlier.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: takes each AAR's classes.jar (and libs/*.jar) and unpacks its entries into a class
 * folder, since Maven puts no AAR on a class path. Arguments: pairs of AAR folder and class folder.
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        // The i + 1 < length test drops a trailing unpaired argument, so three arguments unpack
        // only the first pair.
        for (int i = 0; i + 1 < args.length; i += 2) {
            Path aars = Paths.get(args[i]);
            Path classes = Paths.get(args[i + 1]);
            // A missing AAR folder is skipped instead of failing the build step.
            if (!Files.isDirectory(aars)) {
                continue;
            }
            try (DirectoryStream<Path> files = Files.newDirectoryStream(aars, "*.aar")) {
                for (Path aar : files) {
                    unpack(aar, classes);
                }
            }
        }
    }

    static void unpack(Path aar, Path classes) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    // The inner jar is read as a stream straight out of the outer archive, so no
                    // temporary file is written.
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(entry))) {
                        copyEntries(jar, classes);
                    }
                }
            }
        }
    }

    static void copyEntries(ZipInputStream jar, Path classes) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // Directory entries are not needed, because createDirectories below makes each parent
            // from the file's own path. Every jar's manifest is dropped, so none of them lands in
            // the class folder.
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) {
                continue;
            }
            Path out = classes.resolve(e.getName());
            Files.createDirectories(out.getParent());
            // Reading from the ZipInputStream copies only the current entry's bytes, stopping
            // where the next entry begins.
            Files.copy((InputStream) jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
