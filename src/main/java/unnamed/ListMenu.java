/*
 * Shows a vertical list of strings centred on the canvas over a solid-colour box, with a pair of
 * arrows marking the selected row. layout() must run first: it resets the cursor, sets the visible
 * window firstRow..lastRow and builds the box image. draw() paints the box, and handleInput()
 * moves the cursor one row per key, sliding the window when the cursor leaves it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import main.dStudio;

public final class ListMenu
{
  // zmienne
  public dStudio app;
  public String[] items;
  public int cursor;

  public int padding= 2,  itemHeight,             visibleCount, visibleRows, listTop;

  public int firstRow, lastRow;
  public int fontHeight;

  public Image menuImage, arrowImage;
  public int menuX, menuY, arrowLeftX, arrowRightX;

  public ListMenu(dStudio app, String arrowImageFile) throws IOException
  {
    this.app= app;
    InputStream arrowStream= getClass().getResourceAsStream(arrowImageFile);
    try { arrowImage= Image.createImage(arrowStream); } finally { arrowStream.close(); }
  }

  public final void layout(String[] items, int color)
  {
    this.items= items;  cursor= 0;

    fontHeight  = app.font.lineHeight;
    itemHeight= padding+ fontHeight;
    // Rows that fit on the canvas; e.g. a height of 320 with a 14-pixel font and padding 2 gives
    // 20 rows.
    visibleCount= app.canvas.height / (fontHeight+ padding);

    // wyswietlana linie listy
    if (items.length < visibleCount)  listTop= app.canvas.height/2 - (items.length * itemHeight)/2;
      else listTop = 2;
    // lastRow is the last item when all of them fit, else row visibleCount-1; listTop above
    // centres a short list, e.g. 5 items of 16 pixels on a 320-pixel canvas start at 120.
    firstRow= 0;  lastRow= (items.length <= visibleCount) ? items.length -1 : visibleCount -1;  //ustaw ostatni element
    visibleRows= lastRow - firstRow+ 1;

    // wygeneruj menu <- grafika
    // 1) oblicz rozmiary
    int arrowWidth  = arrowImage.getWidth();
    int arrowHeight = arrowImage.getHeight();
    // The width makes room for the widest item, one arrow on each side and 8 pixels of spacing;
    // the height adds 4 pixels to the rows shown.
    int menuWidth   = maxItemWidth() + 8 + arrowWidth*2;
    int menuHeight  = visibleRows * itemHeight + 4;

    // 2) utworz i wypelnij menu
    int bgColor= color, menuData[]= new int[ menuWidth*menuHeight ];
    for (int i= 0; i < menuData.length; i++)  menuData[i]= bgColor;
    menuImage= Image.createRGBImage(menuData, menuWidth, menuHeight, true);

    // 3) umiesc menu i strzalki wewnatrz
    menuX= app.canvas.width/2 - menuWidth/2;
    menuY= listTop- 2;
    arrowLeftX = menuX+ 2;
    arrowRightX= menuX+ menuWidth -2 -arrowWidth;
  }

  private int maxItemWidth()
  {
    // Starting at 1 keeps the box at least one pixel wide when items is empty or every string
    // measures zero.
    int itemMaxWidth= 1, width;
    for (int i= 0; i < items.length; i++)
      if ((width= app.font.stringWidth( items[i] )) > itemMaxWidth)  itemMaxWidth= width;
    return itemMaxWidth;
  }

  public final void draw()
  {
    app.canvas.graphics.drawImage(menuImage, menuX, menuY, GameScreen.textAnchor);

    // narysuj liste
    for (int i= firstRow, itemY= listTop+ fontHeight/2; i <= lastRow; i++,  itemY+= itemHeight)
      app.font.drawStringCentered(items[i], app.canvas.width/2, itemY);

    // narysuj stzalki
    int arrowY= listTop+ app.font.lineHeight/2 -(arrowImage.getHeight()/2) +(cursor-firstRow)*itemHeight;
    // arrowY centres the arrow on the cursor row, counted from firstRow so that it follows the
    // scrolled window; the right-hand arrow is the same image mirrored.
    app.canvas.graphics.drawImage(arrowImage, arrowLeftX, arrowY, GameScreen.textAnchor);

    app.canvas.graphics.drawRegion(
      arrowImage,
      0,0,
      arrowImage.getWidth(), arrowImage.getHeight(),
      Sprite.TRANS_MIRROR, 
      arrowRightX, arrowY,
      GameScreen.textAnchor
    );
  }

  public final int handleInput()
  {
    int menuResult= -1;

    if (app.keyDown)
    {
      app.keyDown= false;
      if (cursor < items.length -1)
      {
        cursor+= 1;
        // When the cursor passes the bottom of the window, the window slides down by one row and
        // keeps its size.
        if (cursor > lastRow)  {lastRow= cursor; firstRow+= 1;}
      }
    }
    else if (app.keyUp)
    {
      app.keyUp= false;
      if (cursor > 0)
      {
        cursor-= 1;
        if (cursor < firstRow) {firstRow= cursor; lastRow-= 1;}
      }
    }
    else if (app.keySwap)
    {
      app.keySwap= false;
      menuResult= cursor;
    }

    // -1 means no selection on this call; the cursor index is returned only when the swap key was
    // pressed.
    return menuResult;
  }
}
