/*
 * Pair of ints whose type is turned into a code by toCode. key is stored but not read there.
 */
package unnamed;

public final class ValueMapping {
    public final int key;
    public final int type;
    
    public ValueMapping(final int key, final int type) {
        this.key = key;
        this.type = type;
    }
    
    public final int toCode() {
        // Six type values have codes: for example, type 5 gives 11 and type 22 gives 1073741824.
        // Any other type, such as 7, gives 0.
        switch (this.type) {
            default: {
                return 0;
            }
            case 42: {
                return 16;
            }
            case 23: {
                return 15;
            }
            case 29: {
                return 12;
            }
            case 22: {
                return 1073741824;
            }
            case 5: {
                return 11;
            }
            case 2: {
                return 10;
            }
        }
    }
}
