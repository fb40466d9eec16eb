/*
 * Holds the tunable skill settings of a combat bot, fills them from one of five preset difficulty
 * tiers, and saves and loads them through a Gson JsonObject. forPreset builds a fresh instance for
 * a tier, and copy duplicates it. writeTo and readFrom use the field names as JSON keys; readFrom
 * overlays only the keys that are present, except for two fields it derives when their key is
 * missing. The roll methods turn the reaction settings into randomized tick delays from a Random
 * the caller supplies, and the seconds-based settings convert to ticks at 20 per second.
 */
package tellarix;

import com.google.gson.JsonObject;

import java.util.Random;

public final class DifficultyParams {
    /**
     * In the presets, missChance, accuracy and clutchAccuracy stay between 0 and 1, while
     * stunSlamChance, cartSkipChance and instaCartChance use a 0 to 100 scale.
     */
    public double missChance;
    public double accuracy;
    public double clutchAccuracy;
    /**
     * An inclusive tick range that rollReactionTicks draws from.
     */
    public int reactionMinTicks;
    public int reactionMaxTicks;
    /**
     * Milliseconds, not ticks; rollShieldReactionTicks converts this at 50 ms per tick after
     * adding a random jitter of up to plus or minus shieldReactionJitterMs.
     */
    public int shieldReactionMs;
    public int shieldReactionJitterMs;
    public double shieldDisableCharge;
    public double strafeAngle;
    public double critThreshold;
    public int anchorIntervalTicks;
    public int stunSlamChance;
    /**
     * Stored in seconds so JSON stays readable; the tick accessors below do the conversion at 20
     * ticks per second.
     */
    public double potIntervalSeconds;
    public double webDrainDelaySeconds;
    public double webEscapeDelaySeconds;

    /**
     * Floored at 1 so the interval is always positive; for example, 0.05 s gives round(1.0) = 1,
     * and 0.02 s gives round(0.4) = 0, which is raised to 1.
     */
    public int potIntervalTicks() {
        return Math.max(1, (int) Math.round(potIntervalSeconds * 20.0D));
    }
    /**
     * Floored at 0 rather than 1, so a zero delay is allowed; for example, 0.3 s gives 6 ticks.
     */
    public int webDrainDelayTicks() {
        return Math.max(0, (int) Math.round(webDrainDelaySeconds * 20.0D));
    }
    public int webEscapeDelayTicks() {
        return Math.max(0, (int) Math.round(webEscapeDelaySeconds * 20.0D));
    }

    /**
     * These initializers equal the PERFECT preset's values for the same fields; the fields above
     * them start at zero on a bare new instance.
     */
    public int elytraMaceLevel = 5;
    public int crystalPvpLevel = 5;
    public int reachFlips = 0;

    public int cartSkipChance = 0;
    public int cartCooldownTicks = 3;

    public int instaCartChance = 100;

    public int crystalCooldownTicks = 0;
    public int anchorCooldownTicks = 5;

