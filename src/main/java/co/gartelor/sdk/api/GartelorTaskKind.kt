package co.gartelor.sdk.api

/** String labels for the campaign task kinds. */
public object GartelorTaskKind {
    /**
     * GartelorTask.kind is a plain String, so it may hold labels outside this list; matching is
     * case-sensitive.
     */
    public const val DAILY: String = "daily"
    public const val MAIN: String = "main"
    public const val BURNING: String = "burning"
    public const val TIME_LIMITED: String = "timeLimited"
    public const val UNLIMITED: String = "unlimited"
    public const val PURCHASE_BONUS: String = "purchaseBonus"
    public const val BURNING_PURCHASE_BONUS: String = "burningPurchaseBonus"
    public const val PLAY: String = "play"
}
