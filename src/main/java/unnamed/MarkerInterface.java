/*
 * Declares no members of its own; it only extends ValueProvider.
 */
package unnamed;

public interface MarkerInterface extends ValueProvider {
}
