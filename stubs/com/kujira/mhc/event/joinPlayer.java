// Stand-in for the quirk mod's login and death handlers; the addon only patches them.
package com.kujira.mhc.event;

public class joinPlayer {
    private joinPlayer() {}
}
