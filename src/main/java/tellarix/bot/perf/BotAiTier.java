package tellarix.bot.perf;

/** How much thinking a bot gets this tick; chosen by {@link BotAiTierResolver}. */
public enum BotAiTier {
    /** The whole fight routine: a PvP routine is running or the target is close. */
    FULL,
    /** Movement and targeting only: the target is far or only a human is in sight range. */
    LIGHT,
    /** Nothing near: the bot idles. */
    SLEEP
}
