/*
 * Tests a candidate raw value against an expected raw value for a source.
 */
package unnamed;

public interface CandidateMatcher {
    boolean matches(MatchSource source, int candidateRawValue, int expectedRawValue);
}
