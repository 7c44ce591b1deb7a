// Stand-in for Brigadier's StringReader: a cursor over the command line that argument types read from.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }
    public StringReader(StringReader other) { this.string = other.string; this.cursor = other.cursor; }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead(int length) { return cursor + length <= string.length(); }
    public boolean canRead() { return canRead(1); }
    public char peek() { return string.charAt(cursor); }
    public void skip() { cursor++; }
    public String getRemaining() { return string.substring(cursor); }

    /** Reads up to the next space (or the end). */
    public String readToken() {
        // Brigadier's StringReader has no such method; this stub's literal nodes and literal
        // lookup use it to take the whole next word up to a space.
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        return string.substring(start, cursor);
    }

    /** Reads the characters Brigadier allows in an unquoted word: 0-9 A-Z a-z _ - . + */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) cursor++;
        return string.substring(start, cursor);
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public int readInt() throws CommandSyntaxException {
        return (int) readNumber("integer", true);
    }

    public long readLong() throws CommandSyntaxException {
        return readNumber("long", false);
    }

    private long readNumber(String kind, boolean isInt) throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '-' || peek() == '.')) cursor++;
        String number = string.substring(start, cursor);
        if (number.isEmpty()) throw new CommandSyntaxException("Expected " + kind, string, start);
        try {
            return isInt ? Integer.parseInt(number) : Long.parseLong(number);
        } catch (NumberFormatException bad) {
            cursor = start;
            throw new CommandSyntaxException("Invalid " + kind + " '" + number + "'", string, start);
        }
    }
}
