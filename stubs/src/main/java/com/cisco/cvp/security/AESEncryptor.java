/*
 * Stand-in for the outside security library (no registry serves it): AES decryption of a
 * stored secret. The text is Base64 of a 16-byte IV followed by the AES/CBC/PKCS5Padding
 * ciphertext; the key is the SHA-256 of the passphrase in the setting AESEncryptor.key
 * (conf/vxml.properties).
 */
package com.cisco.cvp.security;

import com.cisco.ccbu.infra.properties.PropertyManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncryptor
{
	public static String decrypt(String encrypted) throws Exception
	{
		String passphrase = (String) PropertyManager.getProperty("AESEncryptor.key");
		if (passphrase == null || passphrase.isEmpty())
			throw new IllegalStateException("AESEncryptor.key is not set in conf/vxml.properties");
		byte[] key = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
		byte[] data = Base64.getDecoder().decode(encrypted.trim());
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(data, 16)));
		return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
	}
}
