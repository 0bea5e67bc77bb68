/*
 * Handler that keeps the model it serves, so anonymous subclass handlers can reach it.
 */
package com.caltevex.ringadoc.models;

import android.os.Handler;

public class ModelHandler extends Handler {
	
	protected Base object;
	
	public ModelHandler(Base object) {
		this.object = object;
	}
	
}
