package io.embrace.android.gradle.swazzler.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class FileUtils {

    private FileUtils() {}

    /**
     * Reads the resource at {@code path} (absolute, e.g. {@code /config/default.yaml}) as UTF-8 text.
     *
     * @param path
     * @return
     * @throws IOException if the resource does not exist or cannot be read
     */
    public static String readFileFromResources(String path) throws IOException {
        try (InputStream in = FileUtils.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new FileNotFoundException("Resource not found: " + path);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Lists the files under the resource folder {@code dir}, whether the resources lie in a JAR (as when Gradle loads the plugin) or
     * in a directory (as in tests).
     *
     * @param dir the folder, relative to the classpath root, e.g. {@code swazzle-manifest}
     * @return the files' paths relative to the classpath root, sorted, e.g. {@code swazzle-manifest/activity.yaml}
     * @throws IOException if the folder does not exist or cannot be read
     */
    public static List<String> getResourceFiles(String dir) throws IOException {
        URL url = FileUtils.class.getResource("/" + dir);
        if (url == null) {
            throw new FileNotFoundException("Resource directory not found: " + dir);
        }
        List<String> files = new ArrayList<>();
        try {
            URLConnection connection = url.openConnection();
            if (connection instanceof JarURLConnection) {
                JarURLConnection jarConnection = (JarURLConnection) connection;
                String prefix = jarConnection.getEntryName() + "/";
                try (JarFile jar = new JarFile(new File(jarConnection.getJarFileURL().toURI()))) {
                    for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                        JarEntry entry = entries.nextElement();
                        if (!entry.isDirectory() && entry.getName().startsWith(prefix)) {
                            files.add(entry.getName());
                        }
                    }
                }
            } else {
                Path root = Paths.get(url.toURI());
                try (Stream<Path> paths = Files.walk(root)) {
                    paths.filter(Files::isRegularFile)
                            .forEach(path -> files.add(dir + "/" + root.relativize(path).toString().replace(File.separatorChar, '/')));
                }
            }
        } catch (URISyntaxException e) {
            throw new IOException("Invalid resource location: " + url, e);
        }
        Collections.sort(files);
        return files;
    }

    /**
     * Deletes {@code directory} and everything under it; a plain file is deleted alone.
     *
     * @param directory
     * @throws IOException
     */
    public static void removeDirectory(File directory) throws IOException {
        try (Stream<Path> paths = Files.walk(directory.toPath())) {
            // Deepest paths first, so each directory is empty when it is deleted.
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        }
    }
}
