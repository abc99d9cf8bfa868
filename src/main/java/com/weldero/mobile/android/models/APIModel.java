package com.weldero.mobile.android.models;

/**
 * Simplified REST API model: each endpoint is the fixed part of a URL, with the API version
 * as its leading path segment where one applies.
 */
public class APIModel {

    /** Key for the request version in the POST data */
    public static final String REQUEST_VERSION = "version";

    /** The default API version. This is the version that we expect to have by default. */
    public static final String defaultApiVersion = "v3";

    /** API version 4 - version that will be used to access new API*/
    public static final String API_VERSION_4 = "v4";
    
    /** API endpoint for client login via OTDS credentials */
    public static final String gatewayLoginEndpoint = "/" + defaultApiVersion + "/admin/auth";

    /** API endpoint for retrieving the OTDS login URL */
    public static final String otdsUrlEndpoint = "/" + defaultApiVersion + "/admin/auth/loginurl";

    /** API endpoint for retrieving the runtime version string */
    public static final String gatewayVersionEndpoint = "/version/api";
	
	/** API endpoint for getting the list of apps */
    public static final String appListEndpoint = "/" + defaultApiVersion + "/admin/apps";
    
    /** API endpoint for a single app, addressed by its name */
    public static final String appEndpoint = "/" + defaultApiVersion + "/admin/apps/{appname}";
    
    /** API endpoint for client update. PUT verb is used to update an existing client */
    public static final String gatewayClientUpdatePutEndpoint = "/" + defaultApiVersion + "/admin/clients/{clientId}";
    
    /** API endpoint for client update. POST verb is used to create a new client */
    public static final String gatewayClientUpdatePostEndpoint = "/" + defaultApiVersion + "/admin/clients";

    /** API endpoint for managed devices */
    public static final String mdmPolicyEndpoint = "/" + defaultApiVersion + "/mobile/mdm/policy";

    /** URL for message acknowledgement */
    public static final String mobileMessageAcknowledgeEndpoint = "/" + API_VERSION_4 + "/mobile/messaging/acknowledge";

    /** URL for the device token */
    public static final String mobileTokenEndpoint = "/" + API_VERSION_4 + "/mobile/messaging/{clientid}/tokens";

    /** For additional query and filters */
    public static final String appListQuery = "?type=mobile&platform=ANDROID";

    /** API endpoint for notifications */
    public static final String notificationsEndpoint = "/" + defaultApiVersion + "/notifications";

    /** Query for specifying the client ID. */
    public static final String notificationsQuery =  "?clientID=";

    /** Query start for specifying the start timestamp of retrieved notifications. */
    public static final String notificationsStartQuery =  "&since=";
    
    /** Query specifying whether we want the short polling or long polling features enabled. */
    public static final String notificationsShortPoll =  "&shortPoll=true";
}
