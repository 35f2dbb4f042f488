/*
 * Reports device lifecycle events for one device uuid as POST requests: register, about to idle,
 * keep-alive and logout. Each request carries the uuid in a fresh parameter map, and network
 * failures are ignored.
 */
package bcs.dms.api;

import java.io.IOException;
import java.util.HashMap;

public class DeviceAPI {

	
	
	public static void registerDevice(String uuid, String device){
		HashMap<String, String> params = generateUUIDHash(uuid);
		params.put("device", device);
		params.put("os", "android");
		try {
			Requester.doRequest("device/register_device", true, params);
		} catch (IOException e) {}
	}
	
	public static void about_to_idle(String uuid){
		try{
			Requester.doRequest("device/about_to_idle", true, generateUUIDHash(uuid));
		}catch(IOException e){}
	}
	
	public static void keep_alive(String uuid){
		try{
			Requester.doRequest("device/keepalive", true, generateUUIDHash(uuid));
		}catch(IOException e){}
	}
	
	public static void logout(String uuid){
		try {
			Requester.doRequest("device/logout", true, generateUUIDHash(uuid));
		} catch (IOException e) {}
	}
	
	/**
	 * A new map is needed per call because Requester adds an authenticity token to whatever map it
	 * is given.
	 */
	private static HashMap<String, String> generateUUIDHash(String uuid){
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("uuid", uuid);
		return map;
	}
}
