package unnamed;

import com.google.android.exoplayer2.upstream.Allocation;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.util.Assertions;

/** Node in a linked list of {@link Allocation Allocations}. */
public final class AllocationNodeImpl implements Allocator.AllocationNode {

  /** The position of the start of this node. */
  public long startPosition;
  /** The position of the end of this node. */
  public long endPosition;
  /** The {@link Allocation}, or null if the node is not initialized. */
  public Allocation allocation;
  /** The next {@link AllocationNodeImpl} in the list, or null if the node is the last in the list. */
  public AllocationNodeImpl nextNode;

  /**
   * @param startPosition The position of the start of the node being constructed.
   * @param allocationLength The length of the {@link Allocation} that fills the node.
   */
  public AllocationNodeImpl(long startPosition, int allocationLength) {
    Assertions.checkState(allocation == null);
    this.startPosition = startPosition;
    endPosition = startPosition + allocationLength;
  }

  @Override
  public Allocation getAllocation() {
    return Assertions.checkNotNull(allocation);
  }

  @Override
  public Allocator.AllocationNode next() {
    return (nextNode == null || nextNode.allocation == null) ? null : nextNode;
  }
}
