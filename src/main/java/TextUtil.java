/*
 * Draws strings from two bitmap font sheets, clipping the target to one glyph cell per character
 * and shifting the sheet so that glyph lands in it. Capital letters use 10 by 10 cells from
 * bigFont, every other character 8 by 16 cells from smallFont, and the measuring helpers use the
 * same widths as the drawing loop. init must run before any drawing, since both sheets start null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextUtil
{
    /**
     * Read once when the class initialises, so later changes to GameCanvas.screenWidth are not
     * seen.
     */
    private static final int lineWidth = GameCanvas.screenWidth;
    private static Image bigFont;
    private static Image smallFont;
    private static boolean uppercaseOnly;
    public static boolean disabled;
    
    /**
     * Loads the font images.
     */
    public static final void init()throws Exception
    {
        bigFont = Image.createImage( "/ab.i" );
        smallFont = Image.createImage( "/as.i" );
        uppercaseOnly = false;
        disabled = false;
    }
    
    private static int charHeight(char letter)
    {
        return uppercaseOnly || ( letter >= 'A' && letter <= 'Z' ) ? 10 : 16;
    }
    
    private static int charWidth(char letter)
    {
        return uppercaseOnly || ( letter >= 'A' && letter <= 'Z' ) ? 10 : 8;
    }
    
    /**
     * Returns position in letters font.
     * samples, A = 0 B = 1
     */
    public static final int glyphIndex(char letter)
    {
        // Letters of either case share indices 0 to 25 and digits take 29 to 38, e.g. '5' (53)
        // minus 19 gives 34; unlisted characters, space included, get 50.
        return  ( letter >= 'A' && letter <= 'Z' ) ? (letter - 'A') : ( letter >= 'a' && letter <= 'z' ) ? (letter - 'a') : ( letter  >= '0' && letter <= '9' ) ? (letter - 19) : letter == '!' ? 26 :
                letter == '.' ? 27 : letter == '\''? 28 : letter == '-' ? 39 :  letter== '%' ? 40 : letter == 169 ? 41 : letter == ',' ? 42 : letter == 224 ? 43 :  letter == 233 ? 44 :
                letter == 228 ? 45 : letter == 246 ? 46 :  letter == 229 ? 47 : letter == 235 ? 48 : letter == 252 ? 49 : 50   ;
    }
    
    /**
     * size names
     */
    public static final int lineHeight( String name )
    {
        // Compares by reference with ==, so only a string identical to the literal matches; BIG
        // gives 10, MIN 8, anything else 16.
        return name == "BIG" ? 10 : name == "SMALL" ? 16 : name == "MAX" ? 16 : name == "MIN" ? 8 : 16 ;
    }
    
    /* centered text position */    
    public static final int centeredOffset( String text )
    {
        int length = 0;
        for( int k = 0; k < text.length(); ++k )
        {
            length = length + ( charWidth( text.charAt( k  ) ) );
        }
        // 'Exit' measures 10+8+8+8 = 34, giving (lineWidth - 34) / 2; text wider than the line
        // yields a negative offset.
        return ( ( lineWidth ) - ( length ) ) >> 1; 
    }
    
    /* width left on the line after the text */
    public static final int freeSpace( String text )
    {
        int length = 0;
        for( int k = 0; k < text.length(); ++k )
        {
            length = length + ( charWidth( text.charAt( k  ) ) );
        }
        return ( lineWidth ) - ( length );
    }
    
    private static int drawWrapped(Graphics graphics, String text, int x, int y )
    {
        if( disabled ) { return 0; }
        int saveX = graphics.getClipX(), saveY = graphics.getClipY(), saveH = graphics.getClipHeight(), saveW= graphics.getClipWidth();
        final int startX = x;
        int dX = 0, dY = 0, pivot = 0, subPhraseWidth = 0;
        // The extra space makes the last word end in a space too, so the loop also draws it.
        String wrap = text + " ";
        Image font = null;
        for ( int k = 1; k <= wrap.length(); ++k )
        {
            String subPhrase = wrap.substring( pivot, k );
            int width = charWidth( wrap.charAt( k-1 ) );
            if ( subPhrase.endsWith( " " ) )
            {
                pivot = k;
                // subPhraseWidth excludes the trailing space; a word drops 16 pixels to a new line
                // only if it would pass lineWidth, so a word longer than the line still overflows.
                if( x + subPhraseWidth > lineWidth ) { x = startX; y = y + 16; }
                for (int s = 0; s < subPhrase.length(); ++s)
                {
                    char letter = subPhrase.charAt(s);
                    int letterWidth = charWidth( letter ), letterHeight = charHeight( letter );
                    graphics.clipRect( x , y , letterWidth , letterHeight);
                    // Index 34 on a 100-pixel sheet with 10-wide cells gives 10 columns, so column
                    // 4, row 3.
                    int columns = ( font = ( uppercaseOnly || ( letter >= 'A' && letter <= 'Z' ) ) ? bigFont: smallFont ).getWidth() / letterWidth, number = glyphIndex( letter );
                    dX = number % columns;
                    dY = number / columns;
                    graphics.drawImage(font,x - dX * letterWidth,  y - dY * letterHeight, Graphics.LEFT | Graphics.TOP);
                    x = x + letterWidth;
                    // Restores the caller's clip after each glyph because clipRect only narrows
                    // it.
                    graphics.setClip(saveX, saveY, saveW ,saveH);
                }
                subPhraseWidth = 0;
            }
            else
            {
                subPhraseWidth = subPhraseWidth + width;
            }
        }
        return ( y + 16 );
    }
    
    public static final int drawText(Graphics graphics, String text, int x, int y )
    {
        return drawWrapped( graphics, text, x, y );
    }
}
