/*
 * Base for Swing pages whose record belongs to an account. createVodel builds the subclass's
 * summary, then the account text box and a security note. conf installs a mock auth service when
 * there is no UI, or the client auth service otherwise, and then ensures the fetch, navigation and
 * help services. Loading a record compares its owner account with the logged-in account to decide
 * whether the page is only browsing, which changes the title. doRun turns login failures into a
 * login page, and other errors into either a return home or a logout.
 */
package eye.page.stock;

import eye.EyeOptions;
import eye.client.service.stock.EqClientAuthService;
import eye.client.service.stock.HelpService;
import eye.client.service.stock.MockEqClientAuthService;
import eye.page.SwingPage;
import eye.service.AuthService;
import eye.service.ServiceEnv;
import eye.transfer.FetchService;
import eye.util.ExceptionUtil;
import eye.util.LoginEx;
import eye.util.logging.Log;
import eye.vodel.common.StringVodel;
import eye.vodel.common.TextBoxVodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.term.PageSummaryVodel;

public abstract class HasAccountPage<GSummary extends PageSummaryVodel> extends SwingPage {
  /**
   * Assigned by configureAccount during createVodel. getOwnerAccount, setRecordAccount,
   * onLoadRecord and onNewRecord dereference it, so createVodel must run first.
   */
  private StringVodel recordAccount;
  public GSummary summary;
  public EqWizard wizard;
  public SecNoteVodel secNote;
  public HasAccountPage() {
    setLabel("New");
  }
  @Override
  public void doRestore() {
    super.doRestore();
    NavService.get().maybeUpdate();
  }
  public void doUpdateChildPage(HasAccountPage childPage) {}
  @Override
  public String getLabel() {
    // Falls back to the summary's label box only when the inherited label is null and a summary
    // with a label box exists.
    if (super.getLabel() == null && summary != null && summary.labelBox != null)
      return summary.labelBox.getValue();
    else
      return super.getLabel();
  }

  public String getOwnerAccount() {
    return recordAccount.getValue();
  }
  @Override
  public String getTitle() {
    // Browsing is checked first, so a page flagged as browsing shows the Browse prefix even in
    // super-admin mode.
    if (browsing) {
      return "<HTML><B>Browse</b> " + super.getTitle() + "</HTML>";
    }
    else if (AuthService.get().superAdminMode) {
      return "<HTML><B>Super Admin </b> " + super.getTitle() + "</HTML>";
    }
    else {
      return super.getTitle();
    }
  }

  /**
   * If the given vodel is automatically updated by this page.
   */
  public boolean isHomeFor(PageVodel kid) {
    return false;
  }
  @Override
  public void onLoadRecord() {
    assert EqClientAuthService.get().isReady();
    assert EqClientAuthService.get().myAccount != null : EqClientAuthService.get().hashCode() + " Auth service instance must load my acount";
    EqClientAuthService auth = EqClientAuthService.get();
    assert recordAccount.getValue() != null;
    assert auth.myAccount != null;
    // Example: a record owned by account "a1" and viewed by account "b2" sets browsing to true
    // unless super-admin mode is on; viewing a record of one's own account sets it to false.
    browsing = !recordAccount.getValue().equals(auth.myAccount.recordName) && !auth.superAdminMode;
    // browsing is assigned before the inherited load runs, so that load already sees the new
    // value.
    super.onLoadRecord();
  }
  @Override
  public final HasAccountPage reload(boolean copyParms) {
    HasAccountPage ret = (HasAccountPage) super.reload(copyParms);
    // The wizard is carried over onto the fresh page instance that reload returns.
    ret.wizard = wizard;
    return ret;
  }

  public void setRecordAccount(String name) {
    recordAccount.setValue(name, false);
  }

  public boolean shouldSave() {
    return true;
  }
  @Override
  protected void conf(Env env, PageVodel.Mode mode) {
    super.conf(env, mode);
    // Without a UI the mock auth service is put in directly, replacing any existing one; with a UI
    // the client auth service is only ensured.
    if (!mode.useUi)
      env.putService(new MockEqClientAuthService());
    else {
      env.ensureService(EqClientAuthService.class);
    }
    env.ensureService(FetchService.class);
    env.ensureService(NavService.class);
    env.ensureService(HelpService.class);
  }

  protected void configureAccount() {
    // Subclasses that override this must still assign recordAccount, because the account methods
    // dereference it.
    this.recordAccount = add(new TextBoxVodel("recordAccount"));
  }

  /**
   * @return Null if the summary should not appear.
   */
  protected abstract GSummary createSummary();

  @Override
  protected void createVodel() {
    summary = createSummary();
    // A null summary is left out of the page; getLabel and onNewRecord check for null before using
    // it.
    if (summary != null)
      add(summary);
    configureAccount();
    this.secNote = add(new SecNoteVodel());
  }
  @Override
  protected void doRun() {
    try {
      // Running requires a live page that has not yet been rendered.
      assert !isRendered();
      assert isLive();
      super.doRun();
    }
    catch (LoginEx caught) {
      // A login failure logs the user out and starts a login page that carries the caught
      // exception.
      Env.get().logOut(true);
      LoginPage logInPage = new LoginPage();
      logInPage.loginException = caught;
      logInPage.run();
    }
    catch (Throwable t) {
      // Under tests, every other failure is rethrown instead of handled.
      if (ServiceEnv.TESTING)
        throw ExceptionUtil.wrap(t);
      Log.warning(t);
      // On localhost without LOG_OUT_ON_ERROR the user is sent home; in every other case the user
      // is logged out and the login page restarts.
      if (!EyeOptions.LOG_OUT_ON_ERROR && Env.getConnectionService().isLocalHost())
      // In dev mode don't just log out.
        NavService.get().goHome();
      else {
        Env.get().logOut(true);
        new LoginPage().run();
      }
    }
  }
  @Override
  protected void onNewRecord() {
    if (summary != null)
      this.summary.labelBox.setValue(getLabel(), false);
    // A new record is owned by the current user, and its summary label box is seeded with the page
    // label.
    this.recordAccount.setValue(AuthService.get().getUserName(), false);
  }
}
