/*
 * Holds the rendered chat lines for one contact and persists them as small records. getMessages,
 * flushStore, addMessage and isEmpty(true) first call restoreFromStore when store is null. That
 * opens the ring buffer named from the session key and contact and replays its records through
 * addMessage with logging off. addMessage renders a line with createMessage, trims the queue to
 * setting 71 and appends a record only when asked and setting 70 is on. The static handlers table
 * links messages to their views so removeHandler can mark them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import multime.MultiME;

/**
 * Chat history for one contact, capped at setting 71 messages in memory. When setting 70 is on, it
 * is mirrored to a RecordRingBuffer of the same capacity. Store and history are loaded lazily on
 * first access.
 */
public final class MessageLog {

   private ObjectQueue messages = new ObjectQueue();
   /**
    * releaseStore sets this back to null, so the next access reloads the history.
    */
   private RecordRingBuffer store; // persistent storage
   public static Hashtable handlers;
   private String sessionKey;
   public long lastLogTime;
   public boolean restored = true;
   private RosterContact contact;
   /**
    * Static flag raised for the whole of each restoreFromStore call.
    */
   public static boolean rebuilding;
   public static int[] levelCodes;

   static {
      MultiME.classLoaded("ag");
      handlers = new Hashtable();
      rebuilding = false;
      levelCodes = new int[] {0, 32769, 32771, 32772, 32773, 32774};
   }


   public MessageLog(String sessionKey, RosterContact contact) {
      this.sessionKey = sessionKey;
      this.contact = contact;
   }

   public final boolean isEmpty(boolean withRestore) {
      if (withRestore && store == null) {
         restoreFromStore();
      }
      return messages.size() == 0;
   }

   /**
    * Returns the position of level in levelCodes, or levelCodes.length (6) when it is absent;
    * 32771 gives 2.
    */
   public static int indexOfLevel(int level) {
      int levelIndex = 0;
      for (; levelIndex < levelCodes.length; levelIndex++) {
         if (levelCodes[levelIndex] == level) {
            break;
         }
      }
      return levelIndex;
   }

   /**
    * The view is marked with "!"; a message with no handler makes remove return null, and the
    * exception that follows is caught, so absent entries are ignored.
    */
   public static void removeHandler(Message message) {
      if (message != null) {
         try {
            ((ItemView)handlers.remove(message)).setStatus("!", "");
         } catch (Exception e) {
         }
      }
   }

   public static void putHandler(Message message, ItemView handler) {
      handlers.put(message, handler);
   }

   /**
    * Builds string 409 for code 0 or 410 otherwise, then the message name, string 411 and string
    * 400 + errorCode, so code 3 uses string 403; it is added as actor 2 in red and not persisted.
    */
   public final void logConnectionEvent(int errorCode, Message message) {
      StringBuffer sb = new StringBuffer();
      switch (errorCode) {
         case 0:
            sb.append(Settings.getString(409));
            break;
         default:
            sb.append(Settings.getString(410));
      }
      sb.append(message.name).append(Settings.getString(411));
      sb.append(Settings.getString(400 + errorCode)).append('.');
      addMessage(2, System.currentTimeMillis(),
            sb.toString(), false, 0xff0000);
   }

