package com.minetia.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtil {
	/** 模式: 0.加密 1.解密 */
	private final static int ZERO = 0;
	private final static int ONE = 1;

	/**
	 * 获取加密或解密后的数据
	 * 
	 * @param type
	 *            选择模式 0.加密模式1.解密模式.
	 * @param file
	 *            需要处理的文件.
	 * @param psd
	 *            密钥
	 * @return 加密或解密后的数据，加密和解密都是 AES 模式
	 * @throws Exception
	 */
	public static byte[] getFileByte(int type, File file,String psd) throws Exception {
		
		BufferedInputStream instream = new BufferedInputStream(new FileInputStream(file));
		byte[] temp = new byte[(int) file.length()];// 整个文件内容
		instream.read(temp);
		instream.close();
		KeyGenerator kgen = KeyGenerator.getInstance("AES");// KeyGenerator;密钥生成器
		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");// 以密钥为种子的随机数生成器
		sr.setSeed(psd.getBytes());
		kgen.init(128, sr);// 设置密钥长度
		SecretKey skey = kgen.generateKey();// 生成密钥
		byte[] raw = skey.getEncoded();// 返回密钥的主要编码形式
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		if (ZERO == type) {
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);// 加密模式
		} else if (ONE == type) {
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);// 解密模式
		}
		return cipher.doFinal(temp);// 加密或解密
	}

	/**
	 * @param type  模式 
	 * @param file  需要处理的文件
	 * @param output_file 
	 * @param key 秘钥
	 * @throws Exception
	 */
	private static void doFile(int type, File file,String output_file,String key) throws Exception {
		byte[] temp = getFileByte(type, file,key);
		File file_obj = new File(output_file);
		BufferedOutputStream outstream = new BufferedOutputStream(
				new FileOutputStream(file_obj));
		try {
			outstream.write(temp);
		} finally {
			outstream.close();
		}
	}

	/**
	 * 加密文件
	 * @param file  （文件进行加密）
	 * @param output_file 
	 * @param key 秘钥
	 * @return false when the file could not be read, encrypted or written
	 */
	public static boolean encryptfile(File file,String output_file,String key) {
		try {
			doFile(ZERO, file,output_file,key);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** 解密文件; false when the file could not be read, decrypted or written */
	public static boolean decriptfile(File file,String output_file,String key) {
		try {
			doFile(ONE, file,output_file,key);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

}
