/*
 * Titles shown in the agreement dialog's title bar: the main dialog's, then one per agreement
 * page.
 */
package com.zy.bilibili;

public class ConstValue {
	public static final String main_Title = "用户协议和隐私政策";
	public static final String yonghuxieyi_Title = "用户协议";
	public static final String yinsixieyi_Title = "隐私政策";
	public static final String ertongxieyi_Title = "儿童隐私保护指引";
}
