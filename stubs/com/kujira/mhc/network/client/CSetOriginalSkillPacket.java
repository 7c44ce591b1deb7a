// Stand-in for the quirk mod's custom-skill save packet; the addon only patches it.
package com.kujira.mhc.network.client;

public class CSetOriginalSkillPacket {
    private CSetOriginalSkillPacket() {}
}
