package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.dStudio;

/**
 * Glyphs sit side by side in one sheet. Glyph i starts at x = glyphOffsets[i], is glyphWidths[i]
 * wide and is lineHeight tall.
 */
public final class BitmapFont
{
  // zmienne
  public dStudio app;
  public Image    sheet;
  /**
   * charset is not set by load. It must be assigned before any draw or width call.
   */
  public String   charset;
  public int glyphOffsets[], glyphWidths[], lineHeight;
  public Graphics graphics;

  public  static int anchor= Graphics.TOP | Graphics.LEFT;
  /**
   * Used for characters missing from charset, so it must be below the glyph count.
   */
  public int fallbackIndex= 21; //<- Image Index: fallback char

  public BitmapFont(dStudio app)
  {
    this.app= app;
    graphics= this.app.canvas.graphics;
  }

  // zaleznosci: sheet, size
  // zaladuj dane czcionki z pliku, zwraca true jesli sie powiodlo
  public final boolean load(String glyphSheetFile, String glyphSizeFile)
    throws IOException
  {
    InputStream sheetStream= getClass().getResourceAsStream(glyphSheetFile);
    try { sheet= Image.createImage(sheetStream); } finally { sheetStream.close(); }

    LittleEndianInputStream sizeStream =
      new LittleEndianInputStream(
        getClass().getResourceAsStream(glyphSizeFile)
      ) ;

    try {
      // odczytaj rozmiary glifow znaku
      int numGlyphs= sizeStream.readLittleEndianShort();
      // The size file is read in this order, as little-endian shorts: count, count offsets, count
      // widths, then the line height.
      glyphOffsets = new int[numGlyphs];
      glyphWidths  = new int[numGlyphs];
      for (int i= 0; i < numGlyphs; i++) glyphOffsets[i]= sizeStream.readLittleEndianShort();
      for (int i= 0; i < numGlyphs; i++) glyphWidths[i]= sizeStream.readLittleEndianShort();
      lineHeight= sizeStream.readLittleEndianShort();
    } finally { sizeStream.close(); }

    // Always returns true. A failure surfaces as an exception instead.
    return true;
  }

  // wyrenderuj znak x,y bezposrednio do ekranu
  private void drawGlyph(int x, int y, int index)
  {
    graphics.drawRegion
    (
      sheet,
      glyphOffsets[index], 0,
      glyphWidths[index],
      lineHeight,
      0,
      x,y,
      anchor
    );
  }

  // wyrenderuj lancuch znakow bezposrednio na ekran
  public final void drawString(String text, int x, int y)
  {
    int glyphIndex, drawX= x;
    for (int i= 0; i < text.length(); i++)
    {
      if ( (glyphIndex= charset.indexOf(text.charAt(i))) == -1)
        glyphIndex= fallbackIndex;

      drawGlyph(drawX,y, glyphIndex);
      // Each glyph advances by its width plus 1 px. stringWidth adds the same amount, so measuring
      // matches drawing. For example, widths 5 and 3 give 10.
      drawX+= glyphWidths[glyphIndex]+1;
    }
  }

  // wyswietl tekst, wzgledem scisle wskazanej pozycji X (srodek), Y (center)
  public final void drawStringCentered(String text, int centerX, int centerY)
  {
    // y is the vertical middle of the text, not its top.
    drawString(text, centerX-stringWidth(text)/2, centerY-lineHeight/2);
  }

  // zwroc szerokosc w pixelach żadanego znaku
  public final int charWidth(char ch)
  {
    int glyphIndex;
    if ( (glyphIndex= charset.indexOf(ch)) == -1) glyphIndex= fallbackIndex;
    return glyphWidths[glyphIndex]+1;
  }

  // zwroc szerokosc w pixelach całego tekstu 
  public final int stringWidth(String text)
  {
    int glyphIndex, width= 0;
    for (int i= 0; i < text.length(); i++)
    {
      if ( (glyphIndex= charset.indexOf(text.charAt(i))) == -1)
        glyphIndex= fallbackIndex;

      width+= glyphWidths[glyphIndex]+1;
    }
    return width;
  }
}
