package app.net;

/**
 * Derived URLs are built once from BASE_URL when the class loads. Reassigning BASE_URL later does
 * not change them. BASE_URL is the lansavex.baseUrl system property when one is set.
 */
public class ApiUrls {
    public static String BASE_URL = System.getProperty("lansavex.baseUrl", "https://www.service.example/app/");

    /**
     * ApiClient compares response URLs to this exact string when deciding whether to store a
     * session cookie.
     */
    public static String indexWaUrl = BASE_URL + "indexWA.php";
    public static String authAppUrl = BASE_URL + "auth/authApp.php";
    public static String tShiftUrl = BASE_URL + "getTShift_.php";

    public static String authWaUrl = BASE_URL + "auth/authWA.php";
    public static String checkTShiftUrl = BASE_URL + "checkTShift_.php";
    public static String refreshHeartbeatUrl = BASE_URL + "refreshHeartbeatTShift_.php";
    public static String setTShiftUrl = BASE_URL + "setTShift_.php";

    public static String updateGestioneFlagUrl = BASE_URL + "updateGestioneFlag_.php";
    public static String notificheAccountUrl = BASE_URL + "getNotificheAccount_.php";


    public static String checkUserEmailUrl = BASE_URL + "checkUserEmail_.php";
    public static String insertEventiManualiUrl = BASE_URL + "insertEventiManuali_.php";
    public static String deleteEventiManualiUrl = BASE_URL + "deleteEventiManuali_.php";
}
