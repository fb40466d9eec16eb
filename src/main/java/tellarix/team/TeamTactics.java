package tellarix.team;

import tellarix.bot.ai.FollowFormation;

/**
 * A team's battle orders: formation, boss, escort rules and the horn summon. Edited by
 * {@link TeamCommand}, saved whole under "tactics" by SettingsPersistence and read by
 * {@link TeamFormationOrders} and {@link TeamHornSummon}.
 */
public final class TeamTactics {

    /** What formation bots do with a shield in the offhand. */
    public enum ShieldBehaviour {
        /** The shield is left to the fight logic. */
        FREE,
        /** Shields up while holding a slot or with an enemy near. */
        RAISED,
        /** Shields up and crouched. */
        SHIELD_WALL
    }

    /** Where ranged bots stand in a formation. */
    public enum RangedPositioning { FREE, BACK, FLANK }

    /** Which of the team's targets gets the most bots when they are shared out. */
    public enum TargetPriority { LISTED, WEAKEST, STRONGEST }

    public FollowFormation.Type formation = FollowFormation.Type.NONE;
    /** Row width of the formation. */
    public int formationSize = 3;
    public double spacing = 2.0;
    /** 1.0 = normal pace; below 0.95 slower, above 1.25 sprinting, 1.5 and up hopping. */
    public double movementSpeed = 1.0;
    /** The boss bot's name; "" = none. */
    public String boss = "";
    public boolean protectBoss = false;
    public boolean focusBossTarget = false;
    public boolean followBoss = false;
    public boolean maintainFormation = false;
    public boolean retreatWhenLow = false;
    public ShieldBehaviour shieldBehaviour = ShieldBehaviour.FREE;
    public RangedPositioning rangedPositioning = RangedPositioning.FREE;
    public TargetPriority targetPriority = TargetPriority.LISTED;
    /** Escort leash in blocks; 0 or less = none. */
    public double regroupDistance = 0;
    /** Bots farther than this from the boss run back to it; 0 or less = off. */
    public double maxDistanceFromBoss = 0;
    /** The player whose horn the team answers; "" = none. */
    public String hornPlayer = "";
    /** Goat horn variant, "any", or "" = off. */
    public String hornType = "";
    public FollowFormation.Type hornFormation = FollowFormation.Type.WEDGE;

    public boolean hasBoss() {
        return boss != null && !boss.isBlank();
    }

    public boolean hornArmed() {
        return hornPlayer != null && !hornPlayer.isBlank() && hornType != null && !hornType.isBlank();
    }
}
