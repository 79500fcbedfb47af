/*
 * Abstract MultiFactorAssertion subclass with no members of its own, used as a common base type.
 */
package unnamed;

import com.google.firebase.auth.MultiFactorAssertion;

public abstract class BaseMultiFactorAssertion extends MultiFactorAssertion {
}
