/*
 * Callback that receives the attribute whose value has just changed.
 */
package com.ellelix.profile;

public interface AttributeChangeListener {

	public void attributeValueChanged(Object attr);
}
