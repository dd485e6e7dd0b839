package app.net;

import java.util.ArrayList;
import java.util.HashMap;

import app.service.AccountNotificationsRequest;
import app.service.CheckTShiftRequest;
import app.service.CheckUserEmailRequest;
import app.service.DeleteManualEventsRequest;
import app.service.InsertManualEventsRequest;
import app.service.RefreshTShiftRequest;
import app.service.SetTShiftRequest;
import app.service.TShiftRequest;
import app.service.UpdateFlagRequest;

/**
 * Each method builds the ordered list one sequencer run will execute. setPaging(x, 3000) means x
 * ms before this service when advancing to it and 3000 ms before each retry.
 */
public class RequestFactory {

    public static ArrayList<ServiceRequest> createAuthRequests(HashMap<String, String> params){
        ArrayList<ServiceRequest> services = new ArrayList<>();

        ServiceRequest authService = new DeleteManualEventsRequest(ApiUrls.deleteEventiManualiUrl);
        authService.setParams(params, null);
        // Single-service list, so the 100 is never used as a delay; only the 3000 ms retry delay
        // applies.
        authService.setPaging(100, 3000);

        services.add(authService);

        return services;
    }

    public static ArrayList<ServiceRequest> createLoginRequests(HashMap<String, String> params){
        ArrayList<ServiceRequest> services = new ArrayList<>();

        ServiceRequest checkUserEmailService = new CheckUserEmailRequest(ApiUrls.checkUserEmailUrl);
        checkUserEmailService.setParams(params, null);
        checkUserEmailService.setPaging(100, 3000);

        services.add(checkUserEmailService);

        return services;
    }

    public static ArrayList<ServiceRequest> createIndexRequests(HashMap<String, String> params){
        ArrayList<ServiceRequest> services = new ArrayList<>();

        ServiceRequest indexService = new InsertManualEventsRequest(ApiUrls.insertEventiManualiUrl);
        indexService.setParams(params, null);
        indexService.setPaging(100, 3000);

        services.add(indexService);

        return services;
    }

    public static ArrayList<ServiceRequest> createTShiftRequests(HashMap<String, String> params){
        ArrayList<ServiceRequest> services = new ArrayList<>();

        ServiceRequest tShiftService = new AccountNotificationsRequest(ApiUrls.notificheAccountUrl);
        tShiftService.setParams(params, null);
        tShiftService.setPaging(100, 3000);

        services.add(tShiftService);

        return services;
    }

    public static ArrayList<ServiceRequest> createStatusRequests(HashMap<String, String> params){
        ArrayList<ServiceRequest> services = new ArrayList<>();

        // Starts immediately; a failure is retried every 3000 ms. Twenty failures in a row end the
        // run, after about 19 × 3000 = 57 s of waiting.
        ServiceRequest updateFlag = new UpdateFlagRequest(ApiUrls.updateGestioneFlagUrl);
        updateFlag.setParams(params, null);
        updateFlag.setPaging(0, 3000);

        // Starts 100 ms after updateFlag succeeds.
        ServiceRequest tShiftService = new AccountNotificationsRequest(ApiUrls.notificheAccountUrl);
        tShiftService.setParams(params, null);
        tShiftService.setPaging(100, 3000);

        services.add(updateFlag);
        services.add(tShiftService);

        return services;
    }

    public static ArrayList<ServiceRequest> createCheckRequests(HashMap<String, String> params){
        ArrayList<ServiceRequest> services = new ArrayList<>();

        ServiceRequest checkTShiftService = new CheckTShiftRequest(ApiUrls.checkTShiftUrl);
        checkTShiftService.setParams(params, null);
        checkTShiftService.setPaging(0, 3000);

        ServiceRequest tShiftElaborataService = new TShiftRequest(ApiUrls.tShiftUrl);
        tShiftElaborataService.setParams(params, null);
        tShiftElaborataService.setPaging(100, 3000);

        services.add(checkTShiftService);
        services.add(tShiftElaborataService);

        return services;
    }

    public static ArrayList<ServiceRequest> createRefreshRequests(HashMap<String, String> params){
        ArrayList<ServiceRequest> services = new ArrayList<>();

        ServiceRequest checkTShiftService = new CheckTShiftRequest(ApiUrls.checkTShiftUrl);
        checkTShiftService.setParams(params, null);
        checkTShiftService.setPaging(0, 3000);

        ServiceRequest refreshTShiftService = new RefreshTShiftRequest(ApiUrls.refreshHeartbeatUrl);
        refreshTShiftService.setParams(params, null);
        refreshTShiftService.setPaging(100, 3000);

        services.add(checkTShiftService);
        services.add(refreshTShiftService);

        return services;
    }

    /**
     * Both services get the same params and body maps.
     */
    public static ArrayList<ServiceRequest> createSetRequests(HashMap<String, String> params, HashMap<String, Object> body){
        ArrayList<ServiceRequest> services = new ArrayList<>();

        ServiceRequest setTShiftService = new SetTShiftRequest(ApiUrls.setTShiftUrl);
        setTShiftService.setParams(params, body);
        setTShiftService.setPaging(0, 3000);

        ServiceRequest tShiftElaborataService = new TShiftRequest(ApiUrls.tShiftUrl);
        tShiftElaborataService.setParams(params, body);
        tShiftElaborataService.setPaging(100, 3000);

        services.add(setTShiftService);
        services.add(tShiftElaborataService);

        return services;
    }

}
