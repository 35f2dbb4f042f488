/*
 * Callback through which each live-event JSON reply is delivered on the main thread.
 */
package bcs.dms.live_events;

import org.json.JSONObject;

public interface LiveEventListener
{
	public void handleResponse(JSONObject event);
}
