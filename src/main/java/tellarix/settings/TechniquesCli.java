/*
 * Builds, once at class load, a fixed list of setting views, one per technique field, each pairing
 * a command key, aliases, help text and a category with text-based access to that field. The bool
 * and choice factories wrap a typed getter and setter so that every view reads and writes plain
 * strings, letting the caller handle on/off and enum settings the same way. For enum settings,
 * choice also stores the accepted lower-case names so the caller can list or check them.
 * settingViews hands out the same list on every call.
 */
package tellarix.settings;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * One setting view per {@link TechniqueConfig} field, for {@link SettingsCli}. On/off techniques
 * read and take "on"/"off"; the others read and take a lower-case constant name. Views whose key
 * SettingsCli already has by hand (speardash, stunslam, backstab, pearlcatch, pearlcatchtype,
 * pearlcatchglide) are dropped there.
 */
final class TechniquesCli {
    /**
     * No instances are made; the class only serves the static view list.
     */
    private TechniquesCli() {
    }

    /** {@code enumValues} is null for an on/off technique. */
    record SettingView(String key, List<String> aliases, String[] enumValues, String description,
                       String category, Function<TechniqueConfig, String> get,
                       BiConsumer<TechniqueConfig, String> set) {
    }

    /**
     * List.of makes this list unmodifiable and rejects null entries. Any strings after a view's
     * setter become its aliases, for example "spearmace" for spearmacing; a view with no trailing
     * strings gets an empty alias list.
     */
    private static final List<SettingView> VIEWS = List.of(
            bool("speardash", "Spear", "Horizontal spear dash at wind-charge apex",
                    c -> c.spearDash, (c, v) -> c.spearDash = v),
            bool("spearmacing", "Spear", "A pearl catch far from the target hands the descent to a spear dash, then the mace",
                    c -> c.spearMacing, (c, v) -> c.spearMacing = v, "spearmace"),
            bool("stunslam", "Mace", "Axe-disable a raised shield, then smash through it",
                    c -> c.stunSlam, (c, v) -> c.stunSlam = v),
            choice("stunslamvariant", "Mace", "Stun slam timing: optimal (mace on the next tick while falling), two_tick, legacy_1tick (both hits in one tick)",
                    TechniqueConfig.StunSlamVariant.class, c -> c.stunSlamVariant, (c, v) -> c.stunSlamVariant = v, "stunslamtype"),
            bool("backstab", "Mace", "Spear-dash past a shielding target and mace its back instead of stunning the shield",
                    c -> c.groundBackstab, (c, v) -> c.groundBackstab = v, "groundbackstab"),
            bool("pearlcatch", "Pearl", "Wind charge + pearl stack for bigger mace falls",
                    c -> c.pearlCatch, (c, v) -> c.pearlCatch = v),
            bool("pearlcatchglide", "Pearl", "Pearl-catch glides the elytra onto far targets before smashing",
                    c -> c.pearlCatchGlide, (c, v) -> c.pearlCatchGlide = v),
            choice("pearlcatchtype", "Pearl", "Which pearl catch the bot does",
                    TechniqueConfig.PearlCatchVariant.class, c -> c.pearlCatchVariant, (c, v) -> c.pearlCatchVariant = v, "pearlcatchvariant"),
            bool("pearlgrapple", "Pearl", "Throw a pearl toward a far, visible target when nothing else closes the gap (needs pearlchasing)",
                    c -> c.pearlGrapple, (c, v) -> c.pearlGrapple = v, "grapple"),
            bool("hotbarshieldtracking", "Shield", "Keep a shield in the hotbar beside a sword, pulling one from the inventory",
                    c -> c.hotbarShieldTracking, (c, v) -> c.hotbarShieldTracking = v, "shieldtracking"),
            bool("shielddrain", "Shield", "Axe a shield the target has held up for a while, once its hurt cooldown allows",
                    c -> c.shieldDrain, (c, v) -> c.shieldDrain = v),
            bool("windchargemace", "Wind charge", "Wind-charge launch, then a mace smash on the way down",
                    c -> c.windchargeMace, (c, v) -> c.windchargeMace = v, "wcmace"),
            bool("wcfullcooldowndiscipline", "Wind charge", "Wait for a full wind-charge cooldown instead of firing weak charges the moment they recharge",
                    c -> c.wcFullCooldownDiscipline, (c, v) -> c.wcFullCooldownDiscipline = v, "wcdiscipline"),
            bool("wccrouchboost", "Wind charge", "Sneak for the wind-charge launch",
                    c -> c.wcCrouchBoost, (c, v) -> c.wcCrouchBoost = v, "crouchboost"),
            choice("wchitpreference", "Wind charge", "Where a wind-charge mace dive aims: vertical (the feet) or horizontal (level with the body when charged)",
                    TechniqueConfig.HitPreference.class, c -> c.wcHitPreference, (c, v) -> c.wcHitPreference = v, "hitpreference"),
            bool("elytrawcboost", "Elytra", "Boost a rocketless elytra flight with wind charges",
                    c -> c.elytraWcBoost, (c, v) -> c.elytraWcBoost = v),
            bool("wcreset", "Elytra", "Reset a rocketless elytra flight with a wind charge and a pearl",
                    c -> c.wcReset, (c, v) -> c.wcReset = v),
            bool("detapspearmace", "Swaps", "Finish a low target: spear poke, lunge, then mace or sword",
                    c -> c.detapSpearMace, (c, v) -> c.detapSpearMace = v),
            bool("detapbreach", "Swaps", "Finish a low target with a synced Breach mace hit",
                    c -> c.detapBreach, (c, v) -> c.detapBreach = v),
            bool("breachswap", "Swaps", "Sword to Breach mace against armoured targets",
                    c -> c.breachSwap, (c, v) -> c.breachSwap = v),
            bool("swordwbswap", "Swaps", "Sword to Wind Burst mace while falling",
                    c -> c.swordWbSwap, (c, v) -> c.swordWbSwap = v),
            bool("spearmaceswap", "Swaps", "Spear to mace during a fall",
                    c -> c.spearMaceSwap, (c, v) -> c.spearMaceSwap = v),
            bool("maceswap", "Swaps", "Wind charge to mace swap",
                    c -> c.maceSwap, (c, v) -> c.maceSwap = v),
            bool("spearreachswap", "Swaps", "Strike with the sword while the spear is held, 3 to 4.3 blocks out",
                    c -> c.spearReachSwap, (c, v) -> c.spearReachSwap = v));

