// Stand-in for the quirk mod's martial-arts moves; the addon only patches it.
package com.kujira.mhc.Ability.Taijutsu;

public class Taijutsu {
    private Taijutsu() {}
}
