package com.syvitia.sdk.service;

import com.ixsafen.IGGError;
import com.ixsafen.IGGSDKConstant;
import com.ixsafen.IGGService;
import com.ixsafen.IGGURLHelper;

import org.apache.http.HttpStatus;

/**
 * Loads the game's app config files from the config server.
 */
public class IGGAppConfigService extends IGGService {

    public interface AppConfigListener {
        void onAppConfigLoadFinished(IGGError error, IGGAppConfig appconfig);
    }

    /**
     * DEFAULT reads the JSON file and, where that is not there, the XML file. A config that cannot
     * be loaded gives an error and a null config.
     */
    public void load(final String name, IGGSDKConstant.IGGAppConfigContentFormat format, final AppConfigListener listener) {
        if (format == IGGSDKConstant.IGGAppConfigContentFormat.DEFAULT) {
            load(name, IGGSDKConstant.IGGAppConfigContentFormat.JSON, new AppConfigListener() {
                @Override
                public void onAppConfigLoadFinished(IGGError error, IGGAppConfig appconfig) {
                    if (appconfig != null)
                        listener.onAppConfigLoadFinished(error, appconfig);
                    else
                        load(name, IGGSDKConstant.IGGAppConfigContentFormat.XML, listener);
                }
            });
            return;
        }
        getRequest(IGGURLHelper.getAppConfigURL(name, format), null, new GeneralRequestListener() {
            @Override
            public void onGeneralRequestFinished(IGGError error, Integer statusCode, String responseString) {
                if (error.isOccurred())
                    listener.onAppConfigLoadFinished(error, null);
                else if (statusCode != HttpStatus.SC_OK)
                    listener.onAppConfigLoadFinished(IGGError.remoteError(null), null);
                else
                    listener.onAppConfigLoadFinished(error, new IGGAppConfig(responseString));
            }
        });
    }
}
