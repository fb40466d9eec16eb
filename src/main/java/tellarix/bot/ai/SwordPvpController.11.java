package tellarix.bot.ai;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import tellarix.EffectiveSettings;
import tellarix.bot.BotManager;
import tellarix.bot.InventoryWatcher;
import tellarix.fakeplayer.bot.BotPlayerActionPack;
import tellarix.platform.Internals;
import tellarix.team.TeamFormationOrders;
import tellarix.team.TeamManager;
import tellarix.team.TeamTactics;
import tellarix.util.BotCommands;
import tellarix.util.BotMath;
import tellarix.util.BrainLanes;

public class SwordPvpController {
    /**
     * A bot settles within 0.45 blocks of its formation slot and only moves again after drifting
     * past 0.9.
     */
    private static final double SLOT_ENTER_DIST = 0.45;
    private static final double SLOT_LEAVE_DIST = 0.9;
    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;
    private final PathFollower pathFollower;
    private final ElytraFollowController elytraFollowController;
    private LivingEntity target;
    private double attackRange = 3.0;
    private double dist;

    private volatile String revengeTargetName = null;

    private boolean inCrystalPvpMode(LivingEntity t) {
        // Only living players within 40 blocks qualify.
        if (!(t instanceof Player) || !t.isAlive()) return false;
        if (bot.distanceTo(t) > 40.0) return false;
        // Kit flags are recomputed only when cpvpKitSlot is due, and the cached flags decide in
        // between. Both kits need a totem.
        if (cpvpKitSlot.due(bot, 4)) {
            boolean totem = hasItemInInventory(Items.TOTEM_OF_UNDYING);
            boolean crystalReady = totem && hasItemInInventory(Items.END_CRYSTAL) && hasItemInInventory(Items.OBSIDIAN);
            boolean anchorReady  = totem && hasItemInInventory(Items.RESPAWN_ANCHOR) && hasItemInInventory(Items.GLOWSTONE);
            cpvpCrystalKit = crystalReady; cpvpAnchorKit = anchorReady;
        }
        // Respawn anchors only explode outside the Nether.
        return cpvpCrystalKit || (cpvpAnchorKit && bot.level().dimension() != Level.NETHER);
    }
    private final BrainLanes.Slot cpvpKitSlot = new BrainLanes.Slot();
    private boolean cpvpCrystalKit, cpvpAnchorKit;

    private boolean hasItemInInventory(Item item) {
        if (InventoryWatcher.find(bot, item) >= 0) return true;
        Inventory inv = bot.getInventory();
        // Armour and offhand slots.
        for (int i = 36; i <= 40; i++) if (inv.getItem(i).is(item)) return true;
        return false;
    }

    private static final int LOW_GROUND_RADIUS   = 8;
    private static final int LOW_GROUND_MAX_DROP = 8;
    private static final int LOW_GROUND_MIN_DROP = 2;
    private static final double LOW_GROUND_PLACE_RANGE = 6.5;

