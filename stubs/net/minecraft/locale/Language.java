// Stand-in for Minecraft's Language: English texts read from every assets/<namespace>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public class Language {
    private static Language instance;
    private final Map<String, String> texts = new HashMap<>();

    private Language() {
        try {
            ClassLoader loader = Language.class.getClassLoader();
            for (Enumeration<URL> roots = loader.getResources("assets"); roots.hasMoreElements(); ) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("jar")) {
                    JarURLConnection connection = (JarURLConnection) root.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        for (JarEntry entry : jar.stream().filter(e -> e.getName().matches("assets/[^/]+/lang/en_us\\.json")).toList()) {
                            try (InputStream in = jar.getInputStream(entry)) {
                                read(in);
                            }
                        }
                    }
                } else {
                    try (Stream<Path> spaces = Files.list(Path.of(root.toURI()))) {
                        for (Path file : spaces.map(space -> space.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList()) {
                            try (InputStream in = Files.newInputStream(file)) {
                                read(in);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private void read(InputStream in) {
        for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                .getAsJsonObject().entrySet()) {
            // Minecraft rewrites %d and %f format specifiers to %s while loading; this stub stores
            // each text unchanged.
            texts.put(entry.getKey(), entry.getValue().getAsString());
        }
    }

    /** getInstance */
    public static synchronized Language m_128107_() {
        if (instance == null) instance = new Language();
        return instance;
    }

    /** has */
    public boolean m_6722_(String key) {
        return texts.containsKey(key);
    }

    /** getOrDefault: the text for the key, or the key itself. */
    public String m_6834_(String key) {
        return texts.getOrDefault(key, key);
    }
}
