/*
 * Plain holder for three division strings and one text string. Each field starts empty, and the
 * constructor overwrites all four, null included.
 */
package com.ih.app.btsdlsvc.usercls;

public class addMessage {
	
	public addMessage(String division_1, String divistion_2, String divistion_3, String context) {
		Division_1 = division_1;
		Division_2 = divistion_2;
		Division_3 = divistion_3;
		Context = context;
	}
	public String Division_1 = "";
	public String Division_2 = "";
	public String Division_3 = "";
	public String Context = "";
}
