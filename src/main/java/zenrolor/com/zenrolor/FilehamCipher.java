/*
 * Encodes a string into Base64 text and decodes it again with a random per-call key. Each
 * character goes through modPow with exponent 61 modulo 95 and is shifted by the key. The shifted
 * value is split into two printable characters whose sum carries it, and decrypt adds the pairs
 * back, removes the key and applies the same modPow.
 */
package zenrolor.com.zenrolor;

import android.util.Base64;

import java.util.Random;

public class FilehamCipher {

    public static String encrypt(String strEnc) {
        int nKey = 0;
        int nKeyRandom = 0;

        Random random = new Random();

        // The key is 0 to 92 and is stored as the first character (key + 33), so decrypt can read
        // it back.
        nKeyRandom = random.nextInt(93);

        char[] charArray = strEnc.toCharArray();

        StringBuilder builder = new StringBuilder();

        builder.append(String.format("%c",  (nKeyRandom+33) ));

        int nCount = charArray.length;

        for (int i=0; i<nCount; i++)
        {
            nKey = nKeyRandom;
            // For characters at or above '!', the value is 0..94, so nKey lies in 0..186.
            nKey += modPow( charArray[i]-33,61, 95 );

            char ch1 =0;
            // Splits nKey into two halves, each within 0..93, so both output characters fall
            // between '!' and '~'.
            if (nKey<93) {
                if (nKey == 0) {
                    ch1 = 0;
                } else {
                    ch1 = (char) random.nextInt(nKey);
                }
            } else {
                if (nKey==93) {
                    ch1 = 93;
                } else {
                    ch1 = (char) ((nKey - 93) + random.nextInt(186 - nKey));
                }
            }
            // E.g. key 10 with '"' (modPow of 1 is 1) gives nKey 11. A random ch1 of 4 then writes
            // '(' (40) and '%' (37).
            builder.append(String.format("%c%c", (nKey - ch1 + 33), (ch1 + 33)));
        }

        // Base64 output is trimmed of its trailing line break, and '+' becomes "%2B" for use in
        // URL parameters.
        return Base64.encodeToString(builder.toString().getBytes(), Base64.DEFAULT).trim().replace("+", "%2B");
    }

    public static String decrypt(String strDec) {
        int nKey = 0;

        String strBase64 = new String(Base64.decode(strDec, Base64.DEFAULT));
        char[] charArray = strBase64.toCharArray();

        // The first character carries the key as written by encrypt.
        nKey = charArray[0]-33;

        int nCount = charArray.length;

        StringBuilder builder = new StringBuilder();

        for (int i=1; i<nCount; i=i+2) {
            // Sums the pair and removes both 33 offsets and the key, e.g. 40 + 37 − 66 − 10 = 1,
            // which maps back to '"'.
            int nData = charArray[i] + charArray[i+1]-66 - nKey;

            builder.append(String.format( "%c",(modPow( nData,61, 95 )+33)));
        }
        return builder.toString();
    }

    /**
     * Multiplies exponent − 1 times, reducing each step, so products stay below 95 × 95. Java's %
     * keeps the sign, so a negative base gives a non-positive result.
     */
    private static int modPow(int base, int exponent, int md) {
        int tmp = base % md;
        int result = tmp;

        for (int i = 1; i < exponent; i++) {
            result = result * tmp % md;
        }
        return result;
    }
}
