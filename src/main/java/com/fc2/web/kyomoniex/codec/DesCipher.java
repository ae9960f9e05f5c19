/*
 * Encrypts a string to DES bytes and back, and packs bytes into printable text and back. encrypt
 * and decrypt build the key and IV with deriveKeyBytes from two fixed seeds, so decrypt reverses
 * encrypt. encodeToText and decodeFromText are an inverse pair that can wrap the ciphertext as
 * characters.
 */
package com.fc2.web.kyomoniex.codec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesCipher {
	
	/**	16ビットのシフトレジスタから8バイトを生成する */
	private static byte[] deriveKeyBytes(int seedHint) {
		// Operator precedence puts the shifts before ^ and ^ before |, so each step shifts the
		// state right by one and sets bit 15 to b0^b2^b3^b5. The low byte of each state becomes a
		// key byte. For example, seed 1 gives the state 0x8000 and a first byte of 0.
		byte[] keyBytes = new byte[8];
		for (int i = 0; i < keyBytes.length; ++i) {
			seedHint = (seedHint >> 1) | ((seedHint & 1) << 15) ^ (seedHint & 4) << (15 - 2) ^ (seedHint & 8) << (15 - 3) ^ (seedHint & 32)  << (15 - 5);
			keyBytes[i] = (byte) seedHint;
		}
		return keyBytes;
	}
	
	static public byte[] encrypt(String data) {
		byte[] ciphertext = null;
		try {
			DESKeySpec desKeySpec = new DESKeySpec(deriveKeyBytes(0x8E3B));
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);

			// CFB8 with NoPadding accepts input of any length and produces exactly as many bytes
			// as it receives.
			Cipher cipher = Cipher.getInstance("DES/CFB8/NoPadding");
			
			cipher.init(Cipher.ENCRYPT_MODE,
					secretKey,
					new IvParameterSpec(deriveKeyBytes(0x93C5)));
			
			// getBytes uses the platform default charset; decrypt's new String relies on the same
			// charset to give back the original text.
			ciphertext = cipher.doFinal(data.getBytes());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
		
		// Returns null if any of the caught exceptions occurs.
		return ciphertext;
	}

	static public String decrypt(byte[] data) {
		String code = null;
		
		try {
			DESKeySpec desKeySpec = new DESKeySpec(deriveKeyBytes(0x8E3B));
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
			
			Cipher cipher = Cipher.getInstance("DES/CFB8/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE,
					secretKey,
					new IvParameterSpec(deriveKeyBytes(0x93C5)));
			
			byte[] plainText = cipher.doFinal(data);
			code = new String(plainText);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
		
		return code;
	}

	/**	3バイトごとに上位2ビットを4バイト目へまとめ、6ビット単位の文字列にする */
	static public String encodeToText(byte[] data) {
		// Output length is ceil(n/3)*4. Data bytes become '0' to 'o', and missing bytes become
		// 'z'. For example, {0xC1} produces "1zz3": the low bits 1 become '1', two 'z' fill the
		// missing bytes, and the top bits 3 become '3'.
		int outLength;
		
		outLength = data.length / 3;
		if (outLength * 3 != data.length) {
			outLength += 1;
		}
		outLength *= 4;
		
		int dataEnd = 0; 
		int i;
		int j;
		int val = 0;
		byte[] outData = new byte[outLength];
		for (i = 0, j = 0; i < data.length; ++i) {
			outData[j++] = data[i];
			// Reserves a zero slot at every index whose value mod 4 is 3, to be filled later with
			// the collected top bits.
			if ((j & 0x3) == 0x03) {
				outData[j++] = 0;
			}
		}
		dataEnd = j;

		for (i = 0; i < outData.length; ++i) {
			int mod = (i & 0x3);

			// 4バイト目に集めた上位ビットを書き込む
			if (mod == 3) {
				outData[i] = (byte) (val + '0');
				val = 0;
				continue;
			}

			if (i < dataEnd) {
				// 8bitのうちB7-B6を読み出す
				val |= ((outData[i] >> 6) & 0x03) << (mod * 2);
				// Keeping the low 6 bits and adding '0' gives a character from '0' to 'o'. The
				// mask also clears the sign extension of a negative byte before the cast.
				outData[i] = (byte) ((outData[i] & ~0xC0) + '0');
			} else {
				// 'z' lies outside '0' to 'o', so the decoder can tell padding apart from data.
				outData[i] = 'z';
			}
		}
		return new String(outData);
	}
	
	/**
	 * Expects text whose length is a multiple of 4. The output length starts at (len/4)*3 and is
	 * cut to the number of bytes before the first 'z'. For example, "1zz3" decodes to {0xC1}.
	 */
	static public byte[] decodeFromText(String text) {
		byte[] inData = text.getBytes();
		byte[] decoded = new byte[inData.length];
		int outLength;
		
		outLength = (decoded.length / 4) * 3;
		
		int i;
		int j;
		boolean paddingFound = false;
		for (i = 0, j = 0; i < inData.length; ++i) {
			// By the fourth slot of a group, j has moved past three bytes (counting 'z' slots), so
			// j-3 to j-1 are that group's bytes.
			if ((i & 0x03) == 3) {
				int val = ((inData[i] & 0xFF) - '0');
				// bits: 0b1100 0000 => 0x03
				decoded[j - 3] |= (val & 0x03) << 6;
				// bits: 0b1100 0000 => 0x0C
				decoded[j - 2] |= (val & 0x0C) << 4;
				// bits: 0b1100 0000 => 0x30
				decoded[j - 1] |= (byte) ((val & 0x30) << 2);
			} else {
				if (inData[i] == 'z') {
					if (paddingFound == false) {
						paddingFound = true;
						outLength = j;
					}
					++j;
					continue;
				}
				decoded[j++] = (byte) ((inData[i] & 0xFF) - '0');
			}
		}
		
		byte[] outData = new byte[outLength];
		for (i = 0; i < outData.length; ++i) {
			outData[i] = decoded[i];
		}
		return outData;
	}
}
