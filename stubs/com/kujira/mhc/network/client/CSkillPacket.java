// Stand-in for the quirk mod's skill press packet; the addon only patches it.
package com.kujira.mhc.network.client;

public class CSkillPacket {
    private CSkillPacket() {}
}
