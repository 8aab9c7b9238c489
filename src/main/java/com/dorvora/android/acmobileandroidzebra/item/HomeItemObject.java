/*
 * Empty serializable class that carries only a fixed serialization version ID.
 */
package com.dorvora.android.acmobileandroidzebra.item;

import java.io.Serializable;

public class HomeItemObject implements Serializable {
	private static final long serialVersionUID = 969882408109347458L;
}
