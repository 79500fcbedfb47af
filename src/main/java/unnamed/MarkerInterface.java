package unnamed;

public interface MarkerInterface extends Marker {
}
