/*
 * Draws a horizontal bar: a background rectangle with a fill inset by one pixel, whose width is
 * proportional to value out of maxValue.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar
{
  // zmienne
  public int left= 0, right= 100, top= 0, bottom= 100;
  public int width = right-left+1;
  public int height= bottom-top+1;
  public int maxValue= 100;
  public int value=   0;
  public int backColor= 0xFFFFFF; // bialy
  public int fillColor= 0;        // czarny
  public int stepSize= 10;

  public ProgressBar() {}

  public final void setBounds(int left, int right, int top, int bottom)
  {
    this.left= left;  this.right= right;
    this.top = top;   this.bottom= bottom;
    this.width = this.right-this.left+1;
    this.height= this.bottom-this.top+1;
  }

  public final void setValue(int value)
  {
    // Values above maxValue are capped; lower values, including negatives, are stored as given.
    if (value <= maxValue) this.value= value; else this.value= maxValue;
  }

  public final void increment() { advance(1); }

  private void advance(int steps) { setValue(value+ (steps*stepSize)); }

  public final void draw(Graphics graphics)
  {
    graphics.setColor(backColor);                
    graphics.fillRect(left, top, this.width, this.height);

    graphics.setColor(fillColor);
    // E.g. a width of 101, maxValue 100 and value 50 give 99/100*50 = 49.5, drawn 49 pixels wide.
    float barWidth= 
      ((float)(this.width-2) / (float)maxValue) * (float)value;
    graphics.fillRect(left+1, top+1, (int)barWidth, this.height-2);
  }
}
