/*
 * Search criteria held as strings, with height given as a min and max pair.
 */
package com.drasavia.hunjie.bean;

public class Search {
	public String sex;
	public String age;
	public String address;
	public String minheight;
	public String maxheight;
	public String education;
}
