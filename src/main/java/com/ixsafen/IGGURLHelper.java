/*
 * Builds endpoint URLs by choosing a host prefix from the platform reported by
 * IGGSDK.sharedInstance(). M176 selects the alt-platform hosts and every other value the
 * main-platform hosts. The platform is read on every call, so the URLs follow any change to it.
 */
package com.ixsafen;

public class IGGURLHelper {
    public static String getDeviceRegisterAPI(String URI) {
        String prefix;
        if (IGGSDK.sharedInstance().getPlatform() == IGGSDKConstant.IGGPlatform.M176) {
            prefix = "https://pay.alt-platform.example";
        } else {
            prefix = "https://push.main-platform.example";
        }

        // The argument is appended verbatim with no separator added.
        return prefix.concat(URI);
    }


    public static String getCGIURL(String URI) {
        String prefix;
        if (IGGSDK.sharedInstance().getPlatform() == IGGSDKConstant.IGGPlatform.M176) {
            prefix = "https://cgi.alt-platform.example:9000";
        } else {
            prefix = "https://cgi.main-platform.example:9000";
        }

        return prefix.concat(URI);
    }


    public static String getAppConfigURL(String name, IGGSDKConstant.IGGAppConfigContentFormat format) {
        String prefix;
        if (IGGSDK.sharedInstance().getPlatform() == IGGSDKConstant.IGGPlatform.M176) {
            prefix = "https://config.alt-platform.example";
        } else {
            prefix = "https://config.main-platform.example";
        }

        String extensionPart  = "";

        // Only JSON and XML add an extension, and any other format leaves the name bare. Example:
        // name "items" with JSON gives prefix/appconf/gameId/items.json.
        switch (format) {
            case JSON:
                extensionPart  =  ".json";
                break;
            case XML:
                extensionPart  = ".xml";
                break;
        }

        return String.format("%s/appconf/%s/%s%s", prefix,
                IGGSDK.sharedInstance().getGameId(), name,
                extensionPart);
    }

    /**
     * Takes no argument, because the whole product endpoint is fixed per platform.
     */
    public static String getProductAPI() {
        String prefix;
        if (IGGSDK.sharedInstance().getPlatform() == IGGSDKConstant.IGGPlatform.M176) {
            prefix = "https://pay.alt-platform.example/api/get_game_card.php";
        } else {
            prefix = "https://pay-fb.main-platform.example/api/get_game_card.php";
        }

        return prefix;

    }
}
