/*
 * Holds a contact's profile. The first constructor parses a server reply given as parallel field
 * and value queues, then builds a label/value list in params and a display card. The second
 * constructor creates a bare profile for a phone-book import and does neither. A static cache
 * shared by every profile stores them by key.
 */
package unnamed;

import multime.MultiME;

public final class UserProfile 
{
	public int status;
	public String email;
	public String nickname;
	private String firstName;
	private String lastName;
	private int sex;
	private String birthday;
	private String age;
	private int zodiac;
	private String location = "";
	public String phone;
	private static KeyIndex profileCache;
	public ItemView card;
	/**
	 * Alternates label and value entries, filled by sendFields.
	 */
	public ObjectQueue params = new ObjectQueue();
	
	static {
		MultiME.classLoaded("s");
		profileCache = new KeyIndex();
	}

	/**
	 * fields and values are matched by index. Empty values are skipped, and a value that fails to
	 * parse as a number skips only that field.
	 */
	public UserProfile(int timestamp, ObjectQueue fields, ObjectQueue values) {
		int count = fields.size();
		String username = null;
		String domain = null;
		
		for (int i = 0; i < count; i++) {
			try {
				String field = (String) fields.get(i);
				String value = (String) values.get(i);
				
				if (value.length() == 0) {
					continue;
				}
				
				if (field.equals("Username")) {
					username = value;
				} else if (field.equals("Domain")) {
					domain = value;
				} else if (field.equals("Nickname")) {
					nickname = value;
				} else if (field.equals("FirstName")) {
					firstName = value;
				} else if (field.equals("LastName")) {
					lastName = value;
				} else if (field.equals("Sex")) {
					sex = Integer.parseInt(value);
				} else if (field.equals("Birthday")) {
					birthday = value;
				} else if (field.equals("City_id")) {
					getCityName(value);
				} else if (field.equals("Country_id")) {
					getCountryName(value);
				} else if (field.equals("Location")) {
					location = value;
				} else if (field.equals("Zodiac")) {
					if (value.length() > 0) {
						zodiac = Integer.parseInt(value);
					}
				} else if (field.equals("Phone")) {
					phone = value;
				} else if (field.equals("mrim_status")) {
					status = Integer.parseInt(value);
				}
			} catch (Exception e) {
				continue;
			}
		}
		
		// The email address is built from the Username and Domain fields joined by @, and it
		// stands in as the nickname when none was sent.
		email = username + "@" + domain;
		
		if (nickname == null) {
			nickname = email;
		}
		
		// sendFields must run first because it computes age, which buildCard reads.
		sendFields(timestamp);
		buildCard();
	}

	public UserProfile(int status, String email, String nickname, String phone) {
		this.status = status;
		this.email = email;
		this.nickname = nickname;
		this.phone = phone;
	}

	private void sendFields(int timestamp) {
		// Each entry is a DataTable label followed by its value; for example, label 857 is
		// followed by the email.
		params.add(DataTable.getString(857));
		params.add(email);
		params.add(DataTable.getString(739));
		params.add(nickname);
		
		if (lastName != null) {
			params.add(DataTable.getString(741));
			params.add(lastName);
		}
		
		if (firstName != null) {
			params.add(DataTable.getString(740));
			params.add(firstName);
		}
		
		params.add(DataTable.getString(457));
		// The sex and zodiac codes index into string tables: sex 0 reads string 458 and zodiac 3
		// reads string 469.
		params.add(DataTable.getString(458 + sex));
		age = Codec.computeAge(timestamp, birthday);
		params.add(DataTable.getString(742));
		params.add(age);
		
		if (birthday != null) {
			params.add(DataTable.getString(743));
			params.add(birthday);
		}
		
		params.add(DataTable.getString(465));
		params.add(DataTable.getString(466 + zodiac));
		
		// location starts as an empty string and is only replaced by nonempty values, so this pair
		// is always added.
		if (location != null) {
			params.add(DataTable.getString(447));
			params.add(location);
		}
		
		if (phone != null) {
			StringBuffer buffer = new StringBuffer();
			
			// A space is added after each comma, so "123,456" is shown as "123, 456".
			for (int i = 0; i < phone.length(); i++) {
				char chr = phone.charAt(i);
				buffer.append(chr);
				
				if (chr == ',') {
					buffer.append(' ');
				}
			}
			
			params.add(DataTable.getString(859));
			params.add(buffer.toString());
		}
	}

