// Stand-in for Brigadier's LongArgumentType: a long argument with inclusive bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class LongArgumentType implements ArgumentType<Long> {
    private final long minimum, maximum;

    private LongArgumentType(long minimum, long maximum) { this.minimum = minimum; this.maximum = maximum; }

    public static LongArgumentType longArg() { return longArg(Long.MIN_VALUE); }
    public static LongArgumentType longArg(long min) { return new LongArgumentType(min, Long.MAX_VALUE); }
    public static long getLong(CommandContext<?> context, String name) { return context.getArgument(name, Long.class); }

    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        long value = reader.readLong();
        String bound = value < minimum ? "less than " + minimum : value > maximum ? "more than " + maximum : null;
        if (bound != null) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Long must not be " + bound + ", found " + value, reader.getString(), start);
        }
        return value;
    }
}
