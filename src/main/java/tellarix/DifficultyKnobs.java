package tellarix;

import java.util.List;
import java.util.Locale;
import java.util.function.ObjDoubleConsumer;
import java.util.function.ToDoubleFunction;

/**
 * The tuning values of {@link DifficultyParams} as knobs: a name, a range, a click step and the
 * way the value is shown. The control panel steps them; {@code /tellarix difficulty <knob> <value>}
 * sets them by key.
 */
public final class DifficultyKnobs {
    private DifficultyKnobs() {}

    /** How a value is shown and typed. */
    public enum Unit {
        /** A 0–1 fraction shown and typed as a percent. */
        FRACTION,
        /** A whole percent 0–100. */
        PERCENT,
        TICKS,
        MS,
        SECONDS,
        NUMBER
    }

    public record Knob(String key, String label, Unit unit, double min, double max, double step, double bigStep,
                       ToDoubleFunction<DifficultyParams> get, ObjDoubleConsumer<DifficultyParams> set) {

        public String shown(DifficultyParams p) {
            double v = get.applyAsDouble(p);
            return switch (unit) {
                case FRACTION -> Math.round(v * 100.0) + "%";
                case PERCENT -> Math.round(v) + "%";
                case TICKS -> Math.round(v) + "t";
                case MS -> Math.round(v) + "ms";
                case SECONDS -> num(v) + "s";
                case NUMBER -> num(v);
            };
        }
    }

    public static final List<Knob> ALL = List.of(
            frac("accuracy", "Accuracy", p -> p.accuracy, (p, v) -> p.accuracy = v),
            frac("miss", "Miss chance", p -> p.missChance, (p, v) -> p.missChance = v),
            frac("clutch", "Clutch", p -> p.clutchAccuracy, (p, v) -> p.clutchAccuracy = v),
            knob("reactionmin", "Reaction min", Unit.TICKS, 0, 40, 1, 5,
                    p -> p.reactionMinTicks, (p, v) -> p.reactionMinTicks = (int) Math.round(v)),
            knob("reactionmax", "Reaction max", Unit.TICKS, 0, 40, 1, 5,
                    p -> p.reactionMaxTicks, (p, v) -> p.reactionMaxTicks = (int) Math.round(v)),
            knob("shieldreaction", "Shield reaction", Unit.MS, 0, 2000, 50, 250,
                    p -> p.shieldReactionMs, (p, v) -> p.shieldReactionMs = (int) Math.round(v)),
            knob("shieldjitter", "Shield jitter", Unit.MS, 0, 1000, 25, 100,
                    p -> p.shieldReactionJitterMs, (p, v) -> p.shieldReactionJitterMs = (int) Math.round(v)),
            frac("shielddisablecharge", "Shield disable charge",
                    p -> p.shieldDisableCharge, (p, v) -> p.shieldDisableCharge = v),
            knob("strafeangle", "Strafe angle", Unit.NUMBER, 0, 90, 2, 10,
                    p -> p.strafeAngle, (p, v) -> p.strafeAngle = v),
            knob("critthreshold", "Crit threshold", Unit.NUMBER, -0.5, 0.5, 0.01, 0.05,
                    p -> p.critThreshold, (p, v) -> p.critThreshold = v),
            knob("anchorinterval", "Anchor interval", Unit.TICKS, 0, 100, 1, 5,
                    p -> p.anchorIntervalTicks, (p, v) -> p.anchorIntervalTicks = (int) Math.round(v)),
            knob("stunslamchance", "Stun slam chance", Unit.PERCENT, 0, 100, 5, 25,
                    p -> p.stunSlamChance, (p, v) -> p.stunSlamChance = (int) Math.round(v)),
            knob("potinterval", "Pot interval", Unit.SECONDS, 0.05, 10, 0.05, 0.5,
                    p -> p.potIntervalSeconds, (p, v) -> p.potIntervalSeconds = v),
            knob("webdraindelay", "Web drain delay", Unit.SECONDS, 0, 10, 0.1, 0.5,
                    p -> p.webDrainDelaySeconds, (p, v) -> p.webDrainDelaySeconds = v),
            knob("webescapedelay", "Web escape delay", Unit.SECONDS, 0, 10, 0.1, 0.5,
                    p -> p.webEscapeDelaySeconds, (p, v) -> p.webEscapeDelaySeconds = v),
            knob("elytramacelevel", "Elytra mace level", Unit.NUMBER, 1, 5, 1, 1,
                    p -> p.elytraMaceLevel, (p, v) -> p.elytraMaceLevel = (int) Math.round(v)),
            knob("crystalpvplevel", "Crystal PvP level", Unit.NUMBER, 1, 5, 1, 1,
                    p -> p.crystalPvpLevel, (p, v) -> p.crystalPvpLevel = (int) Math.round(v)),
            knob("reachflips", "Reach flips", Unit.NUMBER, 0, 20, 1, 5,
                    p -> p.reachFlips, (p, v) -> p.reachFlips = (int) Math.round(v)),
            knob("cartskipchance", "Cart skip chance", Unit.PERCENT, 0, 100, 5, 25,
                    p -> p.cartSkipChance, (p, v) -> p.cartSkipChance = (int) Math.round(v)),
            knob("cartcooldown", "Cart cooldown", Unit.TICKS, 0, 60, 1, 5,
                    p -> p.cartCooldownTicks, (p, v) -> p.cartCooldownTicks = (int) Math.round(v)),
            knob("instacartchance", "Insta-cart chance", Unit.PERCENT, 0, 100, 5, 25,
                    p -> p.instaCartChance, (p, v) -> p.instaCartChance = (int) Math.round(v)),
            knob("crystalcooldown", "Crystal cooldown", Unit.TICKS, 0, 40, 1, 5,
                    p -> p.crystalCooldownTicks, (p, v) -> p.crystalCooldownTicks = (int) Math.round(v)),
            knob("anchorcooldown", "Anchor cooldown", Unit.TICKS, 0, 40, 1, 5,
                    p -> p.anchorCooldownTicks, (p, v) -> p.anchorCooldownTicks = (int) Math.round(v)));

