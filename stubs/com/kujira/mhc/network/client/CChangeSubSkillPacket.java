// Stand-in for the quirk mod's sub-skill scroll packet; the addon only patches it.
package com.kujira.mhc.network.client;

public class CChangeSubSkillPacket {
    private CChangeSubSkillPacket() {}
}
