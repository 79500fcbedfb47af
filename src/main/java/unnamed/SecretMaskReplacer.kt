/*
 * Regex replacement function that keeps capture group 1 and masks the value, giving "name=***".
 */
package unnamed

internal object SecretMaskReplacer : (MatchResult) -> String {
    /**
     * Patterns used with it need at least one capture group, or the indexing throws.
     */
    override fun invoke(match: MatchResult): String = "${match.groupValues[1]}=***"
}
