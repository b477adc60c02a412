package unnamed;

import multime.MultiME;

// routes incoming messages to the outgoing or deferred queue and delivers deferred ones
public final class MessageDispatcher {
    public static int phase;
    private static KeyIndex seenIds;
    public static ObjectQueue outgoingQueue;
    private static ObjectQueue deferredQueue;
    /** keys for which a request was already sent. */
    private static KeyIndex notifiedIds;

    static {
        MultiME.classLoaded("m");
        phase = 2;
        seenIds = new KeyIndex();
        outgoingQueue = new ObjectQueue();
        deferredQueue = new ObjectQueue();
        notifiedIds = new KeyIndex();
    }

    // flags 0x8 and 0x800 always defer; otherwise setting 109 decides
    public static void dispatch(final ChannelKey o) {
        if (MessageDispatcher.seenIds.get(o.key) != null) {
            return;
        }
        if ((o.flags & 0x8) != 0x0 || (o.flags & 0x800) != 0x0) {
            MessageDispatcher.deferredQueue.add(o);
            return;
        }
        int n;
        if ((n = DataTable.getInt(109)) != 0) {
            if (n == 2) {
                MessageDispatcher.outgoingQueue.add(o);
                return;
            }
            MessageDispatcher.deferredQueue.add(o);
        }
    }

    public static void markSeen(final ChannelKey key) {
        MessageDispatcher.seenIds.put(key.key, key.key);
    }

    // park for later delivery
    public static void defer(final ChannelKey obj) {
        MessageDispatcher.deferredQueue.add(obj);
    }

    public static void flush() {
        if (MessageDispatcher.phase != 2) {
            while (MessageDispatcher.outgoingQueue.size() > 0) {
                final ChannelKey channelKey = (ChannelKey)MessageDispatcher.outgoingQueue.poll();
                if (MessageDispatcher.phase == 0) {
                    defer(channelKey);
                }
            }
            MessageDispatcher.phase = 2;
        }
    }

    public static void deliverPending(final Navigator navigator) {
        if (MessageDispatcher.deferredQueue.size() > 0) {
            final ChannelKey channelKey = (ChannelKey)MessageDispatcher.deferredQueue.poll();
            final String key = channelKey.key;
            // not accepted: queue it again and request its key once
            if (!navigator.accept(channelKey, true)) {
                MessageDispatcher.deferredQueue.add(channelKey);
                if (MessageDispatcher.notifiedIds.get(key) == null) {
                    final Packet packet = Packet.forKeyRequest(key);
                    MessageDispatcher.notifiedIds.put(key, key);
                    ConnectionManager.getInstance().send(packet);
                }
            }
        }
    }

    public static void forget(final String key) {
        MessageDispatcher.notifiedIds.remove(key);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("m");
        phase = 2;
        seenIds = new KeyIndex();
        outgoingQueue = new ObjectQueue();
        deferredQueue = new ObjectQueue();
        notifiedIds = new KeyIndex();
    }

    public static void staticSuperCleaningRoutine() {
        phase = 0;
        seenIds = null;
        outgoingQueue = null;
        deferredQueue = null;
        notifiedIds = null;
    }
}
