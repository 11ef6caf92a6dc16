/*
 * Checks an incident and, if all its fields are filled, sends it with the app version, data-centre
 * name and the game and IGG ids to the cgi server's save_incident endpoint. The outcome goes to
 * IncidentListener: a failed check calls it directly with no request, otherwise the CGIRequest
 * callback maps the error to a code.
 */
package com.syvitia.sdk.incident;

import android.text.TextUtils;

import com.ixsafen.IGGError;
import com.ixsafen.IGGSDK;
import com.ixsafen.IGGSDKConstant;
import com.ixsafen.IGGService;
import com.ixsafen.IGGURLHelper;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Files incidents with the cgi server.
 */
public class IGGIncidentCollector extends IGGService {

    /**
     * Codes: "0" stored; 101, 102, 103 an empty title, description or type; 105 the request
     * failed; 106 the server refused the incident.
     */
    public interface IncidentListener {
        void onFinished(boolean isSuccess, String code, String message);
    }

    public void saveIncident(IGGIncident incident, String appVersion, IGGSDKConstant.IGGIDC idc, final IncidentListener listener) {
        // TextUtils.isEmpty treats null like "", and the checks stop at the first empty field, so
        // a missing title gives 101 whatever the other fields hold.
        if (TextUtils.isEmpty(incident.getTitle())) {
            listener.onFinished(false, "101", "The title is empty");
        } else if (TextUtils.isEmpty(incident.getDescription())) {
            listener.onFinished(false, "102", "The description is empty");
        } else if (TextUtils.isEmpty(incident.getType())) {
            listener.onFinished(false, "103", "The type is empty");
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("title", incident.getTitle());
            params.put("description", incident.getDescription());
            params.put("type", incident.getType());
            params.put("version", appVersion);
            // Sends the constant's declared name; a null idc throws here before any request.
            params.put("idc", idc.name());
            params.put("g_id", IGGSDK.sharedInstance().getGameId());
            // The IGG id comes from the IGGSDK settings rather than the account session and is
            // null until setIggId has been called.
            params.put("iggid", IGGSDK.sharedInstance().getIggid());
            CGIRequest(IGGURLHelper.getCGIURL("/api/save_incident.php"), params, new CGIRequestListener() {
                @Override
                public void onCGIRequestFinished(IGGError error, JSONObject result, String responseString) {
                    // SYSTEM is tested before isOccurred, so a system error always gives 105 and
                    // any other error gives 106.
                    if (error.getType() == IGGError.Type.SYSTEM)
                        listener.onFinished(false, "105", "The request failed");
                    else if (error.isOccurred())
                        listener.onFinished(false, "106", "The server refused the incident");
                    else
                        listener.onFinished(true, "0", "Stored");
                }
            });
        }
    }
}
