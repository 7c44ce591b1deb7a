// Stand-in for the quirk mod's native command: only `mhc SetQuirk <player> <quirk>` (permission 2), which writes the player's primary quirk into its quirk data.
package com.kujira.mhc.command;

import com.kujira.mhc.variable.CapabilityRegistry;
import com.kujira.mhc.variable.entity.IEntityData;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class SetQuirkCommand {
    private SetQuirkCommand() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("mhc").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("SetQuirk").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("quirk", StringArgumentType.word()).executes(context -> {
                            ServerPlayer player = EntityArgument.m_91474_(context, "player");
                            IEntityData data = CapabilityRegistry.get(player);
                            data.setSkill(StringArgumentType.getString(context, "quirk"));
                            data.sync(player);
                            return 1;
                        })))));
    }
}
