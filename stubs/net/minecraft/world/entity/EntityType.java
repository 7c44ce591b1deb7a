// Stand-in for Minecraft's EntityType: an entity kind with its factory, size and name.
package net.minecraft.world.entity;

import java.util.Locale;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The Builder drops the mob category, tracking range and update interval, unlike Minecraft, whose
 * built type keeps all three.
 */
public class EntityType<T extends Entity> {
    public static final EntityType<Player> f_20532_ = register("player", // PLAYER (players are made by the server, not by the factory)
            Builder.<Player>m_20704_((type, level) -> null, MobCategory.MISC).m_20699_(0.6f, 1.8f).m_20712_("player"));

    private final EntityFactory<T> factory;
    private final float width, height;
    private final String name;

    private EntityType(EntityFactory<T> factory, float width, float height, String name) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.name = name;
    }

    private static <T extends Entity> EntityType<T> register(String id, EntityType<T> type) {
        BuiltInRegistries.f_256780_.register(new ResourceLocation("minecraft", id), type);
        return type;
    }

    public T m_20615_(Level level) { return factory.m_20721_(this, level); } // create

    float width() { return width; }

    float height() { return height; }

    /** "mhc_server_control:regular_hero" reads "Regular Hero". */
    String readableName() {
        String path = name.substring(name.indexOf(':') + 1);
        StringBuilder out = new StringBuilder();
        for (String word : path.split("_"))
            if (!word.isEmpty()) out.append(out.length() > 0 ? " " : "").append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        return out.toString();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level); // create
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private float width = 0.6f, height = 1.8f;

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) { // of: the category is not used here
            return new Builder<>(factory);
        }

        public Builder<T> m_20699_(float width, float height) { // sized
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> m_20702_(int range) { return this; } // clientTrackingRange: no network tracking here

        public Builder<T> m_20717_(int interval) { return this; } // updateInterval

        /**
         * The id given here becomes the name that Entity.getName turns into words, unlike
         * Minecraft, which names entities through a translated description id.
         */
        public EntityType<T> m_20712_(String id) { return new EntityType<>(factory, width, height, id); } // build
    }
}
