/*
 * Holds the integer request codes for image pick, crop and decorate requests.
 */
package com.norlanix.manping.data;

public class ActivityRequest {

	public final static int IMAGE_PICK = 1;
	public final static int IMAGE_CROP = 5;
	public final static int IMAGE_DECORATE = 9;

}
