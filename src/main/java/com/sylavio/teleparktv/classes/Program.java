/*
 * Program listing record with id, name, anonce text, and start and stop times, all held as
 * strings.
 */
package com.sylavio.teleparktv.classes;

public class Program {
	public String program_id;
	public String name;
	public String anonce;
	public String start_time;
	public String stop_time;
}
