/*
 * Loads the signed-in user's account record from the server and copies it into the client's login
 * state: user name, password, role flags, tear sheet, brokerage setup and terms acceptance. init
 * fetches it when a user is present, and update fetches it again lazily when needsUpdate is set. A
 * status above 1 ends the login with a LoginEx, and terms not yet accepted bring up a dialog on
 * the rendering thread. A failed fetch clears the service and is raised again as a LoginEx.
 */
package eye.client.service.stock;

import eye.client.connection.ClientConnectionService;
import eye.client.service.ClientAuthService;
import eye.data.stock.StockData;
import eye.page.stock.DataEditorPage;
import eye.page.stock.EyeRef;
import eye.page.stock.HoldingPage;
import eye.page.stock.NavService;
import eye.service.AuthService;
import eye.service.EyeService;
import eye.service.integration.BrokerageService;
import eye.swing.S;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;
import eye.util.EncryptUtil;
import eye.util.LoginEx;
import eye.util.logging.Log;
import eye.util.logging.LogConfig;
import eye.util.swing.BrowserUtil;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;

import javax.swing.JOptionPane;

public class EqClientAuthService extends ClientAuthService {
    /**
     * Registered as a lock in addLocks and submitted once the terms are accepted.
     */
    private static final String TASK_SAVE_ACCEPTED = "AccountControl/saveAcceptedTerms";

    /**
     * Cached by getUserTearSheet; tearSheetId is the raw id from the last fetch.
     */
    private EyeRef tearSheet;
    /**
     * Read by update and cleared at the start of doFetch.
     */
    public boolean needsUpdate;

    public EyeRef myAccount;
    public String brokerage;
    public boolean isBrokerageAccount;
    private boolean isStudent;
    public boolean isProfessor;

    private Number tearSheetId;

    public static EqClientAuthService get() {
        EqClientAuthService instance = Env.get().getService(EqClientAuthService.class);
        // getService can return null; only this assertion checks for it.
        assert instance != null : "Should not access Auth Service before started";
        return instance;
    }

