import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Maven puts no AAR on a class path: this copies the classes of each AAR named in args[0] (a
 * class path), its classes.jar and libs/*.jar, into the class folder args[1].
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path dest = Paths.get(args[1]);
        for (String aar : args[0].split(File.pathSeparator)) {
            if (aar.isEmpty()) continue;
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    if (entry.getName().matches("classes\\.jar|libs/[^/]+\\.jar")) {
                        unpack(new ZipInputStream(zip.getInputStream(entry)), dest);
                    }
                }
            }
        }
    }

    private static void unpack(ZipInputStream jar, Path dest) throws IOException {
        for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
            if (entry.isDirectory()) continue;
            Path target = dest.resolve(entry.getName());
            Files.createDirectories(target.getParent());
            Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
