/*
 * Stores the fixed coordinate of an axis-aligned plane; anonymous subclasses measure the signed
 * distance along that axis.
 */
package unnamed;

	public abstract class PlaneAxis
	{
		public float fixedX= -666, fixedY= -666, fixedZ= -666;
		
		public PlaneAxis(int axis, float value)
		{
			switch (axis)
			{
				case 0: fixedX= value; break;
				case 1: fixedY= value; break;
				case 2: fixedZ= value; break;
			}
		}
		//Implementaties worden gedefinieerd via anonymous classes
		public abstract float distanceTo(float x, float y, float z);
	}
