// Stand-in for the quirk mod's skill dispatcher; the addon only patches it.
package com.kujira.mhc.Ability;

public class KoseiSkills {
    private KoseiSkills() {}
}