    /**
     * Every case assigns every field, so the result does not depend on the initializers; a null
     * argument makes the enum switch throw NullPointerException.
     */
    public static DifficultyParams forPreset(BotSettings.Difficulty d) {
        DifficultyParams p = new DifficultyParams();
        switch (d) {
            // From EASY to PERFECT, miss chance, reaction times and cooldowns shrink, while
            // accuracy, stun chance and the level settings rise.
            case EASY:            p.missChance = 0.35D; p.accuracy = 0.15D; p.clutchAccuracy = 0.10D; p.reactionMinTicks = 6; p.reactionMaxTicks = 14; p.shieldReactionMs = 700; p.shieldReactionJitterMs = 150; p.shieldDisableCharge = 0.70D; p.strafeAngle = 50.0D; p.critThreshold = -0.15D; p.anchorIntervalTicks = 30; p.stunSlamChance = 20; p.potIntervalSeconds = 1.0D; p.webDrainDelaySeconds = 1.5D; p.webEscapeDelaySeconds = 1.5D; p.elytraMaceLevel = 1; p.reachFlips = 10; p.cartSkipChance = 80; p.cartCooldownTicks = 15; p.instaCartChance = 0; p.crystalCooldownTicks = 12; p.anchorCooldownTicks = 20; p.crystalPvpLevel = 1; break;
            case MEDIUM:          p.missChance = 0.25D; p.accuracy = 0.45D; p.clutchAccuracy = 0.35D; p.reactionMinTicks = 3; p.reactionMaxTicks = 7; p.shieldReactionMs = 400; p.shieldReactionJitterMs = 100; p.shieldDisableCharge = 0.60D; p.strafeAngle = 38.0D; p.critThreshold = -0.08D; p.anchorIntervalTicks = 18; p.stunSlamChance = 45; p.potIntervalSeconds = 0.7D; p.webDrainDelaySeconds = 1.0D; p.webEscapeDelaySeconds = 1.0D; p.elytraMaceLevel = 2; p.reachFlips = 10; p.cartSkipChance = 60; p.cartCooldownTicks = 12; p.instaCartChance = 75; p.crystalCooldownTicks = 7; p.anchorCooldownTicks = 13; p.crystalPvpLevel = 2;  break;
            case HARD:            p.missChance = 0.10D; p.accuracy = 0.70D; p.clutchAccuracy = 0.60D; p.reactionMinTicks = 1; p.reactionMaxTicks = 3; p.shieldReactionMs = 200; p.shieldReactionJitterMs = 50;  p.shieldDisableCharge = 0.55D; p.strafeAngle = 28.0D; p.critThreshold = -0.03D; p.anchorIntervalTicks = 4;  p.stunSlamChance = 70; p.potIntervalSeconds = 0.4D; p.webDrainDelaySeconds = 0.6D; p.webEscapeDelaySeconds = 0.6D; p.elytraMaceLevel = 3; p.reachFlips = 8;  p.cartSkipChance = 40; p.cartCooldownTicks = 9;  p.instaCartChance = 100; p.crystalCooldownTicks = 2; p.anchorCooldownTicks = 6;  p.crystalPvpLevel = 3;  break;
            case EXPERT:          p.missChance = 0.05D; p.accuracy = 0.90D; p.clutchAccuracy = 0.85D; p.reactionMinTicks = 1; p.reactionMaxTicks = 1;  p.shieldReactionMs = 100; p.shieldReactionJitterMs = 50;  p.shieldDisableCharge = 0.40D; p.strafeAngle = 22.0D; p.critThreshold = -0.01D; p.anchorIntervalTicks = 3;  p.stunSlamChance = 90; p.potIntervalSeconds = 0.2D; p.webDrainDelaySeconds = 0.3D; p.webEscapeDelaySeconds = 0.3D; p.elytraMaceLevel = 4; p.reachFlips = 6;  p.cartSkipChance = 20; p.cartCooldownTicks = 6;  p.instaCartChance = 100; p.crystalCooldownTicks = 1; p.anchorCooldownTicks = 5;  p.crystalPvpLevel = 4;  break;
            case PERFECT:         p.missChance = 0.00D; p.accuracy = 1.00D; p.clutchAccuracy = 1.00D; p.reactionMinTicks = 0; p.reactionMaxTicks = 0;  p.shieldReactionMs = 50;  p.shieldReactionJitterMs = 0;   p.shieldDisableCharge = 0.10D; p.strafeAngle = 18.0D; p.critThreshold = 0.00D;  p.anchorIntervalTicks = 2;  p.stunSlamChance = 100; p.potIntervalSeconds = 0.05D; p.webDrainDelaySeconds = 0.1D; p.webEscapeDelaySeconds = 0.1D; p.elytraMaceLevel = 5; p.reachFlips = 0;  p.cartSkipChance = 0;  p.cartCooldownTicks = 3;  p.crystalCooldownTicks = 0; p.instaCartChance = 100; p.anchorCooldownTicks = 5; p.crystalPvpLevel = 5; break;
        }
        return p;
    }

