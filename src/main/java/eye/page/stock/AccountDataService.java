/*
 * Turns account-page operations into named server tasks. Changes (add, delete, import, rename,
 * reset) go through submitAction with a record and local args. Course queries use doEagerAction
 * and return their result directly, and available-record lookups run lazily and deliver into a
 * ClientResponse. Each task name gets a lock in addLocks, and saves also refresh the client auth
 * service from the saved record.
 */
package eye.page.stock;

import eye.client.connection.ClientResponse;
import eye.client.service.stock.EqClientAuthService;
import eye.client.yaml.HasAccountDataService;
import eye.service.AuthService;
import eye.service.EyeService;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.vodel.page.Env;

import java.util.Map;

public class AccountDataService extends HasAccountDataService<AccountPage> {

    /**
     * Task names also serve as lock keys, and each one here has a matching MyLock created in
     * addLocks.
     */
    private static final String TASK_RECORD = "record";
    private static final String TASK_RESET_DB = "resetDB";
    private static final String TASK_REPLACE_CAT = "replaceCat";
    private static final String TASK_IMPORT_OBJECT = "importObject";
    private static final String TASK_DELETE_ACCOUNT = "deleteAccount";
    private static final String TASK_ADD_ACCOUNT = "addAccount";
    private static final String TASK_JOIN_COURSE = "joinCourse";
    private static final String TASK_GET_COURSES = "getCourses";

    /**
     * Casts the environment's current data service, so this works only while an AccountDataService
     * is installed and otherwise throws ClassCastException.
     */
    public static AccountDataService get() {
        return (AccountDataService) Env.getDataService();
    }

    public void addAccount(String name, String label, String description,
                           String password) {
        EyeRecord r = new EyeRecord();
        r.setName(name);
        r.setLabel(label);
        r.setDescription(description);
        r.set("password", password);
        submitAction(TASK_ADD_ACCOUNT, r, createLocalArgs());
    }

    public String buy(String code) {
        return null;
    }

    public String clearAlert() {
        return null;
    }

    @Override
    public EyeRecord createUpdateRecord() {
        // Stamps the signed-in user's name from AuthService onto the base update record.
        EyeRecord r = super.createUpdateRecord();
        r.setName(AuthService.get().getUserName());
        return r;
    }

    @Override
    public void delete() {
        // No deletion happens here; the user only receives a report message.
        Env.getRenderingService().report(
                "Currently, you must email support at support@vendor.example "
                        + "to delete an account");
    }

    public void deleteAccount(String name) {
        Map<String, String> args = createLocalArgs();
        // No record is sent; the account name travels in the args under "account".
        assert name != null;
        args.put("account", name);
        submitAction(TASK_DELETE_ACCOUNT, null, args);
    }

    public final void getAvailableRecords(EyeType type, ClientResponse response) {
        getAvailableRecords(type.name(), response);
    }

    public void getAvailableRecords(final String dataType,
                                    final ClientResponse response) {
        assert dataType != null;
        // The lookup runs lazily under the TASK_RECORD lock, off the caller's path, and reaches
        // the caller only through the ClientResponse.
        runLazy(TASK_RECORD, new Runnable() {

            @Override
            public void run() {
                Map<String, String> params = createParams();
                params.put("dataType", dataType);
                EyeRecord result = connection.get(
                        root + "getAvailableRecords", params);
                // The result is stored on the response before dispatch, because in the
                // rendering-thread case the response object itself is handed over and must read it
                // from there.
                response.response = result;
                if (response.useDispatchThread()) {
                    Env.getRenderingService().runOnRenderingThread(response,
                            true);
                } else {
                    response.onComplete(result);
                }
            }
        });
    }

    public EyeTable getCourses() {
        EyeRecord result = doEagerAction(TASK_GET_COURSES, null, createLocalArgs());
        // The eager result is expected to carry a "listings" table, which is returned unchanged.
        EyeTable usage = (EyeTable) result.require("listings");
        return usage;
    }

    public void importObject(EyeType type, String yamlString) {
        Map<String, String> params = createLocalArgs();
        params.put("dataType", type.name());
        // The YAML text is parsed into a record before submission, and the type name goes in the
        // args as "dataType".
        submitAction(TASK_IMPORT_OBJECT, EyeRecord.load(yamlString), params);
    }

    public EyeRecord joinCourse(String code, String alias) {
        Map<String, String> args = createLocalArgs();
        // The code must be non-null and is trimmed; a null alias leaves "studentId" out of the
        // args entirely.
        args.put("course", code.trim());
        if (alias != null) {
            args.put("studentId", alias.trim());
        }
        EyeRecord r = doEagerAction(TASK_JOIN_COURSE, null, args);
        return r;
    }

    public void renameCat(String key, String value) {
        EyeRecord data = new EyeRecord();
        // The old category key goes as "current" and the new one as "rename" under the replaceCat
        // task.
        data.set("current", key);
        data.set("rename", value);
        submitAction(TASK_REPLACE_CAT, data, createLocalArgs());
    }

    public void resetDB() {
        submitAction(TASK_RESET_DB, null, createLocalArgs());
    }

    @Override
    protected void addLocks() {
        // Base locks are added first, then one lock for each task name declared above; the locks
        // are not kept in fields.
        super.addLocks();
        new EyeService.MyLock(TASK_RESET_DB);
        new EyeService.MyLock(TASK_REPLACE_CAT);
        new EyeService.MyLock(TASK_IMPORT_OBJECT);
        new EyeService.MyLock(TASK_DELETE_ACCOUNT);
        new EyeService.MyLock(TASK_ADD_ACCOUNT);
        new EyeService.MyLock(TASK_RECORD);
        new EyeService.MyLock(TASK_JOIN_COURSE);
        new EyeService.MyLock(TASK_GET_COURSES);
    }

    @Override
    protected EyeRecord doSave(EyeRecord r) {
        r = super.doSave(r);
        // Passes the saved record to the auth service's updateFromFetch so the account data held
        // there reflects the save.
        EqClientAuthService.get().updateFromFetch(r);
        return r;
    }
}
