// Stand-in for the quirk mod's Electrification quirk; the addon only patches it.
package com.kujira.mhc.Ability.Kosei.AClass;

public class Kaminari {
    private Kaminari() {}
}
