// Stand-in for Forge's ForgeConfigSpec: typed, commented settings kept in a TOML file (Night Config); bad values fall back to defaults.
package net.minecraftforge.common;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.core.io.ParsingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.mojang.logging.LogUtils;
import org.slf4j.Logger;

public class ForgeConfigSpec {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private CommentedConfig config;
    private Path file;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    /** Reads the file (missing keys and refused values become defaults) and writes it back, in spec order, when anything changed. */
    public synchronized void load(Path path) {
        CommentedConfig read = TomlFormat.newConfig(LinkedHashMap::new);
        boolean exists = Files.exists(path);
        if (exists) {
            try (Reader reader = Files.newBufferedReader(path)) {
                TomlFormat.instance().createParser().parse(reader, read, ParsingMode.REPLACE);
            } catch (IOException | ParsingException failure) {
                throw new IllegalStateException("Failed loading config file " + path.getFileName() + ": " + failure.getMessage(), failure);
            }
        }
        CommentedConfig result = TomlFormat.newConfig(LinkedHashMap::new);
        boolean changed = !exists;
        for (ConfigValue<?> value : values) {
            Object raw = read.get(value.path);
            Object fixed = value.correct(raw);
            String key = String.join(".", value.path);
            if (raw == null) {
                if (exists) LOGGER.warn("Missing key {} in config {} was added with its default, {}.", key, path.getFileName(), fixed);
                changed = true;
            } else if (!raw.equals(fixed) && !(raw instanceof Integer small && fixed instanceof Long whole && small.longValue() == whole)) {
                LOGGER.warn("Incorrect key {} in config {} was corrected from {} to {}.", key, path.getFileName(), raw, fixed);
                changed = true;
            }
            result.set(value.path, fixed);
            if (value.comment() != null) result.setComment(value.path, value.comment());
            value.cached = fixed;
        }
        if (exists && !changed) changed = !read.equals(result); // unknown keys are dropped
        sectionComments.forEach(result::setComment);
        config = result;
        file = path;
        if (changed) save();
    }

    synchronized void save() {
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                TomlFormat.instance().createWriter().write(config, writer);
            }
        } catch (IOException failure) {
            throw new IllegalStateException("Failed saving config file " + file, failure);
        }
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String[] comment = new String[0];

        /** The comment for the next defined value or pushed section; several strings become several lines. */
        public Builder comment(String... lines) { comment = lines; return this; }

        public Builder push(String path) {
            currentPath.addAll(Arrays.asList(path.split("\\.")));
            if (comment.length > 0) sectionComments.put(List.copyOf(currentPath), text(comment));
            comment = new String[0];
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) throw new IllegalArgumentException("Attempted to pop more elements than pushed");
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Predicate<Object> type = defaultValue instanceof List<?> ? List.class::isInstance : defaultValue.getClass()::isInstance;
            return add(new ConfigValue<>(), path, raw -> type.test(raw) ? raw : defaultValue, "");
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(), path, raw -> raw instanceof Boolean ? raw : defaultValue, "");
        }

        /**
         * In these three range methods a number outside min..max becomes the default, whereas
         * Forge clamps it to the nearest bound: with min 1, max 10 and default 5, a stored 50
         * becomes 5 here but 10 in Forge.
         */
        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(), path, raw -> {
                Number n = whole(raw);
                return n != null && n.longValue() >= min && n.longValue() <= max ? (Object) n.intValue() : defaultValue;
            }, range(min, max));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(), path, raw -> {
                Number n = whole(raw);
                return n != null && n.longValue() >= min && n.longValue() <= max ? (Object) n.longValue() : defaultValue;
            }, range(min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(), path, raw -> raw instanceof Number n && n.doubleValue() >= min
                    && n.doubleValue() <= max ? (Object) n.doubleValue() : defaultValue, range(min, max));
        }

        /** A list that may be empty; the whole list is refused when any element fails the validator. */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(), path, raw -> raw instanceof List<?> list
                    && list.stream().allMatch(elementValidator) ? raw : defaultValue, "");
        }

        public ForgeConfigSpec build() {
            if (!currentPath.isEmpty()) throw new IllegalArgumentException("Missing pop(): config section " + String.join(".", currentPath) + " left open");
            ForgeConfigSpec spec = new ForgeConfigSpec(List.copyOf(values), Map.copyOf(sectionComments));
            values.forEach(value -> value.spec = spec);
            return spec;
        }

        private <V extends ConfigValue<?>> V add(V created, String path, Function<Object, Object> corrector, String range) {
            ConfigValue<?> value = created;
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(Arrays.asList(path.split("\\.")));
            value.path = List.copyOf(full);
            value.corrector = corrector;
            value.commentText = comment.length == 0 ? range.replaceFirst("^\\n", "") : text(comment) + range;
            comment = new String[0];
            values.add(value);
            return created;
        }

        private static Number whole(Object raw) {
            return raw instanceof Integer || raw instanceof Long ? (Number) raw : null;
        }

        private static String range(Object min, Object max) { return "\n Range: " + min + " ~ " + max; }

        private static String text(String[] lines) {
            StringBuilder out = new StringBuilder();
            for (String line : lines) out.append(out.length() == 0 ? "" : "\n").append(line);
            return out.toString();
        }
    }

    public static class ConfigValue<T> {
        private ForgeConfigSpec spec;
        private List<String> path;
        private Function<Object, Object> corrector;
        private String commentText;
        private volatile Object cached;

        ConfigValue() {}

        Object correct(Object raw) { return corrector.apply(raw); }

        String comment() { return commentText.isEmpty() ? null : commentText; }

        @SuppressWarnings("unchecked")
        public T get() {
            if (spec == null || spec.config == null) throw new IllegalStateException("Cannot get config value before config is loaded.");
            return (T) cached;
        }

        /** Stores the value and writes the config file. */
        public void set(T value) {
            // Unlike Forge, where set only changes the value in memory and a separate save call
            // writes the file, every set here rewrites the whole file at once.
            if (spec == null || spec.config == null) throw new IllegalStateException("Cannot set config value before config is loaded.");
            synchronized (spec) {
                spec.config.set(path, value);
                cached = value;
                spec.save();
            }
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {}

    public static class IntValue extends ConfigValue<Integer> {}

    public static class LongValue extends ConfigValue<Long> {}

    public static class DoubleValue extends ConfigValue<Double> {}
}