    /**
     * Returns the one shared list, not a copy; it cannot be altered because List.of built it.
     */
    static List<SettingView> settingViews() {
        return VIEWS;
    }

    /**
     * Builds an on/off view with null enumValues. The getter turns the field into "on" or "off".
     * The setter stores true only for the exact string "on", so "ON", "true", "off" and null all
     * store false.
     */
    private static SettingView bool(String key, String category, String description,
                                    Predicate<TechniqueConfig> get, BiConsumer<TechniqueConfig, Boolean> set,
                                    String... aliases) {
        return new SettingView(key, List.of(aliases), null, description, category,
                c -> get.test(c) ? "on" : "off",
                (c, v) -> set.accept(c, "on".equals(v)));
    }

    /**
     * Builds an enum view whose enumValues come from the enum's constants, in declaration order.
     */
    private static <E extends Enum<E>> SettingView choice(String key, String category, String description,
                                                          Class<E> type, Function<TechniqueConfig, E> get,
                                                          BiConsumer<TechniqueConfig, E> set, String... aliases) {
        // Lower-cases each constant name. For StunSlamVariant this gives {"optimal", "two_tick",
        // "legacy_1tick"}, matching what the getter prints.
        String[] values = Arrays.stream(type.getEnumConstants())
                .map(e -> e.name().toLowerCase(Locale.ROOT)).toArray(String[]::new);
        // The setter upper-cases the text and looks up the constant, so "two_tick" becomes
        // TWO_TICK. An unknown name makes Enum.valueOf throw IllegalArgumentException, and null
        // throws NullPointerException; in both cases the field keeps its value, so it changes only
        // on a valid name.
        return new SettingView(key, List.of(aliases), values, description, category,
                c -> get.apply(c).name().toLowerCase(Locale.ROOT),
                (c, v) -> set.accept(c, Enum.valueOf(type, v.toUpperCase(Locale.ROOT))));
    }
}