    /**
     * All fields are primitives, so assigning them one by one gives a fully independent instance;
     * a new field has to be added here, in writeTo and in readFrom, or it will be dropped.
     */
    public DifficultyParams copy() {
        DifficultyParams p = new DifficultyParams();
        p.missChance = this.missChance; p.accuracy = this.accuracy; p.clutchAccuracy = this.clutchAccuracy;
        p.reactionMinTicks = this.reactionMinTicks; p.reactionMaxTicks = this.reactionMaxTicks;
        p.shieldReactionMs = this.shieldReactionMs; p.shieldReactionJitterMs = this.shieldReactionJitterMs;
        p.shieldDisableCharge = this.shieldDisableCharge; p.strafeAngle = this.strafeAngle;
        p.critThreshold = this.critThreshold; p.anchorIntervalTicks = this.anchorIntervalTicks;
        p.stunSlamChance = this.stunSlamChance;
        p.potIntervalSeconds = this.potIntervalSeconds;
         p.webDrainDelaySeconds = this.webDrainDelaySeconds;
         p.webEscapeDelaySeconds = this.webEscapeDelaySeconds;
        p.elytraMaceLevel = this.elytraMaceLevel;
        p.crystalPvpLevel = this.crystalPvpLevel;
        p.reachFlips = this.reachFlips;
        p.cartSkipChance = this.cartSkipChance;
        p.cartCooldownTicks = this.cartCooldownTicks;
        p.instaCartChance = this.instaCartChance;
        p.crystalCooldownTicks = this.crystalCooldownTicks;
        p.anchorCooldownTicks = this.anchorCooldownTicks;
        return p;
    }

    public int rollReactionTicks(java.util.Random rng) {
        // The span is clamped at 0, so a minimum above the maximum just returns the minimum.
        int span = Math.max(0, this.reactionMaxTicks - this.reactionMinTicks);
        // nextInt(span + 1) makes the maximum reachable; for MEDIUM 3..7 the span is 4, nextInt(5)
        // gives 0 to 4, and the result is 3 to 7; a zero span returns without using the rng.
        return this.reactionMinTicks + (span == 0 ? 0 : rng.nextInt(span + 1));
    }

    public int rollShieldReactionTicks(java.util.Random rng) {
        // The jitter is symmetric: nextInt(2J + 1) - J lies in the range -J to +J; with HARD's 200
        // ± 50 ms the delay is 150 to 250 ms.
        int jitter = (this.shieldReactionJitterMs <= 0) ? 0 :
                (rng.nextInt(this.shieldReactionJitterMs * 2 + 1) - this.shieldReactionJitterMs);
        int ms = this.shieldReactionMs + jitter;
        // Rounds to the nearest 50 ms tick, with a minimum of 1; HARD's 150 to 250 ms becomes 3 to
        // 5 ticks, and PERFECT's 50 ms becomes 1.
        return Math.max(1, Math.round(ms / 50.0F));
    }

    /**
     * Writes every field under a key equal to its name, which are the same keys readFrom looks
     * for.
     */
    public void writeTo(JsonObject o) {
        o.addProperty("missChance", this.missChance);
        o.addProperty("accuracy", this.accuracy);
        o.addProperty("clutchAccuracy", this.clutchAccuracy);
        o.addProperty("reactionMinTicks", this.reactionMinTicks);
        o.addProperty("reactionMaxTicks", this.reactionMaxTicks);
        o.addProperty("shieldReactionMs", this.shieldReactionMs);
        o.addProperty("shieldReactionJitterMs", this.shieldReactionJitterMs);
        o.addProperty("shieldDisableCharge", this.shieldDisableCharge);
        o.addProperty("strafeAngle", this.strafeAngle);
        o.addProperty("critThreshold", this.critThreshold);
        o.addProperty("anchorIntervalTicks", this.anchorIntervalTicks);
        o.addProperty("stunSlamChance", this.stunSlamChance);
        o.addProperty("potIntervalSeconds", this.potIntervalSeconds);
         o.addProperty("webDrainDelaySeconds", this.webDrainDelaySeconds);
         o.addProperty("webEscapeDelaySeconds", this.webEscapeDelaySeconds);
        o.addProperty("elytraMaceLevel", this.elytraMaceLevel);
        o.addProperty("crystalPvpLevel", this.crystalPvpLevel);
        o.addProperty("reachFlips", this.reachFlips);
        o.addProperty("cartSkipChance", this.cartSkipChance);
        o.addProperty("cartCooldownTicks", this.cartCooldownTicks);
        o.addProperty("instaCartChance", this.instaCartChance);
        o.addProperty("crystalCooldownTicks", this.crystalCooldownTicks);
        o.addProperty("anchorCooldownTicks", this.anchorCooldownTicks);
    }

