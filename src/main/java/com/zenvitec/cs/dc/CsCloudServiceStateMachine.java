/*
 * Drives a chain of cloud executors held on a stack. The top executor runs, and its response error
 * code decides what happens next. Either it is popped and its parent, now on top, is told it
 * succeeded, was cancelled or failed, or a follow-up executor such as a login, register, EULA or
 * conflict step is pushed above it. A pushed step runs next, and once it is popped the parent
 * underneath runs again with what it learned. Callers fill the stack with pushExecutor and then
 * call executeWithState, which loops until the stack is empty.
 */
package com.zenvitec.cs.dc;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;

import java.util.Stack;

/**
* クラウド通信のステートマシン内部クラス
*/
public class CsCloudServiceStateMachine {

	/**
	 * Top of the stack is always the executor that runs next, and the entries below it are the
	 * parents waiting on it.
	 */
	private Stack<ICsExecutor> executeMethodStack = new Stack<ICsExecutor>();
	
	public CsCloudServiceStateMachine() {
		super();
	}
	
	public synchronized void pushExecutor(ICsExecutor executor) {
		executeMethodStack.push(executor);
	}

	public synchronized void clear() {
		executeMethodStack.clear();
	}
	
	/**
	 * Turns the user type and auto-login mode into the two flags used by the loop. For example,
	 * userType 1 with the ROTATE_CLOSE mode gives no user interaction and notRecovery true.
	 * MODE_DO_NOT_USER_INTERACTION_IF_WARING turns interaction off for any user type.
	 */
	public CsResponseBaseAbstract executeWithState(int userType, AutoLoginBehavior userInteractionMode) {
		boolean doUserInteractionWithWarnings = true;
		boolean notRecovery = false;
		if (userType == 1 && (userInteractionMode == AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD || userInteractionMode == AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD_AND_ROTATE_CLOSE)) {
			doUserInteractionWithWarnings = false;
		} else if (userInteractionMode == AutoLoginBehavior.MODE_DO_NOT_USER_INTERACTION_IF_WARING) {
			doUserInteractionWithWarnings = false;
		}
		// notRecovery is only passed on to login dialogs that are pushed later.
		if (userInteractionMode == AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD_AND_ROTATE_CLOSE) {
			notRecovery = true;
		}
		return executeWithState(doUserInteractionWithWarnings, notRecovery);
	}

	/**
	 * Returns the response of the last executor whose result was read, or null if the stack was
	 * empty or the first executeSync threw.
	 */
	public CsResponseBaseAbstract executeWithState(boolean doUserInteractionWithWarnings, boolean notRecovery) {
		CsResponseBaseAbstract response = null;
		while (executeMethodStack.empty() == false) {
			// peek, not pop: afterProcess decides whether this executor leaves the stack or stays
			// under a newly pushed step and is run again afterwards.
			ICsExecutor executor = executeMethodStack.peek();
			try {
				executor.executeSync();
				response = executor.getResponseState();
				this.afterProcess(executor, doUserInteractionWithWarnings ,notRecovery);
			} catch (Exception e) {
				CmLog.error(e);
				// Any exception drops every pending executor so the loop ends, and the response
				// gathered so far is returned.
				executeMethodStack.removeAllElements();
				break;
			}
		}
		return response;
	}

