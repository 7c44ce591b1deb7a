// Stand-in for the quirk mod's Pop Off quirk; the addon only patches it.
package com.kujira.mhc.Ability.Kosei.AClass;

public class MogiMogi {
    private MogiMogi() {}
}