    public void acceptTerms() {
        String terms = StockData.getTerms();
        int showConfirmDialog = JOptionPane.showConfirmDialog(S.root, terms,
                "Accept Terms and Conditions?", JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        // 0 is JOptionPane.YES_OPTION; No or closing the dialog shows a contact notice and then
        // ends the JVM.
        if (showConfirmDialog == 0) {
            return;
        }
        JOptionPane
        .showMessageDialog(
                S.root,//
                "Please feel free to contact support@stockdesk.example with any questions you have about the terms and conditions. \n"
                        + "Once accepted, you will be able to use Stock Desk.");
        System.exit(0);
    }

    public void checkAdmin(String name) {
        if (name != null) {
            // A null name, or any name outside the fixed set, clears admin rights.
            adminAccount = name.equals("test") || name.equals("Global") || name.equals("support@stockdesk.example");
        } else {
            adminAccount = false;
        }
    }

    public EyeRef getUserTearSheet() {
        NavService s = NavService.get();
        if (tearSheet != null) {
            return tearSheet;
        }
        if (tearSheetId != null) {
            tearSheet = s.ensureRef(tearSheetId.longValue());
        }
        // The synopsis fallback is not cached, so a later call still tries tearSheet and
        // tearSheetId first.
        if (tearSheet == null) {
            return s.ensureSynopsisRef();
        }

        return tearSheet;
    }

    public boolean isDebuggingAccount() {
        if (userName == null) {
            return false;
        }
        // Admins always count; other users are checked against the space-separated names, with a
        // space added so that the name is matched against space-ended entries.
        if (adminAccount) {
            return true;
        }
        return ("UserOne "//
                + "user.two@mail.example "//
                + "UserFour "//
                + "UserThree "//
                + "userfive@mail.example "//
                + "userthree@mail.example "//
                + "UserSix "//
                + "userseventest "//
        ).contains(userName + " ")//
        || userName.contains("stockdesk.example");
    }

    public boolean isStudent() {
        return isStudent;
    }

    public void loginViaBrokerage(EyeRecord response) {
        // Applies the account record first, then requires the brokerage name and the encrypted
        // password, which is passed through EncryptUtil.decrype before reaching HoldingPage.
        this.updateFromFetch(response);

        String encrypted = (String) response.require("password");
        String decrypt = EncryptUtil.decrype(encrypted);
        String brokerageLabel = (String) response.require("name");
        HoldingPage.configureAccount(brokerageLabel, decrypt);
    }

    public void setTearSheet(EyeRef ref) {
        tearSheet = ref;
    }

    @Override
    public void update() {
        // Admin status is worked out again on each call; a fetch happens only when a user is known
        // and needsUpdate is set.
        checkAdmin(userName);
        if (userName != null) {
            if (needsUpdate) {
                runLazy("update!", new Runnable() {
                    public void run() {
                        EqClientAuthService.this.doFetch();
                    }
                });
            }
        }
    }

    public void updateFromFetch(EyeRecord response) {

        Boolean isMoneyManager = (Boolean) response.get("isMoneyManager");
        if (isMoneyManager != null && isMoneyManager == Boolean.TRUE) {
            // Only ever turned on here; a false or missing flag leaves the current setting.
            setInstitutional(true);
        }
        // Both flags are unboxed, so the reply must carry them.
        isStudent = (Boolean) response.get("isStudent");
        isProfessor = (Boolean) response.get("isProfessor");
        myAccount = new EyeRef(response, EyeType.account);
        String label = response.getName();
        setUserName(label);
        String password = (String) response.get("encryptedPassword");
        if (password != null) {
           setPassword(EncryptUtil.decrype(password));
        }
        int status = (Integer) response.require("status");
        // 0 and 1 pass; 100 sends the user to the account page, and any other higher status opens
        // the pricing page. Both throw, so nothing after this block runs.
        if (status > 1) {
            // The rendering service can be absent, for example during start-up.
            if (Env.getRenderingService() != null) {
                Env.getRenderingService().sendToBack();
            }
            if (status == 100) {
                ClientConnectionService.websiteLogin("myAccount");
                throw new LoginEx(
                        "Your account has a problem. Please go to www.stockdesk.example/myaccount to fix it");
            } else {
                BrowserUtil.launch("https://www.stockdesk.example/stock-desk-pricing/");
                throw new LoginEx(
                        "You need a new subscription to restore your account, go to https://www.stockdesk.example/stock-desk-pricing/.\n "
                                + "Please contact support@stockdesk.example if you have any questions");
            }

        }

        tearSheetId = (Number) response.get(DataEditorPage.TEAR_SHEET);
        Log.config("Auth assigned from " + hashCode(), "auth");
        setUserLabel(myAccount.recordLabel);
        brokerage = (String) response.get("brokerage");
        BrokerageService.configure(brokerage);
        // Only whether the key is present matters, not its value.
        isBrokerageAccount = (String) response.get("brokerageAccount") != null;
        boolean acceptedTerms = (Boolean) response.require("acceptedTerms");
        // Admins skip the terms. The save is submitted only after acceptTerms returns, because
        // declining exits the JVM.
        if (!acceptedTerms && !AuthService.get().isAdminUser()) {
            RenderingService.get().runOnRenderingThread(new Runnable() {

                            public void run() {
                                acceptTerms();
                                ClientConnectionService.get().submitAction(TASK_SAVE_ACCEPTED,
                                        EqClientAuthService.this);

                            }
                        }, true);
        }
    }

    @Override
    protected void addLocks() {
        super.addLocks();
        new EyeService.MyLock(TASK_SAVE_ACCEPTED);
    }

    protected void doFetch() {
        // Cleared before the request, so a failed fetch is not retried by update.
        needsUpdate = false;

        final String task = "AccountControl/loadUserPrefs";

        Env.getConnectionService().ready();
        Log.config("Auth:start", "auth");
        EyeRecord response = null;

        try {
            response = Env.getConnectionService().get(task, null);
        } catch (Throwable t) {
            Log.warning(t);
            this.clear();

            // The original error is kept as the cause of the LoginEx.
            throw new LoginEx(t.getMessage(), t);
        }

        updateFromFetch(response);

    }

    @Override
    protected void init() {
        // Logging is set up before the base init runs.
        LogConfig.configure();
        super.init();
        if (isUserPresent()) {
            doFetch();
            // Runs after the fetch, which sets userName.
            checkAdmin(userName);
        } else {
            Log.config("No user found", "auth");
        }
    }
}