    // Finds the closest standable spot a few blocks below the target's feet.
    private Vec3 findLowGroundNearTarget(LivingEntity target) {
        // Returns null when there is no target or no usable spot. Each column is searched from 2
        // to 8 blocks below the target's feet for a sturdy top face with two air blocks above it.
        if (target == null) return null;
        Level level = bot.level();
        final double tx = target.getX(), tz = target.getZ();
        final int targetFeetY = (int) Math.floor(target.getY());

        Vec3 best = null;
        double bestHorizSq = Double.MAX_VALUE;

        for (int dx = -LOW_GROUND_RADIUS; dx <= LOW_GROUND_RADIUS; dx++) {
            for (int dz = -LOW_GROUND_RADIUS; dz <= LOW_GROUND_RADIUS; dz++) {
                int x = (int) Math.floor(tx) + dx;
                int z = (int) Math.floor(tz) + dz;
                for (int dy = LOW_GROUND_MIN_DROP; dy <= LOW_GROUND_MAX_DROP; dy++) {
                    BlockPos floor = new BlockPos(x, targetFeetY - dy, z);
                    if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) continue;
                    BlockPos stand = floor.above();
                    if (!level.getBlockState(stand).isAir() || !level.getBlockState(stand.above()).isAir()) continue;
                    Vec3 standVec = Vec3.atCenterOf(stand);
                    double hdx = standVec.x - tx, hdz = standVec.z - tz;
                    double horizSq = hdx * hdx + hdz * hdz;
                    // The horizontal distance depends only on the column, so an out-of-range
                    // column is dropped at its first usable floor. With the target at a block
                    // centre, dx = dz = 5 is about 7.1 blocks away and never beats the 6.5 limit.
                    if (horizSq > LOW_GROUND_PLACE_RANGE * LOW_GROUND_PLACE_RANGE) break;
                    // The strict comparison keeps the first of equally distant spots.
                    if (horizSq < bestHorizSq) { bestHorizSq = horizSq; best = standVec; }
                    // Only the highest usable floor in each column counts. Deeper floors below it
                    // are never considered.
                    break;
                }
            }
        }
        return best;
    }

    private boolean isFacingTarget() {
        if (target == null) return false;
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        // This matches Minecraft yaw, where 0 faces +Z and 90 faces -X. A target one block west
        // (dx = -1, dz = 0) gives atan2(1, 0) = 90 degrees.
        float angleToTarget = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float diff = Math.abs(BotMath.wrapDegrees(bot.getYHeadRot() - angleToTarget));
        // Horizontal only: the head must be within 60 degrees either side, which is a 120 degree
        // cone.
        return diff < 60;
    }

    private LivingEntity orderedTargetWhileFollowing(String followName) {
        ServerPlayer escorted = resolveFollowEntity(followName);
        String ordered = BotManager.getAttackTarget(botName);
        // Team formation orders are left to resolveEscortThreat, which leashes them to the
        // escorted player. Only direct orders count here.
        if (ordered != null && TeamFormationOrders.isTeamOrder(botName, ordered)) ordered = null;
        if (ordered != null) {
            ServerPlayer t = BotManager.resolvePlayerOrBotByName(server, ordered);
            if (t != null && t != bot && t != escorted && t.isAlive() && !t.isSpectator()
                    && !TeamManager.isAlliedWithBot(botName, t.getScoreboardName())) return t;
            // The order is cleared only when its target is gone, dead or spectating. An allied or
            // escorted target keeps the order stored but is not attacked.
            if (t == null || !t.isAlive() || t.isSpectator()) BotManager.clearAttackTarget(botName);
        }
        TeamManager.BotTeam team = TeamManager.getTeamForBot(botName);
        if (team == null) return null;
        EffectiveSettings es = EffectiveSettings.of(botName);
        ServerPlayer chosen = switch (team.getMode()) {
            case SPECIFIC       -> resolveSpecificTeamTarget(team, es, botName);
            case SPECIFIC_TEAMS -> shareOrCloser(pinnedTarget(es, botName),
                                    nearestFromTargetTeams(team.getName(), team.getTargetTeamNames(), es));
            default             -> null;
        };
        if (chosen == null || chosen == escorted) return null;
        // Team-chosen targets must share the bot's level and be within 64 blocks. A direct order
        // has no such range limit.
        if (chosen.level() != bot.level() || bot.distanceTo(chosen) > FOLLOW_ENGAGE_RANGE) return null;
        return chosen;
    }

    private boolean onOrderedFight() {
        if (target instanceof ServerPlayer t && t.isAlive()) {
            String name = t.getScoreboardName();
            String ordered = BotManager.getAttackTarget(botName);
            // Matches the current target against the direct order case-insensitively, ignoring
            // team formation orders.
            if (ordered != null && ordered.equalsIgnoreCase(name)
                    && !TeamFormationOrders.isTeamOrder(botName, ordered)) return true;
            TeamManager.BotTeam team = TeamManager.getTeamForBot(botName);
            if (team == null) return false;
            return switch (team.getMode()) {
                case SPECIFIC -> TeamManager.targetNamesContains(team.getTargetNames(), name)
                        || name.equalsIgnoreCase(String.valueOf(TeamManager.getAssignedTarget(botName)));
                case SPECIFIC_TEAMS -> {
                    var theirs = TeamManager.getTeamForMember(name);
                    // The target's team must differ from the bot's own and be listed among its
                    // target teams.
                    yield theirs != null && !theirs.getName().equalsIgnoreCase(team.getName())
                            && team.getTargetTeamNames().contains(theirs.getName());
                }
                default -> false;
            };
        }
        return false;
    }

    private LivingEntity resolveEscortThreat(String followName) {
        LivingEntity chosen = orderedTargetWhileFollowing(followName);
        if (chosen != null) return chosen;
        // The leash defaults to 32 blocks, and a positive regroup distance replaces it. A bot
        // farther than that from the escorted player drops its grudge and returns nothing, so it
        // can rejoin.
        double leash = 32.0;
        ServerPlayer escortedBoss = resolveFollowEntity(followName);
        double regroup = TeamFormationOrders.regroupDistance(botName, followName);
        if (regroup > 0) {
            leash = regroup;
            if (escortedBoss != null && bot.distanceTo(escortedBoss) > regroup) {
                revengeTargetName = null;
                return null;
            }
        }
        String teamOrder = BotManager.getAttackTarget(botName);
        if (teamOrder != null && TeamFormationOrders.isTeamOrder(botName, teamOrder)) {
            ServerPlayer t = BotManager.resolvePlayerOrBotByName(server, teamOrder);
            if (t != null && t != bot && t.isAlive() && !t.isSpectator()
                    && !TeamManager.isAlliedWithBot(botName, t.getScoreboardName())
                    && (escortedBoss == null || t.distanceTo(escortedBoss) <= leash)) return t;
        }

        LivingEntity lastHurt = bot.getLastHurtByMob();
        // Any other living player who last hurt the bot becomes the grudge target and replaces an
        // earlier one. The checks below may still clear it.
        if (lastHurt instanceof ServerPlayer sp && sp.isAlive() && !sp.isSpectator()
                && sp != bot && !sp.getScoreboardName().equals(botName)) {
            revengeTargetName = sp.getScoreboardName();
        }

        if (revengeTargetName == null) return null;
        ServerPlayer threat = BotManager.resolveOtherPlayerByName(server, bot, revengeTargetName);
        if (threat == null || threat.isSpectator() || TeamManager.isAlliedWithBot(botName, threat.getScoreboardName())) {
            revengeTargetName = null; return null;
        }
        if (!threat.isAlive()) { revengeTargetName = null; return null; }
        String threatName = threat.getScoreboardName();
        TeamManager.BotTeam followedTeam = resolveTeamByName(followName);
        // Members of the followed team, the escorted player, and anyone beyond the leash from the
        // escorted player are never chased, and the grudge is forgotten.
        if (followedTeam != null && TeamManager.isMemberOfTeam(followedTeam.getName(), threatName)) {
            revengeTargetName = null; return null;
        }
        ServerPlayer escorted = resolveFollowEntity(followName);
        if (escorted != null) {
            if (threatName.equalsIgnoreCase(escorted.getScoreboardName())) { revengeTargetName = null; return null; }
            if (threat.distanceTo(escorted) > leash) { revengeTargetName = null; return null; }
        }
        return threat;
    }

    /**
     * The lookup order is a living human player, then a living tracked bot other than this one,
     * then a team name resolved to its nearest living member. A dead human falls through to the
     * later lookups.
     */
    private ServerPlayer resolveFollowEntity(String name) {
        if (name == null) return null;
        String selfName = botName;
        ServerPlayer human = BotManager.resolveNonBotPlayerByName(server, name);
        if (human != null && human.isAlive()) return human;
        ServerPlayer otherBot = BotManager.resolveTrackedBotPlayer(server, name);
        if (otherBot != null && otherBot.isAlive() && !otherBot.getScoreboardName().equalsIgnoreCase(selfName)) return otherBot;
        TeamManager.BotTeam team = resolveTeamByName(name);
        if (team != null) return nearestTeamMember(team, selfName);
        return null;
    }

    private TeamManager.BotTeam resolveTeamByName(String name) {
        if (name == null) return null;
        // Tries the exact name first, then a case-insensitive scan of team names.
        TeamManager.BotTeam t = TeamManager.get(name);
        if (t != null) return t;
        for (String tn : TeamManager.teamNames()) {
            if (tn.equalsIgnoreCase(name)) return TeamManager.get(tn);
        }
        return null;
    }

    private ServerPlayer nearestTeamMember(TeamManager.BotTeam team, String selfName) {
        ServerPlayer best = null;
        double bestSq = Double.MAX_VALUE;
        List<String> members = new ArrayList<>();
        members.addAll(team.getPlayerNames());
        members.addAll(team.getBotNames());
        // Players are listed before bots and ties keep the first one found, so a player wins an
        // equal-distance tie with a bot.
        for (String memberName : members) {
            if (memberName.equalsIgnoreCase(selfName)) continue;
            ServerPlayer m = BotManager.resolvePlayerOrBotByName(server, memberName);
            if (m == null || !m.isAlive()) continue;
            double d = bot.distanceToSqr(m);
            if (d < bestSq) { bestSq = d; best = m; }
        }
        return best;
    }

    private static final double FOLLOW_ENGAGE_RANGE = 64.0;
    private static final double STANDOFF_ENTER_DIST = 0.8;
    private static final double STANDOFF_LEAVE_DIST = 1.4;

    private void tickFollow(String playerName) {
        ServerPlayer followEntity = resolveFollowEntity(playerName);
        if (followEntity == null || !followEntity.isAlive()) { BotCommands.stopMoving(server, botName); bot.setSprinting(false); return; }

        boolean fly = BotManager.isFollowElytra(botName);
        FollowFormation.Type formation = BotManager.getFollowFormation(botName);
        Vec3 goal;
        double stopDist;
        if (formation == FollowFormation.Type.NONE) {
            goal = followEntity.position();
            stopDist = 2.5;
        } else {
            List<String> group = BotManager.followGroupAlive(server, playerName, fly);
            int idx = TeamFormationOrders.slotIndex(server, botName, playerName, group, formation,
                    BotManager.getFollowRowWidth(botName), true);
            // Clamped to at least 1 so that an empty alive group still gives a usable slot layout.
            int n = Math.max(1, group.size());

            int rw = BotManager.getFollowRowWidth(botName);

            // A bot missing from the group falls back to the front slot.
            if (idx < 0) idx = 0;
            var a = FormationAnchor.of(followEntity, bot.level().getGameTime());
            // World-aligned formations ignore the leader's facing and use yaw 0.
            formationYaw = FollowFormation.worldAligned(formation) ? 0f : a.yaw();
            TeamTactics ot = TeamFormationOrders.tacticsFor(botName);
            double spacing = ot != null ? ot.spacing : 2.0;
            goal = FollowFormation.slotWorldSpacedCentred(formation, idx, n, rw, a.pos(), formationYaw, true, spacing);
            // Hysteresis: a bot already in its slot tolerates more drift before moving again.
            stopDist = inFormationSlot ? SLOT_LEAVE_DIST : SLOT_ENTER_DIST;
        }

        if (fly) {
            releaseFormationStance();
            // When tickFly handles the tick, ground movement is skipped. After landing, the same
            // tick continues on foot.
            if (elytraFollowController.tickFly(goal, followEntity.getY())) return;
        } else if (elytraFollowController.isFlying()) {
            elytraFollowController.land();
        }

        double dx = goal.x - bot.getX(), dz = goal.z - bot.getZ();
        // Horizontal only, so a bot directly above or below its goal counts as arrived.
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist > stopDist) {
            inFormationSlot = false;

            // The combat target is swapped to the followed entity only for the chase call and
            // restored afterwards, so following does not drop the fight target.
            LivingEntity prevTarget = target;
            target = followEntity;

            if (formation == FollowFormation.Type.NONE) {
                pathFollower.chase(goal, followEntity.position());
                bot.setYHeadRot(bot.getYRot());
            } else {
                pathFollower.chase(goal);
            }
            target = prevTarget;
            TeamTactics pace = formation == FollowFormation.Type.NONE ? null : TeamFormationOrders.tacticsFor(botName);
            double mv = pace != null ? pace.movementSpeed : 1.0;
            // Paces below 0.95 scale walking speed down and never sprint. Faster paces sprint
            // beyond 3 blocks, or always above 1.25, and hop from 1.5 up when more than 4 blocks
            // off and the landing is safe.
            if (mv < 0.95) {

                setSpeedScale((float) mv);
                bot.setSprinting(false);
            } else {
                bot.setSprinting(dist > 3 || mv > 1.25);
                if (mv >= 1.5 && dist > 4.0 && bot.onGround()
                        && !BunnyHopController.runsInsteadOfHopping(bot)
                        && BunnyHopController.landingSafe(bot)) {
                    BotCommands.jumpOnce(server, botName);
                }
            }
            applyFormationStance(pace, formation, false);
        } else {
            pathFollower.reset();
            BotCommands.stopMoving(server, botName);
            bot.setSprinting(false);
            inFormationSlot = true;
            applyFormationStance(formation == FollowFormation.Type.NONE ? null : TeamFormationOrders.tacticsFor(botName),
                    formation, true);

            // A free follow faces the followed entity, and a formation faces the shared formation
            // yaw.
            float yaw = formation == FollowFormation.Type.NONE
                    ? (float) Math.toDegrees(Math.atan2(-(followEntity.getX() - bot.getX()), followEntity.getZ() - bot.getZ()))
                    : formationYaw;
            // All three rotations are set so that body and head face the same way while holding
            // position.
            bot.setYRot(yaw); bot.setYHeadRot(yaw); bot.setYBodyRot(yaw);
        }
        BotManager.tickLookAt(bot, server);
    }
    private boolean atStandoff = false;

    private boolean inFormationSlot = false;
    private float formationYaw = 0.0F;

    /**
     * Starts true so that the first call with an unscaled value still reaches the action pack.
     */
    private boolean speedScaled = true;
    // Skips the action-pack call when the speed is already unscaled.
    private void setSpeedScale(float scale) {
        boolean scaled = scale < 0.999F;
        if (!scaled && !speedScaled) return;
        speedScaled = scaled;
        BotPlayerActionPack pack = Internals.get().actionPack(bot);
        if (pack != null) pack.setSpeedScale(scale);
    }
    private boolean leashReturning = false;

    private boolean formationStance = false;

    private void applyFormationStance(TeamTactics orders, FollowFormation.Type formation, boolean holdingSlot) {
        // The shield goes up only in a formation whose shield behaviour is not FREE, with a shield
        // in the offhand. It also needs the bot to be in its slot or an enemy within 24 blocks.
        boolean want = orders != null && formation != FollowFormation.Type.NONE
                && orders.shieldBehaviour != TeamTactics.ShieldBehaviour.FREE
                && bot.getOffhandItem().is(Items.SHIELD)
                && (holdingSlot || enemyWithin(24.0));
        if (!want) { releaseFormationStance(); return; }
        // Starts the use only once instead of restarting it every tick.
        if (!bot.isUsingItem()) bot.startUsingItem(InteractionHand.OFF_HAND);
        // A shield wall also crouches.
        bot.setShiftKeyDown(orders.shieldBehaviour == TeamTactics.ShieldBehaviour.SHIELD_WALL);
        formationStance = true;
    }

    private void releaseFormationStance() {
        // Only undoes a stance this controller set.
        if (!formationStance) return;
        formationStance = false;
        // Releases only an offhand shield, so any other item in use is left alone.
        if (bot.isUsingItem() && bot.getUsedItemHand() == InteractionHand.OFF_HAND
                && bot.getUseItem().is(Items.SHIELD)) bot.releaseUsingItem();
        bot.setShiftKeyDown(false);
    }

    private static int indexOfIgnoreCase(List<String> list, String name) {
        for (int i = 0; i < list.size(); i++) if (list.get(i).equalsIgnoreCase(name)) return i;
        return -1;
    }
    public boolean holdingStandoff() { return holdingStandoff; }
    private boolean holdingStandoff;

    public LivingEntity getTarget() { return target; }
    public ServerPlayer getBot() { return bot; }
    public String getRevengeTargetName() { return revengeTargetName; }
    /**
     * Stored unchecked. resolveEscortThreat validates it on its next call.
     */
    public void notifyHurtBy(String attackerName) { this.revengeTargetName = attackerName; }

    private void applyReachAttribute() {
        AttributeInstance attr = bot.getAttribute(Attributes.ENTITY_INTERACTION_RANGE);
        if (attr == null) return;
        // Writes only when the value differs, so an unchanged reach leaves the attribute
        // untouched.
        if (Math.abs(attr.getBaseValue() - attackRange) > 1e-6) attr.setBaseValue(attackRange);
    }
}
