/*
 * String constants naming the forgot-password and register actions.
 */
package com.drasavia.aiwobac.tools;

public class MyAction {

	public static final String Forget_Password = "Forget_Password";
	public static final String Register = "Register";

}
