package unnamed;

/**
 * Static helpers for folding accented letters to plain ASCII and for mapping characters to
 * phone-keypad digits.
 */
public final class TextUtil
{

    private TextUtil()
    {
    }

    /**
     * Replaces each listed accented letter with its base letter, one char for one char, so
     * positions in the result match the input. Letters not listed here, such as the umlauted
     * vowels that t9Digit accepts, are left unchanged.
     */
    public static String localize(String s)
    {
        // A null input yields the text "(null)", never null, so callers can append the result
        // directly.
        if (s == null)
            return "(null)";
        // When showDiacritics is set, the input is returned as is. The flag is global, so it affects
        // every caller, including ConnectionRows.labelAt.
        if (showDiacritics)
            return s;
        StringBuffer stringbuffer = new StringBuffer(s);
        // Reading from s while writing to the buffer is sound because setCharAt never changes the
        // length, so both have the same indices.
        for (int i = 0; i < stringbuffer.length(); i++)
            switch (s.charAt(i))
            {
            default:
                break;

            case 193: 
                stringbuffer.setCharAt(i, 'A');
                break;

            case 201: 
            case 282: 
                stringbuffer.setCharAt(i, 'E');
                break;

            case 205: 
                stringbuffer.setCharAt(i, 'I');
                break;

            case 211: 
                stringbuffer.setCharAt(i, 'O');
                break;

            case 218: 
            case 366: 
                stringbuffer.setCharAt(i, 'U');
                break;

            case 221: 
                stringbuffer.setCharAt(i, 'Y');
                break;

            case 225: 
                stringbuffer.setCharAt(i, 'a');
                break;

            case 233: 
            case 283: 
                stringbuffer.setCharAt(i, 'e');
                break;

            case 237: 
                stringbuffer.setCharAt(i, 'i');
                break;

            case 243: 
                stringbuffer.setCharAt(i, 'o');
                break;

            case 250: 
            case 367: 
                stringbuffer.setCharAt(i, 'u');
                break;

            case 253: 
                stringbuffer.setCharAt(i, 'y');
                break;

            case 268: 
                stringbuffer.setCharAt(i, 'C');
                break;

            case 269: 
                stringbuffer.setCharAt(i, 'c');
                break;

            case 270: 
                stringbuffer.setCharAt(i, 'D');
                break;

            case 271: 
                stringbuffer.setCharAt(i, 'd');
                break;

            case 317: 
                stringbuffer.setCharAt(i, 'L');
                break;

            case 318: 
                stringbuffer.setCharAt(i, 'l');
                break;

            case 327: 
                stringbuffer.setCharAt(i, 'N');
                break;

            case 328: 
                stringbuffer.setCharAt(i, 'n');
                break;

            case 344: 
                stringbuffer.setCharAt(i, 'R');
                break;

            case 345: 
                stringbuffer.setCharAt(i, 'r');
                break;

            case 352: 
                stringbuffer.setCharAt(i, 'S');
                break;

            case 353: 
                stringbuffer.setCharAt(i, 's');
                break;

            case 356: 
                stringbuffer.setCharAt(i, 'T');
                break;

            case 357: 
                stringbuffer.setCharAt(i, 't');
                break;

            case 381: 
                stringbuffer.setCharAt(i, 'Z');
                break;

            case 382: 
                stringbuffer.setCharAt(i, 'z');
                break;
            }

        return stringbuffer.toString();
    }

    /**
     * Returns the keypad digit 0 to 9 for a character, or -1 when it has no key. An accented
     * letter shares the key of its base letter; for example 'č' gives 2, the same as 'c'.
     */
    public static int t9Digit(char c)
    {
        int j;
        switch (c)
        {
        default:
            j = -1;
            break;

        // Space shares key 0 with the digit itself.
        case 32: // ' '
        case 48: // '0'
            j = 0;
            break;

        // Listed punctuation shares key 1 with the digit '1'.
        case 40: // '('
        case 41: // ')'
        case 44: // ','
        case 45: // '-'
        case 46: // '.'
        case 47: // '/'
        case 49: // '1'
        case 58: // ':'
        case 92: // '\\'
            j = 1;
            break;

        case 193: // 'Á'
        case 196: // 'Ä'
        case 225: // 'á'
        case 228: // 'ä'
        case 268: // 'Č'
        case 269: // 'č'
        case 50: // '2'
        case 65: // 'A'
        case 66: // 'B'
        case 67: // 'C'
        case 97: // 'a'
        case 98: // 'b'
        case 99: // 'c'
            j = 2;
            break;

        case 201: // 'É'
        case 203: // 'Ë'
        case 233: // 'é'
        case 235: // 'ë'
        case 270: // 'Ď'
        case 271: // 'ď'
        case 282: // 'Ě'
        case 283: // 'ě'
        case 51: // '3'
        case 68: // 'D'
        case 69: // 'E'
        case 70: // 'F'
        case 100: // 'd'
        case 101: // 'e'
        case 102: // 'f'
            j = 3;
            break;

        case 205: // 'Í'
        case 237: // 'í'
        case 52: // '4'
        case 71: // 'G'
        case 72: // 'H'
        case 73: // 'I'
        case 103: // 'g'
        case 104: // 'h'
        case 105: // 'i'
            j = 4;
            break;

        case 53: // '5'
        case 74: // 'J'
        case 75: // 'K'
        case 76: // 'L'
        case 106: // 'j'
        case 107: // 'k'
        case 108: // 'l'
        case 317: // 'Ľ'
        case 318: // 'ľ'
            j = 5;
            break;

        case 211: // 'Ó'
        case 214: // 'Ö'
        case 243: // 'ó'
        case 246: // 'ö'
        case 327: // 'Ň'
        case 328: // 'ň'
        case 54: // '6'
        case 77: // 'M'
        case 78: // 'N'
        case 79: // 'O'
        case 109: // 'm'
        case 110: // 'n'
        case 111: // 'o'
            j = 6;
            break;

        case 344: // 'Ř'
        case 345: // 'ř'
        case 352: // 'Š'
        case 353: // 'š'
        case 55: // '7'
        case 80: // 'P'
        case 81: // 'Q'
        case 82: // 'R'
        case 83: // 'S'
        case 112: // 'p'
        case 113: // 'q'
        case 114: // 'r'
        case 115: // 's'
            j = 7;
            break;

        case 218: // 'Ú'
        case 220: // 'Ü'
        case 250: // 'ú'
        case 252: // 'ü'
        case 356: // 'Ť'
        case 357: // 'ť'
        case 366: // 'Ů'
        case 367: // 'ů'
        case 56: // '8'
        case 84: // 'T'
        case 85: // 'U'
        case 86: // 'V'
        case 116: // 't'
        case 117: // 'u'
        case 118: // 'v'
            j = 8;
            break;

        case 221: // 'Ý'
        case 253: // 'ý'
        case 381: // 'Ž'
        case 382: // 'ž'
        case 57: // '9'
        case 87: // 'W'
        case 88: // 'X'
        case 89: // 'Y'
        case 90: // 'Z'
        case 119: // 'w'
        case 120: // 'x'
        case 121: // 'y'
        case 122: // 'z'
            j = 9;
            break;
        }
        return j;
    }

    /**
     * Mutable and public; it is read on every localize call, so changing it affects all later
     * output.
     */
    public static boolean showDiacritics = false;

}
