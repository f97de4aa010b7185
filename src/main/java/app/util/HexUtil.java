package app.util;

public class HexUtil {
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * @return Upper-case hex text of the byte array, space-delimited if requested.
     */
    public static String toHexString(byte[] bytes, boolean delimit) {
        StringBuilder textBuilder = new StringBuilder(bytes.length * 2);

        for (int byteIdx = 0; byteIdx < bytes.length; byteIdx++) {
            // Masking before the shift keeps sign extension of negative bytes out of the index, so
            // each nibble is 0..15; byte 0xAB gives "AB".
            textBuilder.append(HEX_DIGITS[(bytes[byteIdx] & 0xF0) >> 4]);
            textBuilder.append(HEX_DIGITS[bytes[byteIdx] & 0x0F]);

            if (delimit) {
                // Logic: Don't append a space if at last index of array.
                if (byteIdx != bytes.length - 1) {
                    textBuilder.append(" ");
                }
            }
        }

        return textBuilder.toString();
    }
}
