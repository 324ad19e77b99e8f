/*
 * Serializable channel record with string and int ids, genre, name, logo, description, stream url
 * and an adult flag; the record fields default to zero.
 */
package com.sylavio.teleparktv.classes;

import java.io.Serializable;

public class Channel implements Serializable{
	public String id;
	public String idc;
	public String genre;
	public String genre_id;
	public	int idint;
	public	int genre_idint;
	public	String name;
	public	String logo_url;
	public	String description;
	public String anonce;
	public int record = 0;
	public int record_start = 0;
	public int record_stop = 0;
	public int program_id;
	public boolean adult = false;
	public int logo;
	public String url;
}
