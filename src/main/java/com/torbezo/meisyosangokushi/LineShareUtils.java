package com.torbezo.meisyosangokushi;

import android.content.Context;
import android.content.Intent;

public class LineShareUtils
{
	public static boolean sendTextToLine(Context context, String text)
	{
		boolean result;
		try
		{
			Intent i = Intent.parseUri("line://msg/text/" + text, Intent.URI_INTENT_SCHEME);
			// Throws when no installed app handles the URI, and that exception becomes false.
			context.startActivity(i);
			result = true;
		}
		catch(Exception e)
		{
			result = false;
		}
		
		return result;
	}
	
	public static boolean sendImageToLine(Context context, String filePath)
	{
		boolean result;
		try
		{
			Intent i = Intent.parseUri("line://msg/image/" + filePath, Intent.URI_INTENT_SCHEME);
			context.startActivity(i);
			result = true;
		}
		catch(Exception e)
		{
			result = false;
		}
		return result;
	}
}
