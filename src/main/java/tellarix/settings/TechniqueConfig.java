package tellarix.settings;

import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * The spear, mace, wind-charge, elytra and pearl techniques of one scope (the global settings or a
 * team). Every field is saved under its own name by {@link #writeTo} and read back by
 * {@link #readFrom}.
 */
public final class TechniqueConfig {

    /** Which pearl catch the bot does; SMART picks one per situation. */
    public enum PearlCatchVariant { SMART, STANDARD, HIGHER, INSTANT, ANGLE }

    /** How the axe stun and the mace slam are timed. */
    public enum StunSlamVariant {
        /** Axe, then the mace already selected, on the next tick while falling. */
        OPTIMAL,
        /** Axe, then the mace two ticks later. */
        TWO_TICK,
        /** Axe and mace in the same tick. */
        LEGACY_1TICK
    }

    /** Where a wind-charge mace dive aims: the target's feet, or level with its body. */
    public enum HitPreference { VERTICAL, HORIZONTAL }

    public boolean spearDash = true;
    public boolean stunSlam = true;
    public StunSlamVariant stunSlamVariant = StunSlamVariant.OPTIMAL;
    public boolean groundBackstab = false;
    public boolean pearlCatch = true;
    public boolean pearlCatchGlide = true;
    public PearlCatchVariant pearlCatchVariant = PearlCatchVariant.SMART;
    public boolean pearlGrapple = true;
    public boolean spearMacing = true;
    public boolean hotbarShieldTracking = true;
    public boolean shieldDrain = true;
    public boolean windchargeMace = true;
    public boolean wcFullCooldownDiscipline = true;
    public boolean wcCrouchBoost = true;
    public HitPreference wcHitPreference = HitPreference.VERTICAL;
    public boolean elytraWcBoost = true;
    public boolean wcReset = true;
    public boolean detapSpearMace = true;
    public boolean detapBreach = true;
    public boolean breachSwap = true;
    public boolean swordWbSwap = true;
    public boolean spearMaceSwap = true;
    public boolean maceSwap = true;
    public boolean spearReachSwap = true;

    /** Stun slam and ground backstab are alternatives; the backstab runs only while this is false. */
    public boolean stunSlamEnabled() {
        return stunSlam;
    }

    public void writeTo(JsonObject o) {
        o.addProperty("spearDash", spearDash);
        o.addProperty("stunSlam", stunSlam);
        o.addProperty("stunSlamVariant", stunSlamVariant.name());
        o.addProperty("groundBackstab", groundBackstab);
        o.addProperty("pearlCatch", pearlCatch);
        o.addProperty("pearlCatchGlide", pearlCatchGlide);
        o.addProperty("pearlCatchVariant", pearlCatchVariant.name());
        o.addProperty("pearlGrapple", pearlGrapple);
        o.addProperty("spearMacing", spearMacing);
        o.addProperty("hotbarShieldTracking", hotbarShieldTracking);
        o.addProperty("shieldDrain", shieldDrain);
        o.addProperty("windchargeMace", windchargeMace);
        o.addProperty("wcFullCooldownDiscipline", wcFullCooldownDiscipline);
        o.addProperty("wcCrouchBoost", wcCrouchBoost);
        o.addProperty("wcHitPreference", wcHitPreference.name());
        o.addProperty("elytraWcBoost", elytraWcBoost);
        o.addProperty("wcReset", wcReset);
        o.addProperty("detapSpearMace", detapSpearMace);
        o.addProperty("detapBreach", detapBreach);
        o.addProperty("breachSwap", breachSwap);
        o.addProperty("swordWbSwap", swordWbSwap);
        o.addProperty("spearMaceSwap", spearMaceSwap);
        o.addProperty("maceSwap", maceSwap);
        o.addProperty("spearReachSwap", spearReachSwap);
    }

    /** Only keys that are present change a field; an unknown enum name keeps the current value. */
    public void readFrom(JsonObject o) {
        if (o == null) return;
        spearDash = bool(o, "spearDash", spearDash);
        stunSlam = bool(o, "stunSlam", stunSlam);
        stunSlamVariant = enumOr(o, "stunSlamVariant", StunSlamVariant.class, stunSlamVariant);
        groundBackstab = bool(o, "groundBackstab", groundBackstab);
        pearlCatch = bool(o, "pearlCatch", pearlCatch);
        pearlCatchGlide = bool(o, "pearlCatchGlide", pearlCatchGlide);
        pearlCatchVariant = enumOr(o, "pearlCatchVariant", PearlCatchVariant.class, pearlCatchVariant);
        pearlGrapple = bool(o, "pearlGrapple", pearlGrapple);
        spearMacing = bool(o, "spearMacing", spearMacing);
        hotbarShieldTracking = bool(o, "hotbarShieldTracking", hotbarShieldTracking);
        shieldDrain = bool(o, "shieldDrain", shieldDrain);
        windchargeMace = bool(o, "windchargeMace", windchargeMace);
        wcFullCooldownDiscipline = bool(o, "wcFullCooldownDiscipline", wcFullCooldownDiscipline);
        wcCrouchBoost = bool(o, "wcCrouchBoost", wcCrouchBoost);
        wcHitPreference = enumOr(o, "wcHitPreference", HitPreference.class, wcHitPreference);
        elytraWcBoost = bool(o, "elytraWcBoost", elytraWcBoost);
        wcReset = bool(o, "wcReset", wcReset);
        detapSpearMace = bool(o, "detapSpearMace", detapSpearMace);
        detapBreach = bool(o, "detapBreach", detapBreach);
        breachSwap = bool(o, "breachSwap", breachSwap);
        swordWbSwap = bool(o, "swordWbSwap", swordWbSwap);
        spearMaceSwap = bool(o, "spearMaceSwap", spearMaceSwap);
        maceSwap = bool(o, "maceSwap", maceSwap);
        spearReachSwap = bool(o, "spearReachSwap", spearReachSwap);
    }

    private static boolean bool(JsonObject o, String key, boolean fallback) {
        return o.has(key) ? o.get(key).getAsBoolean() : fallback;
    }

    private static <E extends Enum<E>> E enumOr(JsonObject o, String key, Class<E> type, E fallback) {
        if (!o.has(key)) return fallback;
        try { return Enum.valueOf(type, o.get(key).getAsString().toUpperCase(Locale.ROOT)); }
        catch (RuntimeException e) { return fallback; }
    }
}
