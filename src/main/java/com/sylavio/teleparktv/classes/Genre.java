/*
 * Serializable genre record with a string id, an int id and a name.
 */
package com.sylavio.teleparktv.classes;

import java.io.Serializable;

public class Genre implements Serializable {
	public	String id;
	public	int idint;
	public	String name;
}
