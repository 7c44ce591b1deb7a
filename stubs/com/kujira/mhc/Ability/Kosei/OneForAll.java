// Stand-in for the quirk mod's One For All quirk (Air move); the addon only patches it.
package com.kujira.mhc.Ability.Kosei;

public class OneForAll {
    private OneForAll() {}
}
