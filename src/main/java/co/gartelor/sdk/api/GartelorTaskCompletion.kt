package co.gartelor.sdk.api

/** Completed task together with its completion id. */
public data class GartelorTaskCompletion(
    public val id: String,
    public val task: GartelorCompletedTask,
)
