/*
 * Looks up the contact-lens reorder page for an optician shop. A static table maps shop-name
 * fragments to URLs, and the lookup matches by substring rather than exact name.
 */
package at.theapp.unitedoptics.util;

import java.util.HashMap;
import java.util.Map;

public class LensOrderUtil {

	/**
	 * Filled once in the static block and never changed afterwards. Three keys map to null, for
	 * shops with no reorder page.
	 */
	private static Map<String, String> mapping = new HashMap<String, String>();
	
	static{
		mapping.put("Aigner", "https://www.optician01.example/Kontaktlinsen/Kontaktlinsen-Nachbestellung");
		mapping.put("Allmoslechner", "https://www.optician02.example/Kontaktlinsen/Kontaktlinsen-Nachbestellung");
		mapping.put("Alschinger", "https://www.optician03.example/Kontaktlinsen/Kontaktlinsen-Nachbestellung");
		mapping.put("Die Optikerin", "https://www.optician04.example/Kontaktlinsen/Kontaktlinsen-Nachbestellung");
		mapping.put("Fenzl", "https://www.optician05.example/Kontaktlinsen/Kontaktlinsen-Nachbestellung");
		mapping.put("Forster", "https://www.optician06.example/Kontaktlinsen/Kontaktlinsen-Nachbestellung");
		mapping.put("Fuchs", "https://www.optician07.example/Kontaktlinsen/Kontaktlinsen-Nachbestellung");
		mapping.put("Gottwald", "https://www.optician08.example/Kontaktlinsen/Kontaktlinsen-Nachbestellung");
		mapping.put("Häckl", "https://www.optician09.example/Kontaktlinsen/Kontaktlinsen-Nachbestellung");
		mapping.put("Haid Center", "https://www.optician10.example/Kontaktlinsen/Kontaktlinsen-Nachbestellung");
		mapping.put("Hörtenhuber", "https://www.optician11.example/Kontaktlinsen/Kontaktlinsen-Nachbestellung");
		mapping.put("Jell", "https://www.optician12.example/Kontaktlinsen/Kontaktlinsen-Nachbestellung");
		mapping.put("Mayr", null);
		mapping.put("Miller", "https://www.optician13.example/Kontaktlinsen/Kontaktlinsen-Nachbestellung");
		mapping.put("Müller", "https://www.optician14.example/Sehen/Kontaktlinsen/Kontaktlinsen-Nachbestellung");
		mapping.put("Nechansky", "https://www.optician15.example/Kontaktlinsen/Kontaktlinsen-Nachbestellung");
		mapping.put("Nitsch", "https://www.optician16.example/Kontaktlinsen/Kontaktlinsen-Nachbestellung");
		mapping.put("Pippig", "https://www.optician17.example/Kontaktlinsen/Kontaktlinsen-Nachbestellung");
		mapping.put("Schmied", "https://www.optician18.example/Kontaktlinsen/Kontaktlinsen-Nachbestellung");
		mapping.put("SichtBar", null);
		mapping.put("Simma", null);
		mapping.put("Spellitz", "https://www.optician19.example/Kontaktlinsen/Kontaktlinsen-Nachbestellung");
		mapping.put("Stockinger", "https://www.optician20.example/Kontaktlinsen/Kontaktlinsen-Nachbestellung");
		mapping.put("Teufelberger & Friedl", "https://www.optician21.example/Kontaktlinsen/Kontaktlinsen-Nachbestellung");
		mapping.put("Vogelhuber", "https://www.optician22.example/Kontaktlinsen/Kontaktlinsen-Nachbestellung");
	}
	
	/**
	 * Returns the value of the first key that occurs anywhere in contactlensShopName, so a longer
	 * name containing a key, such as a name with a suffix, still matches. A name containing two
	 * keys gets whichever HashMap yields first, since HashMap defines no order. Null comes back
	 * both when nothing matches and when the matched key maps to null. The argument must not be
	 * null, since contains is called on it.
	 */
	public static String getUrlForLensOrders(String contactlensShopName){
		for(Map.Entry<String, String> entry : mapping.entrySet()){
			if(contactlensShopName.contains(entry.getKey())){
				return entry.getValue();
			}
		}
		return null;
	}  

	
}
