package tellarix.effects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import tellarix.BotSettings;
import tellarix.api.TellaRixEvents;
import tellarix.util.BotIdentity;

/**
 * Plays the wither spawn sound to every real player when a death is reported, at most once per
 * game tick.
 */
public final class WitherDeathEffect {
   private static final int WITHER_SPAWN_EVENT = 1023;
   // Nearby viewers get the effect at the death spot; farther ones get it NEAR blocks away in its direction.
   private static final double NEAR = 32.0;
   private static final double NEAR_SQR = NEAR * NEAR;

   private WitherDeathEffect() {
   }

   // Several deaths in the same game tick play the effect only once.
   private static long lastTick = Long.MIN_VALUE;

   public static void register() {
      TellaRixEvents.registerDeathListener((victim, killer) -> play(victim));
   }

   private static void play(ServerPlayer victim) {
      if (!BotSettings.witherDeathEffect) {
         return;
      }
      if (victim == null || !(victim.level() instanceof ServerLevel level)) {
         return;
      }
      MinecraftServer server = level.getServer();
      if (server == null) {
         return;
      }
      long tick = level.getGameTime();
      if (tick == lastTick) {
         return;
      }
      // lastTick is shared by all levels and is set before sending, so a second death in this tick
      // returns early.
      lastTick = tick;
      Vec3 centre = Vec3.atCenterOf(victim.blockPosition());
      for (ServerPlayer p : server.getPlayerList().getPlayers()) {
         // Bots get no packet.
         if (BotIdentity.isBot(p)) {
            continue;
         }
         Vec3 at;
         // A viewer in another dimension gets the event at their own position.
         if (p.level() != level) {
            at = p.position();
         } else {
            Vec3 from = p.position();
            if (p.distanceToSqr(centre) < NEAR_SQR) {
               at = centre;
            } else {
               // Farther viewers get a point NEAR blocks toward the death spot; viewer at
               // (0,64,0), death at (100,64,0) gives (32,64,0).
               at = from.add(centre.subtract(from).normalize().scale(NEAR));
            }
         }
         // The wither spawn level event, sent as a global event to every non-bot player.
         p.connection.send(new ClientboundLevelEventPacket(WITHER_SPAWN_EVENT, BlockPos.containing(at), 0, true));
      }
   }
}
