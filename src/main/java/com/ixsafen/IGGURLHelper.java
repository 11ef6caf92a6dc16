package com.ixsafen;

public class IGGURLHelper {
    public static String getDeviceRegisterAPI(String URI) {
        String prefix;
        if (IGGSDK.sharedInstance().getPlatform() == IGGSDKConstant.IGGPlatform.M176) {
            prefix = "http://pay.alt-platform.example";
        } else {
            prefix = "http://push.main-platform.example";
        }

        return prefix.concat(URI);
    }


    public static String getCGIURL(String URI) {
        String prefix;
        if (IGGSDK.sharedInstance().getPlatform() == IGGSDKConstant.IGGPlatform.M176) {
            prefix = "http://cgi.alt-platform.example:9000";
        } else {
            prefix = "http://cgi.main-platform.example:9000";
        }

        return prefix.concat(URI);
    }


    public static String getAppConfigURL(String name, IGGSDKConstant.IGGAppConfigContentFormat format) {
        String prefix;
        if (IGGSDK.sharedInstance().getPlatform() == IGGSDKConstant.IGGPlatform.M176) {
            prefix = "http://config.alt-platform.example";
        } else {
            prefix = "http://config.main-platform.example";
        }

        String extensionPart  = "";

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

    public static String getProductAPI() {
        String prefix;
        if (IGGSDK.sharedInstance().getPlatform() == IGGSDKConstant.IGGPlatform.M176) {
            prefix = "http://pay.alt-platform.example/api/get_game_card.php";
        } else {
            prefix = "http://pay-fb.main-platform.example/api/get_game_card.php";
        }

        return prefix;

    }
}
