package com.fennelin.ecom.mads;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * All targeting state is static, so it is shared by every ad request in the process and is not
 * synchronized.
 */
public class AdTargeting {

	/**
	 * toString gives the wire code sent as "gender": 0, 1 or 2.
	 */
	public enum Gender {
		UNKNOWN {
			public String toString() {
				return "0";
			}
		},
		MALE {
			public String toString() {
				return "1";
			}
		},
		FEMALE {
			public String toString() {
				return "2";
			}
		};
	};

	private static Gender gender = Gender.UNKNOWN;
	private static Date birthday;
	private static String city;
	private static String zip;
	private static Set<String> hobbies;
	private static Set<String> keywords;
	private static Map<String, String> extras;
	private static String testMode = "0";

	public static void setGender(Gender gender) {
		AdTargeting.gender = gender;
	}

	public static Gender getGender() {
		return gender;
	}

	/**
	 * A null birthday is ignored, so once set it cannot be cleared.
	 */
	public static void setBirthday(Date birthday) {
		if (null != birthday) {
			AdTargeting.birthday = birthday;
		}
	}

	public static Date getBirthday() {
		return birthday;
	}

	public static void setCity(String city) {
		AdTargeting.city = city;
	}

	public static String getCity() {
		return city;
	}

	public static void setZip(String zip) {
		AdTargeting.zip = zip;
	}

	public static String getZip() {
		return zip;
	}

	public static void setHobbies(Set<String> hobbies) {
		AdTargeting.hobbies = hobbies;
	}

	public static void addHobby(String hobby) {
		if (AdTargeting.hobbies == null) {
			AdTargeting.hobbies = new HashSet<String>();
		}
		AdTargeting.hobbies.add(hobby);
	}

	public static void addHobbies(Set<String> hobbies) {
		if (AdTargeting.hobbies == null) {
			AdTargeting.hobbies = new HashSet<String>();
		}
		// Passing a null set throws NullPointerException after the empty set has been created.
		AdTargeting.hobbies.addAll(hobbies);
	}

	public static Set<String> getHobbies() {
		if (AdTargeting.hobbies == null) {
			return null;
		}
		// Read-only view over the live set: later adds show through it.
		return Collections.unmodifiableSet(AdTargeting.hobbies);
	}

	public static void setKeywords(Set<String> keywords) {
		AdTargeting.keywords = keywords;
	}

	public static void addKeyword(String keyword) {
		if (AdTargeting.keywords == null) {
			AdTargeting.keywords = new HashSet<String>();
		}
		AdTargeting.keywords.add(keyword);
	}

	/**
	 * Unlike its siblings this is an instance method, yet it changes the shared static keywords.
	 */
	public void addKeywords(Set<String> keywords) {
		if (AdTargeting.keywords == null) {
			AdTargeting.keywords = new HashSet<String>();
		}
		AdTargeting.keywords.addAll(keywords);
	}

	public static Set<String> getKeywords() {
		if (AdTargeting.keywords == null) {
			return null;
		}
		return Collections.unmodifiableSet(AdTargeting.keywords);
	}

	public static void setExtras(Map<String, String> extras) {
		AdTargeting.extras = extras;
	}

	public static void addExtra(String key, String value) {
		if (extras == null) {
			extras = new HashMap<String, String>();
		}
		extras.put(key, value);
	}

	public static void addExtras(Map<String, String> extras) {
		if (AdTargeting.extras == null) {
			AdTargeting.extras = new HashMap<String, String>();
		}

		AdTargeting.extras.putAll(extras);
	}

	public static void setTestMode(boolean test) {
		if (test) {
			AdTargeting.testMode = "1";
		} else {
			AdTargeting.testMode = "0";
		}

	}

	/**
	 * extras are added before city, zip and hob, so an extra with one of those keys is
	 * overwritten, but it can replace "kw", "gender" or "bhd". tm is sent only in test mode.
	 */
	public static Map<String, String> getTargetingMap() {
		Map<String, String> finalMap = new HashMap<String, String>();

		if (null != keywords) {
			finalMap.put("kw", joinSet(keywords));
		}
		if (null != gender) {
			finalMap.put("gender", getGender().toString());
		}
		if (null != birthday) {
			// A fresh formatter per call, since SimpleDateFormat is not thread-safe; e.g. a
			// birthday in March 1990 gives "19900305".
			finalMap.put("bhd", (new SimpleDateFormat("yyyyMMdd"))
					.format(birthday));
		}
		if (null != extras) {
			finalMap.putAll(extras);
		}
		if (null != city) {
			finalMap.put("city", city);
		}
		if (null != zip) {
			finalMap.put("zip", zip);
		}
		if (null != hobbies) {
			finalMap.put("hob", joinSet(hobbies));
		}
		if ("1".equals(testMode)) {
			finalMap.put("tm", testMode);
		}
		return finalMap;
	}

	private static String joinSet(Set<String> set) {
		// Null or empty gives ""; order follows the set's iteration, e.g. {a,b} gives "a,b" or
		// "b,a".
		if (null == set || set.isEmpty()) {
			return "";
		}

		StringBuilder builder = new StringBuilder();
		for (Iterator<String> it = set.iterator(); it.hasNext();) {
			builder.append(it.next());
			if (it.hasNext()) {
				builder.append(",");
			}
		}

		return builder.toString();
	}
}
