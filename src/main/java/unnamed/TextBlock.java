/*
 * Word-wraps a string into a linked list of lines no wider than the block and draws them centred,
 * in a window between top and bottom that scrolls vertically. The constructor builds the lines
 * once. draw() skips lines above the window, stops below it, shows the marker image where lines
 * are hidden and sets canScrollUp and canScrollDown. handleInput() reads those flags, so it relies
 * on an earlier draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import main.dStudio;

public final class TextBlock
{
  // zmienne
  public dStudio     app;
  public int baseY;
  public int firstVisibleY, bottomY, minX, maxX, width, centerX;
  public int scrollY;
  public Image markerImage;

  public LineNode firstLine;
  public int     maxLineWidth;
  public String  text;

  public boolean canScrollUp   = false;
  public boolean canScrollDown = false;

  public boolean hasBackground = false;
  public Image   backgroundImage;

  // zakres znakow jednej linii tekstu
  public class LineSpan
  {
    public String text;
    public int start, end;
  }

  // wezel listy linii tekstu
  public class LineNode
  {
    public String text;
    public int width, height;
    public LineNode next;

    public LineNode(String lineText)
    {
      width = app.font.stringWidth(lineText);
      height= app.font.lineHeight;
      text  = lineText;
    }
  }

  public TextBlock
  (
    dStudio app, String text,
    int top, int bottom, int left, int right,
    Image markerImage, boolean hasBackground
  )
  {
    this.app= app;
    this.text= text;

    baseY= top;
    // Y values are line centres, because drawStringCentered centres text vertically, hence the
    // half-line offsets; scrollY is the centre of the first line and drops as the text scrolls up.
    firstVisibleY= scrollY= top + this.app.font.lineHeight/2;
    bottomY= bottom - this.app.font.lineHeight/2;

    minX = left;  maxX  = right;
    width= maxX-minX+1;
    centerX= (minX + maxX)/2;

    this.markerImage= markerImage;
    maxLineWidth= 0;
    this.hasBackground= hasBackground;

    layoutLines();

    if (this.hasBackground)
    {
      int bgWidth = maxLineWidth+4, bgHeight= bottom-top+5;
      // ARGB white with alpha 0xA0, so the box is translucent.
      int bgColor = 0xA0FFFFFF;

      int bgData[]= new int[ bgWidth* bgHeight ];
      for (int i=0; i < bgData.length; i++) bgData[i]= bgColor;

      backgroundImage= Image.createRGBImage(bgData, bgWidth,bgHeight, true); 
    }
  }

  public final void draw()
  {
    LineNode line= firstLine; boolean partialDraw= false;
    int drawY= scrollY;

    if (hasBackground)
    {
      app.canvas.graphics.drawImage(
        backgroundImage, app.canvas.getWidth()/2, baseY- 2, Graphics.TOP |Graphics.HCENTER
      );
    }

    while (drawY < bottomY && line != null) 
    {
      // Lines whose centre is above the window are stepped over but still advance drawY, and their
      // presence turns on the upper marker.
      if (drawY >= firstVisibleY) app.font.drawStringCentered(line.text, centerX, drawY);
      else partialDraw= true;
      drawY+= line.height; line= line.next;
    }

    if (partialDraw)
    {
      app.canvas.graphics.drawRegion
      (
        markerImage,
        0,0,
        markerImage.getWidth(),
        markerImage.getHeight(),
        Sprite.TRANS_ROT180,
        centerX,
        firstVisibleY -markerImage.getHeight(),
        Graphics.BOTTOM |Graphics.HCENTER
      );
      canScrollUp= true;
    }
    else canScrollUp= false;

    // A line left over means that text continues below bottomY.
    if (line != null)
    {
      app.canvas.graphics.drawImage(
        markerImage, centerX, bottomY+ markerImage.getHeight(), Graphics.TOP |Graphics.HCENTER
      );
      canScrollDown= true;
    }
    else canScrollDown= false;
  }

  public final int handleInput()
  {
    int selectText= -1;

    // Text scrolls 3 pixels per call while a key is held; a held flag is cleared only when its
    // release flag is seen, and the swap key returns 0, otherwise -1.
    if (app.keyUp && canScrollUp)     scrollY+= 3;
    if (app.keyDown && canScrollDown) scrollY-= 3;

    if (app.keyUpReleased)   {app.keyUpReleased= false; app.keyUp= false;}
    if (app.keyDownReleased) {app.keyDownReleased= false; app.keyDown= false;}

    if (app.keySwap) {app.keySwap= false; selectText= 0;}

    return selectText;
  }

  // util
  private void layoutLines()
  {
    int charIndex= 0;
    // firstLine is still null here, so the first node becomes the head of the list.
    LineNode lastLineNode= firstLine;
    LineSpan lineSpan= new LineSpan();

    while (charIndex < text.length())
    {
      lineSpan.start= charIndex;
      findLine(lineSpan);

      final String lineText= lineSpan.text;
      LineNode lineNode= new LineNode(lineText);

      if (lastLineNode == null)
      {
        lastLineNode= firstLine= lineNode;
        lastLineNode.next= null;
      }
      else lastLineNode= lastLineNode.next= lineNode;

      // Moving to end+1 passes the line's last character, or the newline that ended it, plus any
      // leading spaces skipped. E.g. width 20, six-pixel characters and "ab cd": 'c' would reach
      // 24, so the line is "ab" with end 1, and the next call starts at 2, skips the space and
      // yields "cd".
      charIndex+= (lineSpan.end - lineSpan.start +1);
      if (lastLineNode.width > maxLineWidth)
        maxLineWidth= lastLineNode.width;
    }
  }

  private void findLine(LineSpan lineSpan)
  {
    char ch;
    int  lineEnd, charIndex;
    int  lastWord= -1, betterEnd= -1, lineWidth= 0;
    String lineText= "";

    // omin initial spaces
    charIndex= lineSpan.start;
    while (charIndex < text.length() &&
      text.charAt(charIndex) == ' ') charIndex += 1;

    lineSpan.end= charIndex;
    lineEnd= charIndex;
    while (charIndex < text.length())
    {
      ch= text.charAt(charIndex);

      if (ch == '\n')
      {
        lineText= text.substring(lineEnd, charIndex);
        lineSpan.end= charIndex;
        break;
      }

      // charWidth includes a one-pixel gap, so the line fits only while this running sum stays
      // within width.
      lineWidth+= app.font.charWidth(ch);
      if (lineWidth <= width)
      {
        // lastWord remembers the character before the latest space, the preferred break point;
        // betterEnd is the last character that fit, used when the line has no space.
        if (ch == ' ') lastWord= charIndex -1;
        betterEnd= charIndex;
        lineSpan.end= charIndex;
        charIndex += 1;
      }
      else
      { 
        if (lastWord == -1)
        {
          lineText= text.substring(lineEnd, betterEnd +1);
          lineSpan.end= betterEnd;
        }
        else
        {
          lineText= text.substring(lineEnd, lastWord +1);
          lineSpan.end= lastWord;
        }
        break;
      }
    }

    // When the text runs out, the rest from lineEnd becomes the final line.
    if (charIndex == text.length())
      lineText= text.substring(lineEnd,charIndex);

    lineSpan.text= lineText;
  }
}
