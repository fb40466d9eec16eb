/*
 * Wires the mod into the platform at startup. It prepares the extension config, registers
 * commands, and attaches block-use, attack and item-use listeners plus tick, start and stop hooks
 * on the Platform instance. On start the server reference is stored and stored data is loaded. On
 * stop data is saved, bots are killed and the reference is cleared.
 */
package tellarix;

import net.minecraft.server.level.ServerPlayer;

import tellarix.access.PlayerBlocklist;
import tellarix.bot.BotManager;
import tellarix.command.TellaRixCommand;
import tellarix.compat.McCompat;
import tellarix.extensions.ExtensionPuller;
import tellarix.fakeplayer.bot.BotPlayer;
import tellarix.fakeplayer.bot.LateSkins;
import tellarix.i18n.VexText;
import tellarix.kit.KitManager;
import tellarix.kit.KitPotion;
import tellarix.perf.LagMinimizer;
import tellarix.platform.Platform;
import tellarix.util.ExplosionRules;
import tellarix.util.NameTagPainter;
import tellarix.voice.VoiceLines;

public final class TellaRixCore {

    /**
     * Holds only static code and is never instantiated.
     */
    private TellaRixCore() {}

    public static void init() {
        Platform p = Platform.get();

        ExtensionPuller.ensureConfig();

        TellaRixCommand.register();

        // Block uses and attacks record the acting player and a position with ExplosionRules: the
        // block centre for a use, the target's position for an attack.
        p.onPlayerUseBlock((sp, pos) -> ExplosionRules.note(sp, net.minecraft.world.phys.Vec3.atCenterOf(pos)));
        p.onPlayerAttackEntity((attacker, target) -> ExplosionRules.note(attacker, target.position()));
        p.onPlayerAttackEntity(LagMinimizer::playerAttacked);
        // Several attack listeners are registered separately, and each receives the same attacker
        // and target.
        p.onPlayerAttackEntity((attacker, target) -> {
            // Only player targets tagged "tellarix" count as bots; their attacker is reported by
            // display name.
            if (target instanceof ServerPlayer tb && McCompat.tags(tb).contains("tellarix")) {
                tellarix.bot.BotManager.notifyBotHurtBy(
                        tb.getName().getString(), attacker.getName().getString());
            }
        });

        // Returns false when the stack is not a kit potion or kitPotionDoSplash is set, and true
        // once the kit is handled, whether or not it was given.
        p.onPlayerUseItem((sp, hand, stack) -> {
            // The horn and orbital rod checks come before the kit logic, so they run for every
            // item use.
            tellarix.team.TeamHornSummon.onUseItem(sp, stack);
            if (tellarix.bot.ai.OrbitalStrikeController.isOrbitalRod(stack)) {
                ExplosionRules.noteStrike(sp);
            }
            String name = KitPotion.getKitName(stack);
            if (name == null) return false;
            if (BotSettings.kitPotionDoSplash) return false;
            boolean ok = KitManager.give(TellaRix.SERVER, sp, name);
            // A kit potion naming a deleted kit still returns true after telling the player.
            if (!ok) {
                sp.sendSystemMessage(VexText.literal(sp, "§cKit '§e" + name + "§c' no longer exists."));
                return true;
            }
            // silentCommands hides only the success message; the failure message above is always
            // sent.
            if (!BotSettings.silentCommands) {
                sp.sendSystemMessage(VexText.literal(sp, "§aKit §e" + name + " §arestored!"));
            }
            return true;
        });

        tellarix.panel.ControlPanel.init(p);

        p.onServerStarted(PlayerBlocklist::onServerStarted);
        p.onServerStopping(tellarix.bot.InventoryWatcher::onServerStopping);
        p.onServerStopping(tellarix.bot.ai.MaceDiveForecast::onServerStopping);
        p.onServerStopping(tellarix.perf.NearbyOthers::onServerStopping);
        p.onServerStarted(tellarix.update.UpdateNotice::onServerStarted);
        p.onEndServerTick(PlayerBlocklist::tick);
        p.onEndServerTick(BotManager::onServerTick);
        p.onEndServerTick(tellarix.util.HeldShow::tick);
        p.onEndServerTick(tellarix.march.TeamMine::serverTick);
        p.onEndServerTick(tellarix.bot.BotPersistence::onServerTick);
        p.onEndServerTick(tellarix.stats.Stats::tick);
        p.onEndServerTick(tellarix.tierlab.TierLab::tick);
        // TierLab both ticks each server tick and intercepts player input.
        p.addInputInterceptor(tellarix.tierlab.TierLab.INPUT);
        p.onEndServerTick(NameTagPainter::onServerTick);
        p.onEndServerTick(tellarix.combat.CombatRecorder::onServerTick);
        p.onEndServerTick(tellarix.nick.TeamSkinManager::onServerTick);
        p.onEndServerTick(tellarix.nullsys.NullTicks::serverTick);
        p.onEndServerTick(tellarix.nullsys.NullGrief::serverTick);
        p.onEndServerTick(tellarix.bot.ai.BotHide::serverTick);
        p.onEndServerTick(tellarix.wander.WanderAreas::tick);
        p.onEndServerTick(tellarix.voice.VoiceLines::serverTick);
        // TellaRix.SERVER is set while the server starts, ahead of the started hooks that pass it
        // on.
        p.onServerStarting(s -> TellaRix.SERVER = s);

        tellarix.voice.VoiceLines.registerDeathHook();

        tellarix.effects.WitherDeathEffect.register();

        tellarix.when.WhenTriggers.register();

        // Folders are created before anything is loaded, and BotPersistence.restore runs only
        // after all the other data in this hook is loaded.
        p.onServerStarted(s -> {
            tellarix.nick.SkinStorage.ensureFolders(s);
            tellarix.name.NamePoolStorage.ensureFolder(s);
            SettingsPersistence.load(s);
            tellarix.i18n.VexLang.load(s);
            VoiceLines.load(s);
            tellarix.wander.WanderAreas.load(s);
            tellarix.when.WhenTriggers.load(s);
            tellarix.path.PathManager.load(s);
            tellarix.bot.BotPersistence.restore(s);
        });
        // Settings, paths and bots are saved before BotManager.killAll runs, and TellaRix.SERVER
        // is cleared last; from then on EffectiveSettings.of builds uncached instances.
        p.onServerStopping(s -> {
            tellarix.voice.VoiceLines.stop();
            BotPlayer.saveNoAccount(true);
            LateSkins.save(true);
            SettingsPersistence.save(s);
            tellarix.path.PathManager.save(s);
            tellarix.bot.BotPersistence.save(s);
            BotManager.killAll(s);
            tellarix.stats.Stats.stopping(s);
            TellaRix.SERVER = null;
        });

        TellaRix.LOGGER.info("TellaRix initialized ({}).", p.loaderName());
    }
}
