/*
 * Chooses a matching pair of components from variant. Variant 1 gets a plain first component and a
 * kind-5 second component. Every other value gets a kind-19 first component and an indexed-19
 * second component.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;

public final class ComponentBundle {
    public final FirstComponent first;
    public final SecondComponent second;
    public final int variant;
    public ComponentBundle(int variant) {
        this.variant = variant;
        switch (variant) {
            case 1:
                this.first = new PlainFirstComponent();
                new ConcurrentHashMap();
                this.second = new KindSecondComponent(5);
                break;
            default:
                this.first = new KindFirstComponent(19);
                new ConcurrentHashMap();
                this.second = new IndexedSecondComponent(19);
        }
    }
}