	/**
	 * Three tables hold parallel id and name entries. An id matching int 500–506 returns string
	 * 493–499, int 597–685 returns 508–596, and int 713–738 returns 687–712; for example, a match
	 * at int 600 returns string 511. Anything else, including a null id, returns string 482.
	 */
	private static String getCityName(String cityId) {
		if (cityId != null) {
			int id = Integer.parseInt(cityId);
			
			for (int i = 500; i <= 506; i++) {
				if (id == DataTable.getInt(i)) {
					return DataTable.getString(493 + (i - 500));
				}
			}
			
			for (int i = 597; i <= 685; i++) {
				if (id == DataTable.getInt(i)) {
					return DataTable.getString(508 + (i - 597));
				}
			}
			
			for (int i = 713; i <= 738; i++) {
				if (id == DataTable.getInt(i)) {
					return DataTable.getString(687 + (i - 713));
				}
			}
		}
		
		return DataTable.getString(482);
	}

	/**
	 * Ints 488–490 hold ids whose names are strings 483–485, and no match returns string 482.
	 */
	private static String getCountryName(String countryId) {
		int id = Integer.parseInt(countryId);
		
		for (int i = 0; i < 3; i++) {
			if (DataTable.getInt(488 + i) == id) {
				return DataTable.getString(483 + i);
			}
		}
		
		return DataTable.getString(482);
	}

	/**
	 * The card holds a status icon, the wrapped nickname and an info line made of age, an age
	 * suffix, sex and location.
	 */
	private void buildCard() {
		this.card = new ItemView(email, MainScreen.CARD);
		Theme.ensureLoaded();
		this.card.addElement(new ChatElement(Theme.statusIcon(status, null)));
		this.card.addElements(ChatElement.wrapText(nickname, Theme.defaultFont, 0));
		
		StringBuffer info = new StringBuffer();
		info.append(", ");
		info.append(age);
		info.append(" ");
		
		char lastDigit = age.charAt(age.length() - 1);
		
		// Ages 10 to 19 take string 444, a last digit of 1 takes 445, 2 to 4 take 446, and other
		// digits take 444. So 21 gets 445, 23 gets 446, and both 12 and 25 get 444.
		if (age.length() == 2 && age.charAt(0) == '1') {
			info.append(DataTable.getString(444));
		} else if (lastDigit == '1') {
			info.append(DataTable.getString(445));
		} else if (lastDigit >= '2' && lastDigit <= '4') {
			info.append(DataTable.getString(446));
		} else if (lastDigit >= '0' && lastDigit <= '9') {
			info.append(DataTable.getString(444));
		}
		
		info.append(", ");
		info.append(DataTable.getString(441 + sex));
		
		if (location.length() > 0) {
			info.append(", ");
			info.append(location);
		}
		
		this.card.addElements(ChatElement.wrapText(info.toString(), Theme.defaultFont, 119));
	}

	/**
	 * The cache is static, so every profile shares it. staticSuperCleaningRoutine nulls it, and
	 * staticClinitSuperClone must run before the cache is used again.
	 */
	public final void saveToCache(int key) {
		profileCache.put(key, this);
	}

	public static UserProfile findInCache(Integer key) {
		return (UserProfile) profileCache.get(key);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("s");
		profileCache = new KeyIndex();
	}

	public static void staticSuperCleaningRoutine() {
		profileCache = null;
	}
}
