/*
 * Paints a white full-screen background and two lines of logo text, each in its own rounded frame,
 * placed around a point a few pixels right of and below the screen centre.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** displays logo in a fullscreen {@link Canvas}, with sort of a [very] subtle border. */
public final class SplashCanvas extends Canvas
{
	public final void paint( Graphics g )
	{
		g.setGrayScale( 255 );
		g.fillRect( 0, 0, getWidth(), getHeight() );
		Font mFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL );
		Font cFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC | Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM );
		// The second text is centred 4 pixels right of and 4 below the screen centre. The first
		// text sits 22 pixels to its left and one font height plus 3 pixels above it.
		int cx = getWidth() / 2 + 4;
		int cy = getHeight() / 2 + 4;
		int mx = cx - 22;
		int my = cy - cFont.getHeight() - 3;
		
		// draw the maker's name
		g.setColor( 214, 0, 0 );
		g.setFont( mFont );
		int mWidth = mFont.stringWidth( "Brightleaf's" );
		int mHeight = mFont.getHeight();
		g.drawRoundRect( mx - mWidth / 2, my - mHeight / 2, mWidth + 12, mHeight + 15, 16, 16 );
		g.setColor( 214, 0, 0 );
		g.drawString( "Brightleaf's", mx + 8, my + 8, Graphics.BASELINE | Graphics.HCENTER );
		
		// draw 'Cellmate'
		g.setFont( cFont );
		int cWidth = cFont.stringWidth( "Cellmate" );
		int cHeight = cFont.getHeight();
		g.setColor( 51, 0, 102 );
		// The frame is drawn, then filled white just inside its outline so that only a thin border
		// stays visible under the text.
		g.drawRoundRect( cx - cWidth / 2, cy - cHeight / 2, cWidth + 18, cHeight + 22, 26, 26 );
		g.setGrayScale( 255 );
		g.fillRoundRect( cx - cWidth / 2 + 1, cy - cHeight / 2 + 1, cWidth + 17, cHeight + 21, 26, 26 );
		g.setColor( 51, 0, 102 );
		g.drawString( "Cellmate", cx + 12, cy + 13, Graphics.BASELINE | Graphics.HCENTER );
	}
}
