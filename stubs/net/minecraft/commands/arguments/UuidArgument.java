// Stand-in for Minecraft's UuidArgument: a UUID written in its hyphenated form.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.UUID;
import java.util.regex.Pattern;

public class UuidArgument implements ArgumentType<UUID> {
    private static final Pattern FORM = Pattern.compile("[0-9a-fA-F]{1,8}(-[0-9a-fA-F]{1,4}){3}-[0-9a-fA-F]{1,12}");

    /** uuid */
    public static UuidArgument m_113850_() { return new UuidArgument(); }

    /** getUuid */
    public static UUID m_113853_(CommandContext<?> context, String name) { return context.getArgument(name, UUID.class); }

    @Override
    public UUID parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readToken();
        // Minecraft parses the leading hex-and-hyphen run; this stub requires the whole token in
        // hyphenated form.
        if (FORM.matcher(text).matches()) return UUID.fromString(text);
        reader.setCursor(start);
        throw new CommandSyntaxException("Invalid UUID", reader.getString(), start);
    }
}
