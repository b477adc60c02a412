/*
 * Sorts incoming messages into two static queues and hands deferred ones to a Navigator one at a
 * time. dispatch drops any message whose address was marked seen, then picks a queue by flags and
 * setting 109. flush later empties the question queue, and deliverPending retries deferred
 * messages, asking once per address for the sender's profile when the navigator refuses. All state
 * is static and shared, so the reset routines affect every caller.
 */
package unnamed;

import multime.MultiME;

// routes incoming messages to the question or deferred queue and delivers deferred ones
public final class MessageDispatcher {
    /**
     * While phase is 2, flush does nothing; any other value lets flush drain the question queue
     * once, after which phase is set back to 2.
     */
    public static int phase;
    private static KeyIndex seenIds;
    public static ObjectQueue questionQueue;
    private static ObjectQueue deferredQueue;
    /** addresses whose profile was already asked for. */
    private static KeyIndex notifiedIds;

    static {
        MultiME.classLoaded("m");
        phase = 2;
        seenIds = new KeyIndex();
        questionQueue = new ObjectQueue();
        deferredQueue = new ObjectQueue();
        notifiedIds = new KeyIndex();
    }

    // flags 0x8 and 0x800 always defer; otherwise setting 109 decides
    public static void dispatch(final Message message) {
        // The seen check uses the address, so after markSeen every later message from that address
        // is dropped.
        if (MessageDispatcher.seenIds.get(message.address) != null) {
            return;
        }
        if ((message.flags & 0x8) != 0x0 || (message.flags & 0x800) != 0x0) {
            MessageDispatcher.deferredQueue.add(message);
            return;
        }
        int n;
        // Setting 109: 0 drops the message, 2 puts it in the question queue, and any other value
        // defers it.
        if ((n = DataTable.getInt(109)) != 0) {
            if (n == 2) {
                MessageDispatcher.questionQueue.add(message);
                return;
            }
            MessageDispatcher.deferredQueue.add(message);
        }
    }

    public static void markSeen(final Message message) {
        MessageDispatcher.seenIds.put(message.address, message.address);
    }

    // park for later delivery
    public static void defer(final Message message) {
        MessageDispatcher.deferredQueue.add(message);
    }

    public static void flush() {
        if (MessageDispatcher.phase != 2) {
            while (MessageDispatcher.questionQueue.size() > 0) {
                final Message message = (Message)MessageDispatcher.questionQueue.poll();
                // In phase 0 drained messages move to the deferred queue; in other phases they are
                // discarded.
                if (MessageDispatcher.phase == 0) {
                    defer(message);
                }
            }
            MessageDispatcher.phase = 2;
        }
    }

    /**
     * Handles at most one message per call. A refused message goes to the back of the queue, so
     * the others get a turn before it is retried.
     */
    public static void deliverPending(final Navigator navigator) {
        if (MessageDispatcher.deferredQueue.size() > 0) {
            final Message message = (Message)MessageDispatcher.deferredQueue.poll();
            final String address = message.address;
            // not accepted: queue it again and request the sender's profile once
            if (!navigator.accept(message, true)) {
                MessageDispatcher.deferredQueue.add(message);
                if (MessageDispatcher.notifiedIds.get(address) == null) {
                    final Packet packet = Packet.profileRequest(address);
                    MessageDispatcher.notifiedIds.put(address, address);
                    ConnectionManager.getInstance().send(packet);
                }
            }
        }
    }

    /**
     * Clearing the address lets the next refusal send another profile request.
     */
    public static void forget(final String address) {
        MessageDispatcher.notifiedIds.remove(address);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("m");
        phase = 2;
        seenIds = new KeyIndex();
        questionQueue = new ObjectQueue();
        deferredQueue = new ObjectQueue();
        notifiedIds = new KeyIndex();
    }

    /**
     * Leaves the queues null, so staticClinitSuperClone must run again before any other method is
     * called.
     */
    public static void staticSuperCleaningRoutine() {
        phase = 0;
        seenIds = null;
        questionQueue = null;
        deferredQueue = null;
        notifiedIds = null;
    }
}
