/*
 * Lets listeners register for attribute value changes and unregister from them.
 */
package com.ellelix.profile;

public interface AttributeObservable {

	void addAttributeChangeListener(AttributeChangeListener attrChangeListener);
	Boolean removeAttributeChangeListener(AttributeChangeListener attr);
}
