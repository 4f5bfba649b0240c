// Stand-in for the app's backend: helpers for placeholder PNGs, sticker package zips and the app's two ciphers.
package com.belvafen.circle.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Util {

	/** The AES key in the app's code (MainApplication.encryptText/decryptText and Encrypt.MCrypt). */
	static final byte[] AES_KEY = "AES_KEY_16_BYTES".getBytes(StandardCharsets.UTF_8);

	private Util() {
	}

	/** A w x h PNG: a background colour drawn from the key with a lighter disc in the middle. */
	static byte[] png(int w, int h, String key) {
		int hash = key.hashCode();
		int r = 64 + (hash & 0x7f), g = 64 + ((hash >> 8) & 0x7f), b = 64 + ((hash >> 16) & 0x7f);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		double cx = w / 2.0, cy = h / 2.0, rad = Math.min(w, h) / 3.0;
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				boolean in = (x - cx) * (x - cx) + (y - cy) * (y - cy) <= rad * rad;
				raw.write(in ? (r + 255) / 2 : r);
				raw.write(in ? (g + 255) / 2 : g);
				raw.write(in ? (b + 255) / 2 : b);
			}
		}
		try {
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			DeflaterOutputStream dos = new DeflaterOutputStream(z);
			dos.write(raw.toByteArray());
			dos.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			byte[] ihdr = new byte[13];
			int2(ihdr, 0, w);
			int2(ihdr, 4, h);
			ihdr[8] = 8;
			ihdr[9] = 2;
			chunk(out, "IHDR", ihdr);
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void int2(byte[] a, int off, int v) {
		a[off] = (byte) (v >>> 24);
		a[off + 1] = (byte) (v >>> 16);
		a[off + 2] = (byte) (v >>> 8);
		a[off + 3] = (byte) v;
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] len = new byte[4];
		int2(len, 0, data.length);
		out.write(len);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		byte[] c = new byte[4];
		int2(c, 0, (int) crc.getValue());
		out.write(c);
	}

	static byte[] zip(Map<String, byte[]> entries) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ZipOutputStream zos = new ZipOutputStream(out);
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				zos.putNextEntry(new ZipEntry(e.getKey()));
				zos.write(e.getValue());
				zos.closeEntry();
			}
			zos.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The IV of the app's Encrypt.MCrypt. */
	static final byte[] MCRYPT_IV = "AES_IV__16_BYTES".getBytes(StandardCharsets.UTF_8);

	/** As the app's Encrypt.MCrypt: AES/CBC/PKCS5Padding with AES_KEY and MCRYPT_IV, UTF-8 text, lower-case hex. */
	static String mcryptEncrypt(String text) {
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"), new IvParameterSpec(MCRYPT_IV));
			StringBuilder sb = new StringBuilder();
			for (byte b : c.doFinal(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reverses mcryptEncrypt. Null on bad input. */
	static String mcryptDecrypt(String hex) {
		try {
			hex = hex.trim();
			if (hex.length() == 0 || hex.length() % 32 != 0) return null;
			byte[] in = new byte[hex.length() / 2];
			for (int i = 0; i < in.length; i++) in[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"), new IvParameterSpec(MCRYPT_IV));
			return new String(c.doFinal(in), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/** Undoes MainApplication.encryptText (Base64 of AES of Base64 of the text), as the app stores the session key. */
	static String appDecrypt(String msg) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"));
			byte[] inner = c.doFinal(Base64.getMimeDecoder().decode(msg.trim()));
			return new String(Base64.getMimeDecoder().decode(inner), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/** Base64 decode that tolerates the line breaks of Android's Base64.DEFAULT; null when it is not Base64. */
	static String unbase64(String s) {
		try {
			return new String(Base64.getMimeDecoder().decode(s.trim()), StandardCharsets.UTF_8).trim();
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