   public final ItemView addMessage(int actor, long timestamp,
         String text, boolean log, int complementaryColor) {
      // Smileys are enabled only while this line is rendered and disabled again before returning.
      ChatElement.smileysEnabled = true;
      lastLogTime = System.currentTimeMillis();
      // Loading first puts a new line after the replayed history and ensures the store exists for
      // the write below.
      if (store == null) {
         restoreFromStore();
      }
      text = TextUtil.filterText(text);
      ItemView message = createMessage(actor, timestamp, text, complementaryColor);
      messages.add(message);
      int maxMessageCount = Settings.getInt(71);
      // Drops lines from the queue until at most setting 71 remain.
      while (messages.size() > maxMessageCount) {
         messages.poll();
      }
      if (log && Settings.isSet(70)) {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);
         try {
            // The record keeps only whether actor was 2; replay maps it back to actor 1 or 2, so
            // actor 0 returns as 1.
            dos.writeBoolean(actor != 2);
            dos.writeLong(timestamp);
            dos.writeUTF(text);
            store.addRecord(baos.toByteArray());
         } catch (IOException e) {
         }
         try {
            dos.close();
         } catch (Exception ign) {
         }
      }
      if (actor == 2) {
         // Replayed messages skip this, so only new incoming ones mark the contact pending.
         if (!restored) {
            contact.pending = true;
         }
         // Any line from the contact ends the typing indicator.
         contact.setTyping(false);
      }
      ChatElement.smileysEnabled = false;
      return message;
   }

   public final ItemView addMessage(int actor, long timestamp, String text, boolean log) {
      return addMessage(actor, timestamp, text, log, 0);
   }

   /**
    * Empties only the in-memory queue; the stored records stay.
    */
   public final void clearMessages() {
      messages.clear();
      contact.pending = false; 
   }

   /**
    * Deletes the record store; the next logged line recreates it because addRecord opens with
    * create set.
    */
   public final void flushStore() {
      if (store == null) {
         restoreFromStore();
      }
      store.deleteStore();
   }

   public final ObjectQueue getMessages() {
      if (store == null) {
         restoreFromStore();
      }
      return messages;
   }

   public final void releaseStore() {
      store = null;
   }

   /**
    * Type 2 is shown in red under the contact's name. Other types are shown in blue under the own
    * nickname, falling back to storePrefix. Type 0 also gets a "!" marker.
    */
   private ItemView createMessage(int type, long timestamp, String text, int complementaryColor) {
      ItemView message = new ItemView("");
      String userName = contact.displayName;
      int color = 0xff0000;

      if (type != 2) {
         color = 255;
         if (RosterContact.userInfo != null) {
            userName = (String)RosterContact.userInfo.lookup(RosterContact.keyNickname);
         }
         if (userName == null) {
            userName = RosterContact.storePrefix;
         }
      }
      message.addElement(ChatElement.wrapText(new StringBuffer().append(userName).append(" ").toString(),
            Theme.highlightFont, color));
      message.addElement(ChatElement.wrapText("(" + TextUtil.formatTime(timestamp) +
            "): ", Theme.highlightFont, color));
      switch (type) {
         case 0:
            message.addElement(new ChatElement("!", Theme.highlightFont, color));
            break;
      }
      message.addElement(ChatElement.wrapText(text, Theme.defaultFont, complementaryColor));
      return message;
   }

   private void restoreFromStore() {
      rebuilding = true;
      // Phone contacts are keyed by display name, others by account; the store name is "b" plus
      // the absolute hash of session key and that id, the form deleteOldStores removes.
      String friendId = contact.isPhoneContact() ? contact.displayName : contact.account;
      int code = (sessionKey + friendId).hashCode();
      // store is set before the replay, so the nested addMessage calls skip restoreFromStore.
      store = new RecordRingBuffer("b" + Integer.toString(Math.abs(code)),
            Settings.getInt(71));

      ItemView message = new ItemView("");
      message.addElement(ChatElement.wrapText(
            Settings.getString(280), Theme.highlightFont, 0));
      messages.clear();
      // Then load messages from persistent storage
      byte[][] buf = store.takeRecords();
      restored = true; // replayed messages do not mark the contact as pending
      if (buf != null) {
         for (int i = 0; i < buf.length; i++) {
            DataInputStream dis = new DataInputStream(
                  new ByteArrayInputStream(buf[i]));
            try {
               boolean in = dis.readBoolean();
               long date = dis.readLong();
               String text = dis.readUTF();
               // Replay passes log false, so records are not written again; unreadable records are
               // skipped and each buffer is released once parsed.
               addMessage(in ? 1 : 2, date, text, false);
            } catch (Exception e) {
            }
            try {
               dis.close();
            } catch (Exception e) {
            }
            buf[i] = null;
         }
      }
      restored = false;
      rebuilding = false;
   }

   /**
    * Repeats the static initializer, giving a fresh handlers table and the level codes again.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("ag");
      handlers = new Hashtable();
      rebuilding = false;
      levelCodes = new int[] {0, 32769, 32771, 32772, 32773, 32774};
   }

   public static void staticSuperCleaningRoutine() {
      handlers = null;
      rebuilding = false;
   }

}