    /**
     * Moves {@code k} on {@code p} one step up or down ({@code big} = the bigger step), kept in
     * range, and returns the new value as shown. Null when there is nothing to step.
     */
    public static String step(DifficultyParams p, Knob k, boolean up, boolean big) {
        if (p == null || k == null) return null;
        double d = big ? k.bigStep() : k.step();
        apply(p, k, k.get().applyAsDouble(p) + (up ? d : -d));
        return k.shown(p);
    }

    /** The knob with this key (case, spaces, '-' and '_' ignored), or null. */
    public static Knob byKey(String raw) {
        if (raw == null) return null;
        String n = raw.toLowerCase(Locale.ROOT).replaceAll("[\\s_-]", "");
        for (Knob k : ALL) if (k.key().equals(n)) return k;
        return null;
    }

    /**
     * Sets {@code k} from typed text ("70", "70%", "200ms", "0.4s", "6t"); a fraction knob takes a
     * percent. Out-of-range values are clamped. Returns the new value as shown; text that is no
     * number throws IllegalArgumentException.
     */
    public static String set(DifficultyParams p, Knob k, String raw) {
        String n = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT)
                .replaceAll("(%|ms|ticks|tick|t|seconds|s)$", "").trim();
        double v;
        try {
            v = Double.parseDouble(n);
        } catch (NumberFormatException e) {
            v = Double.NaN;
        }
        if (Double.isNaN(v)) {
            throw new IllegalArgumentException(k.label() + " must be a number from " + k.shown(bound(k, k.min()))
                    + " to " + k.shown(bound(k, k.max())) + " — got '" + raw + "'.");
        }
        apply(p, k, k.unit() == Unit.FRACTION ? v / 100.0 : v);
        return k.shown(p);
    }

    /** A scratch table holding {@code v} in {@code k}, so a bound is shown the knob's way. */
    private static DifficultyParams bound(Knob k, double v) {
        DifficultyParams tmp = new DifficultyParams();
        k.set().accept(tmp, v);
        return tmp;
    }

    private static void apply(DifficultyParams p, Knob k, double v) {
        // Rounded to the step's precision so repeated clicks do not drift (0.1 + 0.2 stays 0.3).
        v = Math.round(v * 10000.0) / 10000.0;
        k.set().accept(p, Math.clamp(v, k.min(), k.max()));
        // The reaction range stays ordered: moving one end past the other drags it along.
        if (p.reactionMinTicks > p.reactionMaxTicks) {
            if (k.key().equals("reactionmin")) p.reactionMaxTicks = p.reactionMinTicks;
            else p.reactionMinTicks = p.reactionMaxTicks;
        }
    }

    private static Knob frac(String key, String label, ToDoubleFunction<DifficultyParams> get,
                             ObjDoubleConsumer<DifficultyParams> set) {
        return knob(key, label, Unit.FRACTION, 0, 1, 0.05, 0.25, get, set);
    }

    private static Knob knob(String key, String label, Unit unit, double min, double max, double step,
                             double bigStep, ToDoubleFunction<DifficultyParams> get,
                             ObjDoubleConsumer<DifficultyParams> set) {
        return new Knob(key, label, unit, min, max, step, bigStep, get, set);
    }

    /** 4 → "4", 0.35 → "0.35": at most two decimals. */
    private static String num(double v) {
        double r = Math.round(v * 100.0) / 100.0;
        return r == Math.rint(r) ? String.valueOf((long) r) : String.valueOf(r);
    }
}