    /**
     * Fields whose keys are missing keep their current values, so a preset can be loaded first and
     * then overlaid. A present key whose value is not numeric makes Gson throw, with the fields
     * before it already changed.
     */
    public void readFrom(JsonObject o) {
        if (o == null) return;
        if (o.has("missChance")) this.missChance = o.get("missChance").getAsDouble();
        if (o.has("accuracy")) this.accuracy = o.get("accuracy").getAsDouble();
        if (o.has("clutchAccuracy")) this.clutchAccuracy = o.get("clutchAccuracy").getAsDouble();
        if (o.has("reactionMinTicks")) this.reactionMinTicks = o.get("reactionMinTicks").getAsInt();
        if (o.has("reactionMaxTicks")) this.reactionMaxTicks = o.get("reactionMaxTicks").getAsInt();
        if (o.has("shieldReactionMs")) this.shieldReactionMs = o.get("shieldReactionMs").getAsInt();
        if (o.has("shieldReactionJitterMs")) this.shieldReactionJitterMs = o.get("shieldReactionJitterMs").getAsInt();
        if (o.has("shieldDisableCharge")) this.shieldDisableCharge = o.get("shieldDisableCharge").getAsDouble();
        if (o.has("strafeAngle")) this.strafeAngle = o.get("strafeAngle").getAsDouble();
        if (o.has("critThreshold")) this.critThreshold = o.get("critThreshold").getAsDouble();
        if (o.has("anchorIntervalTicks")) this.anchorIntervalTicks = o.get("anchorIntervalTicks").getAsInt();
        if (o.has("stunSlamChance")) this.stunSlamChance = o.get("stunSlamChance").getAsInt();
        if (o.has("potIntervalSeconds")) this.potIntervalSeconds = o.get("potIntervalSeconds").getAsDouble();
         if (o.has("webDrainDelaySeconds")) this.webDrainDelaySeconds = o.get("webDrainDelaySeconds").getAsDouble();
         if (o.has("webEscapeDelaySeconds")) this.webEscapeDelaySeconds = o.get("webEscapeDelaySeconds").getAsDouble();
        if (o.has("elytraMaceLevel")) this.elytraMaceLevel = o.get("elytraMaceLevel").getAsInt();
        if (o.has("reachFlips")) this.reachFlips = o.get("reachFlips").getAsInt();
        if (o.has("cartSkipChance")) this.cartSkipChance = o.get("cartSkipChance").getAsInt();
        if (o.has("cartCooldownTicks")) this.cartCooldownTicks = o.get("cartCooldownTicks").getAsInt();
        // When the key is missing, the value is derived from cartSkipChance, which was read just
        // above, so these lines must stay in this order: 80 gives 0, 60 gives 75, and 40 gives
        // 100, as in EASY, MEDIUM and HARD.
        if (o.has("instaCartChance")) this.instaCartChance = o.get("instaCartChance").getAsInt();
        else this.instaCartChance = (this.cartSkipChance >= 70) ? 0 : (this.cartSkipChance >= 50 ? 75 : 100);
        if (o.has("crystalCooldownTicks")) this.crystalCooldownTicks = o.get("crystalCooldownTicks").getAsInt();
        if (o.has("anchorCooldownTicks")) this.anchorCooldownTicks = o.get("anchorCooldownTicks").getAsInt();
        // When the key is missing, the value is derived from crystalCooldownTicks, read just
        // above: 8 or more gives 1, 5 to 7 gives 2, 3 or 4 gives 3, 1 or 2 gives 4, and 0 gives 5;
        // for example, 7 gives 2.
        if (o.has("crystalPvpLevel")) this.crystalPvpLevel = o.get("crystalPvpLevel").getAsInt();
        else this.crystalPvpLevel = (this.crystalCooldownTicks >= 8) ? 1 :
                (this.crystalCooldownTicks >= 5) ? 2 :
                        (this.crystalCooldownTicks >= 3) ? 3 :
                                (this.crystalCooldownTicks >= 1) ? 4 : 5;
    }
}
