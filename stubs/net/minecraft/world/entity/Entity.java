// Stand-in for Minecraft's Entity: identity, position, motion, bounding box, tags, persistent and synched data in a level.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final EntityType<?> type;
    private final int id = IDS.incrementAndGet();
    protected UUID uuid;
    private Level level;
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 motion = new Vec3(0, 0, 0);
    private boolean removed;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    public int f_19797_; // tickCount
    public boolean f_19864_; // hurtMarked: motion changed by the server
    protected final RandomSource f_19796_ = RandomSource.m_216327_(); // random
    protected final SynchedEntityData f_19804_; // entityData

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = UUID.randomUUID();
        this.f_19804_ = new SynchedEntityData(this);
        m_8097_();
    }

    protected void m_8097_() {} // defineSynchedData

    public UUID m_20148_() { return uuid; } // getUUID

    public int m_19879_() { return id; } // getId

    public EntityType<?> m_6095_() { return type; } // getType

    public Level m_9236_() { return level; } // level

    /** Moves the entity into another level (the level lists are kept by Level). */
    public void setLevel(Level level) { this.level = level; }

    public MinecraftServer m_20194_() { return level.m_7654_(); } // getServer

    public DamageSources m_269291_() { return level.m_269111_(); } // damageSources

    public Component m_7755_() { return Component.m_237113_(type.readableName()); } // getName

    // position and motion
    public double m_20185_() { return x; } // getX

    public double m_20186_() { return y; } // getY

    public double m_20189_() { return z; } // getZ

    public Vec3 m_20182_() { return new Vec3(x, y, z); } // position

    public BlockPos m_20183_() { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); } // blockPosition

    public void m_6034_(double x, double y, double z) { this.x = x; this.y = y; this.z = z; } // setPos

    public float m_146908_() { return yRot; } // getYRot

    public float m_146909_() { return xRot; } // getXRot

    public void m_146922_(float yRot) { this.yRot = yRot; } // setYRot

    public void m_146926_(float xRot) { this.xRot = xRot; } // setXRot

    protected float eyeHeight() { return type.height() * 0.85f; }

    public Vec3 m_146892_() { return new Vec3(x, y + eyeHeight(), z); } // getEyePosition

    /**
     * The partial tick is ignored; Minecraft interpolates from the previous position.
     */
    public Vec3 m_20299_(float partialTick) { return m_146892_(); } // getEyePosition(partialTick)

    public Vec3 m_20154_() { // getLookAngle
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /**
     * The partial tick is ignored here too, with no rotation interpolation.
     */
    public Vec3 m_20252_(float partialTick) { return m_20154_(); } // getViewVector

    public AABB m_20191_() { // getBoundingBox
        double half = type.width() / 2;
        return new AABB(x - half, y, z - half, x + half, y + type.height(), z + half);
    }

    public void m_6210_() {} // refreshDimensions: the box is always computed from the type's size

    public double m_20280_(Entity other) { // distanceToSqr
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Vec3 m_20184_() { return motion; } // getDeltaMovement

    public void m_20256_(Vec3 motion) { this.motion = motion; } // setDeltaMovement

    /**
     * Worked out from the block below on each call; Minecraft uses the flag its last move set.
     */
    public boolean m_20096_() { return solid(x, y - 0.01, z) && y - Math.floor(y) < 0.01; } // onGround

    private boolean solid(double x, double y, double z) {
        BlockPos pos = new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        return level.isSolid(pos);
    }

    /** Applies the motion with block collision: walls stop horizontal motion, the ground stops falling. */
    protected void move() {
        double nx = x + motion.f_82479_, ny = y + motion.f_82480_, nz = z + motion.f_82481_;
        double mx = motion.f_82479_, my = motion.f_82480_, mz = motion.f_82481_;
        // Only whole blocks at feet and head height stop motion; Minecraft collides the full box
        // with block shapes.
        if (solid(nx, y, nz) || solid(nx, y + 1, nz)) { nx = x; nz = z; mx = 0; mz = 0; }
        if (my <= 0)
            for (int b = (int) Math.floor(y - 1e-6); b >= Math.floor(ny); b--)
                if (solid(nx, b, nz)) { ny = b + 1; my = 0; break; }
        if (my > 0 && solid(nx, ny + type.height(), nz)) { ny = y; my = 0; }
        x = nx; y = ny; z = nz;
        double friction = m_20096_() ? 0.546 : 0.91;
        motion = new Vec3(mx * friction, my, mz * friction);
    }

    public boolean m_20145_() { return false; } // isInvisible: invisibility is not modelled

    public boolean m_20159_() { return false; } // isPassenger: riding is not modelled

    public boolean m_20160_() { return false; } // isVehicle

    public boolean m_5833_() { return false; } // isSpectator

    public boolean m_7307_(Entity other) { return false; } // isAlliedTo: no teams

    // state
    public boolean m_6084_() { return !removed; } // isAlive

    public boolean m_213877_() { return removed; } // isRemoved

    /** Removes the entity from its level (EntityLeaveLevelEvent). */
    public void m_146870_() { // discard
        if (removed) return;
        removed = true;
        level.removeEntity(this);
    }

    public Set<String> m_19880_() { return tags; } // getTags

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    /** Writes position, rotation, tags and the Forge persistent data (the stand-in's own save layout). */
    public CompoundTag m_20240_(CompoundTag tag) { // saveWithoutId
        tag.m_128347_("PosX", x); tag.m_128347_("PosY", y); tag.m_128347_("PosZ", z);
        tag.m_128350_("YRot", yRot); tag.m_128350_("XRot", xRot);
        tag.m_128359_("Tags", String.join(",", tags));
        tag.m_128365_("ForgeData", getPersistentData().m_6426_());
        return tag;
    }

    public void m_20258_(CompoundTag tag) { // load
        m_6034_(tag.m_128459_("PosX"), tag.m_128459_("PosY"), tag.m_128459_("PosZ"));
        yRot = tag.m_128457_("YRot"); xRot = tag.m_128457_("XRot");
        tags.clear();
        for (String t : tag.m_128461_("Tags").split(",")) if (!t.isEmpty()) tags.add(t);
        persistentData = tag.m_128469_("ForgeData").m_6426_();
    }

    public void onAddedToWorld() {}

    public void onRemovedFromWorld() {}

    public void m_8119_() { // tick
        f_19797_++;
        move();
    }
}
