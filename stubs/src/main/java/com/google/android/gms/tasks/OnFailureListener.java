// Stand-in for Google Play services' tasks OnFailureListener (only served as an AAR).
package com.google.android.gms.tasks;

public interface OnFailureListener
{
	void onFailure(Exception e);
}
