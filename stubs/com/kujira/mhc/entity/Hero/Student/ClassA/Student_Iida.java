// Stand-in for the quirk mod's Iida student hero NPC, whose attribute set every NPC of the stand-in shares.
package com.kujira.mhc.entity.Hero.Student.ClassA;

import com.kujira.mhc.entity.HeroEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Student_Iida extends HeroEntity {
    public Student_Iida(EntityType<? extends Student_Iida> type, Level level) { super(type, level); }

    /** Health 40, speed 0.3, attack 5. */
    public static AttributeSupplier setAttributes() {
        return AttributeSupplier.m_22244_().m_22268_(Attributes.f_22276_, 40).m_22268_(Attributes.f_22279_, 0.3).m_22268_(Attributes.f_22281_, 5).m_22265_();
    }
}
