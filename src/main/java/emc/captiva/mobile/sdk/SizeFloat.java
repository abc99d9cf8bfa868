/*
 * Holds a width and height as two public, mutable float fields.
 */
package emc.captiva.mobile.sdk;

class SizeFloat
{
	public float width, height;
	/**
	 * Stores both values as given, with no range or sign check.
	 */
	public SizeFloat(float w, float h)
	{
		this.width = w;
		this.height = h;
	}
}
