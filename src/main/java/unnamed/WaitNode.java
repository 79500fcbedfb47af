package unnamed;

public final class WaitNode {
    /**
     * Built with the int constructor, so it holds no thread.
     */
    public static final WaitNode SENTINEL = new WaitNode(0);
    public volatile Thread waiter;
    public volatile WaitNode next;

    public WaitNode() {
        // Registers the thread that constructs the node, so it must be created on the waiting
        // thread.
        FutureState.atomicHelper.putThread(this, Thread.currentThread());
    }

    // Creates a node without registering the current thread
    public WaitNode(int unused) {
    }
}
