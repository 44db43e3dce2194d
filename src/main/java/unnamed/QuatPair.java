/*
 * Holds two four-float slots, current and target, set either component by component or copied from
 * an array.
 */
package unnamed;

  public final class QuatPair
  {
    public float[] current= new float[4];
    public float[] target = new float[4];

    public final void setCurrent(float[] current)
    {
      // Copies only as many entries as both arrays have, so a shorter source leaves the remaining
      // entries unchanged.
      for (int i= 0; i < current.length && i < this.current.length; i++)
        this.current[i]= current[i];
    }
    public final void setCurrent(float a0, float a1, float a2, float a3)
    { current[0]= a0; current[1]= a1; current[2]= a2; current[3]= a3; }

    public final void setTarget(float[] target)
    {
      for (int i= 0; i < target.length && i < this.target.length; i++)
        this.target[i]= target[i];
    }
    public final void setTarget(float a0, float a1, float a2, float a3)
    { target[0]= a0; target[1]= a1; target[2]= a2; target[3]= a3; }
  }
