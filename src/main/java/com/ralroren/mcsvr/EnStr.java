/*
 * Converts a string to DES-encrypted, Base64-encoded text and back, with both methods building the
 * key from the same shared byte array. Each method returns its input unchanged when any step
 * throws, so a caller cannot tell a failed conversion from a real result.
 */
package com.ralroren.mcsvr;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class EnStr {
	private static byte[] key = {0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Encrypts the UTF-8 bytes; the Base64.DEFAULT output may end with a newline, which decoding
     * with the same flag accepts.
     */
    public static String encryptPassword(String password) {
        try {
            //DESKeySpec对象只能作用于DES算法
            DESKeySpec desKey = new DESKeySpec(key);      
            //创建一个密匙工厂，然后用它把DESKeySpec转换成SecretKey对象  
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(desKey);   
            // Cipher对象实际完成加密操作  
            Cipher cipher = Cipher.getInstance("DES");
            // 用密匙初始化Cipher对象
            cipher.init(Cipher.ENCRYPT_MODE, securekey); 
            // 开始加密  
            byte[] encryptData = cipher.doFinal(password.getBytes("UTF-8"));
            return Base64.encodeToString(encryptData, Base64.DEFAULT);
        } catch (Exception e) {
        	return password;
        }
    }

    /**
     * A string that is not valid Base64, or not DES output under this key, comes back exactly as
     * given.
     */
    public static String decryptPassword(String encryptPassword) {
        try {
            // DESKeySpec对象只能作用于DES算法 
            DESKeySpec desKey = new DESKeySpec(key);
            // 创建一个密匙工厂，然后用它把DESKeySpec转换成SecretKey对象  
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");  
            SecretKey securekey = keyFactory.generateSecret(desKey);
            byte[] encryptData = Base64.decode(encryptPassword, Base64.DEFAULT);  
            // Cipher对象实际完成解密操作  
            Cipher cipher = Cipher.getInstance("DES");
            // 用密匙初始化Cipher对象  
            cipher.init(Cipher.DECRYPT_MODE, securekey);
            // 真正开始解密操作  
            byte[] decryptData = cipher.doFinal(encryptData);

            return new String(decryptData);
        } catch (Exception e) {
            return encryptPassword;
        }
    }

}
