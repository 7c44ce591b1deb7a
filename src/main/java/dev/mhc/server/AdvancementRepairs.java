/*
 * Rewrites the icon item of two specific advancements when it holds a known bad ID and leaves
 * every other entry as it is. The map is copy-on-write: the input comes back unchanged unless a
 * fix applies. Each corrected entry is a deep copy, so neither the caller's map nor its JSON is
 * mutated.
 */
package dev.mhc.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Repairs known invalid advancement icon IDs.
 */
public final class AdvancementRepairs {
    private AdvancementRepairs() {
    }

    public static Map<ResourceLocation, JsonElement> repair(Map<ResourceLocation, JsonElement> input,
            boolean enabled) {
        if (!enabled)
            return input;
        // Stays the same reference as input until the first fix, and the identity check below uses
        // that to copy the map only once.
        Map<ResourceLocation, JsonElement> output = input;
        for (Map.Entry<ResourceLocation, JsonElement> entry : input.entrySet()) {
            String wrong;
            String fixed;
            switch (entry.getKey().toString()) {
                case "mhc:rank_5" -> {
                    wrong = "minecraft:amethyst";
                    fixed = "minecraft:amethyst_shard";
                }
                case "mhc:rank_8" -> {
                    wrong = "minecraft:nethrite_ingot";
                    fixed = "minecraft:netherite_ingot";
                }
                default -> {
                    continue;
                }
            }
            JsonObject icon = icon(entry.getValue());
            // Skips the entry unless display.icon.item is a string equal to the bad ID. For
            // example, rank_5 with item minecraft:amethyst becomes minecraft:amethyst_shard, while
            // any other value is kept.
            if (icon == null || !icon.has("item") || !icon.get("item").isJsonPrimitive()
                    || !icon.get("item").getAsJsonPrimitive().isString()
                    || !wrong.equals(icon.get("item").getAsString()))
                continue;
            if (output == input)
                output = new HashMap<>(input);
            JsonObject corrected = entry.getValue().getAsJsonObject().deepCopy();
            icon(corrected).addProperty("item", fixed);
            // The loop iterates input, so writing into the separate copy does not disturb the
            // iteration.
            output.put(entry.getKey(), corrected);
        }
        return output;
    }

    /**
     * Returns the display.icon object, or null when any level is absent or is not a JSON object.
     */
    private static JsonObject icon(JsonElement json) {
        if (json == null || !json.isJsonObject())
            return null;
        JsonElement display = json.getAsJsonObject().get("display");
        if (display == null || !display.isJsonObject())
            return null;
        JsonElement icon = display.getAsJsonObject().get("icon");
        return icon != null && icon.isJsonObject() ? icon.getAsJsonObject() : null;
    }
}
