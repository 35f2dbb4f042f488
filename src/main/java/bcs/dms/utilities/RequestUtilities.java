/*
 * Static helpers for HTTP work: reading a response stream into text, converting between maps and
 * URL-encoded query strings, and downloading an image into a Bitmap. No state is kept between
 * calls.
 */
package bcs.dms.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import bcs.dms.Globals;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class RequestUtilities
{
	public static String streamToString(InputStream is)
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = "";
		try
		{
			while ((line = reader.readLine()) != null)
			{
				// A newline follows every line, including the last, so non-empty content ends in a
				// newline; an empty stream yields an empty string.
				sb.append(line + '\n');
			}
			line = sb.toString();
		}
		catch (IOException e) { }

		// On a read error this is the last line read, not the whole content
		return line;
	}
	
	public static String mapToHTTPString(Map<String,String> post)
	{
		String postString = "";
		
		for (String postKey : post.keySet())
		{
			// Each pair gets a trailing ampersand, and the last one is trimmed below; e.g. {a: 1,
			// b: x y} gives a=1&b=x+y. Pair order follows the map's key iteration.
			try { postString += URLEncoder.encode(postKey, "UTF-8") + "=" + URLEncoder.encode(post.get(postKey), "UTF-8") + "&"; }
			catch (UnsupportedEncodingException e) {}
		}
		
		if (postString.length() != 0)
		{
			postString = postString.substring(0, postString.length() - 1);
		}
		
		return postString;
	}
	public static Map<String,String> httpStringToMap(String httpString)
	{
		return RequestUtilities.httpStringToMap(httpString, "&");
	}
	/**
	 * The delimiter is a regular expression for String.split, and values are not URL-decoded. A
	 * part with no value maps to an empty string, a part with two equals signs is dropped, and a
	 * later duplicate key overwrites an earlier one; e.g. a=1&b&c=2=3 gives {a=1, b=}.
	 */
	public static Map<String,String> httpStringToMap(String httpString, String delimiter)
	{
		Map<String,String> map = new HashMap<String,String>();
		
		for (String part : httpString.split(delimiter))
		{
			String[] split = part.split("=");
			
			switch (split.length)
			{
			case 1:
				map.put(split[0], "");
				break;
			case 2:
				map.put(split[0], split[1]);
				break;
			}
		}
		
		return map;
	}

	// Takes the base of the hyperlink as url and returns the small thumbnail of
	// the image
	// as a bitmap.
	public static Bitmap getThumbnail(String url)
	{
		Bitmap bitmap = null;
		InputStream in = null;
		BufferedOutputStream out = null;

		// The argument is a path appended to the image base from Globals.
		url = Globals.getImageUrl() + url;

		try
		{
			in = new BufferedInputStream(new URL(url).openStream());

			// The whole body is buffered in memory before decoding; decodeByteArray returns null
			// if the bytes are not a decodable image.
			ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			out = new BufferedOutputStream(dataStream);

			byte[] buffer = new byte[1024];

			int len;
			while ((len = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, len);
			}

			out.flush();
			byte[] data = dataStream.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();

			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		}

		catch (IOException e)
		{
			// On a read error the streams are still closed below and null is returned.
			Log.e("TAG", "Could not load Bitmap from: " + url);
		}

		if (in != null)
		{
			try
			{
				in.close();
			} catch (IOException e1)
			{
			}
		}
		if (out != null)
		{
			try
			{
				out.close();
			} catch (IOException e1)
			{
			}
		}

		Log.v("Bitmap from", url);
		return bitmap;
	}

}
