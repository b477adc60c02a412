/*
 * Builds MIDP forms from tables held in Settings and writes the user's edits back into the same
 * tables. loadForm walks a table from a title index and appends one item per entry, remembering in
 * dataIndex where the item count sits. saveFormValues later walks the same layout from dataIndex
 * and overwrites only the value slots, so it must run against the form loadForm built. As
 * ItemStateListener it saves, plays tracks or asks MainController to redisplay the search form
 * when certain choice groups change, and tick trims or converts the text of the form's second
 * item. buildInfoFields and collectNumbers turn saved settings into strings.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import multime.MultiME;

public final class FormBuilder implements DisplayProvider, ItemStateListener {

   /**
    * Settings index of the item count of the table loadForm last read; saveFormValues starts its
    * walk here.
    */
   private int dataIndex = 12;
   private Form currentForm;
   /**
    * Form being filled by loadForm; currentForm is set to it only after every item is appended, so
    * currentForm stays null while a form is built.
    */
   private Form pendingForm;
   private static FormBuilder instance;
   /**
    * Mode for single-choice groups, POPUP by default; once the constructor sees setting 173 every
    * later form uses EXCLUSIVE.
    */
   public static int choiceType;
   /**
    * Length and time of the last handled tick, used to detect a changed text length and to keep
    * handled ticks more than 3000 ms apart.
    */
   private int lastLength = 0;
   private long lastKeyTime = 0;

   static {
      MultiME.classLoaded("ae");
      choiceType = Choice.POPUP;
      instance = null;
   }

   /**
    * Runs only when instance is null, so setting 173 is checked on the first getInstance call or
    * after instance is cleared.
    */
   private FormBuilder() {
      if (Settings.isSet(173)) {
         choiceType = Choice.EXCLUSIVE;
      }
   }

   public static FormBuilder getInstance() {
      if (instance == null) {
         instance = new FormBuilder();
      }
      return instance;
   }

   public final Displayable getDisplayable() {
      return currentForm;
   }

   public final void setDelay(long millisecs) {
   }

   public final void tick(long timestamp, int keycode) {
      // lastKeyTime starts at 0, so the first qualifying call needs a timestamp above 3000.
      if (keycode == 65 && timestamp - lastKeyTime > 3000L) {
         // Assumes the current form's second item is a TextField; any other item there throws
         // ClassCastException.
         TextField field = (TextField)currentForm.get(1);
         String nick = field.getString();
         int length = nick.length();
         if (Settings.isSet(64)) {
            // With setting 64 the text is converted only when its length changed; the larger of
            // the old and new lengths is passed, and a null result leaves the field as it is.
            if (length != lastLength) {
               nick = TextUtil.convertInput(nick, Math.max(length, lastLength));
               if (nick != null) {
                  field.setString(nick);
               }
            }
         } else {
            // Width is counted in measureWidth units, so 160 plain characters or 53 Cyrillic
            // letters (159 units) fit; the characters past that are cut off the end.
            if (measureWidth(nick) > 160) {
               while (measureWidth(nick) > 160) {
                  nick = nick.substring(0, nick.length() - 1);
               }
               field.setString(nick);
            }
         }
         // The stored length is the one read before any trimming or conversion.
         lastLength = length;
         lastKeyTime = timestamp;
      }
   }

   // Cyrillic letters count three times as wide as other characters
   private static int measureWidth(String str) {
      int width = 0;
      for (int i = 0; i < str.length(); i++) {
         char ch = str.charAt(i);
         if (ch >= '\u0410' && ch <= '\u042f' || ch >= '\u0430' && ch <= '\u044f') {
            width += 3;
         } else {
            width++;
         }
      } 
      return width;
   }

   public final void loadForm(int formType) {

      // Drops both form references and asks for collection before building, so the old form can be
      // freed while the new one is filled.
      currentForm = null;
      pendingForm = null;
      System.gc();
      // After this step formType points at the item count, and dataIndex keeps that index: a title
      // at 100 makes dataIndex 101 and puts the first item type at 102.
      String formTitle = Settings.getText(formType++);
      pendingForm = new Form(formTitle);
      dataIndex = formType;

      // Process entry table
      int size = Settings.getInt(formType++);
      while (size > 0) {
         // Each entry starts with its type and the entries after it depend on that type; a type
         // outside 0 to 6 appends nothing and consumes only the type entry.
         int type = Settings.getInt(formType++);
         if (type == 0) {
            // Type 0 uses two entries, label and text.
            pendingForm.append(new StringItem(Settings.getText(formType++), Settings.getText(formType++)));
         } else if (type == 1) {
            // Single choice
            String labelText = Settings.getText(formType++);
            int choiceType = FormBuilder.choiceType;
            // The label is compared by identity with string 481; a group with that label always
            // gets EXCLUSIVE whatever choiceType says.
            if (labelText == Settings.getString(481)) {
               choiceType = Choice.EXCLUSIVE;
            }
            ChoiceGroup group = new ChoiceGroup(labelText, choiceType);
            // Type 1 uses four entries: label, first and last string index of the options, and the
            // selected option; indexes 300 to 302 give three options, both ends included.
            int labelIndex = Settings.getNumber(formType++);
            for (int end = Settings.getNumber(formType++); labelIndex <= end; labelIndex++) {
               group.append(Settings.getString(labelIndex), null);
            }
            group.setSelectedIndex(Settings.getNumber(formType++), true);
            pendingForm.append(group);
         } else if (type == 2) {
            // Multi choice
            ChoiceGroup group = new ChoiceGroup(Settings.getText(formType++), Choice.MULTIPLE);
            // Type 2 uses a label, an option count, then a text and a selected flag for each
            // option, spanning 2 + 2 × count entries.
            int count = Settings.getInt(formType++);
            for (int i = 0; i < count; i++) {
               group.append(Settings.getText(formType++), null);
               group.setSelectedIndex(i, Settings.getBoolean(formType++));
            }
            pendingForm.append(group);
         } else if (type == 3 || type == 4) {
            // Text or password
            String labelText = Settings.getText(formType++);
            // Types 3 and 4 use label, capacity and initial text; type 4 starts as PASSWORD, but a
            // label matching string 449 or starting with the Cyrillic prefix below replaces the
            // mode, the later check winning.
            int capacity = Settings.getInt(formType++);
            int inputMode = TextField.INITIAL_CAPS_SENTENCE;
            if (type == 4) {
               inputMode = TextField.PASSWORD;
            }
            String text = Settings.getText(formType++);
            if (text == null) {
               text = "";
            }
            if (labelText == Settings.getString(449)) {
               inputMode = TextField.EMAILADDR;
            }
            if (labelText.startsWith("\u0422\u0435\u043b\u0435\u0444\u043e\u043d")) {
               inputMode = TextField.PHONENUMBER;
            }
            TextField field = new TextField(labelText, text, capacity, inputMode);
            // Setting 74 chooses the initial character set: 0 leaves the default, 1 gives
            // Cyrillic, any other value basic Latin; PASSWORD and EMAILADDR fields keep the
            // default.
            int langType = Settings.getInt(74);
            if (langType != 0) {
               String code = "UCB_BASIC_LATIN";
               if (langType == 1) {
                  code = "UCB_CYRILLIC";
               }
               if (inputMode != TextField.PASSWORD && inputMode != TextField.EMAILADDR) {
                  field.setInitialInputMode(code);
               }
            }
            pendingForm.append(field);
         } else if (type == 5) {
            // Number field
            String labelText = Settings.getText(formType++);
            int capacity = Settings.getInt(formType++);
            // Type 5 uses label, capacity and value; -1 means an empty field.
            int value = Settings.getNumber(formType++);
            String text = "";
            if (value != -1) {
               text = "" + value;
            }
            pendingForm.append(new TextField(labelText, text, capacity, TextField.DECIMAL));
         } else if (type == 6) {
            // Gauge
            pendingForm.append(new Gauge(Settings.getText(formType++), 
                  Settings.getBoolean(formType++), Settings.getInt(formType++), Settings.getNumber(formType++)));
         }
         size--;
      }

      // A form titled with string 865 also gets MainController.extraItem after the table items; it
      // is not in the item count, so saveFormValues never visits it.
      if (formTitle == Settings.getString(865)) {
         pendingForm.append(MainController.extraItem);
      }
      // Register forms requiring notification
      if (formTitle == Settings.getString(271) || formTitle == Settings.getString(448)) {
         // Only forms titled with string 271 or 448 report changes to itemStateChanged.
         pendingForm.setItemStateListener(this);
      }
      currentForm = pendingForm;
   }

   public final void saveFormValues() { 
      // Item i must be the item loadForm appended for entry i, because the walk reads the item
      // types from the table, not from the form.
      int index = dataIndex;
      int itemCount = Settings.getInt(index++);
      for (int i = 0; i < itemCount; i++) {
         Item item = currentForm.get(i);
         int type = Settings.getInt(index++);
         if (type == 0) {
            index += 2;
         } else if (type == 1) {
            index += 3;
            // Skips label, first and last index, then writes the selected position into the
            // selected-option slot.
            Settings.setNumber(index++, ((ChoiceGroup)item).getSelectedIndex());
         } else if (type == 2) {
            index++;
            // The option count comes from the table, not from the group, and each option's text
            // entry is skipped before its flag is written.
            boolean[] flags = new boolean[Settings.getInt(index++)];
            ((ChoiceGroup)item).getSelectedFlags(flags);
            for (int j = 0; j < flags.length; j++) {
               index++;
               Settings.setBoolean(index++, flags[j]);
            }
         } else if (type == 3 || type == 4) {
            index += 2;
            TextField textField = (TextField)item;
            String text = textField.getString();
            // An empty field is saved as null, except a phone field: digitsOnly turns null into an
            // empty string and strips other characters, so "+7 (123)" is saved as "7123".
            if (text.length() == 0) {
               text = null;
            }
            if (textField.getLabel().startsWith("\u0422\u0435\u043b\u0435\u0444\u043e\u043d")) {
               text = digitsOnly(text);
            }
            Settings.setText(index++, text);
         } else if (type == 5) {
            index += 2;
            TextField textField = (TextField)item;
            String text = textField.getString();
            int value = -1;
            if (text.length() > 0) {
               // A decimal field may hold a fraction, which is cut to its whole part.
               value = (int) Double.parseDouble(text);
            }
            Settings.setNumber(index++, value);
         } else if (type == 6) {
            // Type 6 spans label, interactive flag, maximum and value; only the value is written
            // back.
            index += 3;
            Gauge gauge = (Gauge)item;
            Settings.setNumber(index++, gauge.getValue());
         }
      }
   }

   public final void itemStateChanged(Item item) {
      if (item instanceof ChoiceGroup) {
         boolean needUpdate = false;
         ChoiceGroup choice = (ChoiceGroup)item;
         String label = choice.getLabel();
         // Labels are compared by identity; label 744 matches this block and the one for 760, so
         // its change is saved twice and always redisplays the search form.
         if (label == Settings.getString(481) || label == Settings.getString(744)) {
            saveFormValues();
            needUpdate = true;
         }
         if (label == Settings.getString(824) || label == Settings.getString(825) || label == Settings.getString(826)) {
            // Groups labelled with strings 824 to 826 play the track at the chosen position
            // straight away.
            SoundPlayer.getInstance().playTrack(choice.getSelectedIndex(), true, false);
         }
         if (label == Settings.getString(465)) {
            saveFormValues();
            // The search form is shown again only if settings 24 or 25 actually changed.
            if (Settings.getInt(25) != 0 || Settings.getInt(24) != 0) {
               Settings.setInt(25, 0);
               Settings.setInt(24, 0);
               needUpdate = true;
            }
         }
         if (label == Settings.getString(760) || label == Settings.getString(744)) {
            saveFormValues();
            // Setting 18 is cleared after saving, and the form is redisplayed only if it was not
            // already 0.
            if (Settings.getInt(18) != 0) {
               Settings.setInt(18, 0);
               needUpdate = true;
            }
         }
         if (needUpdate) {
            // However many blocks asked for it, the form is shown at most once per event.
            MainController.getInstance().showForm(MainController.SEARCH_FORM);
         }
      }
   }

   public final String[] buildInfoFields() {
      // Sixteen slots, null where no value applies; slots 6 and 10 are never filled.
      String[] fields = new String[16];

      String user = Settings.getString(13);
      // When string 13 is not empty only slots 0 and 1 are filled and the method returns, ignoring
      // the other settings.
      if (user.length() > 0) {
         // The default domain is string 451 plus setting 14, without its first character. If the
         // '@' is at 5, characters 0 to 4 become the user and those from 6 onward the
         // domain.
         String domain = Settings.getString(Settings.getInt(14) + 451).substring(1);
         int pos = TextUtil.indexOfSeparator(user);
         // Without a separator the whole string is the user and the default domain is kept.
         if (pos != -1) {
            domain = user.substring(pos + 1);
            user = user.substring(0, pos);
         }
         fields[0] = user;
         fields[1] = domain;
         return fields;
      }

      String text = Settings.getString(21);
      if (text.length() > 0) {
         fields[2] = text;
      }
      text = Settings.getString(22);
      if (text.length() > 0) {
         fields[3] = text;
      }
      text = Settings.getString(23);
      if (text.length() > 0) {
         fields[4] = text;
      }

      int value = Settings.getInt(15);
      // Setting 15 counts only when positive, while 16 and 17 count unless they are -1, so a 0
      // there is sent.
      if (value > 0) {
         fields[5] = "" + value;
      }
      value = Settings.getInt(16);
      if (value != -1) {
         fields[7] = "" + value;
      }
      value = Settings.getInt(17);
      if (value != -1) {
         fields[8] = "" + value;
      }

      fields[15] = lookupCountryId();
      fields[11] = lookupCityId();
      // A city takes precedence over the country.
      if (fields[11] != null && fields[15] != null) {
         fields[15] = null;
      }

      value = Settings.getInt(18);
      if (value > 0) {
         fields[12] = "" + value;
      }
      value = Settings.getInt(24);
      if (value > 0) {
         fields[13] = "" + value;
      }
      value = Settings.getInt(25);
      if (value > 0) {
         fields[14] = "" + value;
      }
      // Setting 26 is sent as the flag "1" in slot 9, or left out.
      if (Settings.isSet(26)) {
         fields[9] = "1";
      }

      return fields;
   }

   public static String[] collectNumbers(int startKey) {
      ObjectQueue queue = new ObjectQueue();
      StringBuffer number = new StringBuffer();
      // Reads the three strings from startKey to startKey + 2 and keeps their digits, so "+7
      // (123)" gives "7123"; strings with no digit are dropped, leaving zero to three entries.
      for (int i = 0; i < 3; i++) {
         number.setLength(0);
         String skey = Settings.getString(startKey + i);
         int i_k = 0;
         while (i_k < skey.length()) {
            char ch = skey.charAt(i_k);
            if (ch >= '0' && ch <= '9') {
               number.append(ch);
            }
            i_k++;
         }
         if (number.length() > 0) {
            queue.add(number.toString());
         }
      }
      String[] numbers = new String[queue.size()];
      for (int i = 0; i < numbers.length; i++) {
         numbers[i] = (String)queue.poll();
      }
      return numbers;
   }

   /**
    * Setting 19 is a 1-based index into the table that starts at 488, so 2 reads setting 489; 0
    * gives null.
    */
   private static String lookupCountryId() {
      String id = null;
      int code = Settings.getInt(19);
      if (code != 0) {
         id = Integer.toString(Settings.getInt(488 + code - 1));
      }
      return id;
   }

   /**
    * Setting 20 is a 1-based city index; the table starts at 500, or at 597 for country 2 and 713
    * for country 3, so city 4 of country 2 reads setting 600. City 0 gives null.
    */
   private static String lookupCityId() {
      int city = Settings.getInt(20);
      String cityId = null;
      if (city != 0) {
         int country = Settings.getInt(19);
         int table = 500;
         if (country == 2) {
            table = 597;
         } else if (country == 3) {
            table = 713;
         }
         cityId = Integer.toString(Settings.getInt(table + city - 1));
      }
      return cityId;
   }

   /**
    * Keeps the ASCII digits in order; null gives an empty string.
    */
   private static String digitsOnly(String number) {
      StringBuffer res = new StringBuffer();
      if (number != null) {
         int length = number.length();
         for (int i = 0; i < length; i++) {
            char ch = number.charAt(i);
            if (ch >= '0' && ch <= '9') {
               res.append(ch);
            }
         }
      }
      return res.toString();
   }

   /**
    * Repeats the static initializer, putting choiceType and instance back to their loaded values.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("ae");
      choiceType = Choice.POPUP;
      instance = null;
   }

   /**
    * Clears the static state; choiceType stays 0, not POPUP, until staticClinitSuperClone runs.
    */
   public static void staticSuperCleaningRoutine() {
      choiceType = 0;
      instance = null;
   }

}
