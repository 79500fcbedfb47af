package co.gartelor.sdk.api

import java.math.BigDecimal

/**
 * The amount of money in a [currency]
 */
data class GartelorMoney(

    /**
     * The amount in the specified [currency]
     */
    val amount: BigDecimal,

    /**
     * The currency code
     */
    val currency: String,

)
