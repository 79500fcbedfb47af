/*
 * Pairs each SDK platform with its string value; no reverse lookup exists.
 */
package co.gartelor.sdk.api

enum class GartelorSdkPlatform(val value: String) {
    ANDROID("android"),
    UNITY_ANDROID("unity_android")
}
