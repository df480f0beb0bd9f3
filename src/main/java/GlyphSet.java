/*
 * Measures and draws bitmap text in which each character has a base glyph and an overlay glyph 224
 * slots later. The constructor caches one advance per character index, and drawText, advance and
 * getLineHeight use that table with Assets.map and Engine.letterSpacing.
 */
import javax.microedition.lcdui.Graphics;

final class GlyphSet {
    byte[] widths;
    private int offset;

    GlyphSet( GlyphSource source, int offset ) {
        this.offset = offset;
        widths = new byte[ 224 ];

        int i;
        for( i = 1; i < 224; ++i ) {
            int glyph = i + offset;
            int baseLeft = source.offsetX( glyph );
            int overlayLeft = source.offsetX( glyph + 224 );
            int baseRight = baseLeft + source.width( glyph );
            int overlayRight = overlayLeft + source.width( glyph + 224 );
            // The advance is the ink span minus one, and it covers the overlay glyph too when that
            // glyph is not empty.
            if( overlayLeft != overlayRight ) {
                int minLeft = baseLeft < overlayLeft ? baseLeft : overlayLeft;
                int maxRight = baseRight > overlayRight ? baseRight : overlayRight;
                widths[ i ] = ( byte )( maxRight - minLeft - 1 );
            } else {
                widths[ i ] = ( byte )( baseRight - baseLeft - 1 );
            }
        }

        // Indexes 0 and 128 get two thirds of the width at index 33 (code 65), minus one, so a
        // width of 9 gives 18/3-1 = 5.
        widths[ 128 ] = widths[ 0 ] = ( byte )( ( widths[ 33 ] << 1 ) / 3 - 1 );
    }

    static int charIndex( int ch ) {
        ch &= 255;
        int index = ch - 32;
        if( ch < 32 ) index = 0;
        return index;
    }

    final int drawText( Graphics graphics, byte[] text, int start, int length, int x, int y, boolean monospace ) {
        byte spacing = Engine.letterSpacing;
        int pos;
        int firstIndex = charIndex( text[ start ] & 255 );
        int shift;
        if( firstIndex == 0 ) {
            shift = Assets.map.offsetX( offset + charIndex( 65 ) );
        } else {
            int baseLeft = Assets.map.offsetX( offset + firstIndex );
            int overlayLeft = Assets.map.offsetX( offset + firstIndex + 224 );
            shift = baseLeft < overlayLeft ? baseLeft : overlayLeft;
        }

        // Negating the first glyph's leftmost offset puts its ink at x; when the first character
        // is at index 0, the offset of code 65 is used instead.
        shift = -shift;
        int end = start + length;

        for( pos = start; pos < end && text[ pos ] != 0; ++pos ) {
            int index;
            // Index 124 is neither drawn nor advanced, while zero-width glyphs still advance, by
            // widths[16] (code 48) in monospace mode.
            if( ( index = charIndex( text[ pos ] ) ) != 124 ) {
                int glyph = index + offset;
                if( Assets.map.width( glyph ) != 0 ) {
                    Assets.map.draw( graphics, glyph, x + shift, y );
                    Assets.map.draw( graphics, glyph + 224, x + shift, y );
                }

                x += ( monospace ? widths[ 16 ] : widths[ index ] ) + spacing;
            }
        }

        return x;
    }

    final int advance( int ch ) {
        return widths[ charIndex( ch ) ] + Engine.letterSpacing;
    }

    final int getLineHeight() {
        // Line height is the height of code 65's glyph times 10/8, so 16 px gives 20.
        return Assets.map.height( offset + 65 - 32 ) * 10 >> 3;
    }
}