	/**
	 * Reads the finished executor's error code and either pops it and notifies the new top of the
	 * stack, or pushes the executor that should run next.
	 */
	private void afterProcess(ICsExecutor endExecutor, boolean doUserInteractionWithWarnings, boolean notRecovery) {
		CsResponseBaseAbstract response = endExecutor.getResponseState();
		CsDCUserInfoSettings uis = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		CsDCUserInfo uInfo = uis.getUserInfo();

		// When the executor produced no response, the switch runs on 100 instead of an error code.
		int state = 100;
		if (response != null) {
			state = response.errorCode;
		}
		switch (state) {
		case CsCloudServiceErrorCode.NO_ERROR:
			// The parent is notified but stays on the stack, so on the next loop pass it runs
			// again after its sub-step.
			ICsExecutor curr = executeMethodStack.pop();
			if (executeMethodStack.size() > 0) {
				ICsExecutor parent = executeMethodStack.peek();
				if (parent != null) {
					parent.onSuccessSubExecutor(curr);
				}
			}
			break;
		case CsCloudServiceErrorCode.CANCEL_FROM_USER:
			curr = executeMethodStack.pop();
			if (executeMethodStack.size() > 0) {
				ICsExecutor parent = executeMethodStack.peek();
				if (parent != null) {
					parent.onCancelSubExecutor(curr);
				}
			}
			break;
		// The cast assumes that only the register dialog executor reports this code; the entered
		// email, nickname and password are copied into a new register step.
		case CsCloudServiceErrorCode.TODO_REGISTER:
			/* push register request */
			CsRegisterExecutor ree = new CsRegisterExecutor();
			CsShowRegisterDialogExecutor currForRegister = (CsShowRegisterDialogExecutor)endExecutor;
			ree.email = currForRegister.email;
			ree.nickname = currForRegister.nickName;
			ree.password = currForRegister.password;
			executeMethodStack.push(ree);
			break;
		case CsCloudServiceErrorCode.FAILED_TO_LOGIN:
			curr = executeMethodStack.pop();
			if (executeMethodStack.size() > 0) {
				ICsExecutor parent = executeMethodStack.peek();
				if (parent != null) {
					parent.onFailedSubExecutor(curr);
				}
			}
			break;
		// Only the login dialog is expected to report this code, and its email is handed to a
		// reset-password step.
		case CsCloudServiceErrorCode.TODO_RESET_PASSWORD:
			/* push password request */
			CsShowLoginDialogExecutor currForLogin = (CsShowLoginDialogExecutor)endExecutor;
			CsResetPasswordExecutor rpe = new CsResetPasswordExecutor();
			rpe.email = currForLogin.email;
			executeMethodStack.push(rpe);
			break;
		case CsCloudServiceErrorCode.TODO_AGREE_EULA:
			/* must agree to eula */
			CsAgreeEULAExecutor aee = new CsAgreeEULAExecutor();
			aee.eulaAgreeVersion = response.requiredEULAVersion;
			executeMethodStack.push(aee);
			break;
		// Automatic login failed: this shows the login dialog when interaction is allowed, and
		// otherwise fails back to the parent.
		case CsCloudServiceErrorCode.FAILED_TO_LOGIN_AUTO:
			/* push login request */
			if (doUserInteractionWithWarnings == true) {
				CsShowLoginDialogExecutor sle = CsShowLoginDialogExecutor.getInstance();
				sle.setNotRecovery(notRecovery);
				executeMethodStack.push(sle);
			} else {
				curr = executeMethodStack.pop();
				if (executeMethodStack.size() > 0) {
					ICsExecutor parent = executeMethodStack.peek();
					if (parent != null) {
						parent.onFailedSubExecutor(curr);
					}
				}
			}
			break;
		case CsCloudServiceErrorCode.CANCEL_ENTRY_USER:
			// Cancelling the user entry is reported to the parent as a success, not as a cancel.
			curr = executeMethodStack.pop();
			if (executeMethodStack.size() > 0) {
				ICsExecutor parent = executeMethodStack.peek();
				if (parent != null) {
					parent.onSuccessSubExecutor(curr);
				}
			}
			break;
		case CsCloudServiceErrorCode.SUCCESS_ENTRY_USER:
			// Both the finished step and its parent are popped. For example, register, under the
			// register dialog, under a caller: the register dialog is told of success, and the
			// caller is also notified. The caller stays on the stack, and a registration-procedure
			// step is pushed above it.
			curr = executeMethodStack.pop();
			if (executeMethodStack.size() > 0) {
				ICsExecutor parent = executeMethodStack.pop();
				if (parent != null) {
					parent.onSuccessSubExecutor(curr);
				}
				if (parent instanceof CsShowRegisterDialogExecutor) {
					ICsExecutor grandParent = executeMethodStack.peek();
					if (grandParent != null) {
						grandParent.onSuccessSubExecutor(parent);
					}
					CsShowUserRegistoryProcedureExecutor urpe = new CsShowUserRegistoryProcedureExecutor();
					executeMethodStack.push(urpe);
				}
			}
			break;
		case CsCloudServiceErrorCode.TODO_SHOW_LOGINDIALOG:
			CsShowLoginDialogExecutor sle = CsShowLoginDialogExecutor.getInstance();
			sle.setNotRecovery(notRecovery);
			executeMethodStack.push(sle);
			break;
		case CsCloudServiceErrorCode.TODO_SHOW_REGISTERDIALOG:
			CsShowRegisterDialogExecutor srde = CsShowRegisterDialogExecutor.getInstance();
			executeMethodStack.push(srde);
			break;
		case CsCloudServiceErrorCode.TODO_LOCK_FORCE:
			curr = executeMethodStack.pop();
			if (executeMethodStack.size() > 0) {
				ICsExecutor parent = executeMethodStack.peek();
				if (parent != null) {
					parent.onSuccessSubExecutor(curr);
				}
			}
			break;
		// Only the login dialog is expected to report this code; its credentials and auto-login
		// choice become a relogin step.
		case CsCloudServiceErrorCode.TODO_DO_OLGIN:
			CsReLoginExecutor rle = new CsReLoginExecutor();
			currForLogin = (CsShowLoginDialogExecutor)endExecutor;
			rle.email = currForLogin.email;
			rle.password = currForLogin.password;
			rle.doAutoLogin = currForLogin.autoLogin;
			executeMethodStack.push(rle);
			break;
		case CsCloudServiceErrorCode.NOT_LOGIN_EXCEPTION:
			// A user of type 4 who was logged in before or has auto-login on is logged in again
			// silently with the stored credentials. Otherwise the login dialog is shown if
			// interaction is allowed, or the step fails back to its parent.
			if ((uInfo.alreadyLogined == true || uInfo.autologin == true) && uInfo.userType == 4 ) {
				/* push login request */
				CsAutoLoginExecutor ale = new CsAutoLoginExecutor();
				ale.email = uInfo.email;
				// The password from the last successful login is preferred over the saved one.
				ale.password = (uInfo.loginedPassword != null) ? uInfo.loginedPassword : uInfo.password;
				ale.userId = uInfo.userId;
				ale.doAutoLogin = uInfo.autologin;
				executeMethodStack.push(ale);
			} else if (doUserInteractionWithWarnings == true) {
				if (uInfo.userType == 1) {
					sle = CsShowLoginDialogExecutor.getInstance();
					sle.setNotRecovery(notRecovery);
					executeMethodStack.push(sle);
				} else {
					sle = CsShowLoginDialogExecutor.getInstance();
					sle.setNotRecovery(notRecovery);
					executeMethodStack.push(sle);
				}
			} else {
				curr = executeMethodStack.pop();
				if (executeMethodStack.size() > 0) {
					ICsExecutor parent = executeMethodStack.peek();
					if (parent != null) {
						parent.onFailedSubExecutor(curr);
					}
				}
			}
			break;
		case CsCloudServiceErrorCode.REQUIRED_EULA:
			/* show eula dialog */
			if (doUserInteractionWithWarnings == true) {
				CsShowRequiredEulaDialogExecutor srede = CsShowRequiredEulaDialogExecutor.getInstance();
				srede.requiredEulaVersion = response.requiredEULAVersion;
				executeMethodStack.push(srede);
			} else {
				curr = executeMethodStack.pop();
				if (executeMethodStack.size() > 0) {
					ICsExecutor parent = executeMethodStack.peek();
					if (parent != null) {
						parent.onFailedSubExecutor(curr);
					}
				}
			}
			break;
		case CsCloudServiceErrorCode.ALREADY_LOCKED_EXCEPTION:
			/* show sync conflict dialog */
			if (doUserInteractionWithWarnings == true) {
				CsShowSyncConflictAlertDialogExecutor sscade = new CsShowSyncConflictAlertDialogExecutor();
				executeMethodStack.push(sscade);
			} else {
				curr = executeMethodStack.pop();
				// Without interaction the lock conflict is rewritten as a user cancel, so the
				// parent sees it through onCancelSubExecutor.
				curr.getResponseState().errorCode = CsCloudServiceErrorCode.CANCEL_FROM_USER; // force cancel
				if (executeMethodStack.size() > 0) {
					ICsExecutor parent = executeMethodStack.peek();
					if (parent != null) {
						parent.onCancelSubExecutor(curr);
					}
				}
			}
			break;
		// Any code not listed, including the value used for a null response unless it matches a
		// case, ends the step as a failure.
		default:
			/* unrecoverable error */
			curr = executeMethodStack.pop();
			if (executeMethodStack.size() > 0) {
				ICsExecutor parent = executeMethodStack.peek();
				if (parent != null) {
					parent.onFailedSubExecutor(curr);
				}
			}
			break;
		}
	}
}
