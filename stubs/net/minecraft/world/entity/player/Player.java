// Stand-in for Minecraft's Player: a living entity with a game profile, food, an open menu and game-mode checks.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final FoodData foodData = new FoodData();
    public final AbstractContainerMenu f_36095_ = new AbstractContainerMenu() {}; // inventoryMenu
    public AbstractContainerMenu f_36096_ = f_36095_; // containerMenu

    protected Player(Level level, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.profile = profile;
        this.uuid = profile.getId();
    }

    public GameProfile m_36316_() { return profile; } // getGameProfile

    @Override
    public Component m_7755_() { return Component.m_237113_(profile.getName()); } // getName

    public FoodData m_36324_() { return foodData; } // getFoodData

    /**
     * Always false here; Minecraft's player answers from its game mode.
     */
    public boolean m_7500_() { return false; } // isCreative

    public boolean m_7099_(Player other) { return true; } // canHarmPlayer: no teams

    public void m_6915_() { f_36096_ = f_36095_; } // closeContainer

    public void m_5661_(Component message, boolean actionBar) {} // displayClientMessage

    public void m_213846_(Component message) {} // sendSystemMessage

    @Override
    protected float eyeHeight() { return 1.62f; }

    /** A player's own attribute values: walking speed 0.1 and a fist hit of 1. */
    @Override
    protected double baseValue(Attribute attribute) {
        if (attribute == Attributes.f_22279_) return 0.1;
        return attribute == Attributes.f_22281_ ? 1 : super.baseValue(attribute);
    }

    /** Creative and spectator players take no damage unless the damage type bypasses invulnerability. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) { // hurt
        if ((m_7500_() || m_5833_()) && !source.m_269533_(DamageTypeTags.f_268738_)) return false;
        return super.m_6469_(source, amount);
    }

    /** A dead player stays in the level until the server respawns it. */
    @Override
    protected void removeAfterDeath() {}

    @Override
    public CompoundTag m_20240_(CompoundTag tag) {
        super.m_20240_(tag);
        // Only the food level is saved here; Minecraft also saves saturation, exhaustion and the
        // food timer.
        tag.m_128405_("foodLevel", foodData.m_38702_());
        return tag;
    }

    @Override
    public void m_20258_(CompoundTag tag) {
        super.m_20258_(tag);
        if (tag.m_128441_("foodLevel")) foodData.m_38705_(tag.m_128451_("foodLevel"));
    }
}
