// Stand-in for the quirk mod's Engine quirk; the addon only patches it.
package com.kujira.mhc.Ability.Kosei.AClass;

public class Iida {
    private Iida() {}
}
