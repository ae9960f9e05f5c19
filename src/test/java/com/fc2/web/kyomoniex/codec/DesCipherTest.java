/*
 * Sends each body, including the empty string, through DesCipher.encrypt, the text armour and
 * decrypt, and back again. The armoured text must be a multiple of four characters long, with
 * every character between '0' and 'z'.
 */
package com.fc2.web.kyomoniex.codec;

import static org.junit.Assert.*;

import org.junit.Test;

public class DesCipherTest {

	@Test
	public void textArmourAndCipherRoundTrip() {
		for (String body : new String[] { "", "a", "ab", "cmd=regist&id=APA91b-xyz_0123456789" }) {
			byte[] cipher = DesCipher.encrypt(body);
			String text = DesCipher.encodeToText(cipher);
			assertEquals(0, text.length() % 4);
			assertTrue(text.chars().allMatch(c -> c >= '0' && c <= 'z'));
			assertArrayEquals(cipher, DesCipher.decodeFromText(text));
			assertEquals(body, DesCipher.decrypt(DesCipher.decodeFromText(text)));
		}
		assertNotEquals("secret", new String(DesCipher.encrypt("secret")));
	}
}
