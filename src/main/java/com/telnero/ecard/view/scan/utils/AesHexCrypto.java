/*
 * Converts bytes to uppercase hex text and decrypts hex-encoded AES ciphertext: decrypt parses the
 * hex with hexToBytes, runs aesDecrypt on the bytes, then builds a String from the plaintext.
 */
package com.telnero.ecard.view.scan.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// AES 解密及十六进制转换工具
public class AesHexCrypto
{
    public static String defaultKey="PLACEHOLDER_AES_KEY";

    public static String toHex(String txt) {
        // The text is turned into bytes with the platform default charset before hex encoding.
        return toHex(txt.getBytes());
    }

    //byte[ ] 换成16进制字符串
    public static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2*buf.length);
        for (int i = 0;i<buf.length; i++) {
            appendHexByte(result,buf[i]);
        }
        return result.toString();
    }

    // key 为原始密钥字节，hexContent 为十六进制形式的密文
    public static String decrypt(byte[] key,String hexContent) throws Exception{
        byte[] content = hexToBytes(hexContent);
        byte[] bc = aesDecrypt(key, content);
        return new String(bc);
    }

    private static void appendHexByte(StringBuffer buf,byte b){
        String HEX="0123456789ABCDEF";
        // Masking with 0x0f removes the sign extension of negative bytes, so byte -1 gives "FF"
        // and 0x3A gives "3A".
        buf.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
    }
    private static byte[] aesDecrypt(byte[] raw,byte content[]) throws Exception{
        String CIPHER_KEY="AES";
        SecretKeySpec key = new SecretKeySpec(raw, CIPHER_KEY);
        // Plain "AES" leaves mode and padding to the provider default; init below throws if the
        // key is not 16, 24 or 32 bytes long.
        Cipher cipher = Cipher.getInstance(CIPHER_KEY);
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] bc = cipher.doFinal(content);
        return bc;
    }

    //16进制 换 byte[ ]
    public static byte[] hexToBytes(String hs)
    {
        // An odd-length string drops its last character, a non-hex pair throws
        // NumberFormatException, and a pair such as "FF" parses to 255 and is stored as byte -1.
        int byteLen = hs.length()/2;
        byte[] result  = new byte[byteLen];
        for(int j=0 ; j < byteLen ; j++)
        {
            String s =hs.substring(j * 2, j * 2 + 2);
            Integer data = Integer.valueOf(s, 16);
            result[j] = data.byteValue();
        }
        return result;
    }
}
