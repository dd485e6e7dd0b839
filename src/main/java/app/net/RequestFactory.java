/*
 * Builds the ordered list of ServiceRequest objects that one RequestSequencer run executes, one
 * method per operation, each call bound to its URL from ApiUrls. Four operations send a single
 * call. The other four pair a first call, with startDelay 0, with a follow-up call that has
 * startDelay 100. The sequencer starts index 0 directly, so only the follow-up's startDelay is
 * ever applied, and every service waits 3000 ms before each retry.
 */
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
 * Each method builds the ordered list one sequencer run will execute. setDelays(x, 3000) means x
 * ms before this service when advancing to it and 3000 ms before each retry.
 */
public class RequestFactory {

    public static ArrayList<ServiceRequest> createDeleteManualEventsRequests(HashMap<String, String> params){
        ArrayList<ServiceRequest> services = new ArrayList<>();

        ServiceRequest deleteManualEventsService = new DeleteManualEventsRequest(ApiUrls.deleteEventiManualiUrl);
        // A null body leaves the empty params map from the constructor in place, so only the
        // headers map is set.
        deleteManualEventsService.setParams(params, null);
        deleteManualEventsService.setDelays(100, 3000);

        services.add(deleteManualEventsService);

        return services;
    }

    public static ArrayList<ServiceRequest> createCheckUserEmailRequests(HashMap<String, String> params){
        ArrayList<ServiceRequest> services = new ArrayList<>();

        ServiceRequest checkUserEmailService = new CheckUserEmailRequest(ApiUrls.checkUserEmailUrl);
        checkUserEmailService.setParams(params, null);
        checkUserEmailService.setDelays(100, 3000);

        services.add(checkUserEmailService);

        return services;
    }

    public static ArrayList<ServiceRequest> createInsertManualEventsRequests(HashMap<String, String> params){
        ArrayList<ServiceRequest> services = new ArrayList<>();

        ServiceRequest insertManualEventsService = new InsertManualEventsRequest(ApiUrls.insertEventiManualiUrl);
        insertManualEventsService.setParams(params, null);
        insertManualEventsService.setDelays(100, 3000);

        services.add(insertManualEventsService);

        return services;
    }

    public static ArrayList<ServiceRequest> createNotificationsRequests(HashMap<String, String> params){
        ArrayList<ServiceRequest> services = new ArrayList<>();

        ServiceRequest accountNotificationsService = new AccountNotificationsRequest(ApiUrls.notificheAccountUrl);
        accountNotificationsService.setParams(params, null);
        accountNotificationsService.setDelays(100, 3000);

        services.add(accountNotificationsService);

        return services;
    }

    public static ArrayList<ServiceRequest> createUpdateFlagRequests(HashMap<String, String> params){
        ArrayList<ServiceRequest> services = new ArrayList<>();

        ServiceRequest updateFlag = new UpdateFlagRequest(ApiUrls.updateGestioneFlagUrl);
        updateFlag.setParams(params, null);
        // The flag update runs first. Because the sequencer reports the result of the last
        // service, a successful run delivers the notifications response, not the flag update's
        // response.
        updateFlag.setDelays(0, 3000);

        ServiceRequest accountNotificationsService = new AccountNotificationsRequest(ApiUrls.notificheAccountUrl);
        accountNotificationsService.setParams(params, null);
        accountNotificationsService.setDelays(100, 3000);

        services.add(updateFlag);
        services.add(accountNotificationsService);

        return services;
    }

    /**
     * The tShift call runs only after the check succeeds; a failing check is retried on its own
     * until the sequencer's retry limit is reached.
     */
    public static ArrayList<ServiceRequest> createCheckRequests(HashMap<String, String> params){
        ArrayList<ServiceRequest> services = new ArrayList<>();

        ServiceRequest checkTShiftService = new CheckTShiftRequest(ApiUrls.checkTShiftUrl);
        checkTShiftService.setParams(params, null);
        checkTShiftService.setDelays(0, 3000);

        ServiceRequest tShiftElaborataService = new TShiftRequest(ApiUrls.tShiftUrl);
        tShiftElaborataService.setParams(params, null);
        tShiftElaborataService.setDelays(100, 3000);

        services.add(checkTShiftService);
        services.add(tShiftElaborataService);

        return services;
    }

    /**
     * Same pattern as the check list, except that the follow-up after a successful check is the
     * heartbeat refresh.
     */
    public static ArrayList<ServiceRequest> createRefreshRequests(HashMap<String, String> params){
        ArrayList<ServiceRequest> services = new ArrayList<>();

        ServiceRequest checkTShiftService = new CheckTShiftRequest(ApiUrls.checkTShiftUrl);
        checkTShiftService.setParams(params, null);
        checkTShiftService.setDelays(0, 3000);

        ServiceRequest refreshTShiftService = new RefreshTShiftRequest(ApiUrls.refreshHeartbeatUrl);
        refreshTShiftService.setParams(params, null);
        refreshTShiftService.setDelays(100, 3000);

        services.add(checkTShiftService);
        services.add(refreshTShiftService);

        return services;
    }

    /**
     * Both services receive the same headers and body map objects, so a change to either map
     * affects both requests.
     */
    public static ArrayList<ServiceRequest> createSetTShiftRequests(HashMap<String, String> params, HashMap<String, Object> body){
        ArrayList<ServiceRequest> services = new ArrayList<>();

        ServiceRequest setTShiftService = new SetTShiftRequest(ApiUrls.setTShiftUrl);
        setTShiftService.setParams(params, body);
        setTShiftService.setDelays(0, 3000);

        ServiceRequest tShiftElaborataService = new TShiftRequest(ApiUrls.tShiftUrl);
        tShiftElaborataService.setParams(params, body);
        tShiftElaborataService.setDelays(100, 3000);

        services.add(setTShiftService);
        services.add(tShiftElaborataService);

        return services;
    }

}
