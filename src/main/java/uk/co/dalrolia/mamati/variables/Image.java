/*
 * Pairs an image URL with a Bitmap thumbnail; both start null.
 */
package uk.co.dalrolia.mamati.variables;

import android.graphics.Bitmap;

public class Image 
{
	public Image()
	{
		
	}
	
	public String url;
	public Bitmap thumb;
	
}
