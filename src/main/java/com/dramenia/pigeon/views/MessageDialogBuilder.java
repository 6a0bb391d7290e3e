/*
 * A chainable builder whose addButton ignores its argument and whose show performs no action.
 */
package com.dramenia.pigeon.views;

public class MessageDialogBuilder
{
	public MessageDialogBuilder addButton(String string)
	{
		return this;
	}

	public void show()
	{
		
	}

}
